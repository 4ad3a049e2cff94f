/*
 * Request model holding the account, the app user, the token and the watch id. The field names as
 * written are the parameters it carries, and it has no getters.
 */
package com.evletix.italk.data.api;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * 按手表号查询手表的手机号
 */
public class WatchBindAppReq implements HttpParamModel {
	private String account;
	private Integer app_userid;
	private String token;
	private Integer watch_userid;

	public WatchBindAppReq(String account, Integer appUserId, String token, Integer watchUserId) {
		this.account = account;
		this.app_userid = appUserId;
		this.token = token;
		this.watch_userid = watchUserId;
	}
}
