/*
 * Holds four Integer fields (recharge_id, recharge, price and type) with getters and setters; all
 * four stay null until set.
 */
package com.evletix.italk.data;

import com.litesuits.http.request.param.HttpParamModel;

public class Charge implements HttpParamModel {
	private Integer recharge_id;
	private Integer recharge;
	private Integer price;
	private Integer type;

	/**
	 * Unboxes into int, so calling this or getRecharge before the field is set throws
	 * NullPointerException; getRecharge_id and getType return the Integer and can give null.
	 */
	public int getPrice() {
		return price;
	}

	public int getRecharge() {
		return recharge;
	}

	public Integer getRecharge_id() {
		return recharge_id;
	}

	public Integer getType() {
		return type;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public void setRecharge(Integer recharge) {
		this.recharge = recharge;
	}

	public void setRecharge_id(Integer recharge_id) {
		this.recharge_id = recharge_id;
	}

	public void setType(Integer type) {
		this.type = type;
	}

}
