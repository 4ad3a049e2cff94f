/*
 * Plain value holder for one renewal price point, filled and read elsewhere.
 */
package com.evletix.italk.data;

/**
 * 一个续费计费点：价格（分）、编号、所属类别和名称
 */
public class FeePoint {
	public int fee;
	public int pointId;
	public int pointType;
	/**
	 * 计费点的名称，如“一年”
	 */
	public String address;
	public int status;
	public int appId;
}
