/*
 * Reads only the image size first, then decodes with a power-of-two sample size.
 */
package com.evletix.player.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 读封面图片文件，长边缩到 MAX_SIDE 以内；读不出时返回 null
 */
public class BitmapLoader {
	private static final int MAX_SIDE = 600;

	public static Bitmap load(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// For 2000x1500 the loop goes 2000 > 600, then 1000 > 600, then 500 fits, so sample 4
		// gives about 500x375.
		while (Math.max(opts.outWidth, opts.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
