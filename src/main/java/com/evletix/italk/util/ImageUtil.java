/*
 * Scales to a fixed 150x150 square with filtering, so non-square input is stretched rather than
 * cropped.
 */
package com.evletix.italk.util;

import android.graphics.Bitmap;

public class ImageUtil {
	/**
	 * 头像上传的边长
	 */
	private static final int HEAD_SIZE = 150;

	/**
	 * 把裁剪后的头像缩放到 150x150；没有图片时返回 null
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, HEAD_SIZE, HEAD_SIZE, true);
	}
}
