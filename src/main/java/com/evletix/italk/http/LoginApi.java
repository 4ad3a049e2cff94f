/*
 * Sends account requests as protobuf over HTTP POST. Each public method builds a RegisterRequest.
 * The private post helper sets the op header, encodes the message to bytes, attaches the listener
 * and starts the request asynchronously. It then returns the request object to the caller.
 */
package com.evletix.italk.http;

import com.evletix.italk.net.HttpExecutor;
import com.evletix.italk.util.AppConfig;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.BytesRequest;
import com.litesuits.http.request.content.ByteArrayBody;
import com.litesuits.http.request.param.HttpMethods;

import java.util.LinkedHashMap;

import proto.ItalkProtos;

/**
 * 账号接口：登录、验证码、注册、找回密码都 POST 到 8001 端口，请求体是 protobuf，
 * 操作名放在请求头 op 里。登录和验证码请求用的是注册请求的消息（手机号、密码、类型、客户端信息）
 */
public class LoginApi {

	/**
	 * The URL is built on every call, so a change to AppConfig.serverHost takes effect on the next
	 * request.
	 */
	private static String accountUrl() {
		return "http://" + AppConfig.serverHost + ":8001/app/login";
	}

	/**
	 * 账号接口的请求头：op 为操作名，如 italk.req_phoneregister
	 */
	public static LinkedHashMap<String, String> buildHeaders(String op) {
		LinkedHashMap<String, String> headers = new LinkedHashMap<String, String>();
		headers.put("op", op);
		return headers;
	}

	private static BytesRequest post(String op, ItalkProtos.RegisterRequest body, HttpListener<byte[]> listener) {
		// The listener is attached before executeAsync, so it is already in place when the reply
		// arrives.
		BytesRequest request = new BytesRequest(accountUrl()).setMethod(HttpMethods.Post).setHeaders(buildHeaders(op))
				.setHttpBody(new ByteArrayBody(body.toByteArray())).setHttpListener(listener);
		HttpExecutor.getInstance().executeAsync(request);
		return request;
	}

	/**
	 * 登录，password 为 PasswordEncoder 编码后的密码；应答是 LoginResponse
	 */
	public static BytesRequest login(String phone, String password, String clientInfo, HttpListener<byte[]> listener) {
		// Only phone, password and client info are set, and the client info travels in the
		// osVersion field.
		return post("italk.req_login", ItalkProtos.RegisterRequest.newBuilder().setPhoneNumber(phone)
				.setPassword(password).setOsVersion(clientInfo).build(), listener);
	}

	/**
	 * 向手机号发验证码，type 0 为注册，1 为找回密码；应答是 VerifyCodeResponse
	 */
	public static BytesRequest requestVerifyCode(String phone, int type, HttpListener<byte[]> listener) {
		// Only the phone number and the type are set. Other fields keep their protobuf defaults.
		return post("italk.req_verifycode", ItalkProtos.RegisterRequest.newBuilder().setPhoneNumber(phone)
				.setType(type).build(), listener);
	}
}
