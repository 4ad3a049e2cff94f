package com.evletix.player.util;

import android.os.SystemClock;

/**
 * Throttles taps with one timestamp shared by all callers.
 */
public class ClickUtils {
	private static long lastClick;

	/** 距上次点击不到 interval 毫秒时为 true；每次调用都记作一次点击 */
	public static synchronized boolean isFastClick(int interval) {
		long now = SystemClock.elapsedRealtime();
		// The very first call never counts as fast.
		boolean fast = lastClick != 0 && now - lastClick < interval;
		lastClick = now;
		return fast;
	}
}
