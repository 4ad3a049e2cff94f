/*
 * Reads one entry of this application's manifest meta-data through PackageManager and returns null
 * when the package, the meta-data bundle or the key is missing.
 */
package com.evletix.sdk.wxin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 读应用清单里的 meta-data（微信 AppID 等）。type 是清单里值的类型："String" 原样取，
 * 其他（数字写成的值）转成文字；没有时返回 null
 */
public class Util {

	public static String getMetaValue(Context context, String name, String type) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle meta = info.metaData;
			if (meta == null || !meta.containsKey(name)) {
				return null;
			}
			// Bundle.getString returns null when the stored value is not a String; other types go
			// through String.valueOf, so a numeric 42 comes back as "42".
			return "String".equals(type) ? meta.getString(name) : String.valueOf(meta.get(name));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
