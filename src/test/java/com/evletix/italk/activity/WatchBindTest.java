/*
 * Binds a watch in the ways the app offers: scanning its code, entering its number and verify
 * code, or asking for a watch found nearby. A WatchFamily per test supplies the back end, the
 * watch numbers and codes, and helpers to open screens and read the contacts. nearby reports the
 * phone's position, goes from the scanner to the nearby list and presses the first row's add
 * button; manual fills and submits the number screen. Results are read from toasts, the watch
 * manager and the refreshed contact list.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.fragment.WatchFragment;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.SocketSender;
import com.zbar.lib.WatchBindCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * Binding a watch by its code, by its number and verify code (a watch the server
 * has no phone number for asks for it, then for the watch's first profile), or asking for a
 * watch nearby that another family has bound.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchBindTest {
	/**
	 * Created before each test and stopped after it.
	 */
	private WatchFamily family;

	@Before
	public void setUp() throws Exception {
		family = new WatchFamily();
	}

	@After
	public void tearDown() {
		family.stop();
	}

	private static boolean toasted(String text) {
		// False while no toast has been shown, since equals against null is false.
		return text.equals(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWatchIsBoundByScanningItsCode() throws Exception {
		WatchBindCaptureActivity scan = WatchFamily.open(WatchBindCaptureActivity.class, new Intent()).get();
		((EditText) scan.findViewById(R.id.et_scan_result)).setText("italk##" + WatchFamily.WATCH);
		scan.findViewById(R.id.btn_scan).performClick();
		StandIn.await(scan::isFinishing);
		assertEquals(scan.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());
		assertNotNull(WatchManager.getInstance().getWatchInfo(WatchFamily.WATCH));
	}

	/** The phone by the watch (as the main screen reports it), the scanner's "nearby" entry, and the first watch listed. */
	private NearFriendActivity nearby() throws Exception {
		// The position is saved locally and also sent over the socket, so the nearby search has a
		// place to look around.
		UserSession.getInstance().saveLoaction("39.9087", "116.4031");
		SocketSender.sendLocation(family.me(), 39.9087, 116.4031);
		ActivityController<WatchBindCaptureActivity> scan = WatchFamily.open(WatchBindCaptureActivity.class, new Intent());
		scan.get().findViewById(R.id.btn_near).performClick();
		Intent near = shadowOf(scan.get()).getNextStartedActivity();
		// The scanner is torn down before the nearby list opens, as leaving it would.
		scan.pause().stop().destroy();
		NearFriendActivity list = WatchFamily.open(NearFriendActivity.class, near).get();
		ListView watches = (ListView) list.findViewById(R.id.listview);
		// The nearby list fills asynchronously, so it is polled until it has a row.
		StandIn.await(() -> watches.getAdapter().getCount() > 0);
		assertEquals(1, watches.getAdapter().getCount());
		// Toasts are reset so that only those shown after pressing add are counted and awaited.
		ShadowToast.reset();
		// Row 0 is built through the adapter and its add button pressed, which runs the row's
		// click handling.
		watches.getAdapter().getView(0, null, watches).findViewById(R.id.btn_add).performClick();
		return list;
	}

	private static String addButton(NearFriendActivity list) {
		ListView watches = (ListView) list.findViewById(R.id.listview);
		// Row 0 is built again so its label reflects the state after the add.
		return ((TextView) watches.getAdapter().getView(0, null, watches).findViewById(R.id.btn_add)).getText().toString();
	}

	@Test
	public void aNearbyWatchIsAskedFor() throws Exception {
		// Another phone binds the watch first, so adding it nearby sends a request instead of
		// binding.
		family.bindAs("13800138001", WatchFamily.WATCH, WatchFamily.WATCH_CODE);
		NearFriendActivity list = nearby();
		String sent = list.getString(R.string.bind_info_send);
		StandIn.await(() -> toasted(sent));
		assertEquals(sent, ShadowToast.getTextOfLatestToast());
		assertEquals(list.getString(R.string.added), addButton(list));
	}

	@Test
	public void anUnboundWatchNearbyIsBoundOnceAndJoinsTheHomeTab() throws Exception {
		FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The home tab's watch fragment is attached first, so it is present while the bind
		// happens.
		home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WatchFragment()).commitNow();
		NearFriendActivity list = nearby();
		StandIn.await(() -> toasted("bound") && WatchManager.getInstance().getWatchInfo(WatchFamily.WATCH) != null);
		assertEquals("bound", ShadowToast.getTextOfLatestToast());
		// One toast since the reset means the bind was reported once.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(list.getString(R.string.added), addButton(list));
		assertNotNull(WatchManager.getInstance().getWatchInfo(WatchFamily.WATCH));
	}

	private static WatchBindManualActivity manual(int watch, int code) {
		WatchBindManualActivity screen = WatchFamily.open(WatchBindManualActivity.class, new Intent()).get();
		((EditText) screen.findViewById(R.id.et_watch_userid)).setText(String.valueOf(watch));
		((EditText) screen.findViewById(R.id.et_verify_code)).setText(String.valueOf(code));
		screen.findViewById(R.id.btn_bind).performClick();
		return screen;
	}

	@Test
	public void aWatchIsBoundByItsNumberAndVerifyCode() throws Exception {
		WatchBindManualActivity screen = manual(WatchFamily.WATCH, WatchFamily.WATCH_CODE);
		StandIn.await(screen::isFinishing);
		assertEquals(screen.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, family.refreshContacts().friends.stream().filter(f -> f.getUserId() == WatchFamily.WATCH).count());
	}

	@Test
	public void aWrongVerifyCodeIsRefused() throws Exception {
		WatchBindManualActivity screen = manual(WatchFamily.WATCH, 4321);
		// The server's refusal reason is appended in brackets after the failure text.
		String refused = screen.getString(R.string.bind_fail) + "[wrong verify code]";
		StandIn.await(() -> toasted(refused));
		assertEquals(refused, ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// A refused bind leaves no watch info behind.
		assertEquals(null, WatchManager.getInstance().getWatchInfo(WatchFamily.WATCH));
	}

	@Test
	public void aWatchWithoutAPhoneNumberAsksForItThenForItsProfile() throws Exception {
		WatchBindManualActivity screen = manual(WatchFamily.OTHER_WATCH, WatchFamily.OTHER_WATCH_CODE);
		// The next activity is peeked so it stays available to be taken below.
		StandIn.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(WatchBindInputNumberActivity.class.getName(), next.getComponent().getClassName());

		WatchBindInputNumberActivity number = WatchFamily.open(WatchBindInputNumberActivity.class, next).get();
		EditText phone = (EditText) number.findViewById(R.id.et_watch_phone);
		// Seven digits are too few and are refused with the watch-phone error without leaving the
		// screen.
		phone.setText("1390000");
		number.findViewById(R.id.btn_bind).performClick();
		assertEquals(number.getString(R.string.watchphone_err), ShadowToast.getTextOfLatestToast());

		phone.setText("13900000002");
		number.findViewById(R.id.btn_bind).performClick();
		StandIn.await(number::isFinishing);
		// A valid number closes both the number screen and the manual bind screen.
		assertTrue(screen.isFinishing());
		Intent profile = shadowOf(number).getNextStartedActivity();
		assertEquals(WatchSettingsBeginActivity.class.getName(), profile.getComponent().getClassName());
		// The profile screen gets the watch's number as its watch_userid extra.
		assertEquals(WatchFamily.OTHER_WATCH, profile.getIntExtra("watch_userid", 0));
		com.evletix.italk.talk.ChatFriend watch = family.refreshContacts().friends.stream()
				.filter(f -> f.getUserId() == WatchFamily.OTHER_WATCH).findFirst().get();
		assertEquals("13900000002", watch.getPhoneNumber());
	}
}
