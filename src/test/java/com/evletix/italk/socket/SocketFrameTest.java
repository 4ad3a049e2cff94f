package com.evletix.italk.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.talk.ChatMsg;
import com.evletix.italk.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import proto.FriendProtos;
import proto.PresenceProto;
import proto.UserProto;
import proto.UserProtos;

/**
 * The socket frame both ways: what the app's connection writes, as a peer on 127.0.0.1 reads it,
 * and what the parser makes of the peer's frames.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketFrameTest {
	/**
	 * Bound to port 0 with a backlog of 1, so each test gets a free port, and AppConfig.socketPort
	 * is then set to that port.
	 */
	private ServerSocket server;
	private Socket peer;
	/**
	 * Filled on the main looper by the broadcast receiver, so assertions read it only after the
	 * looper has been idled.
	 */
	private final List<ITalkNetBaseStruct.BaseMessage> received = new ArrayList<ITalkNetBaseStruct.BaseMessage>();

	@Before
	public void setUp() throws IOException {
		Context app = RuntimeEnvironment.getApplication();
		AppConfig.init(app);
		UserSession session = UserSession.getInstance();
		session.userId = 1001;
		session.sessionKey = "key-1001";
		server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		AppConfig.serverHost = "127.0.0.1";
		AppConfig.socketPort = server.getLocalPort();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The parser wraps each message as a Serializable under the key "message", inside
				// a Bundle extra of the same name.
				received.add((ITalkNetBaseStruct.BaseMessage) intent.getBundleExtra("message").getSerializable("message"));
			}
		}, new IntentFilter("MSG_RECEVICE"), Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() throws IOException {
		// The static instance is disconnected and set to null, so the next test, which listens on
		// another port, does not start with this connection still set.
		if (SocketConnection.connection != null) {
			SocketConnection.connection.disconnect();
			SocketConnection.connection = null;
		}
		if (peer != null) {
			peer.close();
		}
		server.close();
	}

	private DataInputStream connect() throws IOException {
		SocketConnection.getInstance(RuntimeEnvironment.getApplication()).connect();
		// Both timeouts make a missing connect or a missing frame fail the test after five seconds
		// instead of hanging it.
		server.setSoTimeout(5000);
		peer = server.accept();
		peer.setSoTimeout(5000);
		return new DataInputStream(peer.getInputStream());
	}

	/** One frame as the peer reads it: the u16 length first, the whole frame returned. */
	private static ByteBuffer readFrame(DataInputStream in) throws IOException {
		// The head layout is: bytes 0 and 1 hold the u16 total length including the head, bytes 2
		// to 5 an int of zero, byte 6 a zero, and byte 7 the command code. readUnsignedShort has
		// already consumed the length, so the rest is read from index 2 and the length is written
		// back at index 0, which keeps offsets equal to those on the wire.
		int total = in.readUnsignedShort();
		byte[] frame = new byte[total];
		in.readFully(frame, 2, total - 2);
		ByteBuffer buf = ByteBuffer.wrap(frame);
		buf.putShort(0, (short) total);
		assertEquals(0, buf.getInt(2));
		assertEquals(0, buf.get(6));
		return buf;
	}

	/** The name of a code-0 frame, up to its 0x00; the protobuf body follows it. */
	private static String name(ByteBuffer frame) {
		// Code 0 marks a named frame. For example, italk.req_presence has 18 characters, so its
		// 0x00 sits at index 26 and the protobuf body starts at 27. The scan relies on the
		// terminating zero being present.
		assertEquals(0, frame.get(7));
		int end = 8;
		while (frame.get(end) != 0) {
			end++;
		}
		String name = new String(frame.array(), 8, end - 8, StandardCharsets.US_ASCII);
		frame.position(end + 1);
		return name;
	}

	private static byte[] body(ByteBuffer frame) {
		// The body runs from the position that name() left just after the 0x00 to the end of the
		// frame.
		return Arrays.copyOfRange(frame.array(), frame.position(), frame.limit());
	}

	/** The tagged fields of a frame other than code 0, as the app's own reader reads them. */
	private static PacketReader tags(ByteBuffer frame) {
		// PacketReader gets only the bytes after the 8-byte head, together with their count, so
		// tag offsets are relative to the body.
		PacketReader reader = new PacketReader(ByteBuffer.wrap(Arrays.copyOfRange(frame.array(), 8, frame.limit())),
				frame.limit() - 8);
		assertTrue(reader.isValid());
		return reader;
	}

	private static byte[] frame(int cmd, byte[] body) {
		// Builds the head exactly as readFrame expects it: the u16 total (8 plus the body length),
		// a zero int, a zero byte, then the command code byte.
		return ByteBuffer.allocate(8 + body.length).putShort((short) (8 + body.length)).putInt(0)
				.put((byte) 0).put((byte) cmd).put(body).array();
	}

	private static byte[] named(String name, byte[] pb) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Writes name.length() bytes, which equals the encoded length only for ASCII names.
		body.write(name.getBytes(StandardCharsets.US_ASCII), 0, name.length());
		// This terminating zero is where the parser splits the name from the protobuf body.
		body.write(0);
		body.write(pb, 0, pb.length);
		return frame(0, body.toByteArray());
	}

	/** Tagged fields: Integer values are i32, Short i16, String and byte[] [u16 n][n]. */
	private static byte[] tlv(Object... tagsAndValues) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int i = 0; i < tagsAndValues.length; i += 2) {
			out.writeByte((Integer) tagsAndValues[i]);
			Object value = tagsAndValues[i + 1];
			if (value instanceof Integer) {
				out.writeInt((Integer) value);
			} else if (value instanceof Short) {
				out.writeShort((Short) value);
			} else {
				// The length prefix counts UTF-8 bytes, not characters.
				byte[] data = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8) : (byte[]) value;
				out.writeShort(data.length);
				out.write(data);
			}
		}
		return bytes.toByteArray();
	}

	/** Runs the main looper until the parser's broadcasts have brought count messages. */
	private void awaitReceived(int count) throws InterruptedException {
		// Broadcasts come from the connection's reader thread, so this polls with a five-second
		// cap and then asserts the exact count. A result of too few and a result of too many both
		// fail.
		long end = System.currentTimeMillis() + 5000;
		while (received.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(count, received.size());
	}

	private void parse(byte[] frame) {
		// Bypasses the socket by handing the whole frame to the parser. The idle then delivers any
		// broadcasts before the caller checks received.
		SocketPacketParser.parseSocketPackage(ByteBuffer.wrap(frame));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void connectionSendsPresenceThenTheRequestsOfTheSenders() throws Exception {
		DataInputStream in = connect();

		// The first frame the connection writes is the presence login, built from the user id and
		// session key set in setUp.
		ByteBuffer presence = readFrame(in);
		assertEquals("italk.req_presence", name(presence));
		PresenceProto.PresenceRequest login = PresenceProto.PresenceRequest.parseFrom(body(presence));
		assertEquals(1001, login.getUserId());
		assertEquals("key-1001", login.getSession());
		assertEquals(0, login.getStatus());

		assertTrue(SocketSender.sendPairValue(1001, 7));
		ByteBuffer contacts = readFrame(in);
		assertEquals("italk.req_contacts", name(contacts));
		UserProto.ContactsRequest request = UserProto.ContactsRequest.parseFrom(body(contacts));
		assertEquals(1001, request.getReqId());
		assertEquals(7, request.getVersion());

		// a group member is removed with (me, member, group)
		assertTrue(SocketSender.sendTripleIds(1001, 3003, 4004));
		ByteBuffer remove = readFrame(in);
		assertEquals("italk.req_delgroupmember", name(remove));
		UserProto.DelGroupMemberRequest member = UserProto.DelGroupMemberRequest.parseFrom(body(remove));
		assertEquals(3003, member.getUserId());
		assertEquals(4004, member.getGroupId());
	}

	@Test
	public void commandAndChatFramesCarryTheirTaggedFields() throws Exception {
		DataInputStream in = connect();
		// Discards the presence frame that the connection writes first.
		readFrame(in);

		assertTrue(SocketSender.sendCmd(1001, 2002, (short) 8));
		ByteBuffer cmd = readFrame(in);
		// 21 bytes is the 8-byte head plus 13 bytes of fields: 5 bytes for each i32 tag and 3
		// bytes for the i16 under tag 17.
		assertEquals(21, cmd.limit());
		// A code-14 frame carries tagged fields rather than a name, so it is read with tags()
		// rather than name().
		assertEquals(14, cmd.get(7));
		PacketReader command = tags(cmd);
		assertEquals(1001, command.readInt((short) 0));
		assertEquals(2002, command.readInt((short) 2));
		assertEquals(8, command.readShort((short) 17));

		ChatMsg msg = new ChatMsg();
		msg.setUserId(2002);
		msg.setGrounpId(5005);
		msg.setMsgId(42);
		msg.setTime("20240102030405");
		msg.setMsgType(ChatMsg.MSG_TYPE_TEXT);
		msg.setData("你好 watch");
		assertTrue(SocketSender.sendChatMsg(msg));
		ByteBuffer chat = readFrame(in);
		assertEquals(1, chat.get(7));
		PacketReader text = tags(chat);
		// Tag 0 is the session user, 1001, not the message's user. The message's user id 2002 goes
		// under tag 2 and its group under tag 1.
		assertEquals(1001, text.readInt((short) 0));
		assertEquals(5005, text.readInt((short) 1));
		assertEquals(2002, text.readInt((short) 2));
		assertEquals(42, text.readInt((short) 7));
		assertEquals("20240102030405", text.readString((short) 13));
		assertEquals(ChatMsg.MSG_TYPE_TEXT, text.readShort((short) 5));
		// Non-ASCII text round-trips, so the string's length field agrees with the bytes that were
		// written.
		assertEquals("你好 watch", text.readString((short) 6));
	}

	@Test
	public void peerFramesBecomeTheTypesTheirConsumersRead() throws Exception {
		DataInputStream in = connect();
		readFrame(in);

		UserProtos.UserDetailMsg found = UserProtos.UserDetailMsg.newBuilder().setResult(1).setMsg("found")
				.setDetail(FriendProtos.FriendItem.newBuilder().setUserId(3003).setNickname("Lily")
						.setIconUrl("http://127.0.0.1/h.png").setType(1))
				.build();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		stream.write(named("italk.rsp_searchuser", found.toByteArray()));
		// The code-16 frame carries a JSON string under tag 19, and the code-17 frame carries an
		// i16 under tag 18. Both name watch 2002 under tag 0.
		stream.write(frame(16, tlv(0, 2002, 2, 1001, 19,
				"{\"gps\":{\"lat\":30.25,\"lng\":120.5,\"time\":\"2024-01-02 03:04:05\",\"precision\":20}}")));
		stream.write(frame(17, tlv(0, 2002, 2, 1001, 18, (short) 85)));
		OutputStream out = peer.getOutputStream();
		// three frames in one write: the connection splits them on their lengths
		out.write(stream.toByteArray());
		out.flush();
		awaitReceived(3);

		ITalkNetBaseStruct.UserDetailInfo user = (ITalkNetBaseStruct.UserDetailInfo) received.get(0);
		assertEquals("italk.rsp_searchuser", user.opName);
		assertEquals(1, user.userId);
		assertEquals(3003, user.age);
		assertEquals("Lily", user.phone);
		assertEquals("http://127.0.0.1/h.png", user.email);
		assertEquals(1, user.sexy);

		ITalkNetBaseStruct.GetLocationRsp location = (ITalkNetBaseStruct.GetLocationRsp) received.get(1);
		assertEquals(16, location.code);
		assertEquals(2002, location.watchId);
		assertNotNull(location.gps);
		// the map shows it converted from GPS, a few hundred metres off
		assertEquals(30.25, location.gps.getLat(), 0.01);
		assertEquals(120.5, location.gps.getLng(), 0.01);
		assertEquals("2024-01-02 03:04:05", location.gps.getTime());

		ITalkNetBaseStruct.GetPowerRsp power = (ITalkNetBaseStruct.GetPowerRsp) received.get(2);
		assertEquals(2002, power.watchId);
		assertEquals(85, power.power);
	}

	@Test
	public void namedFrameSplitsAtTheFirstZeroAndBadFramesAreDropped() throws Exception {
		byte[] pb = UserProtos.UserNoteMsg.newBuilder().setUserId(1).setNote("deleted").build().toByteArray();
		// parse works without a connection, so these cases need no peer.
		parse(named("italk.rsp_delfriend", pb));
		assertEquals(1, received.size());
		ITalkNetBaseStruct.FriendNoteInfo note = (ITalkNetBaseStruct.FriendNoteInfo) received.get(0);
		assertEquals(1, note.userId);
		assertEquals("deleted", note.note);

		// a name that never ends, a length past the buffer, an unknown tag: nothing is broadcast
		byte[] unterminated = frame(0, "italk.rsp_delfriend".getBytes(StandardCharsets.US_ASCII));
		parse(unterminated);
		byte[] tooLong = named("italk.rsp_delfriend", pb);
		// The head now claims one byte more than the buffer holds.
		ByteBuffer.wrap(tooLong).putShort(0, (short) (tooLong.length + 1));
		parse(tooLong);
		parse(frame(17, tlv(0, 2002, 9, 1)));
		assertEquals(1, received.size());
	}

	@Test
	public void voiceFrameWithStreamCodeZeroIsAChatMessage() throws Exception {
		byte[] amr = { '#', '!', 'A', 'M', 'R', '\n', 0x3c, 1, 2, 3 };
		// Tag 4 carries the audio bytes, tag 13 the time string, and tag 5 the i16 zero that the
		// test name calls the stream code.
		parse(frame(3, tlv(7, 9, 0, 2002, 1, 0, 2, 1001, 13, "20240102030405", 4, amr, 5, (short) 0)));
		assertEquals(1, received.size());
		ITalkNetBaseStruct.ChatMsgHolder holder = (ITalkNetBaseStruct.ChatMsgHolder) received.get(0);
		assertEquals(3, holder.code);
		assertEquals(2002, holder.msg.getUserId());
		assertEquals(ChatMsg.MSG_TYPE_VOICE, holder.msg.getMsgType());
		assertEquals("20240102030405", holder.msg.getMsgSendDate());
		// getData returns a String here, so the test only checks that it is non-empty, not its
		// exact contents.
		assertTrue(holder.msg.getData().length() > 0);
	}
}
