/*
 * Shared helpers for the JSON endpoints: a header map and the body for an avatar upload.
 */
package com.evletix.italk.data.request;

import android.util.Base64;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

/**
 * JSON 接口的公共请求头和上传头像的请求体
 */
public class RequestParams {

	/**
	 * A new map is built on each call, so callers can add entries without affecting others.
	 */
	public static LinkedHashMap<String, String> createHeaders() {
		LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("Accept", "application/json");
		return headers;
	}

	/**
	 * 头像上传的请求体：session_key 和 Base64 编码的图片
	 */
	public static String buildBody(String sessionKey, byte[] image) {
		// LinkedHashMap keeps session_key ahead of head_img in the JSON.
		LinkedHashMap<String, String> body = new LinkedHashMap<String, String>();
		body.put("session_key", sessionKey);
		// NO_WRAP keeps the Base64 text on one line, with no newline characters inside the JSON
		// string.
		body.put("head_img", Base64.encodeToString(image, Base64.NO_WRAP));
		return new Gson().toJson(body);
	}
}
