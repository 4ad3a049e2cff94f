package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendVerification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BackEnd;
import standin.StandIn;

/**
 * Adding a friend by phone number or user id (job 46) and the other user accepting it on the
 * verification list (job 47): two accounts, logged in one after the other on this phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFriendActivityTest {
	private static final String MUM = "13911110000";
	private BackEnd backEnd;
	private int mumId;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		AccountTestSession.register(backEnd, MUM, "Mum");
		mumId = AccountTestSession.login(MUM).userId;
		AccountTestSession.logout();
		AccountTestSession.login(AccountTestSession.PHONE);
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	private AddFriendActivity search(String value) throws Exception {
		AddFriendActivity activity = AccountTestSession.show(AddFriendActivity.class, null);
		activity.searchInput.setText(value);
		TextView button = (TextView) activity.findViewById(R.id.btn_text);
		assertEquals(activity.getString(R.string.tv_search), button.getText().toString());
		ShadowToast.reset();
		button.performClick();
		StandIn.await(() -> activity.friends.size() > 0 || ShadowToast.getLatestToast() != null);
		return activity;
	}

	/** Sends the request from the first result's add dialog; the toast it ends with. */
	private static String ask(AddFriendActivity activity) throws Exception {
		View row = activity.adapter.getView(0, null, null);
		row.findViewById(R.id.btn_add).performClick();
		assertTrue(activity.popupWindow.isShowing());
		activity.popupWindow.getContentView().findViewById(R.id.btn_confirm).performClick();
		StandIn.await(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void askedByPhoneThenAcceptedOnTheVerificationList() throws Exception {
		AddFriendActivity activity = search(MUM);
		assertEquals("Mum", activity.friends.get(0).getNicName());
		assertEquals(activity.getString(R.string.verify_success), ask(activity));

		AccountTestSession.logout();
		int dadId = UserSession.getInstance().userId;
		AccountTestSession.login(MUM);
		VerificationActivity list = AccountTestSession.show(VerificationActivity.class, null);
		assertEquals(1, list.verifications.size());
		FriendVerification request = list.verifications.get(0);
		assertEquals(dadId, request.getFriendId());
		View row = list.adapter.getView(0, null, null);
		row.findViewById(R.id.btn_positive).performClick();
		StandIn.await(() -> request.getVerificationState() == FriendVerification.VERIFICATION_PASS);
		assertEquals(FriendVerification.VERIFICATION_PASS, request.getVerificationState());
		// the back end tells both lists to refresh: Dad is now a friend
		StandIn.await(() -> ChatManager.getInstance().findFriendByUserId(dadId) != null);
		ChatFriend dad = ChatManager.getInstance().findFriendByUserId(dadId);
		assertEquals("Dad", dad.getNicName());
	}

	@Test
	public void foundByUserId() throws Exception {
		AddFriendActivity activity = search(String.valueOf(mumId));
		assertEquals(1, activity.friends.size());
		assertEquals(mumId, activity.friends.get(0).getUserId());
	}

	@Test
	public void myOwnNumberOrIdIsNotSearched() throws Exception {
		AddFriendActivity byPhone = search(AccountTestSession.PHONE);
		assertEquals(byPhone.getString(R.string.add_tip), ShadowToast.getTextOfLatestToast());
		AddFriendActivity byId = search(String.valueOf(UserSession.getInstance().userId));
		assertEquals(byId.getString(R.string.add_tip), ShadowToast.getTextOfLatestToast());
		assertTrue(byPhone.friends.isEmpty() && byId.friends.isEmpty());
	}

	@Test
	public void anUnknownNumberFindsNoOne() throws Exception {
		AddFriendActivity activity = search("13700000000");
		long end = System.currentTimeMillis() + 1000;
		StandIn.await(() -> System.currentTimeMillis() > end);
		assertTrue(activity.friends.isEmpty());
		assertFalse(activity.isFinishing());
	}
}
