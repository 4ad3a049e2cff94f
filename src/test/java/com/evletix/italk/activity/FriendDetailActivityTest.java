/*
 * Drives FriendDetailActivity through AccountTestSession against a BackEnd that setUp starts and
 * tearDown stops. setUp registers Mum and befriends her with the session's own phone, logs in as
 * Mum once to learn her id, then logs in as Dad, so every page is opened as Dad. open builds the
 * intent the contacts tab uses, and confirm taps OK in the confirmation dialog the delete and call
 * buttons raise. The chat tests build group chats holding a received message from Mum and reach
 * her page from its head.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elnolin.italk.R;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.ChatMsg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

import standin.BackEnd;
import standin.StandIn;

/**
 * A friend's detail page, opened from the contacts tab: a remark kept by the server,
 * deleting the friend, chatting and calling.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendDetailActivityTest {
	/**
	 * Mum's phone serves both as her login and as the number a call must dial.
	 */
	private static final String MUM = "13911110000";
	private BackEnd backEnd;
	private int dadId;
	private int mumId;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		AccountTestSession.register(backEnd, MUM, "Mum");
		AccountTestSession.befriend(AccountTestSession.PHONE, MUM);
		mumId = AccountTestSession.login(MUM).userId;
		// Mum's login only yields her id; Dad must be the one logged in when the pages open.
		AccountTestSession.logout();
		dadId = AccountTestSession.login(AccountTestSession.PHONE).userId;
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	/** The page as the contacts tab opens it for one of the user's own contacts. */
	private FriendDetailActivity open(int friendId) {
		// Dad is the viewing user, send_msg true and device_type 0 as the contacts tab passes
		// them.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FriendDetailActivity.class)
				.putExtra("user_id", dadId).putExtra("friend_id", friendId).putExtra("send_msg", true)
				.putExtra("device_type", 0);
		return AccountTestSession.show(FriendDetailActivity.class, intent);
	}

	private static void confirm(BaseActivity activity) {
		// Works only after a click has raised the activity's dialog; otherwise dialog is unset.
		activity.dialog.getContentView().findViewById(R.id.btn_ok).performClick();
	}

	@Test
	public void aRemarkIsKeptByTheServer() throws Exception {
		FriendDetailActivity page = open(mumId);
		EditText remark = page.markNameEdit;
		remark.setText("Mummy");
		// Saving sends the remark; the page then finishes with it as the "new name" result.
		page.findViewById(R.id.btn_text).performClick();
		StandIn.await(page::isFinishing);
		assertEquals("Mummy", shadowOf(page).getResultIntent().getStringExtra("new name"));
		assertEquals("Mummy", ChatManager.getInstance().findFriendByUserId(mumId).getMarkName());
		// the contacts the server gives at the next login carry it
		AccountTestSession.logout();
		AccountTestSession.login(AccountTestSession.PHONE);
		assertEquals("Mummy", ChatManager.getInstance().findFriendByUserId(mumId).getMarkName());
	}

	@Test
	public void theSameRemarkIsNotSentAgain() throws Exception {
		FriendDetailActivity page = open(mumId);
		// The friend already carries the typed remark, so saving only shows the remark_same toast.
		page.friend.setMarkName("Mummy");
		page.markNameEdit.setText("Mummy");
		page.findViewById(R.id.btn_text).performClick();
		assertEquals(page.getString(R.string.remark_same), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingTheFriendRemovesItFromTheContacts() throws Exception {
		FriendDetailActivity page = open(mumId);
		page.findViewById(R.id.delete_friend).performClick();
		confirm(page);
		StandIn.await(page::isFinishing);
		assertEquals(page.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
		assertNull(ChatManager.getInstance().findFriendByUserId(mumId));
	}

	@Test
	public void sendMessageOpensTheChat() throws Exception {
		FriendDetailActivity page = open(mumId);
		page.findViewById(R.id.send_message).performClick();
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(mumId, chat.getIntExtra("user_id", 0));
		assertTrue(page.isFinishing());
	}

	/** A group chat of Dad's with Mum, as the contacts tab opens it, where Mum has said hello. */
	private ChatActivity groupChat(String name) throws Exception {
		assertTrue(SocketSender.sendCreateGroup(dadId, name, 1, Collections.singletonList(mumId), 3, false));
		// Looks the new group up by name to learn its id.
		int groupId = AddGroupMemberActivityTest.group(name).getGrounpId();
		ChatMsg said = new ChatMsg();
		said.setGrounpId(groupId);
		said.setUserId(mumId);
		// Marked as received so the message shows with the sender's head on the left, which is
		// what is tapped later.
		said.setMsgComeFrom(ChatMsg.MSG_RECV_TYPE_RECV);
		said.setMsgType(ChatMsg.MSG_TYPE_TEXT);
		said.setData("hello");
		said.setTime(System.currentTimeMillis());
		ChatManager.getInstance().insertChatMsg(said);
		// A group chat is opened with user id -1 and the group's id.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("user_id", -1)
				.putExtra("group_id", groupId).putExtra("device_type", 0);
		return AccountTestSession.show(ChatActivity.class, intent);
	}

	@Test
	public void sendMessageFromAGroupChatOverAnotherGroupsDetailOpensTheChat() throws Exception {
		ChatActivity home = groupChat("Home");
		home.findViewById(R.id.btn_icon).performClick();
		// Shows the Home group's detail, which the icon tap asked for, before the Work chat opens
		// above it.
		AccountTestSession.show(GroupDetailActivity.class, shadowOf(home).getNextStartedActivity());
		// a notification's tap opens another group's chat over the detail; there Mum's head opens her page
		ChatActivity work = groupChat("Work");
		List<ChatMsg> shown = ChatManager.getInstance().chatMsgs;
		// The chat loads its messages asynchronously into the shared list.
		StandIn.await(() -> shown.stream().anyMatch(m -> "hello".equals(m.getData())));
		int hello = shown.indexOf(shown.stream().filter(m -> "hello".equals(m.getData())).findFirst().get());
		ListView list = (ListView) work.findViewById(R.id.chat_main);
		// The ListView's adapter counts header rows, so the message's position is shifted by them.
		list.getAdapter().getView(list.getHeaderViewsCount() + hello, null, list).findViewById(R.id.chat_head_left)
				.performClick();
		FriendDetailActivity page = AccountTestSession.show(FriendDetailActivity.class, shadowOf(work).getNextStartedActivity());

		page.findViewById(R.id.send_message).performClick();
		Intent chat = shadowOf(page).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(mumId, chat.getIntExtra("user_id", 0));
	}

	@Test
	public void callDialsTheFriendsNumber() throws Exception {
		FriendDetailActivity page = open(mumId);
		page.findViewById(R.id.send_call).performClick();
		confirm(page);
		Intent call = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + MUM, call.getData().toString());
	}

	@Test
	public void aBoundWatchShowsOnlyItsNumber() throws Exception {
		// The watch's id, 900001, is later looked up and opened as a contact.
		AccountTestSession.bindWatch(900001, 1234);
		// as the bind screen keeps it once bound
		WatchManager.getInstance().addWatch(new WatchInfoRsp(900001));
		AccountTestSession.refreshContacts(dadId);
		// the contacts are merged on a thread of their own
		StandIn.await(() -> ChatManager.getInstance().findFriendByUserId(900001) != null);
		FriendDetailActivity page = open(900001);
		// For a watch the page hides deleting, calling and the remark, leaving only its number.
		assertEquals(View.GONE, page.findViewById(R.id.delete_friend).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.send_call).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.markname_layout).getVisibility());
	}
}
