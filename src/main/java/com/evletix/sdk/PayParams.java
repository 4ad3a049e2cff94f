/*
 * Mutable bean for one payment's product, prices, role and order fields. IMOrderUtils and
 * AlipayCharge read it through getters, and toString puts every field into one JSON object.
 */
package com.evletix.sdk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一次支付的参数：商品、价格（元）、角色和订单。toString 给出 JSON，支付对话框从它读回参数
 */
public class PayParams {
	/**
	 * Whole units: IMOrderUtils multiplies it by 100 for the order request.
	 */
	private int price;
	/**
	 * The amount AlipayCharge sends as total_amount and reports in OrderInfo.
	 */
	private int realprice;
	private int buyNum;
	private int appid;
	private String productId;
	private String productName;
	private String productDesc;
	private String roleId;
	private String channel;
	private String extension;
	/**
	 * AlipayCharge uses it as out_trade_no and puts it in OrderInfo.
	 */
	private String orderID;
	private String payNotifyUrl;

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getRealprice() {
		return realprice;
	}

	public void setRealprice(int realprice) {
		this.realprice = realprice;
	}

	public void setBuyNum(int buyNum) {
		this.buyNum = buyNum;
	}

	public int getAppid() {
		return appid;
	}

	public void setAppid(int appid) {
		this.appid = appid;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductDesc() {
		return productDesc;
	}

	public void setProductDesc(String productDesc) {
		this.productDesc = productDesc;
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public String getPayNotifyUrl() {
		return payNotifyUrl;
	}

	public void setPayNotifyUrl(String payNotifyUrl) {
		this.payNotifyUrl = payNotifyUrl;
	}

	@Override
	public String toString() {
		// org.json leaves out keys whose value is null, so unset string fields are missing from
		// the output. The int fields always appear, as 0 when unset.
		JSONObject json = new JSONObject();
		try {
			json.put("buyNum", buyNum).put("appid", appid).put("price", price).put("realprice", realprice)
					.put("productId", productId).put("productName", productName).put("productDesc", productDesc)
					.put("roleId", roleId).put("channel", channel).put("extension", extension)
					.put("orderID", orderID).put("payNotifyUrl", payNotifyUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}
}
