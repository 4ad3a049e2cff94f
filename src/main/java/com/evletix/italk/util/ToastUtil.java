/*
 * Short-duration toast helpers; the int-resource overload forwards to the full form with no
 * suffix, which joins an optional string resource and an optional suffix.
 */
package com.evletix.italk.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void show(Context context, int resId) {
		show(context, resId, null, Toast.LENGTH_SHORT);
	}

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示字符串资源，后面接上 suffix；两者都可为空
	 */
	public static void show(Context context, Integer resId, String suffix, int duration) {
		// A null resId contributes nothing, so resId null with suffix "3" shows just "3".
		String text = resId == null ? "" : context.getString(resId);
		if (suffix != null) {
			text += suffix;
		}
		Toast.makeText(context, text, duration).show();
	}
}
