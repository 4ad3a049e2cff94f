/*
 * Copies each sex spinner selection into the settings screen by writing the position as digits to
 * sexText, which the done listener sends as the sex value. On the first callback that supplies a
 * view, that view is disabled and sexInitialSelect is cleared. Later selections leave their views
 * enabled.
 */
package com.evletix.italk.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evletix.italk.util.LogUtil;

final class WatchSettingsBeginSexListener implements AdapterView.OnItemSelectedListener {
	final WatchSettingsBeginActivity owner;
	
	WatchSettingsBeginSexListener(WatchSettingsBeginActivity watchsettingsbeginactivity) {
        owner = watchsettingsbeginactivity;
    }

    public final void onItemSelected(AdapterView adapterview, View view, int i, long l) {
        owner.selectedSexView = (TextView) view;
        LogUtil.debug(WatchSettingsBeginActivity.TAG, "OnItemSelected");
        // 首次选中时禁用选中的 View
        if (owner.selectedSexView != null
        		&& owner.sexInitialSelect) {
        	owner.selectedSexView.setEnabled(false);
        	owner.sexInitialSelect = false;
        }
        // Position 0 gives "0" and position 1 gives "1"; onCreate prefills only these two values.
        owner.sexText.setText(String.valueOf(i));
    }

    public final void onNothingSelected(AdapterView adapterview) {
    }
}
