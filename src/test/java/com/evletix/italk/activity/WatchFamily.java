package com.evletix.italk.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.http.LoginApi;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.PasswordEncoder;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import protocol.Messages;
import standin.BackEnd;
import standin.StandIn;

/**
 * A logged-in parent against the stand-in back end, as the program has it after its start: the
 * HTTP login, the socket opened by ChatManager and logged in with presence, and the watches the
 * parent binds. Records every socket message the app receives.
 */
final class WatchFamily {
	static final int WATCH = 900001;
	static final int WATCH_CODE = 1234;
	/** No phone number known, service ended (data file). */
	static final int OTHER_WATCH = 900002;
	static final int OTHER_WATCH_CODE = 5678;

	final BackEnd backEnd;
	final List<ITalkNetBaseStruct.BaseMessage> received = new CopyOnWriteArrayList<>();
	private final SocketListener listener = (context, message) -> received.add(message);

	WatchFamily() throws Exception {
		backEnd = StandIn.start();
		AppConfig.init(RuntimeEnvironment.getApplication());
		AppConfig.setLoggedIn(false);
		login("13800138000", "123456");
		SocketManager.getInstance().addListener(listener);
		ChatManager.getInstance();
		StandIn.await(AppConfig::isLogged);
		assertTrue(AppConfig.isLogged());
		// sign-in asks for the contacts too: taken in (handed to the listeners twice) before a test asks
		StandIn.await(() -> received.stream().filter(m -> m instanceof ITalkNetBaseStruct.ContactsRsp).count() > 1);
	}

	/** Logs in over HTTP as the login screen does. */
	static void login(String phone, String password) throws Exception {
		byte[][] body = new byte[1][];
		LoginApi.login(phone, PasswordEncoder.encode(password), "1.0", new HttpListener<byte[]>() {
			@Override
			public void onSuccess(byte[] data, Response<byte[]> response) {
				body[0] = data;
			}
		});
		StandIn.await(() -> body[0] != null);
		UserSession.getInstance().update(Messages.LoginResponse.parseFrom(body[0])).account = phone;
	}

	int me() {
		return UserSession.getInstance().userId;
	}

	/** Binds a watch with its verify code, then takes in the contacts as the home tab does. */
	void bind(int watch, int code) throws InterruptedException {
		StandIn.bindWatch(watch, code);
		refreshContacts();
	}

	/** Another parent binds a watch over HTTP (on their own phone); this parent's login is renewed after. */
	void bindAs(String phone, int watch, int code) throws Exception {
		String mine = UserSession.getInstance().account;
		login(phone, "123456");
		StandIn.bindWatch(watch, code);
		login(mine, "123456");
	}

	/**
	 * req_contacts; each watch in the reply goes into WatchManager with its family group, as the
	 * home tab (WatchFragment) records it.
	 */
	ITalkNetBaseStruct.ContactsRsp refreshContacts() throws InterruptedException {
		received.clear();
		SocketSender.sendPairValue(me(), 0);
		ITalkNetBaseStruct.ContactsRsp contacts = next(ITalkNetBaseStruct.ContactsRsp.class, m -> true);
		for (com.evletix.italk.talk.ChatFriend f : contacts.friends) {
			if (f.getDeviceType() == 1) {
				com.evletix.italk.data.WatchInfoRsp info = new com.evletix.italk.data.WatchInfoRsp(f.getUserId());
				info.setName(f.getNicName());
				info.setHomeGroupId(f.getHomeGrounpId());
				info.setWatchMobile(f.getPhoneNumber());
				WatchManager.getInstance().addWatch(info);
			}
		}
		return contacts;
	}

	/** Waits for a received message of this type that matches. */
	<T extends ITalkNetBaseStruct.BaseMessage> T next(Class<T> type, Predicate<T> match) throws InterruptedException {
		StandIn.await(() -> received.stream().anyMatch(m -> type.isInstance(m) && match.test(type.cast(m))));
		return received.stream().filter(type::isInstance).map(type::cast).filter(match).findFirst().orElse(null);
	}

	/** Waits for a reply by its op name. */
	ITalkNetBaseStruct.BaseMessage reply(String opName) throws InterruptedException {
		StandIn.await(() -> received.stream().anyMatch(m -> opName.equals(m.opName)));
		return received.stream().filter(m -> opName.equals(m.opName)).findFirst().orElse(null);
	}

	/** Starts a screen with the intent the program uses. */
	static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup();
	}

	static Intent watchIntent(int watch) {
		return new Intent().putExtra("watch_userid", watch);
	}

	/** Logs out and stops the back end; the singletons the program keeps are left as a new start finds them. */
	void stop() {
		SocketManager.getInstance().removeListener(listener);
		StandIn.closeSocket();
		ChatManager.getInstance().closeDb();
		ChatManager.release();
		CacheManager.db.close();
		WatchManager.getInstance().reset();
		FriendManager.getInstance().friendLists.clear();
		SocketManager.getInstance().listeners.clear();
		backEnd.stop();
	}
}
