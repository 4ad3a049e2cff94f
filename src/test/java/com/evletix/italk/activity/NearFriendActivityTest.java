/*
 * Robolectric tests of NearFriendActivity against the local BackEnd. setUp registers Mum, reports
 * her position and logs out. Each test then logs in the main account, reports its own position
 * through at, and opens the nearby list with nearby. The tests check that Mum is listed and can be
 * asked as a friend, and that she is left out once the two are friends.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackEnd;
import standin.StandIn;

/**
 * Nearby users: each phone reports where it is, as the main screen does, and the nearby
 * screen lists the other app users within reach, to be asked as friends.
 */
@RunWith(RobolectricTestRunner.class)
public class NearFriendActivityTest {
	private static final String MUM = "13911110000";
	private BackEnd backEnd;
	private int mumId;

	/** Logs in and reports a position, as MainActivity's location client does. */
	private static UserSession at(String phone, double lat, double lng) throws Exception {
		UserSession session = AccountTestSession.login(phone);
		// The position goes to the server over the socket and is also saved in the session, so
		// both ends have it.
		assertTrue(SocketSender.sendLocation(session.userId, lat, lng));
		session.saveLoaction(String.valueOf(lat), String.valueOf(lng));
		return session;
	}

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		AccountTestSession.register(backEnd, MUM, "Mum");
		mumId = at(MUM, 39.9042, 116.4074).userId;
		// Logged out so each test can log in as the main account.
		AccountTestSession.logout();
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	private static NearFriendActivity nearby() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NearFriendActivity.class).putExtra("searchtype", 0);
		NearFriendActivity activity = AccountTestSession.show(NearFriendActivity.class, intent);
		ListView list = (ListView) activity.findViewById(R.id.listview);
		// Waits at most about two seconds for a row, then returns anyway, so an empty list can
		// still be asserted.
		long end = System.currentTimeMillis() + 2000;
		StandIn.await(() -> list.getAdapter().getCount() > 0 || System.currentTimeMillis() > end);
		return activity;
	}

	@Test
	public void aUserCloseByIsListedAndAsked() throws Exception {
		// About 0.65 km north and 0.2 km east of Mum's position.
		at(AccountTestSession.PHONE, 39.9100, 116.4100);
		NearFriendActivity activity = nearby();
		ListView list = (ListView) activity.findViewById(R.id.listview);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Mum", ((TextView) row.findViewById(R.id.nicname)).getText().toString());

		row.findViewById(R.id.btn_add).performClick();
		// The add button opens a popup; its confirm button sends the request.
		activity.popupWindow.getContentView().findViewById(R.id.btn_confirm).performClick();
		StandIn.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.verify_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void friendsAreLeftOut() throws Exception {
		UserSession dad = at(AccountTestSession.PHONE, 39.9100, 116.4100);
		int dadId = dad.userId;
		// Dad asks Mum; Mum then logs in and pairs with Dad, and each side waits until ChatManager
		// lists the other as a friend before going on.
		assertTrue(SocketSender.sendUserInfo(dadId, mumId, "hi", "Dad", "Mum"));
		AccountTestSession.logout();
		UserSession mum = AccountTestSession.login(MUM);
		assertTrue(SocketSender.sendUserPair(mum.userId, dadId));
		StandIn.await(() -> ChatManager.getInstance().findFriendByUserId(dadId) != null);
		AccountTestSession.logout();
		at(AccountTestSession.PHONE, 39.9100, 116.4100);
		StandIn.await(() -> ChatManager.getInstance().findFriendByUserId(mumId) != null);

		// Mum is still within reach but is now a friend, so no row is shown.
		assertEquals(0, ((ListView) nearby().findViewById(R.id.listview)).getAdapter().getCount());
	}
}
