package com.evletix.italk.activity;

import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;

import com.elnolin.italk.R;
import com.evletix.italk.fragment.WatchFragment;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.ITalkNetBaseStruct;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;

import standin.StandIn;

/**
 * Test helper: the ready account logged in against the stand-in back end (WatchFamily) and bound
 * to watches of the data file, and the home tab that lists them.
 */
final class WatchSession {
	static final int WATCH = WatchFamily.WATCH;
	/** Offline, and its service ended (data file). */
	static final int OFFLINE_WATCH = WatchFamily.OTHER_WATCH;

	final WatchFamily family;
	/** Every message the app parses from the socket. */
	final List<ITalkNetBaseStruct.BaseMessage> received;
	private boolean spinnerSet;
	private String spinnerBefore;

	WatchSession(int... watches) throws Exception {
		family = new WatchFamily();
		received = family.received;
		for (int watch : watches) {
			family.bind(watch, watch == WATCH ? WatchFamily.WATCH_CODE : WatchFamily.OTHER_WATCH_CODE);
		}
	}

	/** The first message of that type the app received, waiting for it if need be. */
	<T extends ITalkNetBaseStruct.BaseMessage> T first(Class<T> type) throws InterruptedException {
		return family.next(type, m -> true);
	}

	/**
	 * The home tab (WatchFragment) in an activity of its own, pulled down once (its contacts
	 * request), until the bound watches are listed and the back end has said whether they are
	 * online.
	 */
	WatchFragment homeTab(int... watches) throws Exception {
		// Robolectric's spinner shadow calls onItemSelected on every setSelection, which the home
		// tab makes from onItemSelected itself; the platform calls it on a change only
		spinnerBefore = System.setProperty("robolectric.useRealSpinnerSelection", "true");
		spinnerSet = true;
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
		if (spinnerSet && spinnerBefore == null) {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		family.stop();
	}
}
