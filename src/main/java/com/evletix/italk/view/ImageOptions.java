/*
 * Lazily builds one DisplayImageOptions and returns that same instance afterwards; synchronized so
 * concurrent first calls cannot build two.
 */
package com.evletix.italk.view;

import com.elnolin.italk.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * 头像、图标的图片加载选项：内存和磁盘缓存，加载中、无地址、失败时显示默认头像
 */
public final class ImageOptions {
	private static DisplayImageOptions displayOptions;

	private ImageOptions() {
	}

	public static synchronized DisplayImageOptions getDisplayOptions() {
		if (displayOptions == null) {
			displayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.default_head)
					.showImageForEmptyUri(R.drawable.default_head)
					.showImageOnFail(R.drawable.default_head)
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
		}
		return displayOptions;
	}
}
