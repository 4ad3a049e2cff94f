/*
 * Builds a vertical layout whose first child is a fixed-height blue bar holding a left label, a
 * title and a right label, with content views added below it by callers. configure and its two
 * shortcuts only store the bar's values, and nothing shows on screen until refresh copies them
 * into the labels, so callers configure first and refresh after.
 */
package com.evletix.italk.view;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 带标题栏的根布局：标题栏 titleBarView 有左、中、右三个文字（左右可带图标），由 configure 设定、
 * refresh 显示；文字为空且图标为 -1 的一侧隐藏
 */
public class RootLayout extends LinearLayout {
	public final LinearLayout titleBarView;
	private final TextView leftView;
	private final TextView titleView;
	private final TextView rightView;
	private String title;
	private String leftText;
	private String rightText;
	/**
	 * A value of 0 or below means no icon, because show only sets a drawable when the id is
	 * positive.
	 */
	private int leftIcon = -1;
	private int rightIcon = -1;

	public RootLayout(Activity activity) {
		super(activity);
		setOrientation(VERTICAL);
		titleBarView = new LinearLayout(activity);
		titleBarView.setGravity(Gravity.CENTER_VERTICAL);
		titleBarView.setBackgroundColor(Color.rgb(0x1E, 0x90, 0xFF));
		// 48 dp converted to pixels: at density 2.0 the bar is 96 px tall.
		int height = (int) (48 * activity.getResources().getDisplayMetrics().density);
		addView(titleBarView, LayoutParams.MATCH_PARENT, height);
		leftView = addText(activity, 0);
		titleView = addText(activity, 1);
		rightView = addText(activity, 0);
		titleView.setGravity(Gravity.CENTER);
	}

	/**
	 * Labels are added in call order, so they sit left, title, right. Weight 0 keeps a side label
	 * at its content width, while weight 1 with width 0 lets the title take all the space between
	 * them.
	 */
	private TextView addText(Activity activity, float weight) {
		TextView view = new TextView(activity);
		view.setTextColor(Color.WHITE);
		view.setGravity(Gravity.CENTER_VERTICAL);
		int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
		view.setPadding(pad, 0, pad, 0);
		titleBarView.addView(view, new LayoutParams(weight > 0 ? 0 : LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT, weight));
		return view;
	}

	public void setLeftOnClickListener(View.OnClickListener listener) {
		leftView.setOnClickListener(listener);
	}

	public void configure(String title, String leftText, String rightText, int leftIcon, int rightIcon) {
		this.title = title;
		this.leftText = leftText;
		this.rightText = rightText;
		this.leftIcon = leftIcon;
		this.rightIcon = rightIcon;
	}

	public void setTitleBar(String title) {
		configure(title, null, null, -1, -1);
	}

	public void setTitleBarWithBack(String title) {
		configure(title, "返回", null, -1, -1);
	}

	private static void show(TextView view, String text, int icon) {
		view.setText(text);
		view.setCompoundDrawablesWithIntrinsicBounds(icon > 0 ? icon : 0, 0, 0, 0);
		// A side is hidden only when it has neither text nor a positive icon: null text with icon
		// -1 gives GONE, but empty text with a positive icon stays visible and shows only the
		// icon.
		view.setVisibility(TextUtils.isEmpty(text) && icon <= 0 ? View.GONE : View.VISIBLE);
	}

	public void refresh() {
		// The title label is never hidden here, even when title is null.
		titleView.setText(title);
		show(leftView, leftText, leftIcon);
		show(rightView, rightText, rightIcon);
	}
}
