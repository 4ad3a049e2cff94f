/*
 * Robolectric test that MiguActivity, started with a "migu_url" extra, loads that address into the
 * WebView with id help, loads a followed link in the same view, and on the back key steps that
 * view back instead of finishing.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.elnolin.italk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The web reader: the page named by "migu_url", links opened in place, back walking the
 * page history before it leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class MiguActivityTest {

	@Test
	public void theReaderShowsItsPageAndBackWalksItsHistoryFirst() {
		MiguActivity activity = Robolectric.buildActivity(MiguActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MiguActivity.class).putExtra("migu_url", "http://127.0.0.42:1/book"))
				.setup().get();
		WebView web = activity.findViewById(R.id.help);
		assertEquals("http://127.0.0.42:1/book", shadowOf(web).getLastLoadedUrl());

		// A true return means the activity's client took the link itself; the next assertion shows
		// it was loaded into this same view.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.42:1/book/2"));
		assertEquals("http://127.0.0.42:1/book/2", shadowOf(web).getLastLoadedUrl());
		// The shadow WebView keeps no real history, so it is told it can go back; that makes the
		// back key take the history path.
		shadowOf(web).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
	}
}
