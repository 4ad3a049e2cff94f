/*
 * Signs a parameter map by joining a sorted copy of it into text and hashing that text with
 * MD5Util.
 */
package com.evletix.sdk;

import com.evletix.sdk.wxin.MD5Util;

import java.util.Map;
import java.util.TreeMap;

/**
 * 支付请求的签名：参数按名字排序拼成 a=1&b=2，空值不参与，末尾接 &key=密钥，取 MD5 的大写十六进制
 */
public class StringSort {

	public static String getSign(Map<String, String> params, String key) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
			// Any existing sign entry is skipped, so a map that already holds its signature signs
			// the same. For example, {b=2, a=1, c=} with key k gives a=1&b=2&key=k.
			if (e.getValue() != null && e.getValue().length() > 0 && !"sign".equals(e.getKey())) {
				text.append(e.getKey()).append('=').append(e.getValue()).append('&');
			}
		}
		text.append("key=").append(key);
		return MD5Util.MD5Encode(text.toString(), "UTF-8").toUpperCase();
	}
}
