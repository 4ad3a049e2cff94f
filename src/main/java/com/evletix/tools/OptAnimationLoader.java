/*
 * Static pass-through to AnimationUtils that inflates an animation resource by id.
 */
package com.evletix.tools;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * 从 res/anim 读动画；根节点是 set 的得到 AnimationSet
 */
public class OptAnimationLoader {

	public static Animation loadAnimation(Context context, int id) {
		return AnimationUtils.loadAnimation(context, id);
	}
}
