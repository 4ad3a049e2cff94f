/*
 * ViewPager that neither intercepts nor handles touches while itemLongPress is true, so drags
 * reach the child instead of turning the page.
 */
package com.evletix.italk.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 表情翻页；长按预览表情时不翻页，手指移动交给表情格子
 */
public class ExpressionViewPager extends ViewPager {
	private boolean itemLongPress;

	public ExpressionViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The caller must set this back to false, or paging stays disabled.
	 */
	public void setIsItemLongPress(boolean longPress) {
		itemLongPress = longPress;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !itemLongPress && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !itemLongPress && super.onTouchEvent(ev);
	}
}
