/*
 * Trims the number, then requires exactly eleven digits starting with 1; null is invalid.
 */
package com.evletix.italk.util;

import java.util.regex.Pattern;

public class PhoneValidator {
	/**
	 * 11 位手机号，1 开头
	 */
	private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

	public static boolean isValid(String number) {
		return number != null && MOBILE.matcher(number.trim()).matches();
	}
}
