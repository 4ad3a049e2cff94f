/*
 * Opens the store screen against a PayBackEnd started with a given store page, or none, and checks
 * which of the store's three panels (text, QR code, web) ends up visible and what it shows. The
 * open helper waits for the back end's page to take effect, then assertShown checks that exactly
 * the expected panel is visible and the other two are gone.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolin.italk.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

/**
 * The store as the account tab opens it: the back end's store page is a text, a QR code
 * or a web page, and the screen shows that one of its three panels.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {
	private PayBackEnd server;
	private ActivityController<StoreActivity> screen;

	@After
	public void tearDown() {
		// The screen is destroyed before its back end stops.
		screen.destroy();
		server.stop();
	}

	/** Opens the store and waits until the back end's page is shown; the web panel shows before any reply. */
	private StoreActivity open(String shop, int panel) throws Exception {
		// A null page gives the store's text page; otherwise the JSON's type picks the panel, name
		// is its content and description its tip.
		server = PayBackEnd.start(false, shop);
		screen = Robolectric.buildActivity(StoreActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)).setup();
		StoreActivity activity = screen.get();
		// The web panel is already visible before any reply, so for it the wait is on a URL having
		// been loaded instead of on visibility.
		StandIn.await(() -> panel == R.id.store_web_ll
				? shadowOf((WebView) activity.findViewById(R.id.help)).getLastLoadedUrl() != null
				: activity.findViewById(panel).getVisibility() == View.VISIBLE);
		return activity;
	}

	private static void assertShown(StoreActivity activity, int panel) {
		for (int id : new int[] { R.id.store_text_ll, R.id.store_qrcode_ll, R.id.store_web_ll }) {
			// Exactly one panel is VISIBLE and the other two GONE.
			assertEquals(id == panel ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
		}
	}

	@Test
	public void theStoresTextPageIsShown() throws Exception {
		StoreActivity activity = open(null, R.id.store_text_ll);
		assertShown(activity, R.id.store_text_ll);
		assertEquals("The store has no goods yet.", ((TextView) activity.findViewById(R.id.text_tip)).getText().toString());
	}

	@Test
	public void aQrCodePageShowsTheCodeOfItsContentAndItsTip() throws Exception {
		StoreActivity activity = open("{\"type\": 0, \"name\": \"https://shop.example/watch\", \"description\": \"Scan to buy\"}",
				R.id.store_qrcode_ll);
		assertShown(activity, R.id.store_qrcode_ll);
		assertEquals("Scan to buy", ((TextView) activity.findViewById(R.id.qrcode_tip)).getText().toString());
		Bitmap code = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_code)).getDrawable()).getBitmap();
		assertNotNull(code);
		// The QR code is drawn 400 pixels wide.
		assertEquals(400, code.getWidth());
		// light quiet zone around dark modules
		assertEquals(Color.WHITE, code.getPixel(0, 0));
		int[] row = new int[400];
		// Reads the single middle row, y = 200, across all 400 pixels to look for dark modules.
		code.getPixels(row, 0, 400, 0, 200, 400, 1);
		assertTrue(java.util.Arrays.stream(row).anyMatch(p -> p == Color.BLACK));
	}

	@Test
	public void aWebPageIsLoadedInTheStoresWebView() throws Exception {
		StoreActivity activity = open("{\"type\": 1, \"name\": \"http://127.0.0.42:1/shop\", \"description\": \"\"}",
				R.id.store_web_ll);
		assertShown(activity, R.id.store_web_ll);
		WebView web = activity.findViewById(R.id.help);
		// The page's name is loaded unchanged as the URL.
		assertEquals("http://127.0.0.42:1/shop", shadowOf(web).getLastLoadedUrl());
	}
}
