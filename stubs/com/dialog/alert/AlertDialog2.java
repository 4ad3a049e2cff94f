package com.dialog.alert;

import android.content.Context;

import com.a.a.ChoiceDialog;
import com.a.a.OnChoiceListener;

/**
 * Stand-in for an unserved alert dialog library: the same dialog as the com.a.a.ChoiceDialog stand-in,
 * with its own style and callback names. NORMAL is the centred alert.
 */
public class AlertDialog2 extends ChoiceDialog {

	public enum DialogStyle {
		NORMAL
	}

	public AlertDialog2(String title, String message, String cancel, String[] buttons, String[] items,
			Context context, DialogStyle style, final DialogCallback callback) {
		super(title, message, cancel, buttons, items, context, ChoiceDialog.Style.ALERT, new OnChoiceListener() {
			@Override
			public void onChoice(int position) {
				callback.onResult(position);
			}
		});
	}
}
