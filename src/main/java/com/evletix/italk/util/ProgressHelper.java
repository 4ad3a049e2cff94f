/*
 * Stores the Activity passed to its constructor in a final field; the class has no other members.
 */
package com.evletix.italk.util;

import android.app.Activity;

/**
 * 界面的进度提示助手：记下所属的界面
 */
public class ProgressHelper {
	private final Activity activity;

	public ProgressHelper(Activity activity) {
		this.activity = activity;
	}
}
