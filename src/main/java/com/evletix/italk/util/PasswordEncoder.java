package com.evletix.italk.util;

import com.evletix.sdk.wxin.MD5Util;

/**
 * 密码只以 MD5 摘要发给服务器
 */
public class PasswordEncoder {

	public static String encode(String password) {
		return MD5Util.MD5Encode(password, "UTF-8");
	}
}
