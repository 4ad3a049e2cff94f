// Stand-in for lite-http (com.litesuits.http), which no registry serves: only what this app calls.
package com.litesuits.http;

import android.os.Handler;
import android.os.Looper;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.content.HttpBody;
import com.litesuits.http.response.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests with HttpURLConnection on background threads and calls their listeners back on the
 * main looper.
 */
public class LiteHttp {
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public <T> void executeAsync(final AbstractRequest<T> request) {
		final HttpListener<T> listener = request.getHttpListener();
		post(request, () -> listener.onStart(request));
		pool.execute(() -> {
			int status = 0;
			T result = null;
			HttpException error = null;
			try {
				byte[] body;
				HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
				try {
					status = send(conn, request);
					InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
					body = readAll(in);
				} finally {
					conn.disconnect();
				}
				if (status / 100 != 2) {
					error = new HttpException("HTTP " + status + " from " + request.getUrl(), null);
				} else {
					result = request.parse(body);
				}
			} catch (Exception e) {
				error = new HttpException(e.toString(), e);
			}
			final Response<T> response = new Response<T>(request, status, result);
			final HttpException failure = error;
			final T data = result;
			post(request, () -> {
				if (failure == null) {
					listener.onSuccess(data, response);
				} else {
					listener.onFailure(failure, response);
				}
			});
			post(request, () -> listener.onEnd(response));
		});
	}

	private void post(final AbstractRequest<?> request, final Runnable callback) {
		mainHandler.post(() -> {
			if (!request.isCancelled() && request.getHttpListener() != null) {
				callback.run();
			}
		});
	}

	private static int send(HttpURLConnection conn, AbstractRequest<?> request) throws IOException {
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(20000);
		conn.setRequestMethod(request.getMethod().getMethodName());
		for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
			conn.setRequestProperty(header.getKey(), header.getValue());
		}
		HttpBody body = request.getHttpBody();
		if (body != null) {
			byte[] bytes = body.getBytes();
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", body.getContentType());
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
		}
		return conn.getResponseCode();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
		}
		return out.toByteArray();
	}
}
