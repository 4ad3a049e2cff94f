// Stand-in for the Alipay client SDK's pay call: Alipay, its app and its pay service, can't be had
// here. It answers every order "not paid" (resultStatus 6001) unless a test has called
// setPaidForTests(true), then 9000. An order string without out_trade_no is refused (4000).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	private static volatile boolean paid;

	public PayTask(Activity activity) {
	}

	/** For tests only: whether orders are answered paid. */
	public static void setPaidForTests(boolean answerPaid) {
		paid = answerPaid;
	}

	/** Blocks like the real call: run it off the main thread. */
	public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
		Map<String, String> result = new HashMap<String, String>();
		boolean named = orderInfo != null && orderInfo.matches("(.*&)?out_trade_no=[^&]+.*");
		result.put("resultStatus", !named ? "4000" : paid ? "9000" : "6001");
		result.put("memo", !named ? "no order" : paid ? "" : "not paid");
		return result;
	}
}
