/*
 * Draws the view's drawable as a centered circle, optionally framed by an outer ring and then an
 * inner ring of the same thickness. onDraw turns the drawable into a bitmap and shrinks the usable
 * radius for each ring it draws. It then asks toRound for a circular bitmap that fills what is
 * left. The setters only store a value and request a redraw.
 */
package com.evletix.italk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片裁成居中的圆，外面可加内、外两圈边框（颜色为 0 时不画）
 */
public class RoundImageView extends ImageView {
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int borderThickness;
	private int borderInsideColor;
	private int borderOutsideColor;

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBorderThickness(int thickness) {
		borderThickness = thickness;
		invalidate();
	}

	public void setBorderInsideColor(int color) {
		borderInsideColor = color;
		invalidate();
	}

	public void setBorderOutsideColor(int color) {
		borderOutsideColor = color;
		invalidate();
	}

	/**
	 * 把 bmp 居中缩放裁剪成直径 2 * radius 的圆形位图
	 */
	public static Bitmap toRound(Bitmap bmp, int radius) {
		// Center-crop: the shorter side of bmp is scaled to the diameter and the longer side is
		// centered and cut off. For a 200x100 bitmap and radius 42, size is 84 and scale 0.84, so
		// the scaled image is 168x84, shifted by -42 on x. Radius 0 still gives a 1x1 bitmap.
		int size = Math.max(1, radius * 2);
		Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		float scale = (float) size / Math.min(bmp.getWidth(), bmp.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((size - bmp.getWidth() * scale) / 2f, (size - bmp.getHeight() * scale) / 2f);
		BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		new Canvas(out).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return out;
	}

	private static Bitmap bitmapOf(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		// A drawable with no intrinsic size is rendered onto a 1x1 bitmap.
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bmp;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int radius = Math.min(getWidth(), getHeight()) / 2;
		if (drawable == null || radius <= 0) {
			return;
		}
		Bitmap bmp = bitmapOf(drawable);
		if (bmp == null) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		int inner = radius;
		// Each ring is a stroke centered half a thickness inside the current edge, so it covers
		// exactly one thickness. Take a 100x100 view, thickness 4 and both colors set: the outer
		// ring is drawn at radius 48 and the inner ring at 44. The image gets radius 42, an 84x84
		// circle drawn at (8, 8).
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderThickness);
		if (borderOutsideColor != 0 && borderThickness > 0) {
			borderPaint.setColor(borderOutsideColor);
			canvas.drawCircle(cx, cy, inner - borderThickness / 2f, borderPaint);
			inner -= borderThickness;
		}
		if (borderInsideColor != 0 && borderThickness > 0) {
			borderPaint.setColor(borderInsideColor);
			canvas.drawCircle(cx, cy, inner - borderThickness / 2f, borderPaint);
			inner -= borderThickness;
		}
		// When the rings use up the whole radius, no image is drawn.
		if (inner > 0) {
			canvas.drawBitmap(toRound(bmp, inner), cx - inner, cy - inner, null);
		}
	}
}
