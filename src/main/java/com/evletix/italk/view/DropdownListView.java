/*
 * ListView that watches touches for a downward drag begun at the top and, past pullDistance, shows
 * the header spinner and calls onLoadMore once. The refreshing flag blocks further calls until
 * onRefreshComplete. Every event still reaches ListView, so normal scrolling is unaffected.
 */
package com.evletix.italk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * 聊天记录列表：已在顶部时再往下拉，头部显示进度并回调 onLoadMore 加载更早的消息，
 * 加载完由 onRefreshComplete 收起
 */
public class DropdownListView extends ListView {

	public interface OnRefreshListener {
		void onLoadMore();
	}

	private final FrameLayout header;
	private final int pullDistance;
	private OnRefreshListener refreshListener;
	private boolean refreshing;
	/**
	 * Y where the current pull started, or -1 while no pull is being tracked.
	 */
	private float downY = -1;

	public DropdownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = new FrameLayout(context);
		ProgressBar progress = new ProgressBar(context);
		header.addView(progress, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		progress.setVisibility(View.GONE);
		// Not selectable; header child 0 is the ProgressBar that refresh shows and hides.
		addHeaderView(header, null, false);
		// 48dp in pixels, so 96 px at density 2.
		pullDistance = (int) (48 * context.getResources().getDisplayMetrics().density);
	}

	public void setOnRefreshListenerHead(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
		header.getChildAt(0).setVisibility(View.GONE);
	}

	private boolean atTop() {
		// The header is position 0, so this is true when the first row's top edge is not scrolled
		// above the top padding, or the list has no children.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = atTop() ? ev.getY() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// If the drag began mid-list, tracking starts where the top is reached, so only
				// the pull past the top counts.
				if (downY < 0 && atTop()) {
					downY = ev.getY();
				} else if (downY >= 0 && ev.getY() - downY > pullDistance && !refreshing && refreshListener != null) {
					refreshing = true;
					// Reset so another trigger needs a fresh pull after onRefreshComplete.
					downY = -1;
					header.getChildAt(0).setVisibility(View.VISIBLE);
					refreshListener.onLoadMore();
				}
				break;
			default:
				downY = -1;
				break;
		}
		return super.onTouchEvent(ev);
	}
}
