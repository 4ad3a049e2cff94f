// Stand-in for lite-http (com.litesuits.http), which no registry serves: only what this app calls.
package com.litesuits.http.response;

import com.litesuits.http.request.AbstractRequest;

/**
 * What came back for a request: the HTTP status (0 when no answer came) and the parsed result.
 */
public class Response<T> {
	private final AbstractRequest<T> request;
	private final int httpStatus;
	private final T result;

	public Response(AbstractRequest<T> request, int httpStatus, T result) {
		this.request = request;
		this.httpStatus = httpStatus;
		this.result = result;
	}

	/**
	 * The server answered with a 2xx status.
	 */
	public boolean isConnectSuccess() {
		return httpStatus >= 200 && httpStatus < 300;
	}

	@Override
	public String toString() {
		return request.getMethod().getMethodName() + " " + request.getUrl() + " -> " + httpStatus + " " + result;
	}
}
