/*
 * Immutable pair of a points-exchange result code and the service's tip text.
 */
package com.evletix.sdk.jifen;

/**
 * 积分兑换的结果：result 为 1 时兑换成功，tip 是积分服务给的说明
 */
public class JfExchangeResult {
	public final int result;
	public final String tip;

	public JfExchangeResult(int result, String tip) {
		this.result = result;
		this.tip = tip;
	}
}
