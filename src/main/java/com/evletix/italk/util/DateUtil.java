/*
 * Creates a new SimpleDateFormat on each call because that class can't be shared across threads.
 * All methods use the default time zone.
 */
package com.evletix.italk.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	private static final String DAY = "yyyy-MM-dd";

	public static String format(String pattern, Date date) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * 把秒数时间戳按 pattern 格式化
	 */
	public static String formatTime(String seconds, String pattern) {
		// The text is trimmed first, so " 60 " gives 60000 ms. Non-numeric text throws
		// NumberFormatException.
		return format(pattern, new Date(Long.parseLong(seconds.trim()) * 1000L));
	}

	/**
	 * 秒数时间戳的日期 yyyy-MM-dd
	 */
	public static String formatDate(int seconds) {
		// The 1000L makes the product a long, so large second counts don't overflow int.
		return format(DAY, new Date(seconds * 1000L));
	}

	/**
	 * 当前时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String now() {
		return format("yyyy-MM-dd HH:mm:ss", new Date());
	}

	/**
	 * 两个 yyyy-MM-dd 日期相差的天数，date2 在后为正；月和日可不补零
	 */
	public static long daysBetween(String date1, String date2) {
		Calendar c1 = toCalendar(date1);
		Calendar c2 = toCalendar(date2);
		// Rounding absorbs daylight-saving days: 23 hours divided by 24 is 0.96, which rounds to
		// 1.
		return Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) / (24 * 3600 * 1000.0));
	}

	/**
	 * yyyy-MM-dd 日期是星期几：1 为星期日，7 为星期六
	 */
	public static int dayOfWeek(String date) {
		return toCalendar(date).get(Calendar.DAY_OF_WEEK);
	}

	private static Calendar toCalendar(String date) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(new SimpleDateFormat(DAY, Locale.CHINA).parse(date));
		} catch (ParseException e) {
			// Unparsable text is rethrown unchecked, with the input as the message.
			throw new IllegalArgumentException(date, e);
		}
		return c;
	}
}
