/*
 * Geofence value object used by the cache and by the screens. It is Serializable so it can go into
 * an Intent extra. Only three getters exist, and the other fields are read directly.
 */
package com.evletix.italk.data;

import java.io.Serializable;

/**
 * 一个电子围栏：圆心、半径、名称和所属的手表与用户；随 Intent 在界面间传递
 */
public class RailData implements Serializable {
	/**
	 * Fixed at 1, so a serialized copy still reads back as long as the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 服务器给的围栏编号；新建、尚未保存的围栏为 null
	 */
	public String railId;
	public String railName;
	public String address;
	/**
	 * 半径，单位米，数字文本
	 */
	public String radius;
	public Double latitude;
	public Double longitude;
	public Integer watchUserId;
	/**
	 * 设置这个围栏的用户
	 */
	public Integer railAppUserId;

	public String getRailName() {
		return railName;
	}

	public String getAddress() {
		return address;
	}

	public String getRadius() {
		return radius;
	}
}
