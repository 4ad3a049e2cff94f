// Stand-in for the WeChat open SDK (com.tencent.mm.sdk.openapi): WeChat, its app and its pay
// service, can't be had here. This "WeChat" is installed, takes an app id, and answers every pay
// request "not paid" (-2) unless a test has called setPaidForTests(true).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class WXAPIFactory {
	private static volatile boolean paid;

	private WXAPIFactory() {
	}

	/** For tests only: whether pay requests are answered paid. */
	public static void setPaidForTests(boolean answerPaid) {
		paid = answerPaid;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(appId);
	}

	private static final class Api implements IWXAPI {
		private String registered;

		Api(String appId) {
			registered = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			if (appId == null || appId.isEmpty()) {
				return false;
			}
			registered = appId;
			return true;
		}

		@Override
		public boolean isWXAppInstalled() {
			return true;
		}

		@Override
		public boolean sendReq(PayReq req, final IWXAPIEventHandler handler) {
			if (registered == null || !registered.equals(req.appId) || req.prepayId == null || req.prepayId.isEmpty()) {
				return false;
			}
			final boolean answer = paid;
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					handler.onResp(answer ? 0 : -2, answer ? "" : "not paid");
				}
			});
			return true;
		}
	}
}
