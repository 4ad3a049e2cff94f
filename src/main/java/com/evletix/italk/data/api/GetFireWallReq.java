/*
 * Request model for querying the firewall switch. The fields are protected so SetFireWallReq can
 * reuse them and add the switch value.
 */
package com.evletix.italk.data.api;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * 查询手表防火墙（陌生来电拦截）开关
 */
public class GetFireWallReq implements HttpParamModel {
	protected String token;
	protected Integer app_userid;
	protected String session_key;
	protected int watch_userid;
	protected Integer control_type;

	/**
	 * controlType is boxed and can be null, while watchUserId is a primitive and must always be
	 * given.
	 */
	public GetFireWallReq(String token, Integer appUserId, String sessionKey, int watchUserId, Integer controlType) {
		this.token = token;
		this.app_userid = appUserId;
		this.session_key = sessionKey;
		this.watch_userid = watchUserId;
		this.control_type = controlType;
	}
}
