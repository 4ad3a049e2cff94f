/*
 * Request whose reply bytes are decoded as UTF-8 and mapped by Gson onto the class given at
 * construction.
 */
package com.evletix.italk.data.request;

import com.google.gson.Gson;
import com.litesuits.http.request.AbstractRequest;

import java.nio.charset.StandardCharsets;

/**
 * 返回 JSON 的请求，回复体按 gson 解析成 T（字段名即接口字段名）
 */
public class JsonRequest<T> extends AbstractRequest<T> {
	private final Class<T> resultType;

	public JsonRequest(String url, Class<T> resultType) {
		super(url);
		this.resultType = resultType;
	}

	@Override
	public T parse(byte[] body) {
		// An empty body makes Gson return null instead of an object, so callers must allow for a
		// null result.
		return new Gson().fromJson(new String(body, StandardCharsets.UTF_8), resultType);
	}
}
