package standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.evletix.italk.util.AppConfig;
import com.google.protobuf.InvalidProtocolBufferException;

import proto.GroupProtos;
import proto.PresenceProto;

/**
 * The other person in a chat test: a second app user of the stand-in back end, in a watch's
 * family group, online over a socket of its own. It talks in the group and keeps the frames the
 * back end sends it.
 */
public final class ChatPeer implements AutoCloseable {
	public final int userId;
	private final Socket socket;
	private final OutputStream out;
	private final List<Frames.Frame> received = new CopyOnWriteArrayList<Frames.Frame>();

	private ChatPeer(BackEnd b, int watchId, String phone) throws IOException {
		String session = BackEnd.newKey();
		synchronized (b) {
			BackEnd.User u = b.newUser(phone, "Mum");
			u.sessionKey = session;
			new Requests(b, b.socket, null, u).bind(b.watch(watchId));
			userId = u.id;
		}
		socket = new Socket(b.host, AppConfig.socketPort);
		out = socket.getOutputStream();
		Thread reader = new Thread(() -> {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				for (Frames.Frame f; (f = Frames.read(in)) != null;) {
					received.add(f);
				}
			} catch (IOException e) {
				// closed
			}
		}, "chat-peer");
		reader.setDaemon(true);
		reader.start();
		send(Frames.named("italk.req_presence", PresenceProto.PresenceRequest.newBuilder().setUserId(userId)
				.setSession(session).build().toByteArray()));
	}

	/** A new user bound to the watch, so in its family group, once it is online. */
	public static ChatPeer join(BackEnd b, int watchId) throws IOException, InterruptedException {
		ChatPeer peer = new ChatPeer(b, watchId, "137" + (10000000 + b.users.size()));
		long end = System.currentTimeMillis() + 10000;
		while (!peer.got("italk.rsp_presence") && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		return peer;
	}

	private void send(byte[] frame) throws IOException {
		synchronized (out) {
			out.write(frame);
			out.flush();
		}
	}

	/** Says a voice clip (AMR bytes) in a group (msg type 1 of code 1). */
	public void sayVoice(int groupId, byte[] amr) throws IOException {
		send(Frames.tagged(1, 0, userId, 1, groupId, 2, 0, 7, 1, 13, SocketSide.now(), 5, 1, 4, amr));
	}

	/** Says a text in a group (msg type 0 of code 1). */
	public void sayText(int groupId, String text) throws IOException {
		send(Frames.tagged(1, 0, userId, 1, groupId, 2, 0, 7, 1, 13, SocketSide.now(), 5, 0, 6, text));
	}

	/** Whether the back end has a user's connection. */
	public static boolean online(BackEnd b, int userId) {
		synchronized (b) {
			return b.socket.online.containsKey(userId);
		}
	}

	/** Whether a cmd-0 frame of this op has come. */
	public boolean got(String op) {
		return received.stream().anyMatch(f -> op.equals(f.op));
	}

	/** The texts said in its groups (rsp_group_msg notices of flag 6) that have come. */
	public List<String> texts() {
		List<String> texts = new ArrayList<String>();
		for (Frames.Frame f : received) {
			if ("italk.rsp_group_msg".equals(f.op)) {
				try {
					GroupProtos.GroupMessageMsg m = GroupProtos.GroupMessageMsg.parseFrom(f.pb);
					if (m.getFlag() == 6) {
						texts.add(m.getContent());
					}
				} catch (InvalidProtocolBufferException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return texts;
	}

	/** The last voice clip (code 3) that has come from a sender, or null. */
	public byte[] voiceFrom(int sender) {
		byte[] voice = null;
		for (Frames.Frame f : received) {
			if (f.cmd == 3 && f.i(0) == sender) {
				voice = f.bytes(4);
			}
		}
		return voice;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
