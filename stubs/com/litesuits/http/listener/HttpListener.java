// Stand-in for lite-http (com.litesuits.http), which no registry serves: only what this app calls.
package com.litesuits.http.listener;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.response.Response;

/**
 * Callbacks of one request, all on the main thread: onStart, then onSuccess or onFailure, then onEnd.
 * A cancelled request gets no further callback.
 */
public class HttpListener<T> {

	public void onStart(AbstractRequest<T> request) {
	}

	public void onSuccess(T data, Response<T> response) {
	}

	public void onFailure(HttpException e, Response<T> response) {
	}

	public void onEnd(Response<T> response) {
	}
}
