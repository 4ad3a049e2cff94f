/*
 * Maps the extension after a file name's last dot to a MIME type.
 */
package com.evletix.italk.util;

import android.webkit.MimeTypeMap;

import java.io.File;

public class MimeTypeUtils {

	/**
	 * 按扩展名取 MIME 类型，不认识的为 application/octet-stream
	 */
	public static String getMimeType(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		String type = null;
		if (dot >= 0) {
			// Lowercased first, so Photo.JPG looks up jpg; names without a dot skip the lookup.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
		}
		return type == null ? "application/octet-stream" : type;
	}
}
