/*
 * Keeps activities in registration order, so the last one registered counts as current. The
 * copy-on-write list lets callers iterate while others register or unregister.
 */
package com.evletix.italk.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 记录打开中的界面，最后登记的是当前界面
 */
public class ActivityTracker {
	private static ActivityTracker instance;

	public final List<Activity> activities = new CopyOnWriteArrayList<Activity>();

	public static ActivityTracker getInstance() {
		if (instance == null) {
			instance = new ActivityTracker();
		}
		return instance;
	}

	public static void register(Activity activity) {
		getInstance().activities.add(activity);
	}

	public static void unregister(Activity activity) {
		getInstance().remove(activity);
	}

	public void remove(Activity activity) {
		activities.remove(activity);
	}

	public static Activity getCurrentActivity() {
		List<Activity> list = getInstance().activities;
		// Null when nothing is registered.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	/**
	 * 关闭所有登记的界面
	 */
	public static void finishAll() {
		List<Activity> list = new ArrayList<Activity>(getInstance().activities);
		// The list is cleared before any finish call, so the tracker is already empty when the
		// loop ends; activities finish oldest first.
		getInstance().activities.clear();
		for (Activity activity : list) {
			activity.finish();
		}
	}
}
