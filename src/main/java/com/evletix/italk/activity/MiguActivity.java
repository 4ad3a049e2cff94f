/*
 * Shows a web page whose address comes from the "migu_url" extra in a WebView with JavaScript
 * turned on. Link navigation stays inside the view, a progress dialog covers each page load, and
 * the back key walks back through the page history before leaving the screen.
 */
package com.evletix.italk.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elnolin.italk.R;

public class MiguActivity extends BaseActivity {
	/** 
	 * 用来显示wap网页的WebView 
	 */ 
	private WebView webView; 
	private String url;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_help;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra("migu_url");
		setTitleBar(R.string.migu_fiction);
		webView = (WebView) this.findViewById(R.id.help); 
		 
		 WebSettings webSettings = webView.getSettings(); 
		  
		webSettings.setJavaScriptEnabled(true);
		 
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the link in the same view and returning true keeps navigation out of an
				// external browser.
				view.loadUrl(url);
				return true;
			} 
			@Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showProgressDialog();
		    }
		    @Override
		    public void onPageFinished(WebView view, String url) {
		    	hideProgressDialog();
		    }
		});
		webView.loadUrl(url);
	}
	
	@Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) { 
         // Back steps through page history; only when there is none left does the activity handle
         // the key normally.
         if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { 
             webView.goBack();
             return true; 
         }
         return super.onKeyDown(keyCode, event); 
    }
}
