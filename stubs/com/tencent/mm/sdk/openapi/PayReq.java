// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): see WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public class PayReq {
	public String appId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
}
