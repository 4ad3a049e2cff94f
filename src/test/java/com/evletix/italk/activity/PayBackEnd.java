/*
 * Test helper that brings up the local BackEnd, and optionally PayPlatform, logs the ready account
 * in over LoginApi, binds both watches and lets ChatManager connect the socket. A socket listener
 * records every received message in received, which first and count search. start clears that list
 * before returning, so tests see only what follows. stop must be called afterwards to close the
 * socket, the databases and the servers.
 */
package com.evletix.italk.activity;


import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.http.LoginApi;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.PasswordEncoder;
import com.evletix.sdk.jifen.JifenCharge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;

import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import paystandin.PayPlatform;
import protocol.Messages;
import standin.BackEnd;
import standin.StandIn;

/**
 * The stand-in back end and pay platform in-process, the ready account logged in, both watches of
 * the data file bound, the socket connected by ChatManager as the main screen does, and the
 * watches listed in WatchManager as the home tab lists them from the contacts.
 */
final class PayBackEnd {
	/**
	 * Watch bound with code 1234; EXPIRED_WATCH is bound with code 5678.
	 */
	static final int WATCH = 900001;
	/** Its service ended (data file). */
	static final int EXPIRED_WATCH = 900002;

	final BackEnd backEnd;
	final PayPlatform pay;
	final List<ITalkNetBaseStruct.BaseMessage> received = new CopyOnWriteArrayList<>();
	/**
	 * Runs for each socket message; the copy-on-write list lets tests stream it while messages are
	 * still being added.
	 */
	private final SocketListener listener = (context, message) -> received.add(message);

	private PayBackEnd(BackEnd backEnd, PayPlatform pay) {
		this.backEnd = backEnd;
		this.pay = pay;
	}

	static PayBackEnd start(boolean withPayPlatform) throws Exception {
		return start(withPayPlatform, null);
	}

	/** shop: the store page the back end serves, in its data file's form; null for the data file's own. */
	static PayBackEnd start(boolean withPayPlatform, String shop) throws Exception {
		BackEnd backEnd = StandIn.start();
		// A given store page replaces the data file's "shop" entry in a temporary copy. The back
		// end is then restarted on that copy at the same host and socket port, so the first
		// instance is stopped before the new one starts.
		if (shop != null) {
			JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/standin/watches.json")),
					StandardCharsets.UTF_8)).getAsJsonObject();
			data.add("shop", JsonParser.parseString(shop));
			Path file = Files.createTempFile("watches", ".json");
			file.toFile().deleteOnExit();
			Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
			backEnd.stop();
			backEnd = BackEnd.start(file.toString(), AppConfig.serverHost, AppConfig.socketPort);
		}
		PayBackEnd s = new PayBackEnd(backEnd, withPayPlatform ? PayPlatform.start(AppConfig.serverHost) : null);
		// the points client keeps the address it was made with; this run's host is new
		JifenCharge.mInstance = null;
		AppConfig.init(RuntimeEnvironment.getApplication());
		AppConfig.setLoggedIn(false);
		// Added before login so no message from the coming connection is missed.
		SocketManager.getInstance().addListener(s.listener);
		// One-element array so the callback can hand back the response body.
		byte[][] body = new byte[1][];
		LoginApi.login("13800138000", PasswordEncoder.encode("123456"), "1.0", new HttpListener<byte[]>() {
			@Override
			public void onSuccess(byte[] data, Response<byte[]> response) {
				body[0] = data;
			}
		});
		StandIn.await(() -> body[0] != null);
		UserSession session = UserSession.getInstance().update(Messages.LoginResponse.parseFrom(body[0]));
		session.account = "13800138000";
		s.bind(WATCH, 1234);
		s.bind(EXPIRED_WATCH, 5678);
		ChatManager.getInstance();
		// Waits for the first presence message before the pair value is sent.
		s.first(ITalkNetBaseStruct.PresenceInfo.class);
		SocketSender.sendPairValue(session.userId, 0);
		// Contacts of device type 1 are put in WatchManager with their user id and nickname.
		for (ChatFriend f : s.first(ITalkNetBaseStruct.ContactsRsp.class).friends) {
			if (f.getDeviceType() == 1) {
				WatchInfoRsp watch = new WatchInfoRsp(f.getUserId());
				watch.setName(f.getNicName());
				WatchManager.getInstance().addWatch(watch);
			}
		}
		// Emptied so first and count see only messages that come after start.
		s.received.clear();
		return s;
	}

	private void bind(int watch, int code) throws InterruptedException {
		StandIn.bindWatch(watch, code);
	}

	<T extends ITalkNetBaseStruct.BaseMessage> T first(Class<T> type) throws InterruptedException {
		// Blocks until a message of the type has arrived, then returns the earliest such message.
		StandIn.await(() -> received.stream().anyMatch(type::isInstance));
		return received.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
	}

	long count(Class<?> type) {
		// Does not wait; counts only what has arrived so far.
		return received.stream().filter(type::isInstance).count();
	}

	void stop() {
		// The listener is removed first so nothing is recorded while the socket closes; the pay
		// platform is stopped only if start made one.
		SocketManager.getInstance().removeListener(listener);
		StandIn.closeSocket();
		WatchManager.getInstance().reset();
		ChatManager.getInstance().closeDb();
		ChatManager.release();
		CacheManager.db.close();
		if (pay != null) {
			pay.stop();
		}
		backEnd.stop();
	}
}
