/*
 * Carries the query fields plus the new switch value. The parent constructor fills the shared
 * fields.
 */
package com.evletix.italk.data.api;

/**
 * 设置手表防火墙开关
 */
public class SetFireWallReq extends GetFireWallReq {
	private boolean switch_flag;

	public SetFireWallReq(String token, Integer appUserId, String sessionKey, int watchUserId, Integer controlType,
			boolean switchFlag) {
		super(token, appUserId, sessionKey, watchUserId, controlType);
		this.switch_flag = switchFlag;
	}
}
