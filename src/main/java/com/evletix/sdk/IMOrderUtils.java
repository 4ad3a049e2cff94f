/*
 * Builds the order request JSON from PayParams and the package name, and posts it Base64-encoded
 * through MZHttpUtils. A successful answer becomes an IMOrder. A failed post, a result other than
 * 1 and bad JSON all give null.
 */
package com.evletix.sdk;

import android.content.Context;
import android.util.Log;

import com.evletix.italk.util.AppConfig;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 向支付平台的订单服务（AppConfig.serverHost 的 8989 端口）下单。请求是 Base64 的 JSON，
 * 应答 JSON 的 result 为 1 时带 order、reserved、notifyurl。会阻塞，不在主线程调用
 */
public class IMOrderUtils {
	public static final String ORDER = "/imorder/create";

	public static IMOrder getOrder(PayParams params, Context context) {
		try {
			JSONObject req = new JSONObject();
			req.put("version", "1.0");
			req.put("appid", String.valueOf(params.getAppid()));
			req.put("userid", params.getRoleId());
			req.put("feeid", params.getProductId());
			req.put("feename", params.getProductName());
			// 价格是元，订单里是分
			req.put("fee", new DecimalFormat("#.00").format(params.getPrice() * 100));
			req.put("channel", params.getChannel());
			req.put("ext", params.getExtension());
			req.put("packagename", context.getPackageName());
			String answer = MZHttpUtils.httpPost("http://" + AppConfig.serverHost + ":8989" + ORDER,
					Base64.encode(req.toString().getBytes("UTF-8")));
			Log.d("pay", "order:" + answer);
			if (answer == null) {
				return null;
			}
			JSONObject json = new JSONObject(answer);
			// A missing result reads as 0 and is refused like any value other than 1.
			if (json.optInt("result") != 1) {
				return null;
			}
			// A missing order makes getString throw, which ends in the catch and returns null. A
			// missing reserved or notifyurl becomes an empty string.
			return new IMOrder(json.getString("order"), json.optString("reserved"), json.optString("notifyurl"));
		} catch (JSONException | java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
}
