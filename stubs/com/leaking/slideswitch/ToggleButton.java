package com.leaking.slideswitch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the slide-switch library's ToggleButton (not served by any registry): a switch
 * drawn as a track (green on, grey off) with a white knob. A tap flips it and calls
 * OnToggleChanged; toggleOn/toggleOff also call it; setToggle/setToggleOn/setToggleOff and
 * rollBackToggle change the state without calling it.
 */
public class ToggleButton extends View {

	public interface OnToggleChanged {
		void onToggle(boolean on);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();
	private boolean on;
	private OnToggleChanged listener;

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (on) {
					toggleOff();
				} else {
					toggleOn();
				}
			}
		});
	}

	public void setOnToggleChanged(OnToggleChanged listener) {
		this.listener = listener;
	}

	private void set(boolean value, boolean notify) {
		on = value;
		invalidate();
		if (notify && listener != null) {
			listener.onToggle(on);
		}
	}

	public void toggleOn() {
		set(true, true);
	}

	public void toggleOff() {
		set(false, true);
	}

	public void setToggle(boolean value) {
		set(value, false);
	}

	public void setToggleOn() {
		set(true, false);
	}

	/**
	 * animate is not used: the switch is drawn in its new place at once
	 */
	public void setToggleOn(boolean animate) {
		set(true, false);
	}

	public void setToggleOff() {
		set(false, false);
	}

	/**
	 * Undoes the last change (e.g. when the request it started failed), without calling the
	 * listener.
	 */
	public void rollBackToggle() {
		set(!on, false);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		float w = getWidth();
		rect.set(0, 0, w, h);
		paint.setColor(on ? Color.rgb(0x4C, 0xD9, 0x64) : Color.rgb(0xCC, 0xCC, 0xCC));
		canvas.drawRoundRect(rect, h / 2, h / 2, paint);
		paint.setColor(Color.WHITE);
		float r = h / 2 - 2;
		canvas.drawCircle(on ? w - h / 2 : h / 2, h / 2, r, paint);
	}
}
