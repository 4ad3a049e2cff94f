/*
 * Feeds reply frames straight into SocketPacketParser and checks what each one changes.
 * SocketManager listeners receive the parsed message, ChatManager updates its friend and group
 * lists and the chat tables, and CacheManager and WatchManager keep fences and watch power. setUp
 * points the socket port at a port that was just freed and registers the listener. tearDown
 * removes the listener, closes both databases and releases ChatManager. deliver idles the main
 * looper once per frame, while the contacts merge needs the repeated idling of idleUntil.
 */
package com.evletix.italk.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.data.RailData;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.ChatMsg;
import com.evletix.italk.util.AppConfig;
import com.google.protobuf.MessageLite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import proto.FriendProtos;
import proto.GroupProtos;
import proto.ItalkProtos;
import proto.UserProtos;

/**
 * Reply frames from the server go through SocketPacketParser and SocketMessageReceiver (registered
 * by ChatManager, as the app does) into the managers, the chat database and the SocketListeners.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketMessageReceiverTest {
	/**
	 * ME is the session user and GROUP is the one group that every notice names. WATCH serves both
	 * as the sender of chat and power frames and as the watch whose power and fences are stored.
	 */
	private static final int ME = 1001;
	private static final int WATCH = 2001;
	private static final int GROUP = 501;

	private final List<ITalkNetBaseStruct.BaseMessage> received = new CopyOnWriteArrayList<>();
	/**
	 * Every message that SocketManager hands to its listeners is appended here, in delivery order.
	 */
	private final SocketListener listener = (context, message) -> received.add(message);
	private ChatManager chat;

	@Before
	public void setUp() throws IOException {
		AppConfig.init(RuntimeEnvironment.getApplication());
		// nothing listens there: the socket's own connect fails and the frames are fed in here
		try (ServerSocket free = new ServerSocket(0)) {
			AppConfig.socketPort = free.getLocalPort();
		}
		UserSession.getInstance().userId = ME;
		chat = ChatManager.getInstance();
		SocketManager.getInstance().addListener(listener);
	}

	@After
	public void tearDown() {
		SocketManager.getInstance().removeListener(listener);
		// Closes the chat database and releases the ChatManager instance, then closes the static
		// cache database, so no open handle is carried into the next test.
		chat.closeDb();
		ChatManager.release();
		CacheManager.db.close();
	}

	private static byte[] frame(String name, MessageLite body) {
		byte[] n = name.getBytes(StandardCharsets.US_ASCII);
		byte[] pb = body.toByteArray();
		// A named frame is the 8-byte head, the ASCII name, 0x00, then the protobuf. For example,
		// italk.rsp_contacts is 18 bytes, so a 40-byte protobuf gives a total of 8 + 18 + 1 + 40 =
		// 67.
		int total = 8 + n.length + 1 + pb.length;
		return ByteBuffer.allocate(total).put(PacketUtil.encodeLength(total)).put(n).put((byte) 0).put(pb)
				.array();
	}

	/** A tagged-field frame; fields are written by the caller after the head. */
	private static byte[] frame(int cmd, TagWriter fields) throws IOException {
		// DataOutputStream writes ints and shorts big-endian, and that is the byte order the
		// parser reads them in.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		fields.write(new DataOutputStream(body));
		byte[] data = body.toByteArray();
		return ByteBuffer.allocate(8 + data.length).put(PacketUtil.makeHead(8 + data.length, cmd)).put(data)
				.array();
	}

	private interface TagWriter {
		void write(DataOutputStream out) throws IOException;
	}

	/**
	 * A string or byte field is one tag byte, a u16 length, then that many bytes.
	 */
	private static void bytes(DataOutputStream out, int tag, byte[] data) throws IOException {
		out.writeByte(tag);
		out.writeShort(data.length);
		out.write(data);
	}

	private void deliver(byte[] frame) {
		SocketPacketParser.parseSocketPackage(ByteBuffer.wrap(frame));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The contacts merge is posted to the main looper; this idles it until done. */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 500 rounds of 10 ms, about five seconds, then asserts, so a merge that
		// never finishes fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * endFlag is sent exactly as given, and the tests read it back as the group's end flag, both
	 * in memory and in tgroup.
	 */
	private static GroupProtos.GroupItem groupItem(String name, int endFlag) {
		return GroupProtos.GroupItem.newBuilder().setGroupId(GROUP).setName(name).setMasterId(ME)
				.setGroupType(ChatGroup.GROUPTYPE_FOREVER).setEndFlag(endFlag).build();
	}

	private void groupNotice(int flag, int userId, String name, int endFlag) {
		// msgId carries the user that the notice concerns, and flag selects what happens to the
		// group or that member.
		deliver(frame("italk.rsp_group_msg", GroupProtos.GroupMessageMsg.newBuilder().setMsgId(userId)
				.setGroup(groupItem(name, endFlag)).setFlag(flag).build()));
	}

	private int count(String table, String where, Object... args) {
		String[] values = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			values[i] = String.valueOf(args[i]);
		}
		// Queries the live chat database that ChatManager writes, binding each argument as a
		// string to a placeholder in where.
		Cursor c = chat.dbManager.dbHelper.db.rawQuery("select count(*) from " + table + " where " + where, values);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void powerFrameReachesListenerAndIsSavedOnTheWatch() throws Exception {
		// Adds the watch first, so that there is an entry to hold the reported power.
		WatchManager.getInstance().addWatch(new WatchInfoRsp(WATCH));

		// Tag 0 is the watch, tag 2 the receiving user, and tag 18 the i16 power.
		deliver(frame(17, out -> {
			out.writeByte(0);
			out.writeInt(WATCH);
			out.writeByte(2);
			out.writeInt(ME);
			out.writeByte(18);
			out.writeShort(80);
		}));

		ITalkNetBaseStruct.GetPowerRsp rsp = (ITalkNetBaseStruct.GetPowerRsp) received.get(0);
		assertEquals(WATCH, rsp.watchId);
		assertEquals(80, rsp.power);
		WatchManager.getInstance().loadWatches();
		assertEquals(Integer.valueOf(80), WatchManager.getInstance().getWatchInfo(WATCH).getPower());
	}

	@Test
	public void contactsReplyMergesIntoAppAndDeviceFriends() throws Exception {
		ChatFriend known = new ChatFriend();
		known.setUserId(11);
		known.setNicName("old");
		ChatFriend missing = new ChatFriend();
		missing.setUserId(12);
		chat.appFriends.add(known);
		chat.appFriends.add(missing);

		// Friend 11 is known and gets renamed, 12 is missing from the reply, 13 is new with type
		// 0, and WATCH has type 1 with GROUP as its admin group.
		UserProtos.ContactsMsg contacts = UserProtos.ContactsMsg.newBuilder().setResult(1)
				.addFriends(FriendProtos.FriendItem.newBuilder().setUserId(11).setNickname("new").setType(0))
				.addFriends(FriendProtos.FriendItem.newBuilder().setUserId(13).setNickname("app").setType(0))
				.addFriends(FriendProtos.FriendItem.newBuilder().setUserId(WATCH).setNickname("watch").setType(1)
						.setAdminGroupId(GROUP))
				.addGroups(groupItem("family", 0)).build();
		deliver(frame("italk.rsp_contacts", contacts));
		// The assertSame below shows the listener gets the same ContactsRsp object twice, so the
		// wait is for two entries.
		idleUntil(() -> received.size() == 2);

		assertTrue(received.get(0) instanceof ITalkNetBaseStruct.ContactsRsp);
		assertSame(received.get(0), received.get(1));
		// The known friend is updated in place, not replaced, and a friend absent from the reply
		// is not removed.
		assertSame(known, chat.findFriendByUserId(11));
		assertEquals("new", known.getNicName());
		assertTrue(chat.appFriends.contains(missing));
		assertEquals(0, chat.findFriendByUserId(13).getDeviceType());
		assertTrue(chat.appFriends.contains(chat.findFriendByUserId(13)));
		assertTrue(chat.deviceFriends.contains(chat.findFriendByUserId(WATCH)));
		assertEquals("family", chat.findGroupById(GROUP).getShowName());
		assertEquals(1, count("tgroup", "group_id=?", GROUP));
	}

	@Test
	public void groupNoticesCreateRenameAndExpireTheGroup() {
		// Flag 1 creates the group, flag 3 renames it and sets its end flag, and flag 8 sets the
		// end flag. Each change is also written to tgroup.
		groupNotice(1, ME, "family", 0);
		ChatGroup group = chat.findGroupById(GROUP);
		assertEquals("family", group.getShowName());
		assertEquals(ME, group.getGroupMasterId());
		assertEquals(ChatGroup.GROUPTYPE_FOREVER, group.getGroupType());
		assertEquals(1, count("tgroup", "group_id=?", GROUP));

		groupNotice(3, ME, "home", 1);
		assertEquals("home", group.getShowName());
		assertEquals(1, group.getEndFlag());
		assertEquals(1, count("tgroup", "group_id=? and group_endflag=1", GROUP));

		groupNotice(8, ME, "home", 0);
		assertEquals(0, group.getEndFlag());
		assertEquals(1, count("tgroup", "group_id=? and group_endflag=0", GROUP));
	}

	@Test
	public void endNoticeForAGroupNotKnownYetIsTakenWithoutACrash() {
		// Flag 8 for a group that is not known yet creates nothing, and a later create still
		// works.
		groupNotice(8, ME, "home", 1);
		assertNull(chat.findGroupById(GROUP));
		groupNotice(1, ME, "family", 0);
		assertEquals("family", chat.findGroupById(GROUP).getShowName());
	}

	@Test
	public void groupNoticesDropMembersTextAndTheGroup() {
		groupNotice(1, ME, "family", 0);
		ChatGroup group = chat.findGroupById(GROUP);
		for (int id : new int[] { ME, 12, 13 }) {
			ChatFriend member = new ChatFriend();
			member.setUserId(id);
			group.addMember(member);
			chat.saveFriend(GROUP, member);
		}

		// Flag 4 removes the named member from the group and from tgroupmember, but the same
		// notice naming ME leaves ME in place.
		groupNotice(4, 12, "family", 0);
		assertNull(group.getMemberByUserId(12));
		assertEquals(0, count("tgroupmember", "group_id=? and user_id=12", GROUP));
		groupNotice(4, ME, "family", 0);
		assertNotNull(group.getMemberByUserId(ME));

		// Flag 2 naming another user removes that member. The same flag naming ME, at the end of
		// the test, removes the whole group and its tgroup row.
		groupNotice(2, 13, "family", 0);
		assertNull(group.getMemberByUserId(13));

		// Flag 6 carries text in content. It is stored in tchat with msg_isrecv set to
		// MSG_TYPE_NOTIFY and counted as unread for user -1 and the group.
		deliver(frame("italk.rsp_group_msg", GroupProtos.GroupMessageMsg.newBuilder().setMsgId(WATCH)
				.setGroup(groupItem("family", 0)).setFlag(6).setContent("hello").setExtra(1).build()));
		assertEquals(1, count("tchat", "group_id=? and chat_data='hello' and msg_isrecv=?", GROUP,
				ChatMsg.MSG_TYPE_NOTIFY));
		assertEquals(1, chat.getUnreadCount(-1, GROUP));

		groupNotice(2, ME, "family", 0);
		assertNull(chat.findGroupById(GROUP));
		assertEquals(0, count("tgroup", "group_id=?", GROUP));
	}

	@Test
	public void deviceFenceReplyReplacesTheWatchsFences() {
		// Saves three rails: ids 1 and 2 belong to WATCH and id 3 to the next watch id.
		CacheManager cache = new CacheManager(RuntimeEnvironment.getApplication());
		for (String id : new String[] { "1", "2", "3" }) {
			RailData rail = new RailData();
			rail.railId = id;
			rail.railName = "old" + id;
			rail.radius = "500";
			rail.latitude = 0.0;
			rail.longitude = 0.0;
			cache.saveRail(rail, id.equals("3") ? WATCH + 1 : WATCH);
		}

		// In a fence reply the result field carries the watch id. Only that watch's rails are
		// replaced, the other watch keeps its rail, and the item's type, 300, is read back as the
		// radius.
		deliver(frame("italk.rsp_device_fence", ItalkProtos.RailListMsg.newBuilder().setResult(WATCH).setTotal(1)
				.addRails(ItalkProtos.RailItem.newBuilder().setId(9).setName("school").setLatitude("22.5")
						.setLongitude("113.9").setType(300))
				.build()));

		List<RailData> rails = cache.getRailList(WATCH);
		assertEquals(1, rails.size());
		assertEquals("9", rails.get(0).railId);
		assertEquals("school", rails.get(0).getRailName());
		assertEquals("300", rails.get(0).getRadius());
		assertEquals(1, cache.getRailList(WATCH + 1).size());
	}

	@Test
	public void voiceMessagesAreStoredAndCountedUnreadUntilTheGroupIsOpen() throws Exception {
		groupNotice(1, ME, "family", 0);
		byte[] voice = { '#', '!', 'A', 'M', 'R', '\n', 0x3c, 1, 2, 3 };
		// The tags are 0 for the sending watch, 1 for the group, 2 for the receiving user, 13 for
		// the time, 4 for the audio and 5 for an i16 zero.
		byte[] frame = frame(3, out -> {
			out.writeByte(0);
			out.writeInt(WATCH);
			out.writeByte(1);
			out.writeInt(GROUP);
			out.writeByte(2);
			out.writeInt(ME);
			bytes(out, 13, "20260101120000".getBytes(StandardCharsets.US_ASCII));
			bytes(out, 4, voice);
			out.writeByte(5);
			out.writeShort(0);
		});

		deliver(frame);
		// The same frame delivered twice gives two history rows and two unread messages, but only
		// one tsort row for user -1 and the group.
		deliver(frame);

		assertTrue(received.get(received.size() - 1) instanceof ITalkNetBaseStruct.ChatMsgHolder);
		List<ChatMsg> history = chat.loadChatHistory(WATCH, GROUP, 0);
		assertEquals(2, history.size());
		assertEquals(ChatMsg.MSG_TYPE_VOICE, history.get(0).getMsgType());
		assertEquals(WATCH, history.get(1).getUserId());
		assertEquals(1, count("tsort", "user_id=-1 and group_id=?", GROUP));
		assertEquals(2, chat.getUnreadCount(-1, GROUP));

		// After setCurrentGroup, the group's unread count reads zero, even following a third
		// delivery of the frame.
		chat.setCurrentGroup(GROUP);
		deliver(frame);
		assertEquals(0, chat.getUnreadCount(-1, GROUP));
	}

	@Test
	public void sendAckMarksTheStoredMessageSentOrFailed() throws Exception {
		ChatMsg sent = new ChatMsg();
		ChatMsg failed = new ChatMsg();
		for (ChatMsg msg : new ChatMsg[] { sent, failed }) {
			msg.setUserId(WATCH);
			msg.setTime("20260101120000");
			msg.setData("hi");
			msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);
			// The returned row id becomes the message id that the ack refers to. msgHistory holds
			// both messages until they are acked, and the two acks empty it.
			msg.setMsgId(chat.insertChatMsg(msg));
			chat.msgHistory.add(msg);
		}

		for (ChatMsg msg : new ChatMsg[] { sent, failed }) {
			int result = msg == sent ? 1 : 0;
			// A code-2 ack carries the result as an i16 under tag 5, 1 for the sent message and 0
			// for the failed one, and the message id as an i32 under tag 7.
			deliver(frame(2, out -> {
				out.writeByte(5);
				out.writeShort(result);
				out.writeByte(7);
				out.writeInt(msg.getMsgId());
			}));
		}

		assertEquals(ChatMsg.MSG_SEND_STATE_NORMAL, sent.getMsgSendState());
		assertEquals(ChatMsg.MSG_SEND_STATE_FAIL, failed.getMsgSendState());
		assertTrue(chat.msgHistory.isEmpty());
		assertEquals(1, count("tchat", "_id=? and msg_send_state=?", sent.getMsgId(), ChatMsg.MSG_SEND_STATE_NORMAL));
		assertEquals(1, count("tchat", "_id=? and msg_send_state=?", failed.getMsgId(),
				ChatMsg.MSG_SEND_STATE_SENDING));
	}
}
