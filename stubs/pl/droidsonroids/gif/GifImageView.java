package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Stand-in for android-gif-drawable's GifImageView, whose served build needs native code that
 * exists for Android devices only. An image resource is decoded with the platform's ImageDecoder
 * (Android 9 and later), which animates GIFs; where that is missing or fails it is shown as a
 * still image.
 */
public class GifImageView extends ImageView {

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageResource(int resId) {
		if (resId != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			try {
				Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getResources(), resId));
				setImageDrawable(drawable);
				if (drawable instanceof Animatable) {
					((Animatable) drawable).start();
				}
				return;
			} catch (IOException | RuntimeException e) {
				// shown as a still image below
			}
		}
		super.setImageResource(resId);
	}
}
