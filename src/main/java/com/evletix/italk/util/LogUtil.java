/*
 * log and debug print only when AppConfig.isDebug is true, while info always prints.
 * String.valueOf turns a null message into "null".
 */
package com.evletix.italk.util;

import android.util.Log;

/**
 * 日志输出，只在调试模式下打印
 */
public class LogUtil {

	public static void log(String tag, String msg) {
		if (AppConfig.isDebug()) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void debug(String tag, String msg) {
		if (AppConfig.isDebug()) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void info(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}
}
