package com.evletix.italk.activity;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;

import com.elnolin.italk.R;
import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.data.api.BaseRsp;
import com.evletix.italk.fragment.WatchFragment;
import com.evletix.italk.http.LoginApi;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.net.HttpApi;
import com.evletix.italk.net.HttpResponseListener;
import com.evletix.italk.socket.ConnectionState;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketConnection;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.PasswordEncoder;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import protocol.Messages;
import standin.BackEnd;
import standin.StandIn;

/**
 * Test helper: the stand-in back end, the ready account logged in over HTTP, bound to watches of
 * the data file, and the app's socket connected (presence and the watches' fence lists
 * answered); every message the app parses is kept in received.
 */
final class WatchSession {
	static final int WATCH = 900001;
	/** Offline, and its service ended (data file). */
	static final int OFFLINE_WATCH = 900002;

	final List<ITalkNetBaseStruct.BaseMessage> received = new CopyOnWriteArrayList<>();
	private final SocketListener listener = (context, message) -> received.add(message);
	final BackEnd backEnd;

	WatchSession(int... watches) throws Exception {
		backEnd = StandIn.start();
		AppConfig.init(RuntimeEnvironment.getApplication());
		AppConfig.setLoggedIn(false);
		SocketManager.getInstance().addListener(listener);
		byte[][] body = new byte[1][];
		LoginApi.login("13800138000", PasswordEncoder.encode("123456"), "1.0", new HttpListener<byte[]>() {
			@Override
			public void onSuccess(byte[] data, Response<byte[]> response) {
				body[0] = data;
			}
		});
		StandIn.await(() -> body[0] != null);
		UserSession session = UserSession.getInstance();
		session.update(Messages.LoginResponse.parseFrom(body[0])).account = "13800138000";
		for (int watch : watches) {
			BaseRsp[] bound = new BaseRsp[1];
			HttpApi.bindWatch(session.account, session.userId, watch, null, watch == WATCH ? 1234 : 5678,
					new HttpResponseListener() {
						@Override
						public void onSuccess(Object t, Response response) {
							bound[0] = (BaseRsp) t;
						}
					});
			StandIn.await(() -> bound[0] != null);
		}
		ChatManager.getInstance();
		first(ITalkNetBaseStruct.PresenceInfo.class);
		// each watch's fence list follows the presence reply and replaces its cached fences
		StandIn.await(() -> received.stream().filter(m -> m instanceof ITalkNetBaseStruct.DeviceFenceListRsp)
				.count() == watches.length);
	}

	/** The first message of that type the app received, waiting for it if need be. */
	<T extends ITalkNetBaseStruct.BaseMessage> T first(Class<T> type) throws InterruptedException {
		StandIn.await(() -> received.stream().anyMatch(type::isInstance));
		return received.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
	}

	/**
	 * The home tab (WatchFragment) in an activity of its own, pulled down once (its contacts
	 * request), until the bound watches are listed and the back end has said whether they are
	 * online.
	 */
	WatchFragment homeTab(int... watches) throws Exception {
		// Robolectric's spinner shadow calls onItemSelected on every setSelection, which the home
		// tab makes from onItemSelected itself; the platform calls it on a change only
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		WatchFragment tab = new WatchFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
		SwipeRefreshLayout pull = (SwipeRefreshLayout) tab.getView().findViewById(R.id.swipe_refresh_layout);
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
		for (int watch : watches) {
			StandIn.await(() -> WatchManager.getInstance().getWatchInfo(watch) != null && received.stream()
					.anyMatch(m -> m instanceof ITalkNetBaseStruct.OnlineFlagRsp
							&& ((ITalkNetBaseStruct.OnlineFlagRsp) m).userId == watch));
		}
		return tab;
	}

	void close() {
		SocketManager.getInstance().removeListener(listener);
		if (SocketConnection.connection != null) {
			SocketConnection.connection.closed = true;
			SocketConnection.connection.disconnect();
			SocketConnection.connection = null;
		}
		ConnectionState.getInstance().connected = false;
		AppConfig.setLoggedIn(false);
		ChatManager.getInstance().closeDb();
		ChatManager.release();
		WatchManager.getInstance().watchList.clear();
		CacheManager.db.close();
		backEnd.stop();
	}
}
