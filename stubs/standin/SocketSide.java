// Stand-in back end (the app's socket and HTTP server, which can't be had here): the socket server and the watches' side.
package standin;


import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The socket server on the back end's host and socket port, one thread a connection. A
 * connection belongs to a user once its presence request names a user and that user's session
 * key. Requests are answered from BackEnd's state; chat is relayed; commands to a watch are
 * answered in the watch's place from its data.
 */
final class SocketSide {

	/** One client connection. */
	final class Conn implements Runnable {
		final Socket socket;
		final OutputStream out;
		int userId;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void send(byte[] frame) {
			try {
				synchronized (out) {
					out.write(frame);
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				for (Frames.Frame f; (f = Frames.read(in)) != null;) {
					try {
						synchronized (b) {
							receive(this, f);
						}
					} catch (RuntimeException e) {
						BackEnd.log("frame of user " + userId + " not handled: " + e);
					}
				}
			} catch (IOException | RuntimeException e) {
				BackEnd.log("connection of user " + userId + " ends: " + e);
			} finally {
				close();
				synchronized (b) {
					conns.remove(this);
					if (online.get(userId) == this) {
						online.remove(userId);
					}
				}
			}
		}
	}

	private final BackEnd b;
	private final ServerSocket server;
	private final List<Conn> conns = new ArrayList<Conn>();
	/** The logged-in connection of each user. */
	final Map<Integer, Conn> online = new LinkedHashMap<Integer, Conn>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	private int nextMsgId = 1;

	SocketSide(BackEnd backEnd, int port) throws IOException {
		b = backEnd;
		server = new ServerSocket(port, 50, InetAddress.getByName(b.host));
		BackEnd.log("socket on " + b.host + ":" + port);
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Conn c = new Conn(server.accept());
					synchronized (b) {
						conns.add(c);
					}
					new Thread(c, "standin-conn").start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "standin-accept");
		accept.setDaemon(true);
		accept.start();
		timer.scheduleAtFixedRate(this::moved, 1, 60, TimeUnit.SECONDS);
	}

	/** Each watch that reached a new point tells its online family (code 16). */
	private void moved() {
		synchronized (b) {
			for (BackEnd.User w : b.users.values()) {
				BackEnd.Point p = w.type == 1 && w.watch.online ? BackEnd.position(w) : null;
				if (p != null && p != w.pushed && w.homeGroup != 0) {
					w.pushed = p;
					for (int id : b.groups.get(w.homeGroup).members) {
						push(id, location(w, id));
					}
				}
			}
		}
	}

