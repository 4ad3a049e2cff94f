/*
 * Serializes any object with Gson and sends the result as a UTF-8 JSON string body.
 */
package com.evletix.italk.data.request;

import com.google.gson.Gson;
import com.litesuits.http.request.content.StringBody;

/**
 * 以 JSON 发送的请求体，字段名即接口字段名
 */
public class JsonBody extends StringBody {

	public JsonBody(Object request) {
		super(new Gson().toJson(request), "application/json; charset=UTF-8");
	}
}
