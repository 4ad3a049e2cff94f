package com.a.a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for an unserved alert / action-sheet dialog library, under the obfuscated names the
 * code uses: b_2(title, message, cancel, buttons, items, context, style, listener), a() shows it,
 * b() tells whether it is showing. The buttons and then the items are listed in order and
 * numbered from 0; choosing one closes the dialog and calls d_2.a(index), cancel calls
 * d_2.a(-1). A null title, message, cancel or list is left out; an empty text gets a default
 * word. Style b_3.a (action sheet) sits at the bottom of the screen, b_3.b (alert) in the middle.
 */
public class b_2 {

	public enum b_3 {
		a, b
	}

	private final Dialog dialog;
	private final d_2 listener;

	public b_2(String title, String message, String cancel, String[] buttons, String[] items,
			Context context, b_3 style, d_2 listener) {
		this.listener = listener;
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		content.setPadding(pad, pad, pad, pad);
		if (title != null) {
			addText(content, title, 18);
		}
		if (message != null) {
			addText(content, message, 15);
		}
		int index = 0;
		for (String[] list : new String[][]{buttons, items}) {
			for (int i = 0; list != null && i < list.length; i++) {
				addButton(content, TextUtils.isEmpty(list[i]) ? "确定" : list[i], index++);
			}
		}
		if (cancel != null) {
			addButton(content, cancel.isEmpty() ? "取消" : cancel, -1);
		}
		dialog.setContentView(content);
		Window window = dialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setGravity(style == b_3.a ? Gravity.BOTTOM : Gravity.CENTER);
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private static void addText(LinearLayout content, String text, int sp) {
		TextView view = new TextView(content.getContext());
		view.setText(text);
		view.setTextSize(sp);
		view.setTextColor(Color.BLACK);
		view.setGravity(Gravity.CENTER);
		content.addView(view);
	}

	private void addButton(LinearLayout content, String text, final int index) {
		Button button = new Button(content.getContext());
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null) {
					listener.a(index);
				}
			}
		});
		content.addView(button);
	}

	/**
	 * Shows the dialog.
	 */
	public void a() {
		dialog.show();
	}

	/**
	 * Whether the dialog is showing.
	 */
	public boolean b() {
		return dialog.isShowing();
	}
}
