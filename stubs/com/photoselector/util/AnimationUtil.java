package com.photoselector.util;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;

/**
 * Stand-in for the photo picker library's (com.photoselector) animation helper: plays an
 * animation resource on a view.
 */
public class AnimationUtil {
	private final Animation animation;

	public AnimationUtil(Context context, int animId) {
		animation = AnimationUtils.loadAnimation(context, animId);
	}

	public AnimationUtil setLinearInterpolator() {
		animation.setInterpolator(new LinearInterpolator());
		return this;
	}

	public void startAnimation(View view) {
		view.startAnimation(animation);
	}
}
