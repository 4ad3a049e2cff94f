/*
 * Builds the built-in face table, and turns face codes into display names and drawable ids.
 */
package com.evletix.italk.util;

import android.content.Context;

import java.util.HashMap;

/**
 * 内置表情：文字代码对应的图片名
 */
public class CollectionUtil {
	private static final String[] FACE_NAMES = {"微笑", "大笑", "哭", "生气", "惊讶", "害羞", "睡觉", "爱心"};

	/**
	 * 填入内置表情，键为 [名称]，值为 drawable 名 face01 起
	 */
	public static void prepareMap(HashMap<String, String> map) {
		for (int i = 0; i < FACE_NAMES.length; i++) {
			// Index i becomes face(i+1) zero-padded, so the first name maps to face01 and the
			// eighth to face08. Existing keys are overwritten.
			map.put("[" + FACE_NAMES[i] + "]", String.format("face%02d", i + 1));
		}
	}

	/**
	 * 表情代码去掉方括号后的名称
	 */
	public static String getDisplayText(String key) {
		if (key == null) {
			return "";
		}
		if (key.startsWith("[") && key.endsWith("]") && key.length() >= 2) {
			// "[]" yields an empty name; a key without both brackets comes back unchanged.
			return key.substring(1, key.length() - 1);
		}
		return key;
	}

	/**
	 * 表情图片的资源 id，没有时为 0
	 */
	public static int getFaceResId(String imgName, String key, Context context) {
		// getIdentifier returns 0 when no drawable has that name.
		return context.getResources().getIdentifier(imgName, "drawable", context.getPackageName());
	}
}
