/*
 * Copies each grade spinner selection into the settings screen: it stores the position in
 * gradeIndex and writes it as digits to gradeText for the done listener to parse. The first
 * callback that supplies a view disables that view and clears gradeInitialSelect.
 */
package com.evletix.italk.activity;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class WatchSettingsBeginGradeListener implements AdapterView.OnItemSelectedListener {
	final WatchSettingsBeginActivity owner;
	
	WatchSettingsBeginGradeListener(WatchSettingsBeginActivity watchsettingsbeginactivity) {
		owner = watchsettingsbeginactivity;
	}

	public final void onItemSelected(AdapterView adapterview, View view,
			int i, long l) {
		owner.selectedGradeView = (TextView) view;
		if (owner.selectedGradeView != null
				&& owner.gradeInitialSelect) {
			owner.selectedGradeView.setEnabled(false);
			owner.gradeInitialSelect = false;
		}
		owner.gradeIndex = i;
		// For example, position 2 gives "2", matching how onCreate uses a stored grade as the
		// spinner position.
		owner.gradeText.setText(String.valueOf(i));
	}

	public final void onNothingSelected(AdapterView adapterview) {
	}
}
