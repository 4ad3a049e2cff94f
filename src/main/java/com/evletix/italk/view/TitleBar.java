/*
 * Wraps a title bar that is already inflated. The constructor looks up the back button, title
 * text, search area, right container and right image by id under root, and makes the back button
 * call the activity's back handling. The setters then change text or visibility on those views,
 * and the add methods inflate extra layouts into the bar. The back-button id must exist under
 * root, because the constructor uses that view directly.
 */
package com.evletix.italk.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolin.italk.R;

/**
 * 标题栏（布局 titlebar）：左边返回，中间标题或搜索框，右边可放入按钮布局或图标。
 * TitleBar(activity) 在窗口里找标题栏，TitleBar(activity, root) 在 root 里找
 */
public class TitleBar {
	/**
	 * 返回按钮，默认点击等同按返回键
	 */
	public final View leftView;
	private final Activity activity;
	private final View root;
	private final TextView titleView;
	private final View searchView;
	private final ViewGroup rightLayout;
	private final ImageView rightImage;

	public TitleBar(Activity activity) {
		// Searches the whole window, so the activity's content view must already be set.
		this(activity, activity.getWindow().getDecorView());
	}

	public TitleBar(final Activity activity, View root) {
		this.activity = activity;
		this.root = root;
		leftView = root.findViewById(R.id.title_back);
		titleView = (TextView) root.findViewById(R.id.title_txt);
		searchView = root.findViewById(R.id.title_search);
		rightLayout = (ViewGroup) root.findViewById(R.id.rightlayout);
		rightImage = (ImageView) root.findViewById(R.id.right_image);
		leftView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onBackPressed();
			}
		});
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * resId 为 0 或以下时清空标题
	 */
	public void setTitle(int resId) {
		titleView.setText(resId > 0 ? activity.getString(resId) : "");
	}

	/**
	 * Returns this so calls chain, e.g. setBackVisible(false).setSearchMode(true).
	 */
	public TitleBar setBackVisible(boolean visible) {
		leftView.setVisibility(visible ? View.VISIBLE : View.GONE);
		return this;
	}

	/**
	 * Replaces the default back behavior set in the constructor.
	 */
	public void setLeftOnClickListener(View.OnClickListener listener) {
		leftView.setOnClickListener(listener);
	}

	/**
	 * 右边图标，0 隐藏
	 */
	public void setRightIcon(int resId) {
		if (resId > 0) {
			rightImage.setImageResource(resId);
			rightImage.setVisibility(View.VISIBLE);
		} else {
			rightImage.setImageDrawable(null);
			rightImage.setVisibility(View.GONE);
		}
	}

	/**
	 * 在标题位置显示搜索框（true）或标题（false）
	 */
	public TitleBar setSearchMode(boolean search) {
		searchView.setVisibility(search ? View.VISIBLE : View.GONE);
		// The search area and the title are always set to opposite visibility.
		titleView.setVisibility(search ? View.GONE : View.VISIBLE);
		return this;
	}

	/**
	 * 搜索框所在的视图，其中的输入框是 R.id.edit_search
	 */
	public View getSearchView() {
		return searchView;
	}

	/**
	 * 把布局 layoutId 放到标题栏右边，返回放入的视图
	 */
	public View addRightView(int layoutId) {
		// Inflating against the container without attaching gives the view the container's layout
		// params. addView then appends it after any earlier ones.
		View view = LayoutInflater.from(activity).inflate(layoutId, rightLayout, false);
		rightLayout.addView(view);
		return view;
	}

	/**
	 * 把布局 layoutId 放到标题栏左边返回按钮的位置，返回放入的视图
	 */
	public View addCustomView(int layoutId) {
		ViewGroup parent = (ViewGroup) leftView.getParent();
		View view = LayoutInflater.from(activity).inflate(layoutId, parent, false);
		// Inserted directly after the back button in the same parent, and the back button stays in
		// place.
		parent.addView(view, parent.indexOfChild(leftView) + 1);
		return view;
	}

	public void refresh() {
		// Only requests a new layout pass of root, since the setters have already applied texts
		// and visibility.
		root.requestLayout();
	}
}
