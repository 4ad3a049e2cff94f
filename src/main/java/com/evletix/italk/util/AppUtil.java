/*
 * Reads this app's version from its PackageInfo and formats the login version tag. A missing
 * package yields name "" and code 0.
 */
package com.evletix.italk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppUtil {

	private static PackageInfo packageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		// A null versionName also becomes empty.
		return info == null || info.versionName == null ? "" : info.versionName;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * 登录时上报的客户端版本：android_版本名_版本号
	 */
	public static String getAppVersion(Context context) {
		// Name 2.1 and code 15 give android_2.1_15; with no package info the result is android__0.
		return "android_" + getVersionName(context) + "_" + getVersionCode(context);
	}
}
