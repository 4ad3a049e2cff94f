/*
 * Holds an order URL, a play URL, a result code and a result description, each with a getter and
 * setter that only return or assign.
 */
package com.evletix.italk.data;

import com.litesuits.http.request.param.HttpParamModel;

public class MiGuReadUrl implements HttpParamModel {
	private String orderUrl;
	private String playUrl;
	/**
	 * An int, so it reads 0 until setResultCode is called, while the String fields read null.
	 */
	private int resultCode;
	private String resultDesc;
	public String getOrderUrl() {
		return orderUrl;
	}
	public String getPlayUrl() {
		return playUrl;
	}
	public int getResultCode() {
		return resultCode;
	}
	public String getResultDesc() {
		return resultDesc;
	}
	public void setOrderUrl(String orderUrl) {
		this.orderUrl = orderUrl;
	}
	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	public void setResultDesc(String resultDesc) {
		this.resultDesc = resultDesc;
	}
	
	

}
