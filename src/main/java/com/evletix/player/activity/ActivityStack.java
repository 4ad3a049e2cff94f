/*
 * Holds a shared list that activities join in onCreate and leave in onDestroy, so finishAll or
 * finishAllExcept can end them together. Every method locks on the class.
 */
package com.evletix.player.activity;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放器打开着的界面，关闭播放器时一起结束
 */
public class ActivityStack {
	private static final List<Activity> activities = new ArrayList<Activity>();

	public static synchronized void add(Activity activity) {
		activities.add(activity);
	}

	public static synchronized void remove(Activity activity) {
		activities.remove(activity);
	}

	public static synchronized void finishAll() {
		finishAllExcept(null);
	}

	public static synchronized void finishAllExcept(Class<?> kept) {
		// The loop runs over a copy so that removing entries does not disturb it. Classes are
		// compared exactly, so subclasses of kept are finished, and with null every activity is
		// finished.
		for (Activity activity : new ArrayList<Activity>(activities)) {
			if (activity.getClass() != kept) {
				activity.finish();
				activities.remove(activity);
			}
		}
	}
}
