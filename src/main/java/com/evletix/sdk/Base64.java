/*
 * Wraps Android Base64 with NO_WRAP, so encoded text stays on one line in request bodies.
 */
package com.evletix.sdk;

/**
 * 支付参数里的 Base64：不换行；解不开或为空时得到空数组
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String text) {
		try {
			// null is decoded as empty input.
			return android.util.Base64.decode(text == null ? "" : text, android.util.Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			return new byte[0];
		}
	}
}
