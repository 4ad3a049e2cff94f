/*
 * Tests a string for null or zero length.
 */
package com.evletix.player.util;

public class StringUtils {

	/** null 或空串 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
