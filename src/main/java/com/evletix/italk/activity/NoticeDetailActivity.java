/*
 * Shows a notice page in a WebView, loading the url passed as the "url" extra with JavaScript
 * enabled. Links followed in the page also load in the same WebView. A progress dialog is shown
 * when each page starts loading and hidden when it finishes.
 */
package com.evletix.italk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnolin.italk.R;

public class NoticeDetailActivity extends BaseActivity {

	private String mUrl;
	private WebView mWebView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_help;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// mUrl stays null when there is no intent.
			mUrl = intent.getStringExtra("url");
		}
		setTitleBar(R.string.software_tip);
		mWebView = (WebView) findViewById(R.id.help);
		mWebView.getSettings().setJavaScriptEnabled(true); // 设置允许执行JavaScript脚本
		mWebView.setWebViewClient(new HelpWVClient());
		mWebView.loadUrl(mUrl);
	}

	/**
	 * Inner class so it can reach the activity's progress dialog methods.
	 */
	class HelpWVClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {// 当点击链接时,希望覆盖而不是打开新窗口
			view.loadUrl(url); // 加载新的url
			return true; // 返回true,代表事件已处理,事件流到此终止
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i("Tavro", "onPageStarted");
			// Paired with onPageFinished; each load started by a followed link shows the dialog
			// again.
			showProgressDialog();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i("Tavro", "onPageFinished");
			hideProgressDialog();
		}

	}

}
