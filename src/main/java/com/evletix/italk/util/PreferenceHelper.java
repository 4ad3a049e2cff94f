/*
 * Each getInstance call wraps a named private preferences file in a new helper. The getters pass
 * their defaults through, and put picks the typed setter from the value's runtime class.
 */
package com.evletix.italk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 的读写封装
 */
public class PreferenceHelper {
	public final SharedPreferences preferences;

	private PreferenceHelper(Context context, String name) {
		preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static PreferenceHelper getInstance(Context context, String name) {
		return new PreferenceHelper(context, name);
	}

	public boolean getBoolean(String key, boolean defValue) {
		// Reading a key that was stored under another type throws ClassCastException.
		return preferences.getBoolean(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public long getLong(String key) {
		return preferences.getLong(key, 0);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	/**
	 * 按值的类型写入：Boolean、Integer、Long、Float，其余存为字符串
	 */
	public void put(String key, Object value) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			// Other types, such as Double, are stored as their toString text. A null value writes
			// null, which SharedPreferences treats as removing the key.
			editor.putString(key, value == null ? null : value.toString());
		}
		// commit writes to disk on the calling thread before returning.
		editor.commit();
	}
}
