/*
 * Holds the activity it was built with and calls finish on it for any click, so the screen closes
 * and whatever was entered is dropped.
 */
package com.evletix.italk.activity;

import android.view.View;

final class WatchSettingsBeginSkipListener implements View.OnClickListener {
	final WatchSettingsBeginActivity owner;
	
	WatchSettingsBeginSkipListener(WatchSettingsBeginActivity watchsettingsbeginactivity) {
		owner = watchsettingsbeginactivity;
	}

	/**
	 * Skip closes the screen without sending any settings.
	 */
	public final void onClick(View view) {
		owner.finish();

    }
}
