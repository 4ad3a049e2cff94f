// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): see WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
	/** errCode 0: paid. */
	void onResp(int errCode, String errStr);
}
