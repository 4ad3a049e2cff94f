/*
 * Drives the contacts screen's firewall switch through to the watch. Tapping the slide button
 * should store the firewall on the back end and start CmdSocketService with command 8. That
 * service, run against the socket, ends in a sync toast, or in a failure popup for a watch that
 * cannot be synced. firewall() reads the switch back over HTTP, apart from the screen, so the
 * first test checks what the server holds and not just what the UI shows. Each test gets a fresh
 * WatchFamily with WATCH bound, stopped afterwards, so no started service or toast carries over.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.data.api.GetFireWallReq;
import com.evletix.italk.data.api.GetFireWallRsp;
import com.evletix.italk.data.request.JsonBody;
import com.evletix.italk.data.request.JsonRequest;
import com.evletix.italk.data.request.RequestParams;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.net.HttpExecutor;
import com.evletix.italk.net.HttpResponseListener;
import com.evletix.italk.service.CmdSocketService;
import com.evletix.italk.util.AppConfig;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * The watch's call firewall, read when its contacts open, turned on and then synced to
 * the watch with command 8.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchContactsTest {
	/**
	 * Fresh for each test; its constructor logs in and waits for the contacts, so screens open
	 * against a signed-in session.
	 */
	private WatchFamily family;

	@Before
	public void setUp() throws Exception {
		family = new WatchFamily();
		family.bind(WatchFamily.WATCH, WatchFamily.WATCH_CODE);
	}

	@After
	public void tearDown() {
		// Stops the back end and clears the kept singletons, so the next test's login and bindings
		// start from nothing.
		family.stop();
	}

	/** The firewall as the back end keeps it for the watch. */
	private static boolean firewall() throws InterruptedException {
		UserSession s = UserSession.getInstance();
		// A one-slot array lets the listener hand its result back to this method; only onSuccess
		// fills it, so it stays null while no reply has come.
		GetFireWallRsp[] rsp = new GetFireWallRsp[1];
		// Builds the firewall query for WATCH with the session's token, user id and session key,
		// the same values the app signs its requests with.
		HttpExecutor.getInstance().executeAsync(new JsonRequest<GetFireWallRsp>("http://" + AppConfig.serverHost
				+ ":9000/app_manage/second/getfirewall", GetFireWallRsp.class).setMethod(HttpMethods.Post)
				.setHeaders(RequestParams.createHeaders())
				.setHttpBody(new JsonBody(new GetFireWallReq(s.token, s.userId, s.sessionKey, WatchFamily.WATCH, 1)))
				.setHttpListener(new HttpResponseListener() {
					@Override
					public void onSuccess(Object t, Response response) {
						rsp[0] = (GetFireWallRsp) t;
					}
				}));
		StandIn.await(() -> rsp[0] != null);
		// Reached only once rsp[0] is set, so the reply is never null here.
		return rsp[0].getSwitch_flag();
	}

	@Test
	public void theFirewallIsTurnedOnAndSyncedToTheWatch() throws Exception {
		WatchContactsActivity screen = WatchFamily.open(WatchContactsActivity.class,
				WatchFamily.watchIntent(WatchFamily.WATCH)).get();
		Application app = RuntimeEnvironment.getApplication();
		// The button is looked up only once it exists, since the screen may add it after setup
		// returns.
		StandIn.await(() -> screen.findViewById(R.id.btn_slide) != null);
		screen.findViewById(R.id.btn_slide).performClick();
		// Peeking leaves the started service queued, so the next line can still take it.
		StandIn.await(() -> shadowOf(app).peekNextStartedService() != null);
		Intent command = shadowOf(app).getNextStartedService();
		// The command travels in the "cmd" extra; 0 is the default, so a missing extra also fails
		// here.
		assertEquals(8, command.getIntExtra("cmd", 0));
		// Checks the stored switch on the back end, not the slider's state.
		assertTrue(firewall());

		// The captured intent is handed to a service built by hand, with flags 0 and start id 1,
		// so the command actually runs against the socket.
		Robolectric.buildService(CmdSocketService.class, command).create().startCommand(0, 1);
		String synced = screen.getString(R.string.firewall_sync_success);
		// The wait ends on the matching toast, and the assert then reports a clear mismatch if it
		// never came.
		StandIn.await(() -> synced.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(synced, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anOfflineWatchCannotBeSynced() throws Exception {
		// OTHER_WATCH is bound as well; the data file gives it no phone number and an ended
		// service.
		family.bind(WatchFamily.OTHER_WATCH, WatchFamily.OTHER_WATCH_CODE);
		WatchContactsActivity screen = WatchFamily.open(WatchContactsActivity.class,
				WatchFamily.watchIntent(WatchFamily.OTHER_WATCH)).get();
		Application app = RuntimeEnvironment.getApplication();
		StandIn.await(() -> screen.findViewById(R.id.btn_slide) != null);
		screen.findViewById(R.id.btn_slide).performClick();
		StandIn.await(() -> shadowOf(app).peekNextStartedService() != null);
		Robolectric.buildService(CmdSocketService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The popup is checked for showing as well as present before its title is read.
		StandIn.await(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
		TextView title = (TextView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_title);
		assertEquals(screen.getString(R.string.firewall_sync_failed_title), title.getText().toString());
	}

	@Test
	public void aRefusedFirewallChangeSaysSoAndSyncsNothing() throws Exception {
		// OTHER_WATCH is not bound in this test, so the back end refuses the firewall change.
		WatchContactsActivity screen = WatchFamily.open(WatchContactsActivity.class,
				WatchFamily.watchIntent(WatchFamily.OTHER_WATCH)).get();
		Application app = RuntimeEnvironment.getApplication();
		StandIn.await(() -> screen.findViewById(R.id.btn_slide) != null);
		screen.findViewById(R.id.btn_slide).performClick();
		// The expected toast is the two strings joined with nothing between them.
		String failed = screen.getString(R.string.open) + screen.getString(R.string.fail);
		StandIn.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(failed, ShadowToast.getTextOfLatestToast());
		// A refused change must not start any sync command.
		assertEquals(null, shadowOf(app).peekNextStartedService());
	}
}
