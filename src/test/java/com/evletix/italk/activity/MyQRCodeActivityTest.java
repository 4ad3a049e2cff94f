/*
 * Robolectric tests of MyQRCodeActivity with the account logged in against the local BackEnd. The
 * image in iv_code is taken as a Bitmap, decoded with ZXing's QRCodeReader, and the text is
 * checked. The user's own code is drawn at once, while a watch's code, asked for through the
 * "watch_userid" extra, arrives later and is awaited.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.elnolin.italk.R;
import com.evletix.italk.manager.UserSession;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.BackEnd;
import standin.StandIn;

/**
 * QR codes: the user's own code, encoded on the phone, and a watch's code, which
 * the back end gives; the codes are read back with ZXing.
 */
@RunWith(RobolectricTestRunner.class)
public class MyQRCodeActivityTest {
	/**
	 * Watch user id bound to the account with code 1234 in the watch tests.
	 */
	private static final int WATCH = 900001;
	private BackEnd backEnd;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		AccountTestSession.login(AccountTestSession.PHONE);
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	/**
	 * Null while no image is set, which lets callers wait for the image to appear.
	 */
	private static Bitmap shown(MyQRCodeActivity activity) {
		ImageView view = (ImageView) activity.findViewById(R.id.iv_code);
		return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	private static String read(Bitmap bitmap) throws Exception {
		// Copies the ARGB pixels row by row, with the bitmap width as stride, into ZXing's
		// luminance source; decode throws if no QR code is found.
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
	}

	@Test
	public void myCodeCarriesMyUserId() throws Exception {
		MyQRCodeActivity activity = AccountTestSession.show(MyQRCodeActivity.class, null);
		// Read without waiting, since this code is drawn on the phone from the session's user id.
		assertEquals("http://qrcode.example/?u=italk##" + UserSession.getInstance().userId, read(shown(activity)));
	}

	@Test
	public void aWatchCodeComesFromTheServer() throws Exception {
		AccountTestSession.bindWatch(WATCH, 1234);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyQRCodeActivity.class).putExtra("watch_userid", WATCH);
		MyQRCodeActivity activity = AccountTestSession.show(MyQRCodeActivity.class, intent);
		StandIn.await(() -> shown(activity) != null);
		assertEquals("italk##" + WATCH, read(shown(activity)));
	}

	@Test
	public void savingAWatchCodeBeforeItArrivesSavesNothing() throws Exception {
		AccountTestSession.bindWatch(WATCH, 1234);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyQRCodeActivity.class).putExtra("watch_userid", WATCH);
		// only created: the main looper has not run since, so the server's code is not in
		ActivityController<MyQRCodeActivity> screen = Robolectric.buildActivity(MyQRCodeActivity.class, intent).create();
		assertNull(shown(screen.get()));
		screen.get().findViewById(R.id.btn_text).performClick();
		// Clicking save with no image must show no toast at all.
		assertNull(ShadowToast.getTextOfLatestToast());
		// Destroyed here since this screen was built directly, not through
		// AccountTestSession.show.
		screen.destroy();
	}
}
