package com.dialog.alert;

import android.content.Context;

import com.a.a.b_2;
import com.a.a.d_2;

/**
 * Stand-in for an unserved alert dialog library: the same dialog as the com.a.a.b_2 stand-in,
 * with its own style and callback names. NORMAL is the centred alert.
 */
public class AlertDialog2 extends b_2 {

	public enum DialogStyle {
		NORMAL
	}

	public AlertDialog2(String title, String message, String cancel, String[] buttons, String[] items,
			Context context, DialogStyle style, final DialogCallback callback) {
		super(title, message, cancel, buttons, items, context, b_2.b_3.b, new d_2() {
			@Override
			public void a(int position) {
				callback.onResult(position);
			}
		});
	}

	public void show() {
		a();
	}
}
