/*
 * String checks where isEmpty treats null and whitespace-only text as empty, and isInvalidTime
 * builds on it to accept only text whose first 19 characters strictly parse as a timestamp.
 */
package com.evletix.italk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 位置时间须为 yyyy-MM-dd HH:mm:ss，其他一律视为不合法
	 */
	public static boolean isInvalidTime(String time) {
		// The length test runs first so the substring below cannot throw; characters after the
		// 19th are never examined, so a value with trailing fractional seconds still passes.
		if (isEmpty(time) || time.length() < 19) {
			return true;
		}
		// A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe;
		// non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
		// over.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
		format.setLenient(false);
		try {
			format.parse(time.substring(0, 19));
			return false;
		} catch (ParseException e) {
			return true;
		}
	}
}
