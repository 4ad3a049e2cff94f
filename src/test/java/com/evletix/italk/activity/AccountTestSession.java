package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.http.LoginApi;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.net.HttpExecutor;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.PasswordEncoder;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.BytesRequest;
import com.litesuits.http.request.content.ByteArrayBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import proto.ItalkProtos;
import protocol.Messages;
import standin.BackEnd;
import standin.StandIn;

/**
 * The account tests' back end and user: the stand-in started in-process, accounts registered and
 * logged in over its HTTP API, the socket opened by ChatManager as the main screen opens it.
 */
final class AccountTestSession {
	static final String PHONE = "13800138000";
	static final String PASSWORD = "123456";

	private static boolean open;
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	private AccountTestSession() {
	}

	static BackEnd start() throws Exception {
		BackEnd backEnd = StandIn.start();
		AppConfig.init(RuntimeEnvironment.getApplication());
		AppConfig.setLoggedIn(false);
		return backEnd;
	}

	private static byte[] post(String op, byte[] body) throws InterruptedException {
		byte[][] reply = new byte[1][];
		BytesRequest request = new BytesRequest("http://" + AppConfig.serverHost + ":8001/app/login")
				.setMethod(HttpMethods.Post).setHeaders(LoginApi.buildHeaders(op))
				.setHttpBody(new ByteArrayBody(body)).setHttpListener(new HttpListener<byte[]>() {
					@Override
					public void onSuccess(byte[] data, Response<byte[]> response) {
						reply[0] = data;
					}
				});
		HttpExecutor.getInstance().executeAsync(request);
		StandIn.await(() -> reply[0] != null);
		return reply[0];
	}

	/** A new account on the back end; its user id once logged in. */
	static void register(BackEnd backEnd, String phone, String nickname) throws Exception {
		post("italk.req_verifycode", ItalkProtos.RegisterRequest.newBuilder().setPhoneNumber(phone).setType(0).build()
				.toByteArray());
		ItalkProtos.RegisterResponse rsp = ItalkProtos.RegisterResponse.parseFrom(post("italk.req_phoneregister",
				ItalkProtos.RegisterRequest.newBuilder().setPhoneNumber(phone).setNickname(nickname)
						.setPassword(PasswordEncoder.encode(PASSWORD)).setVerifyCode(backEnd.verifyCode(phone, 0))
						.setType(0).build().toByteArray()));
		assertEquals(1, rsp.getResult());
	}

	/** Logs in over HTTP, as another phone would: a new session, this phone's kept as it is. */
	static Messages.LoginResponse httpLogin(String phone) throws Exception {
		Messages.LoginResponse rsp = Messages.LoginResponse.parseFrom(post("italk.req_login", ItalkProtos.RegisterRequest
				.newBuilder().setPhoneNumber(phone).setPassword(PasswordEncoder.encode(PASSWORD)).build().toByteArray()));
		assertEquals(1, rsp.getCode());
		return rsp;
	}

	/** Logs in over HTTP and keeps the session, as LoginActivity does before the main screen opens. */
	static UserSession signIn(String phone) throws Exception {
		Messages.LoginResponse rsp = httpLogin(phone);
		UserSession session = UserSession.getInstance();
		session.account = phone;
		session.password = PasswordEncoder.encode(PASSWORD);
		return session.update(rsp).save();
	}

	/** Logs in over HTTP, then opens the chat store and the socket as the main screen does. */
	static UserSession login(String phone) throws Exception {
		UserSession session = signIn(phone);
		// the presence reply asks for the contacts
		awaitContacts(() -> {
			ChatManager.getInstance();
			open = true;
		});
		assertTrue(AppConfig.isLogged());
		return session;
	}

	/** Asks for the contacts as the home tab does and waits until they are merged. */
	static void refreshContacts(int userId) throws InterruptedException {
		awaitContacts(() -> assertTrue(SocketSender.sendPairValue(userId, 0)));
	}

	/**
	 * Runs ask, then waits until every contacts reply is merged (each merge hands a reply to the
	 * listeners a second time) and no other comes for a while: sign-in and friend notices ask too.
	 */
	private static void awaitContacts(Runnable ask) throws InterruptedException {
		List<Object> seen = new ArrayList<Object>();
		int[] merged = new int[1];
		long[] last = new long[1];
		SocketListener listener = (context, message) -> {
			if (message instanceof ITalkNetBaseStruct.ContactsRsp) {
				merged[0] += seen.contains(message) ? 1 : 0;
				seen.add(message);
				last[0] = System.currentTimeMillis();
			}
		};
		SocketManager.getInstance().addListener(listener);
		ask.run();
		StandIn.await(() -> merged[0] > 0 && 2 * merged[0] >= seen.size() && System.currentTimeMillis() - last[0] > 300);
		SocketManager.getInstance().removeListener(listener);
	}

	/** Makes two accounts friends: the first asks, the second accepts; both logged out again. */
	static void befriend(String asking, String accepting) throws Exception {
		int acceptingId = login(accepting).userId;
		logout();
		int askingId = login(asking).userId;
		assertTrue(SocketSender.sendUserInfo(askingId, acceptingId, "hi", "", ""));
		logout();
		login(accepting);
		assertTrue(SocketSender.sendUserPair(acceptingId, askingId));
		StandIn.await(() -> ChatManager.getInstance().findFriendByUserId(askingId) != null);
		assertTrue(ChatManager.getInstance().findFriendByUserId(askingId) != null);
		logout();
	}

	/** Binds a watch of the data file to the logged-in user with its verification code. */
	static void bindWatch(int watch, int code) throws InterruptedException {
		StandIn.bindWatch(watch, code);
	}

	/** Closes the socket and the chat store, so that the next login starts afresh. */
	static void logout() {
		StandIn.closeSocket();
		if (open) {
			ChatManager.getInstance().closeDb();
			ChatManager.release();
			open = false;
		}
		WatchManager.getInstance().reset();
	}

	/** The button under root that shows text (in the dialogs that have no ids), or null. */
	static Button button(View root, String text) {
		if (root instanceof Button && text.equals(((Button) root).getText().toString())) {
			return (Button) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			Button found = button(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Starts a screen with the intent given (null: a plain one); stop() destroys it. */
	static <T extends Activity> T show(Class<T> type, Intent intent) {
		closeFinished();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		screens.add(controller);
		// the main screen opens the chat store and the socket
		open |= type == MainActivity.class;
		return controller.get();
	}

	/** Destroys the screens that have finished, as a device does once they are gone. */
	static void closeFinished() {
		for (java.util.Iterator<ActivityController<?>> it = screens.iterator(); it.hasNext();) {
			ActivityController<?> screen = it.next();
			if (screen.get().isFinishing()) {
				screen.destroy();
				it.remove();
			}
		}
	}

	static void stop(BackEnd backEnd) {
		for (ActivityController<?> screen : screens) {
			screen.destroy();
		}
		screens.clear();
		if (backEnd != null) {
			logout();
			CacheManager.db.close();
			backEnd.stop();
		}
	}
}
