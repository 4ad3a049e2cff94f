package com.photoselector.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the photo picker library's (com.photoselector) helpers that open its screens.
 */
public class CommonUtils {

	public static void launchActivity(Activity activity, Class<?> screen, Bundle extras) {
		activity.startActivity(new Intent(activity, screen).putExtras(extras));
	}

	public static void launchActivityForResult(Activity activity, Class<?> screen, int requestCode) {
		activity.startActivityForResult(new Intent(activity, screen), requestCode);
	}
}
