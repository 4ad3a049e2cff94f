// Stand-in for lite-http (com.litesuits.http), which no registry serves: only what this app calls.
package com.litesuits.http.request;

import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.content.HttpBody;
import com.litesuits.http.request.param.HttpMethods;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request: address, method, headers, body and the listener of its outcome. The setters
 * return the request itself, typed as the caller's request class, so that calls chain.
 */
public abstract class AbstractRequest<T> {
	private final String url;
	private HttpMethods method = HttpMethods.Get;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	private HttpBody httpBody;
	private HttpListener<? super T> httpListener;
	private volatile boolean cancelled;

	protected AbstractRequest(String url) {
		this.url = url;
	}

	/**
	 * Turns the body of a successful reply into the result the listener gets.
	 */
	public abstract T parse(byte[] body) throws Exception;

	@SuppressWarnings("unchecked")
	private <S extends AbstractRequest<T>> S self() {
		return (S) this;
	}

	public <S extends AbstractRequest<T>> S setMethod(HttpMethods method) {
		this.method = method;
		return self();
	}

	public <S extends AbstractRequest<T>> S setHeaders(Map<String, String> headers) {
		this.headers.clear();
		if (headers != null) {
			this.headers.putAll(headers);
		}
		return self();
	}

	public <S extends AbstractRequest<T>> S setHttpBody(HttpBody body) {
		this.httpBody = body;
		return self();
	}

	public <S extends AbstractRequest<T>> S setHttpListener(HttpListener<? super T> listener) {
		this.httpListener = listener;
		return self();
	}

	public String getUrl() {
		return url;
	}

	public HttpMethods getMethod() {
		return method;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public HttpBody getHttpBody() {
		return httpBody;
	}

	@SuppressWarnings("unchecked")
	public HttpListener<T> getHttpListener() {
		return (HttpListener<T>) httpListener;
	}

	/**
	 * After this the listener hears nothing more of the request.
	 */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
