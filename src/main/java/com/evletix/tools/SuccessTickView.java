/*
 * Draws a check mark as two line segments whose drawn length follows progress. The first 40% of
 * progress draws the short stroke and the rest draws the long one. startTickAnim resets progress
 * to zero, and a 750 ms animator drives it back to one, invalidating on each frame so that onDraw
 * redraws. Until an animation runs, progress is 1 and the full tick shows.
 */
package com.evletix.tools;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 成功提示的对勾：startTickAnim 让短笔和长笔依次画出
 */
public class SuccessTickView extends View {
	private static final float SHORT_PART = 0.4f;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** 画出的比例，0 到 1 */
	private float progress = 1f;

	public SuccessTickView(Context context) {
		this(context, null);
	}

	public SuccessTickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// The 4 dp stroke width is converted to pixels with the screen density, for example 12 px
		// at density 3.0.
		paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
	}

	public void startTickAnim() {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(750);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		// Reset before start, so a frame drawn before the animator's first update does not show
		// the complete tick.
		progress = 0f;
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth(), h = getHeight();
		float x0 = w * 0.2f, y0 = h * 0.5f, x1 = w * 0.42f, y1 = h * 0.72f, x2 = w * 0.8f, y2 = h * 0.3f;
		// Progress 0.2 gives 0.2 / 0.4 = 0.5, so half the short stroke is drawn; past 0.4 the
		// value is clamped to 1.
		float first = Math.min(progress / SHORT_PART, 1f);
		canvas.drawLine(x0, y0, x0 + (x1 - x0) * first, y0 + (y1 - y0) * first, paint);
		if (progress > SHORT_PART) {
			// Progress 0.7 gives (0.7 - 0.4) / 0.6 = 0.5, so the long stroke reaches halfway from
			// the corner to its end.
			float second = (progress - SHORT_PART) / (1f - SHORT_PART);
			canvas.drawLine(x1, y1, x1 + (x2 - x1) * second, y1 + (y2 - y1) * second, paint);
		}
	}
}
