/*
 * Immutable holder for the order id, extra info and notify URL taken from the order service's
 * answer.
 */
package com.evletix.sdk;

/**
 * 支付平台下的订单：订单号、平台给支付界面的附加信息（JSON）和支付结果的通知地址
 */
public class IMOrder {
	private final String order;
	private final String reserved;
	private final String notifyurl;

	public IMOrder(String order, String reserved, String notifyurl) {
		this.order = order;
		this.reserved = reserved;
		this.notifyurl = notifyurl;
	}

	public String getOrder() {
		return order;
	}

	public String getReserved() {
		return reserved;
	}

	public String getNotifyurl() {
		return notifyurl;
	}
}
