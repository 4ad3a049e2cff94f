package com.evletix.italk.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.http.LoginApi;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.ChatMsg;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.PasswordEncoder;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import protocol.Messages;
import standin.BackEnd;
import standin.StandIn;

/**
 * The app's own socket connection, opened by ChatManager as the main screen does, against the
 * stand-in back end: presence, a command answered in the watch's place, chat acks.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInSocketTest {
	/**
	 * A watch id that the tests bind with verify code 1234; its battery reads 80.
	 */
	private static final int WATCH = 900001;
	/** Its service ended (data file). */
	private static final int EXPIRED_WATCH = 900002;
	/**
	 * A CopyOnWriteArrayList, so streaming it in the test never fails while the listener appends.
	 */
	private final List<ITalkNetBaseStruct.BaseMessage> received = new CopyOnWriteArrayList<>();
	private final SocketListener listener = (context, message) -> received.add(message);
	private BackEnd backEnd;

	@Before
	public void setUp() throws Exception {
		// StandIn.start points AppConfig's host and socket port at this fresh back end.
		backEnd = StandIn.start();
		AppConfig.init(RuntimeEnvironment.getApplication());
		AppConfig.setLoggedIn(false);
		SocketManager.getInstance().addListener(listener);
		// A one-slot array lets the anonymous listener hand the body back; it stays null until
		// onSuccess, which is what await polls for.
		byte[][] body = new byte[1][];
		LoginApi.login("13800138000", PasswordEncoder.encode("123456"), "1.0", new HttpListener<byte[]>() {
			@Override
			public void onSuccess(byte[] data, Response<byte[]> response) {
				body[0] = data;
			}
		});
		StandIn.await(() -> body[0] != null);
		// The account is set here because StandIn.bindWatch reads session.account.
		UserSession.getInstance().update(Messages.LoginResponse.parseFrom(body[0])).account = "13800138000";
	}

	@After
	public void tearDown() {
		SocketManager.getInstance().removeListener(listener);
		// Marks the connection closed before disconnecting, so it does not reconnect, and marks
		// the app logged out.
		StandIn.closeSocket();
		ChatManager.getInstance().closeDb();
		ChatManager.release();
		CacheManager.db.close();
		backEnd.stop();
	}

	/**
	 * Waits up to ten seconds for a message of the type, then returns the earliest one, or null if
	 * none came.
	 */
	private <T extends ITalkNetBaseStruct.BaseMessage> T first(Class<T> type) throws InterruptedException {
		StandIn.await(() -> received.stream().anyMatch(type::isInstance));
		return received.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
	}

	@Test
	public void connectingSendsPresenceAndLogsIn() throws Exception {
		// Only the side effect matters: getting the instance opens the socket.
		ChatManager.getInstance();
		ITalkNetBaseStruct.PresenceInfo presence = first(ITalkNetBaseStruct.PresenceInfo.class);
		assertEquals("italk.rsp_presence", presence.opName);
		assertEquals(1, presence.userId);
		assertTrue(AppConfig.isLogged());
	}

	@Test
	public void aStaleSessionIsRefused() throws Exception {
		// Overwrites the key the login just issued, so the socket presents a session the back end
		// never gave out.
		UserSession.getInstance().sessionKey = "from-an-earlier-login";
		ChatManager.getInstance();
		ITalkNetBaseStruct.PresenceInfo presence = first(ITalkNetBaseStruct.PresenceInfo.class);
		assertNotEquals(1, presence.userId);
		assertFalse(presence.status.isEmpty());
		assertFalse(AppConfig.isLogged());
	}

	private static void bind(int watch, int code) throws InterruptedException {
		StandIn.bindWatch(watch, code);
	}

	@Test
	public void theWatchReportsItsBatteryOnCommandTwo() throws Exception {
		UserSession session = UserSession.getInstance();
		bind(WATCH, 1234);
		ChatManager.getInstance();
		// Waits for presence so that the command goes over a logged-in socket.
		first(ITalkNetBaseStruct.PresenceInfo.class);

		// The back end answers command 2 in the watch's place with a GetPowerRsp.
		assertTrue(SocketSender.sendCmd(session.userId, WATCH, (short) 2));
		ITalkNetBaseStruct.GetPowerRsp power = first(ITalkNetBaseStruct.GetPowerRsp.class);
		assertEquals(WATCH, power.watchId);
		assertEquals(80, power.power);
	}

	/**
	 * Several acks can sit in received, one per call, so both the wait and the lookup match on
	 * msgId to find this call's ack.
	 */
	private ITalkNetBaseStruct.SendMsgRsp say(int groupId, int msgId) throws InterruptedException {
		ChatMsg msg = new ChatMsg();
		msg.setGrounpId(groupId);
		msg.setMsgId(msgId);
		msg.setTime("20260101120000");
		msg.setMsgType(ChatMsg.MSG_TYPE_TEXT);
		msg.setData("hello");
		assertTrue(SocketSender.sendChatMsg(msg));
		StandIn.await(() -> received.stream().anyMatch(m -> m instanceof ITalkNetBaseStruct.SendMsgRsp
				&& ((ITalkNetBaseStruct.SendMsgRsp) m).msgId == msgId));
		return received.stream().filter(m -> m instanceof ITalkNetBaseStruct.SendMsgRsp).map(m -> (ITalkNetBaseStruct.SendMsgRsp) m)
				.filter(m -> m.msgId == msgId).findFirst().get();
	}

	@Test
	public void chatInAFamilyGroupIsAckedUntilItsServiceEnds() throws Exception {
		bind(WATCH, 1234);
		bind(EXPIRED_WATCH, 5678);
		ChatManager.getInstance();
		first(ITalkNetBaseStruct.PresenceInfo.class);
		// Asks for the contact list; a ContactsRsp is awaited after it.
		SocketSender.sendPairValue(UserSession.getInstance().userId, 0);
		ITalkNetBaseStruct.ContactsRsp contacts = first(ITalkNetBaseStruct.ContactsRsp.class);
		// Both stay 0 if a watch is missing from the contacts.
		int live = 0;
		int ended = 0;
		for (ChatFriend f : contacts.friends) {
			live = f.getUserId() == WATCH ? f.getHomeGrounpId() : live;
			ended = f.getUserId() == EXPIRED_WATCH ? f.getHomeGrounpId() : ended;
		}

		// The live group is acked with result 1; the expired watch's group gets result 0 and a
		// non-empty reason.
		assertEquals(1, say(live, 41).result);
		ITalkNetBaseStruct.SendMsgRsp refused = say(ended, 42);
		assertEquals(0, refused.result);
		assertFalse(refused.msg.isEmpty());
	}
}
