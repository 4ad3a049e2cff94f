/*
 * Robolectric tests of adding friends, run against the in-process back end through
 * AccountTestSession. setUp registers Mum, logs her in once to learn her id, then logs out and
 * logs in the shared test phone, Dad. search opens AddFriendActivity, types a value and taps
 * search, then waits for results or a toast. ask taps add on the first row, confirms the popup and
 * returns the resulting toast. One test writes framed requests straight to the socket to play the
 * part of a second phone.
 */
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
import com.evletix.italk.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import proto.PresenceProto;
import proto.UserProto;
import protocol.Messages;
import standin.BackEnd;
import standin.StandIn;

/**
 * Adding a friend by phone number or user id and the other user accepting it on the
 * verification list: two accounts, logged in one after the other on this phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFriendActivityTest {
	private static final String MUM = "13911110000";
	private BackEnd backEnd;
	/**
	 * Mum's id as assigned by the back end, used to search by id.
	 */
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
		// Clears earlier toasts so the wait below reacts only to the toast from this search.
		ShadowToast.reset();
		button.performClick();
		// A search ends either with rows in friends or with a toast.
		StandIn.await(() -> activity.friends.size() > 0 || ShadowToast.getLatestToast() != null);
		return activity;
	}

	/** Sends the request from the first result's add dialog; the toast it ends with. */
	private static String ask(AddFriendActivity activity) throws Exception {
		View row = activity.adapter.getView(0, null, null);
		row.findViewById(R.id.btn_add).performClick();
		// Tapping add opens a confirmation popup; the request is sent only on confirm.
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
		// logout leaves UserSession untouched, so it still holds Dad's id until Mum logs in.
		int dadId = UserSession.getInstance().userId;
		AccountTestSession.login(MUM);
		VerificationActivity list = AccountTestSession.show(VerificationActivity.class, null);
		for (FriendVerification v : list.verifications) System.out.println("DBG ver user=" + v.getUserId() + " friend=" + v.getFriendId() + " msg=" + v.getMsgId() + " db=" + org.robolectric.RuntimeEnvironment.getApplication().getDatabasePath("x"));
		assertEquals(1, list.verifications.size());
		FriendVerification request = list.verifications.get(0);
		// On Mum's list, the asker's id is the request's friend id.
		assertEquals(dadId, request.getFriendId());
		View row = list.adapter.getView(0, null, null);
		row.findViewById(R.id.btn_positive).performClick();
		// The state changes only when the server answers the acceptance, so the test waits for it.
		StandIn.await(() -> request.getVerificationState() == FriendVerification.VERIFICATION_PASS);
		assertEquals(FriendVerification.VERIFICATION_PASS, request.getVerificationState());
		// the back end tells both lists to refresh: Dad is now a friend
		StandIn.await(() -> ChatManager.getInstance().findFriendByUserId(dadId) != null);
		ChatFriend dad = ChatManager.getInstance().findFriendByUserId(dadId);
		assertEquals("Dad", dad.getNicName());
	}

	@Test
	public void aRequestSentWhileTheVerificationListIsOpenIsListed() throws Exception {
		// two new accounts: the app keeps its stores across tests, and these ids are no other test's
		AccountTestSession.register(backEnd, "13922220000", "Gran");
		AccountTestSession.register(backEnd, "13933330000", "Aunt");
		// Aunt's user id and session key are taken from an HTTP login and then used in the
		// presence request sent on her own socket.
		Messages.LoginResponse aunt = AccountTestSession.httpLogin("13933330000");
		AccountTestSession.logout();
		int granId = AccountTestSession.login("13922220000").userId;
		VerificationActivity list = AccountTestSession.show(VerificationActivity.class, null);
		// Presence goes first so the socket is tied to Aunt's session before the add-friend
		// request arrives on it.
		String[] ops = { "italk.req_presence", "italk.req_addfriend" };
		byte[][] bodies = { PresenceProto.PresenceRequest.newBuilder().setUserId(aunt.getUserId())
				.setSession(aunt.getSessionKey()).build().toByteArray(),
				UserProto.AddFriendRequest.newBuilder().setDestUserId(granId).build().toByteArray() };
		// Aunt asks from her own phone
		try (Socket auntPhone = new Socket(AppConfig.serverHost, AppConfig.socketPort)) {
			for (int i = 0; i < 2; i++) {
				byte[] name = ops[i].getBytes(StandardCharsets.US_ASCII);
				// Each frame has an 8-byte header (a 2-byte total length, a 4-byte int and a
				// 2-byte short, both 0), then the op name in ASCII, a zero byte and the protobuf
				// body. For "italk.req_addfriend" (19 bytes) and a body of n bytes, that is 28 + n
				// bytes.
				ByteBuffer frame = ByteBuffer.allocate(8 + name.length + 1 + bodies[i].length);
				frame.putShort((short) frame.capacity()).putInt(0).putShort((short) 0).put(name).put((byte) 0)
						.put(bodies[i]);
				auntPhone.getOutputStream().write(frame.array());
			}
			// The wait is inside the try, so Aunt's socket stays open until Gran's open list shows
			// her request.
			StandIn.await(() -> list.verifications.stream().anyMatch(v -> v.getFriendId() == aunt.getUserId()));
		}
		assertTrue(list.verifications.stream().anyMatch(v -> v.getFriendId() == aunt.getUserId()));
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
		// Searching for your own number or your own id only shows the add_tip toast and lists
		// nobody.
		assertEquals(byPhone.getString(R.string.add_tip), ShadowToast.getTextOfLatestToast());
		AddFriendActivity byId = search(String.valueOf(UserSession.getInstance().userId));
		assertEquals(byId.getString(R.string.add_tip), ShadowToast.getTextOfLatestToast());
		assertTrue(byPhone.friends.isEmpty() && byId.friends.isEmpty());
	}

	@Test
	public void anUnknownNumberFindsNoOne() throws Exception {
		AddFriendActivity activity = search("13700000000");
		// A search that finds no one gives no signal, so the test waits a fixed second before
		// checking that there are no results and the screen is still open.
		long end = System.currentTimeMillis() + 1000;
		StandIn.await(() -> System.currentTimeMillis() > end);
		assertTrue(activity.friends.isEmpty());
		assertFalse(activity.isFinishing());
	}
}
