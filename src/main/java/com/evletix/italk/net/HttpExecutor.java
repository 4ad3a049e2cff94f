/*
 * Keeps one LiteHttp client behind a lazily created, synchronized singleton and passes each
 * request to that client's asynchronous execute, so every caller shares the same client.
 */
package com.evletix.italk.net;

import com.litesuits.http.LiteHttp;
import com.litesuits.http.request.AbstractRequest;

/**
 * 应用唯一的 HTTP 执行器：请求在后台发出，回调在主线程
 */
public class HttpExecutor {
	private static HttpExecutor instance;
	private final LiteHttp liteHttp = new LiteHttp();

	public static synchronized HttpExecutor getInstance() {
		if (instance == null) {
			instance = new HttpExecutor();
		}
		return instance;
	}

	public <T> void executeAsync(AbstractRequest<T> request) {
		liteHttp.executeAsync(request);
	}
}
