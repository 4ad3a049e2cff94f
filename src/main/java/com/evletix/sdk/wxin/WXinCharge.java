/*
 * Singleton wrapper around a WeChat IWXAPI. initSDK must succeed before wxinpay, because it fills
 * the appId and api fields that wxinpay reads. wxinpay builds a PayReq from the order id, a random
 * MD5 nonce and a timestamp in seconds. Success and failure are both reported through the caller's
 * listener.
 */
package com.evletix.sdk.wxin;

import android.app.Activity;
import android.text.TextUtils;

import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.PayParams;
import com.evletix.sdk.SDKCallbackListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Random;

/**
 * 微信支付。initSDK 读清单里的 WAPP_ID 并向微信注册，缺 AppID 或没装微信时把原因（文字）回调出去
 * 并返回 false；wxinpay 用订单号发起支付，结果在主线程回调：成功为 0 并带 OrderInfo，其余 data 为 null
 */
public class WXinCharge {
	private static WXinCharge instance;
	private IWXAPI api;
	private String appId;

	/**
	 * Synchronized so two first calls racing each other still end up with a single shared
	 * instance.
	 */
	public static synchronized WXinCharge getInstance() {
		if (instance == null) {
			instance = new WXinCharge();
		}
		return instance;
	}

	public boolean initSDK(Activity activity, SDKCallbackListener listener) {
		appId = Util.getMetaValue(activity, "WAPP_ID", "String");
		if (TextUtils.isEmpty(appId)) {
			listener.callback(Constants.ERROR_CODE_WXAPPID_NULL, "微信支付未配置 AppID");
			return false;
		}
		api = WXAPIFactory.createWXAPI(activity, null);
		api.registerApp(appId);
		if (!api.isWXAppInstalled()) {
			listener.callback(Constants.ERROR_CODE_WXIN_UNINSTALL, "请先安装微信");
			return false;
		}
		return true;
	}

	public void wxinpay(final PayParams params, final SDKCallbackListener listener) {
		PayReq req = new PayReq();
		req.appId = appId;
		req.prepayId = params.getOrderID();
		// The nonce is the MD5 digest of a random long's decimal text, so it differs on each
		// request.
		req.nonceStr = MD5.getMessageDigest(String.valueOf(new Random().nextLong()).getBytes());
		// Milliseconds divided by 1000 with integer division, so 12345 ms gives "12".
		req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
		// Short-circuit: if initSDK never created api, sendReq is not called and sent stays false.
		boolean sent = api != null && api.sendReq(req, new IWXAPIEventHandler() {
			@Override
			public void onResp(int errCode, String errStr) {
				listener.callback(errCode, errCode == 0 ? new OrderInfo(params.getOrderID(), params.getRealprice()) : null);
			}
		});
		// A request that was never sent or was refused is reported as code -1 with no data.
		if (!sent) {
			listener.callback(-1, null);
		}
	}
}
