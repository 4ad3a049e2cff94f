package com.evletix.italk.activity;

import android.view.View;

final class WatchSettingsBeginActivity$1 implements View.OnClickListener {
	final WatchSettingsBeginActivity owner;
	
	WatchSettingsBeginActivity$1(WatchSettingsBeginActivity watchsettingsbeginactivity) {
		owner = watchsettingsbeginactivity;
	}

	/**
	 * Skip closes the screen without sending any settings.
	 */
	public final void onClick(View view) {
		owner.finish();

    }
}
