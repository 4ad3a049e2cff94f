/*
 * Opens WatchListenActivity the way a user reaches it. setUp builds a WatchSession bound to WATCH,
 * clicks the listen entry in the home tab's first grid page and launches the intent the tab
 * started. The tests then press btn_listen and answer the dialog by button text. Accepting
 * finishes the screen and starts ChatActivity for the watch, while declining or an offline watch
 * starts nothing.
 */
package com.evletix.italk.activity;

import static com.evletix.italk.activity.WatchSession.WATCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.elnolin.italk.R;
import com.evletix.italk.fragment.WatchFragment;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.talk.ChatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * Listening in on the watch (WatchListenActivity) as the home tab's listen app opens it, against
 * the stand-in back end, which answers in the watch's place.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchListenActivityTest {
	/**
	 * Holds the back-end connection and the list of parsed messages; tearDown closes it after each
	 * test.
	 */
	private WatchSession session;
	private WatchListenActivity activity;

	@Before
	public void setUp() throws Exception {
		session = new WatchSession(WATCH);
		WatchFragment tab = session.homeTab(WATCH);
		GridView apps = (GridView) ((ViewGroup) tab.getView().findViewById(R.id.viewPager)).getChildAt(0);
		// Clicks position 2 of the first grid page, with the watch_listen string id as the item
		// id; the tab answers by starting an activity whose intent is taken next.
		apps.performItemClick(null, 2, R.string.watch_listen);
		Intent listen = shadowOf(tab.getActivity()).getNextStartedActivity();
		// Built from the tab's own intent rather than a hand-made one, so the screen gets exactly
		// what the tab passes.
		activity = Robolectric.buildActivity(WatchListenActivity.class, listen).setup().get();
	}

	@After
	public void tearDown() {
		session.close();
	}

	/** Chooses a button of the listen dialog by its text. */
	private static void choose(String text) {
		// Expects the dialog's content view to hold one view group whose direct children include
		// the buttons; a deeper layout makes choose throw.
		ViewGroup content = (ViewGroup) ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.content);
		ViewGroup buttons = (ViewGroup) content.getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			View child = buttons.getChildAt(i);
			if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
				child.performClick();
				return;
			}
		}
		// Throws rather than clicking nothing, so a changed label shows up as a test error.
		throw new AssertionError("no button " + text);
	}

	/**
	 * True once any parsed message is a ContactInfo with type 1, which the tests take as the sign
	 * that a listen request was answered.
	 */
	private boolean listenAcked() {
		return session.received.stream().anyMatch(m -> m instanceof ITalkNetBaseStruct.ContactInfo
				&& ((ITalkNetBaseStruct.ContactInfo) m).type == 1);
	}

	@Test
	public void listeningOpensTheWatchsTalkInListenMode() throws Exception {
		activity.findViewById(R.id.btn_listen).performClick();
		choose("是");
		// Waits because the outcome depends on socket traffic; the screen finishing is the visible
		// end of the accepted path.
		StandIn.await(activity::isFinishing);

		assertTrue(activity.isFinishing());
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(WATCH, chat.getIntExtra("user_id", 0));
		// The group id must match the home group that ChatManager's friend record holds for the
		// watch.
		assertEquals(ChatManager.getInstance().findFriendByUserId(WATCH).getHomeGrounpId(),
				chat.getIntExtra("group_id", 0));
		assertEquals(1, chat.getIntExtra("mode", 0));
	}

	@Test
	public void declinedOrOfflineListeningSendsNothing() throws Exception {
		activity.findViewById(R.id.btn_listen).performClick();
		choose("否");
		// Relies on StandIn.await returning once its wait runs out, so the assert that follows
		// shows that no such message came after declining.
		StandIn.await(this::listenAcked);
		assertFalse(listenAcked());

		// the watch went offline since the home tab opened the screen
		WatchManager.getInstance().getWatchInfo(WATCH).setOnline(false);
		// With the watch marked offline, the press only toasts device_offline: the screen does not
		// finish and no activity is started.
		activity.findViewById(R.id.btn_listen).performClick();
		assertEquals(activity.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
