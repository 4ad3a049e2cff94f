/*
 * ViewPager subclass that adds nothing beyond forwarding its XML constructor.
 */
package com.evletix.italk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * 主界面的页面容器，翻页只由标签按钮触发
 */
public class FixedViewPager extends ViewPager {

	public FixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
