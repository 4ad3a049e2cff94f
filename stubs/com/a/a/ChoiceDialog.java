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
 * Stand-in for an unserved alert / action-sheet dialog library: ChoiceDialog(title, message,
 * cancel, buttons, items, context, style, listener), show() shows it, isShowing() tells whether it
 * is showing. The buttons and then the items are listed in order and numbered from 0; choosing one
 * closes the dialog and calls OnChoiceListener.onChoice(index), cancel calls onChoice(-1). A null
 * title, message, cancel or list is left out; an empty text gets a default word. Style
 * ACTION_SHEET sits at the bottom of the screen, ALERT in the middle.
 */
public class ChoiceDialog {

	public enum Style {
		ACTION_SHEET, ALERT
	}

	private final Dialog dialog;
	private final OnChoiceListener listener;

	public ChoiceDialog(String title, String message, String cancel, String[] buttons, String[] items,
			Context context, Style style, OnChoiceListener listener) {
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
		window.setGravity(style == Style.ACTION_SHEET ? Gravity.BOTTOM : Gravity.CENTER);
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
					listener.onChoice(index);
				}
			}
		});
		content.addView(button);
	}

	/**
	 * Shows the dialog.
	 */
	public void show() {
		dialog.show();
	}

	/**
	 * Whether the dialog is showing.
	 */
	public boolean isShowing() {
		return dialog.isShowing();
	}
}
