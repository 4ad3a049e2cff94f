/*
 * Reply carrying the watch's phone number alongside the shared result code and error text.
 */
package com.evletix.italk.data;

import com.evletix.italk.data.api.BaseRsp;

/**
 * 手表手机号查询结果
 */
public class WatchPhoneRsp extends BaseRsp {
	private String watch_mobile;

	public String getWatch_mobile() {
		return watch_mobile;
	}
}
