package com.evletix.italk.data;

/**
 * 一个续费计费点：所属类别、名称、价格和支付用的编号
 */
public class FeePoint {
	public int feeId;
	public int categoryId;
	public String name;
	/**
	 * 价格，单位分
	 */
	public int price;
	public int appId;
	public int fee;
	public int pointId;
	public int pointType;
	public String address;
	public int status;
}
