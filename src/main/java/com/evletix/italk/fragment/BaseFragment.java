/*
 * Base support Fragment that turns lifecycle callbacks and ViewPager visibility hints into
 * onFirstStart, onVisible and onHidden hooks for subclasses. It also reports page start and end to
 * MobclickAgent when AppConfig.analyticsEnabled is set. onStart and the first true visibility hint
 * both go through dispatchStart. onResume, onPause and later hints call onVisible or onHidden,
 * guarded by one-shot flags and getUserVisibleHint.
 */
package com.evletix.italk.fragment;

import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.ToastUtil;

/**
 * Fragment基类
 */

public class BaseFragment extends android.support.v4.app.Fragment {
	// 初始化标志
	protected boolean started;// 标识应当初始化
	private boolean skipFirstResume = true;// 忽略首次resume（与onHidden对称）
	private boolean userVisibleFirst = true;// 首次可见时调用dispatchStart
	private boolean skipFirstHidden = true;// 忽略首次hidden（首次hidden时，可能没有处于visible，不需要再hidden）

	protected int titleId = 0;

	public BaseFragment() {
		started = false;
	}

	/**
	 * The first call only sets started, and every later call runs onFirstStart. So when onStart is
	 * followed by the first visible hint, it is the hint that triggers the hook.
	 */
	private synchronized void dispatchStart() {
		if (started) {
			onFirstStart();
		} else {
			started = true;
		}
	}

	protected void onFirstStart() {
	}

	public final void setTitleId(int titleId) {
		this.titleId = titleId;
	}

	public final void showToast(Integer resId) {
		ToastUtil.show(getActivity(), resId);
	}

	public final void showToast(String text) {
		ToastUtil.show(getActivity(), text);
	}

	protected void onVisible() {
	}

	protected void onHidden() {
	}

	public final int getTitleId() {
		return titleId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (AppConfig.analyticsEnabled) {
			MobclickAgent.onPageEnd(getClass().getSimpleName());
		}
		if (getUserVisibleHint()) {
			onHidden();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (AppConfig.analyticsEnabled) {
			MobclickAgent.onPageStart(getClass().getSimpleName());
		}
		// The first resume never calls onVisible. Later resumes call it only while the visible
		// hint is true, mirroring onPause.
		if (skipFirstResume) {
			skipFirstResume = false;
		} else {
			if (getUserVisibleHint()) {
				onVisible();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		dispatchStart();
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// 对用户是否可见改变时
		if (isVisibleToUser) {
			if (userVisibleFirst) {
				userVisibleFirst = false;
				dispatchStart();
			} else {
				onVisible();
			}
		} else {
			if (skipFirstHidden) {
				skipFirstHidden = false;
			} else {
				onHidden();
			}
		}
	}

}
