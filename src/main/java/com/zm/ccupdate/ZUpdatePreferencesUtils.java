/*
 * Static helpers over a private SharedPreferences file that look the file up by name on each call.
 * Writes use commit, so they finish before the method returns.
 */
package com.zm.ccupdate;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 更新模块自己的配置文件 zupdate
 */
public class ZUpdatePreferencesUtils {
    private static final String NAME = "zupdate";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * 没有这个键时为 -1
     */
    public static long getLong(Context context, String key) {
        return preferences(context).getLong(key, -1);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).commit();
    }

    /**
     * All removals go into one editor, so a single commit applies them together; calling it with
     * no keys commits an empty edit.
     */
    public static void removeSharedPreferenceByKey(Context context, String... keys) {
        SharedPreferences.Editor editor = preferences(context).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }
}
