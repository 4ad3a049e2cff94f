/*
 * Shows the about screen: the base activity inflates the about layout, the title bar gets the
 * about-us string, and the version text comes from AppUtil.getVersionName.
 */
package com.evletix.italk.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.evletix.italk.util.AppUtil;
import com.elnolin.italk.R;

/**
 * 关于我们：应用名和版本
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected int getLayoutId() {
		return R.layout.activity_about;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.about_us);
		((TextView) findViewById(R.id.tv_version)).setText(AppUtil.getVersionName(this));
	}
}
