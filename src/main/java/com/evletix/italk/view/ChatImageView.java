/*
 * ImageView whose loadImage hands a path to the shared ImageLoader, adding a file scheme when the
 * path has none.
 */
package com.evletix.italk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 聊天里的图片消息
 */
public class ChatImageView extends ImageView {

	public ChatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * path 是本地文件路径或带 scheme 的地址，由图片加载器在后台解码后显示
	 */
	public void loadImage(String path) {
		String uri = path == null || path.contains("://") ? path : "file://" + path;
		ImageLoader.getInstance().displayImage(uri, this);
	}
}