	void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
		timer.shutdownNow();
		synchronized (b) {
			for (Conn c : new ArrayList<Conn>(conns)) {
				c.close();
			}
		}
	}

	private void receive(Conn c, Frames.Frame f) throws IOException {
		if (f.cmd == 0) {
			BackEnd.log("user " + c.userId + ": " + f.op);
			Requests.answer(b, this, c, f.op, f.pb);
		} else if (c.userId == 0) {
			BackEnd.log("cmd " + f.cmd + " before presence, dropped");
		} else if (f.cmd == 1) {
			chat(c, f);
		} else if (f.cmd == 14) {
			command(c, f.i(2), f.i(17));
		} else {
			BackEnd.log("cmd " + f.cmd + " not handled");
		}
	}

	/** Sends a frame to a user now, if connected; returns whether it went out. */
	boolean push(int userId, byte[] frame) {
		Conn c = online.get(userId);
		if (c != null) {
			c.send(frame);
		}
		return c != null;
	}

	/** Whether a user is in the watch's family group. */
	boolean boundTo(int userId, BackEnd.User watch) {
		return watch != null && watch.homeGroup != 0 && b.groups.get(watch.homeGroup).members.contains(userId);
	}

	static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * Code 1: acknowledged with code 2 (result 1, the sender's msgId), then voice goes to the other
	 * members (or the friend) as code 3 and text as an rsp_group_msg notice (flag 6). The app has no
	 * path to receive pictures, so they are only acknowledged; a watch takes its messages itself.
	 */
	private void chat(Conn c, Frames.Frame f) {
		int me = c.userId;
		int groupId = f.i(1);
		BackEnd.Group g = b.groups.get(groupId);
		List<Integer> to = new ArrayList<Integer>();
		String why = null;
		if (groupId > 0) {
			if (g == null || !g.members.contains(me)) {
				why = "not a member";
			} else if (BackEnd.expired(g)) {
				why = "group expired";
			} else {
				to.addAll(g.members);
				to.remove(Integer.valueOf(me));
			}
		} else if (b.users.get(me).friends.containsKey(f.i(2))) {
			to.add(f.i(2));
		} else {
			why = "not a friend";
		}
		c.send(Frames.tagged(2, 5, why == null ? 1 : 0, 7, f.i(7), 6, why == null ? "" : why));
		for (int id : to) {
			if (b.users.get(id).type != 0) {
				continue;
			}
			if (f.i(5) == 1) {
				byte[] voice = Frames.tagged(3, 0, me, 1, groupId, 2, id, 7, nextMsgId++, 13, f.str(13), 4,
						f.bytes(4), 5, 0);
				if (!push(id, voice)) {
					Requests.keep(b, id, voice);
				}
			} else if (f.i(5) == 0) {
				Requests.notice(b, this, id, g, me, 6, f.str(6));
			}
		}
	}

	/**
	 * Code 14, a command to a watch, answered in the watch's place: code 15 (result 1, the command
	 * echoed; 0 for a watch that is not the user's, offline or out of service), then 1 streams live audio (code 3, stream codes 1, 2, 3), 2 reports the battery
	 * (code 17), 4 the position (code 16); 8 has the watch take its settings again (the firewall the
	 * app just set), the ack is all it answers.
	 */
	void command(Conn c, int watchId, int cmd) {
		BackEnd.User w = b.watch(watchId);
		String why = !boundTo(c.userId, w) ? "not your watch" : !w.watch.online ? "watch offline"
				: BackEnd.expired(w) ? "service ended" : null;
		c.send(Frames.tagged(15, 5, why == null ? 1 : 0, 6, why == null ? "" : why, 17, cmd));
		if (why != null) {
			return;
		}
		if (cmd == 1) {
			for (int code = 1; code <= 3; code++) {
				byte[] chunk = Frames.tagged(3, 0, watchId, 1, w.homeGroup, 2, c.userId, 7, 0, 13, now(), 4,
						silence(code == 1), 5, code);
				timer.schedule(() -> c.send(chunk), code - 1, TimeUnit.SECONDS);
			}
		} else if (cmd == 2) {
			c.send(power(w, c.userId));
		} else if (cmd == 4) {
			c.send(location(w, c.userId));
		}
	}

	/** One second of the watch's microphone while the room is quiet: AMR-NB NO_DATA frames. */
	private static byte[] silence(boolean header) {
		byte[] head = "#!AMR\n".getBytes();
		byte[] out = new byte[(header ? head.length : 0) + 50];
		System.arraycopy(head, 0, out, 0, header ? head.length : 0);
		java.util.Arrays.fill(out, header ? head.length : 0, out.length, (byte) 0x7C);
		return out;
	}

	static byte[] power(BackEnd.User w, int userId) {
		return Frames.tagged(17, 0, w.id, 2, userId, 18, w.watch.power);
	}

	static byte[] location(BackEnd.User w, int userId) {
		BackEnd.Point p = BackEnd.position(w);
		long now = System.currentTimeMillis() / 1000L;
		// a point later in the day than now was reached the day before
		long time = p == null ? 0 : BackEnd.pointTime(p, now) > now ? BackEnd.pointTime(p, now - 86400) : BackEnd.pointTime(p, now);
		String json = p == null ? "{}" : String.format(java.util.Locale.US,
				"{\"%s\":{\"lat\":%.6f,\"lng\":%.6f,\"time\":\"%s\",\"precision\":%d,\"type\":%d}}", p.source, p.lat,
				p.lng, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time * 1000L)), p.precision,
				Requests.source(p));
		return Frames.tagged(16, 0, w.id, 2, userId, 19, json);
	}
}
