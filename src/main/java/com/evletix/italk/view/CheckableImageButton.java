/*
 * ImageButton subclass that only forwards its XML constructor and adds no behavior of its own.
 */
package com.evletix.italk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * 表情面板的标签按钮
 */
public class CheckableImageButton extends ImageButton {

	public CheckableImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
