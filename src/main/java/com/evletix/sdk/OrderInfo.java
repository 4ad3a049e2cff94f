/*
 * Immutable pair of the paid order id and its amount, handed to the success callback.
 */
package com.evletix.sdk;

/**
 * 支付完成的订单：订单号和金额（元），随支付成功的回调交给调用方
 */
public class OrderInfo {
	private final String orderId;
	private final float orderAmount;

	public OrderInfo(String orderId, float orderAmount) {
		this.orderId = orderId;
		this.orderAmount = orderAmount;
	}

	public String getOrderId() {
		return orderId;
	}

	public float getOrderAmount() {
		return orderAmount;
	}
}
