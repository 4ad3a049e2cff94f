package com.evletix.sdk;

/**
 * 支付 SDK 的结果回调：resultCode 0 为成功
 */
public interface SDKCallbackListener {
	void callback(int resultCode, Object data);
}
