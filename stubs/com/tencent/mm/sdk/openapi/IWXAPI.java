// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): see WXAPIFactory.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	/** Hands a pay request to WeChat; false when it was not sent. The answer comes to handler on the main thread. */
	boolean sendReq(PayReq req, IWXAPIEventHandler handler);
}
