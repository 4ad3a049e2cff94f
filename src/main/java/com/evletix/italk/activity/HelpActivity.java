/*
 * Shows help pages in an in-app WebView, opening the given URL or the bundled asset page.
 */
package com.evletix.italk.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnolin.italk.R;

/**
 * 使用帮助：在 WebView 里打开 "url" 附加值给出的页面，没有时打开随应用带的帮助页；标题栏的返回先在页面历史里后退，没有历史时关闭
 */
public class HelpActivity extends BaseActivity {
	static final String HELP_PAGE = "file:///android_asset/help.html";

	private WebView webView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_help;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.title_help);
		webView = (WebView) findViewById(R.id.help);
		// A plain WebViewClient makes links load inside this view instead of being handed to an
		// external browser.
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		if (url == null) {
			url = HELP_PAGE;
		}
		webView.loadUrl(url);
	}

	/**
	 * Back steps through the page history first and closes the screen only when no history is
	 * left.
	 */
	public void handleBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
}
