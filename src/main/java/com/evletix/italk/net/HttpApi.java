/*
 * Builds JSON requests for binding a watch and for the notice list. Each is started asynchronously
 * through HttpExecutor and then returned to the caller. Both use the Accept header from
 * RequestParams and the current AppConfig.serverHost, on different ports.
 */
package com.evletix.italk.net;

import com.evletix.italk.data.api.BaseRsp;
import com.evletix.italk.data.api.NoticeListRsp;
import com.evletix.italk.data.request.JsonBody;
import com.evletix.italk.data.request.JsonRequest;
import com.evletix.italk.data.request.RequestParams;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.AppConfig;
import com.litesuits.http.request.param.HttpMethods;

import java.util.LinkedHashMap;

/**
 * 手表管理和应用管理的 HTTP 接口
 */
public class HttpApi {

	/**
	 * 用手表号和验证码绑定手表；watchPhone 为空时服务器用它记下的手表号码
	 */
	public static JsonRequest<BaseRsp> bindWatch(String account, Integer userId, Integer watchUserId,
			String watchPhone, Integer verifyCode, HttpResponseListener listener) {
		// The keys are the field names sent, and LinkedHashMap keeps this order in the JSON.
		LinkedHashMap<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("account", account);
		body.put("app_userid", userId);
		// The token is read from UserSession at call time rather than passed in.
		body.put("token", UserSession.getInstance().token);
		body.put("watch_userid", watchUserId);
		body.put("watch_mobile", watchPhone);
		body.put("verify_code", verifyCode);
		JsonRequest<BaseRsp> request = new JsonRequest<BaseRsp>(
				"http://" + AppConfig.serverHost + ":9039/dev_manage/second/bind_watch", BaseRsp.class)
				.setMethod(HttpMethods.Post).setHeaders(RequestParams.createHeaders())
				.setHttpBody(new JsonBody(body)).setHttpListener(listener);
		HttpExecutor.getInstance().executeAsync(request);
		return request;
	}

	/**
	 * 取资讯列表（应用管理接口，与版本检查同处）
	 */
	public static JsonRequest<NoticeListRsp> getNotices(HttpResponseListener listener) {
		// Unlike bindWatch, this request sets no body and no method.
		JsonRequest<NoticeListRsp> request = new JsonRequest<NoticeListRsp>(
				"http://" + AppConfig.serverHost + ":9000/app_manage/notice_list", NoticeListRsp.class)
				.setHeaders(RequestParams.createHeaders()).setHttpListener(listener);
		HttpExecutor.getInstance().executeAsync(request);
		return request;
	}
}
