/*
 * Decides for each gesture whether the refresh layout may take the touch. Once a move is found to
 * be mostly horizontal, interception is refused until the next finger-down, so the inner pager
 * gets the rest of the drag.
 */
package com.evletix.italk.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * 内含 ViewPager 的下拉刷新：横向拖动留给 ViewPager，只有纵向拖动才触发刷新
 */
public class VpSwipeRefreshLayout extends SwipeRefreshLayout {
	private final int touchSlop;
	private float startX;
	private float startY;
	private boolean horizontalDrag;

	public VpSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startX = ev.getX();
				startY = ev.getY();
				horizontalDrag = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (horizontalDrag) {
					return false;
				}
				float dx = Math.abs(ev.getX() - startX);
				// Take a slop of 8: a move of 20 px across and 5 down marks the gesture
				// horizontal. A move of 20 across and 30 down goes on to the base class.
				if (dx > touchSlop && dx > Math.abs(ev.getY() - startY)) {
					horizontalDrag = true;
					return false;
				}
				break;
			default:
				break;
		}
		return super.onInterceptTouchEvent(ev);
	}
}
