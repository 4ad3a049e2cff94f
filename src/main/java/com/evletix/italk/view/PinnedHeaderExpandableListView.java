package com.evletix.italk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * 分组列表，滚动时把当前分组的标题固定在顶部；下一个分组到来时把它往上推出。
 * 标题视图由 setHeaderView 给出，内容和显示状态由实现 PinnedHeaderAdapter 的 adapter 决定
 */
public class PinnedHeaderExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {

	public interface PinnedHeaderAdapter {
		/**
		 * 0 隐藏，1 固定在顶部，2 被下一个分组上推；childPosition 为 -1 表示分组行本身
		 */
		int getPinnedHeaderState(int groupPosition, int childPosition);

		void configurePinnedHeader(View header, int groupPosition);

		int getSectionPosition(int listPosition);

		void setSectionPosition(int listPosition, int sectionPosition);
	}

	private View headerView;
	private boolean headerVisible;
	private OnScrollListener scrollListener;

	public PinnedHeaderExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(this);
	}

	public void setHeaderView(View view) {
		headerView = view;
		if (view.getLayoutParams() == null) {
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		requestLayout();
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * 按列表第 position 行（第一可见行）所属的分组和状态摆放固定标题
	 */
	public void configureHeaderView(int position) {
		ExpandableListAdapter adapter = getExpandableListAdapter();
		if (headerView == null || !(adapter instanceof PinnedHeaderAdapter)) {
			return;
		}
		PinnedHeaderAdapter pinned = (PinnedHeaderAdapter) adapter;
		long packed = getExpandableListPosition(position);
		int group = -1;
		int child = -1;
		if (getPackedPositionType(packed) != PACKED_POSITION_TYPE_NULL) {
			group = getPackedPositionGroup(packed);
			child = getPackedPositionChild(packed);
			pinned.setSectionPosition(position, group);
		}
		int state = pinned.getPinnedHeaderState(group, child);
		if (state == 0) {
			headerVisible = false;
			return;
		}
		int height = headerView.getMeasuredHeight();
		int y = 0;
		View first = getChildAt(0);
		if (state == 2 && first != null && first.getBottom() < height) {
			y = first.getBottom() - height;
		}
		pinned.configurePinnedHeader(headerView, group);
		headerView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerView.layout(0, y, headerView.getMeasuredWidth(), y + headerView.getMeasuredHeight());
		headerVisible = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerVisible) {
			drawChild(canvas, headerView, getDrawingTime());
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		configureHeaderView(firstVisibleItem);
		invalidate();
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, scrollState);
		}
	}
}
