/*
 * Pairs an int watch_userid with a String app_id.
 */
package com.evletix.italk.data;

import com.litesuits.http.request.param.HttpParamModel;

public class WatchID_AppID implements HttpParamModel {
	private int watch_userid;
	private String app_id;

	/**
	 * Stores wdUserId as watch_userid and wdNumber as app_id; because this constructor is
	 * declared, the class has no no-argument constructor.
	 */
	public WatchID_AppID(int wdUserId, String wdNumber) {
		this.watch_userid = wdUserId;
		this.app_id = wdNumber;
	}

	public String getApp_id() {
		return app_id;
	}

	public int getWatch_userid() {
		return watch_userid;
	}

	public void setApp_id(String app_id) {
		this.app_id = app_id;
	}

	public void setWatch_userid(int watch_userid) {
		this.watch_userid = watch_userid;
	}

}
