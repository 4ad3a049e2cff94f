/*
 * Hands the password to MD5Util with charset name UTF-8 and returns its digest text.
 */
package com.evletix.italk.util;

import com.evletix.sdk.wxin.MD5Util;

import java.security.NoSuchAlgorithmException;

/**
 * 密码只以 MD5 摘要发给服务器；摘要算法不可用时抛出 NoSuchAlgorithmException
 */
public class PasswordEncoder {

	public static String encode(String password) throws NoSuchAlgorithmException {
		return MD5Util.MD5Encode(password, "UTF-8");
	}
}
