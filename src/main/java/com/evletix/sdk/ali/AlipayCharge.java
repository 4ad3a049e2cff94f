/*
 * Shared singleton that needs initSDK to give it an activity before alipay is called. alipay
 * builds the order string and runs the blocking PayTask.payV2 on a new thread. It then posts the
 * result status to the main thread, where the listener is called.
 */
package com.evletix.sdk.ali;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.PayParams;
import com.evletix.sdk.SDKCallbackListener;

import java.net.URLEncoder;
import java.util.Map;

/**
 * 支付宝支付：把订单交给支付宝客户端，结果在主线程回调；成功（9000）为 0 并带 OrderInfo，
 * 其余为支付宝的状态码，data 为 null
 */
public class AlipayCharge {
	private static AlipayCharge instance;
	private Activity activity;

	public static synchronized AlipayCharge getInstance() {
		if (instance == null) {
			instance = new AlipayCharge();
		}
		return instance;
	}

	public void initSDK(Activity activity) {
		this.activity = activity;
	}

	public void alipay(final PayParams params, final SDKCallbackListener listener) {
		// The activity is read when the call is made, so a later initSDK does not change a payment
		// already running.
		final Activity host = activity;
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String, String> result = new PayTask(host).payV2(orderInfo(params), true);
				final String status = result.get("resultStatus");
				main.post(new Runnable() {
					@Override
					public void run() {
						if ("9000".equals(status)) {
							listener.callback(0, new OrderInfo(params.getOrderID(), params.getRealprice()));
						} else {
							// A missing status is reported as -1.
							listener.callback(status == null ? -1 : Integer.parseInt(status), null);
						}
					}
				});
			}
		}).start();
	}

	/** 支付宝的订单串：订单号、金额（元）、商品和通知地址 */
	static String orderInfo(PayParams params) {
		try {
			// Text values are URL-encoded as UTF-8. The amount is realprice written as a plain
			// integer, e.g. 6.
			return "out_trade_no=" + URLEncoder.encode(params.getOrderID(), "UTF-8")
					+ "&total_amount=" + params.getRealprice()
					+ "&subject=" + URLEncoder.encode(params.getProductName(), "UTF-8")
					+ "&notify_url=" + URLEncoder.encode(String.valueOf(params.getPayNotifyUrl()), "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
