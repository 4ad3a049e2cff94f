/*
 * Custom View that draws a filled and outlined circle at its center, its radius capped by maxWidth
 * and by half the smaller side, plus an optional solid dot of coreRadius; each setter triggers a
 * redraw.
 */
package com.evletix.italk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * 地图上标出手表位置的圆：半径 maxWidth 的半透明圆，圆心处半径 coreRadius 的实心点
 */
public class CenterCircleView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int maxWidth;
	private int coreRadius;

	public CenterCircleView(Context context) {
		super(context);
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
		invalidate();
	}

	public void setCoreRadius(int coreRadius) {
		this.coreRadius = coreRadius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		// A 200×100 view with maxWidth 80 gives cx 100, cy 50 and radius 50, so the circle never
		// spills outside the view.
		float radius = Math.min(maxWidth, Math.min(cx, cy));
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0x3300AAFF);
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0x9900AAFF);
		canvas.drawCircle(cx, cy, radius, paint);
		// One Paint is reused, so style and color are reset before every draw; the dot is skipped
		// while coreRadius is 0 or negative.
		if (coreRadius > 0) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(0x00, 0xAA, 0xFF));
			canvas.drawCircle(cx, cy, coreRadius, paint);
		}
	}
}
