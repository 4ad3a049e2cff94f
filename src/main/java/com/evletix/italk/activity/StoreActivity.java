/*
 * Store screen that asks the server for store-page content and shows it as a QR code, a web page
 * or plain text. onStart sends the user token and shows a progress dialog when the send returns
 * true; the socket listener registered in onCreate and removed in onDestroy receives the
 * "italk.rsp_shoppage" reply. onReceive hides the dialog and uses the reply's userId field as a
 * mode: 0 encodes name into a QR code captioned with note, 1 loads name as a URL, and 2 shows note
 * as text. Back presses step through web history only while the web panel is visible.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.socket.SocketListener;
import com.elnolin.italk.R;

import java.util.Hashtable;

public class StoreActivity extends BaseActivity implements SocketListener {
	private View webLayout;
	private View qrcodeLayout;
	private View textLayout;
	private ImageView qrcodeImage;
	private WebView webView;
	private TextView qrcodeTip;
	private TextView textTip;

	/* 生成400x400的二维码图片 */
	private static Bitmap createQrCode(String str) {
		// Stays null if encoding throws WriterException, and the caller then leaves the image
		// unchanged.
		Bitmap qrcodeBitmap = null;
		try {
			com.google.zxing.common.BitMatrix bitMatrix = null;
			int size = 400;
			Hashtable hst = new Hashtable();
			hst.put(com.google.zxing.EncodeHintType.CHARACTER_SET, "utf-8");
			new com.google.zxing.qrcode.QRCodeWriter();
			// The UTF-8 hint lets non-ASCII text be encoded; the matrix is requested at 400 by
			// 400.
			bitMatrix = new com.google.zxing.qrcode.QRCodeWriter().encode(str, com.google.zxing.BarcodeFormat.QR_CODE, size, size, hst);
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					if (bitMatrix.get(x, y)) {
						// Pixels are stored row by row at y * size + x, so x = 3, y = 2 lands at 2
						// * 400 + 3 = 803; set modules are opaque black and the rest opaque white.
						pixels[y * size + x] = 0xff000000;
					} else {
						pixels[y * size + x] = 0xffffffff;
					}
				}
			}
			qrcodeBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			qrcodeBitmap.setPixels(pixels, 0, size, 0, 0, size, size);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return qrcodeBitmap;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_help;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleBar(R.string.title_store);

		qrcodeLayout = findViewById(R.id.store_qrcode_ll);
		webLayout = findViewById(R.id.store_web_ll);
		textLayout = findViewById(R.id.store_text_ll);

		SocketManager.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		SocketManager.getInstance().removeListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webLayout != null && webView.canGoBack() && webLayout.getVisibility() == View.VISIBLE) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg) {

		// Only successful replies (code 0) to the store-page operation are handled; the message is
		// cast to UserInfoItem, whose userId, name and note carry mode and content. Any other
		// userId leaves the panels unchanged.
		if (msg.code == 0 && msg.opName.equals("italk.rsp_shoppage")) {
			hideProgressDialog();

			ITalkNetBaseStruct.UserInfoItem uii = (ITalkNetBaseStruct.UserInfoItem) msg;
			if (uii.userId == 0) {
				String codeContent = uii.name;
				String codeTip = uii.note;

				qrcodeLayout.setVisibility(View.VISIBLE);
				webLayout.setVisibility(View.GONE);
				textLayout.setVisibility(View.GONE);

				// These views are looked up on each reply rather than in onCreate.
				qrcodeImage = (ImageView) findViewById(R.id.iv_code);
				qrcodeTip = (TextView) findViewById(R.id.qrcode_tip);
				Bitmap bitmap = createQrCode(codeContent);
				if (bitmap != null) {
					qrcodeImage.setImageBitmap(bitmap);
				}
				qrcodeTip.setText(codeTip);
			} else if (uii.userId == 1) {
				String url = uii.name;

				qrcodeLayout.setVisibility(View.GONE);
				webLayout.setVisibility(View.VISIBLE);
				textLayout.setVisibility(View.GONE);

				webView = (WebView) findViewById(R.id.help);
				WebSettings settings = webView.getSettings();
				// JavaScript is enabled, and the client below keeps link navigation inside this
				// WebView and sets the title bar from the view's title.
				settings.setJavaScriptEnabled(true);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						view.loadUrl(url);
						setTitleBar(view.getTitle());

						return true;
					}
				});
				webView.loadUrl(url);

			} else if (uii.userId == 2) {
				String textTipString = uii.note;

				qrcodeLayout.setVisibility(View.GONE);
				webLayout.setVisibility(View.GONE);
				textLayout.setVisibility(View.VISIBLE);

				textTip = (TextView) findViewById(R.id.text_tip);
				textTip.setText(textTipString);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The progress dialog appears only when the send reports success, so a failed send leaves
		// no spinner waiting for a reply.
		if (SocketSender.sendUserToken()) {
			showProgressDialog();
		}
	}
}
