/*
 * Returns the PreferenceHelper that PreferenceHelper.getInstance gives for the passed context and
 * the fixed store name NAME.
 */
package com.evletix.italk.util;

import android.content.Context;

/**
 * 应用的默认配置文件
 */
public class PreferenceUtil {
	private static final String NAME = "italk";

	public static PreferenceHelper getPreferences(Context context) {
		return PreferenceHelper.getInstance(context, NAME);
	}
}
