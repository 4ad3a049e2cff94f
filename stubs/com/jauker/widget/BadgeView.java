package com.jauker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the BadgeView library (not served by any registry): a small red badge with white
 * text laid over a target view. setTargetView puts the target and the badge in one FrameLayout,
 * where the badge sits at its gravity with margins given in dp. With hideOnNull (the default) an
 * empty text hides the badge; setBadgeCount(n) shows n, and hides it for n <= 0.
 */
public class BadgeView extends TextView {
	private boolean hideOnNull = true;

	public BadgeView(Context context) {
		super(context);
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP));
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		int pad = dp(5);
		setPadding(pad, 0, pad, 0);
		GradientDrawable background = new GradientDrawable();
		background.setColor(Color.RED);
		background.setCornerRadius(dp(9));
		setBackground(background);
		setText(null);
	}

	private int dp(float value) {
		return (int) (value * getResources().getDisplayMetrics().density);
	}

	public void setHideOnNull(boolean hide) {
		hideOnNull = hide;
		setText(getText());
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		// the TextView constructor calls this before hideOnNull is set
		setVisibility(hideOnNull && (text == null || text.length() == 0) ? View.GONE : View.VISIBLE);
	}

	public void setBadgeCount(int count) {
		setText(count > 0 ? String.valueOf(count) : null);
	}

	public void setBadgeGravity(int gravity) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.gravity = gravity;
		setLayoutParams(params);
	}

	public void setBadgeMargin(int left, int top, int right, int bottom) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.setMargins(dp(left), dp(top), dp(right), dp(bottom));
		setLayoutParams(params);
	}

	public void setTargetView(View target) {
		if (getParent() != null) {
			((ViewGroup) getParent()).removeView(this);
		}
		if (target == null) {
			return;
		}
		ViewParent parent = target.getParent();
		if (parent instanceof FrameLayout) {
			((FrameLayout) parent).addView(this);
		} else if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			int index = group.indexOfChild(target);
			ViewGroup.LayoutParams params = target.getLayoutParams();
			group.removeView(target);
			FrameLayout frame = new FrameLayout(getContext());
			group.addView(frame, index, params);
			frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			frame.addView(this);
		}
	}
}
