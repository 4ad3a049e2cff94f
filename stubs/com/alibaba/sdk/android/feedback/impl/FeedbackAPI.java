// Stand-in for the Alibaba feedback SDK (com.alibaba.sdk.android.feedback): its feedback screen and
// the maker's feedback servers can't be had here. It keeps what the app hands it, opens no screen
// and reports that no feedback service is reachable.
package com.alibaba.sdk.android.feedback.impl;

import android.app.Application;
import android.util.Log;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;

import org.json.JSONObject;

public class FeedbackAPI {
	private static final String TAG = "FeedbackAPI";

	private static Application application;
	private static String appKey;
	private static JSONObject appExtInfo;

	public static void init(Application app, String key) {
		application = app;
		appKey = key;
	}

	/**
	 * Extra user data that the SDK would attach to the next feedback.
	 */
	public static void setAppExtInfo(JSONObject info) {
		appExtInfo = info;
	}

	public static void openFeedbackActivity() {
		Log.w(TAG, "no feedback service for app key " + appKey + " (" + application + "), ext " + appExtInfo);
	}

	/**
	 * No feedback server is reachable: the count always fails through the callback.
	 */
	public static void getFeedbackUnreadCount(IUnreadCountCallback callback) {
		callback.onError(-1, "feedback service stand-in");
	}
}
