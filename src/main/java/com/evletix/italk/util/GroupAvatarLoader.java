/*
 * Builds a group avatar from member icons. load looks for a finished image by group id and icon
 * URLs. Otherwise a Job shows the default head, requests each tile through Universal Image Loader
 * and counts the tiles down. On the last tile it composes the avatar, caches it, and shows it only
 * if the ImageView wasn't reused meanwhile.
 */
package com.evletix.italk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.elnolin.italk.R;
import com.evletix.italk.talk.ChatFriend;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 群头像：取前 4 个成员的头像拼成 2x2 的一张图（只有 1 人时铺满），没有头像的成员用默认头像。
 * 拼好的图按群号和成员头像地址缓存
 */
public final class GroupAvatarLoader {
	private static final int MAX_MEMBERS = 4;
	private static final int TILE = 64;
	/**
	 * LruCache's default size counts entries, so up to 32 composed bitmaps are kept.
	 */
	private static final LruCache<String, Bitmap> composed = new LruCache<String, Bitmap>(32);

	private GroupAvatarLoader() {
	}

	public static void load(List<ChatFriend> members, ImageView view, int groupId) {
		// Stops image-loader display tasks bound to this view. Job tiles load without a view and
		// keep running.
		ImageLoader.getInstance().cancelDisplayTask(view);
		List<String> urls = new ArrayList<String>();
		for (int i = 0; members != null && i < members.size() && i < MAX_MEMBERS; i++) {
			urls.add(members.get(i).getIconUrl());
		}
		// Group 7 with icons a and b gives "7[a, b]", so a new icon URL or a new member order
		// makes a new key; a null URL appears as "null".
		String key = groupId + urls.toString();
		Bitmap cached = composed.get(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		new Job(view, key, urls).start();
	}

	private static final class Job {
		private final ImageView view;
		private final String key;
		private final List<String> urls;
		private final Bitmap[] tiles;
		private final Bitmap defaultHead;
		private final Drawable placeholder;
		private int pending;

		Job(ImageView view, String key, List<String> urls) {
			this.view = view;
			this.key = key;
			this.urls = urls;
			tiles = new Bitmap[urls.size()];
			defaultHead = BitmapFactory.decodeResource(view.getResources(), R.drawable.default_head);
			// Each job gets a new drawable, so the identity test in tileDone can tell this job's
			// placeholder from any other.
			placeholder = new BitmapDrawable(view.getResources(), defaultHead);
		}

		void start() {
			view.setImageDrawable(placeholder);
			// Set, like the placeholder, before the loop, because empty URLs finish synchronously;
			// if every URL is empty the avatar is composed inside start. With no members, tileDone
			// never runs, so the placeholder stays and nothing is cached.
			pending = urls.size();
			for (int i = 0; i < urls.size(); i++) {
				if (TextUtils.isEmpty(urls.get(i))) {
					tileDone(i, defaultHead);
				} else {
					ImageLoader.getInstance().loadImage(urls.get(i), new ImageSize(TILE, TILE), new TileListener(i));
				}
			}
		}

		private void tileDone(int index, Bitmap bitmap) {
			tiles[index] = bitmap;
			if (--pending > 0) {
				return;
			}
			Bitmap avatar = compose(tiles);
			composed.put(key, avatar);
			// 期间这个 ImageView 被复用显示了别的图时不再覆盖
			if (view.getDrawable() == placeholder) {
				view.setImageBitmap(avatar);
			}
		}

		private final class TileListener extends SimpleImageLoadingListener {
			private final int index;

			TileListener(int index) {
				this.index = index;
			}

			@Override
			public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
				tileDone(index, loadedImage);
			}

			@Override
			public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
				tileDone(index, defaultHead);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View v) {
				// Cancel and failure also fill a tile, so the count still reaches zero.
				tileDone(index, defaultHead);
			}
		}
	}

	private static Bitmap compose(Bitmap[] tiles) {
		int size = TILE * 2;
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColor(Color.LTGRAY);
		for (int i = 0; i < tiles.length; i++) {
			// One tile fills all 128 px. Otherwise tile i sits at column i%2 and row i/2, so index
			// 3 lands at (64, 64), and with three tiles the bottom-right cell stays transparent.
			Rect cell = tiles.length == 1 ? new Rect(0, 0, size, size)
					: new Rect(i % 2 * TILE, i / 2 * TILE, i % 2 * TILE + TILE, i / 2 * TILE + TILE);
			if (tiles[i] != null) {
				canvas.drawBitmap(tiles[i], null, cell, paint);
			} else {
				// A null bitmap from a completed load becomes a light gray cell; the paint's color
				// only affects drawRect.
				canvas.drawRect(cell, paint);
			}
		}
		return out;
	}
}
