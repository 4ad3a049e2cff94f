/*
 * Drives the launcher screen through its three outcomes: the intro pages on a first launch, an
 * automatic login with a stored account leading to the main screen, and a fallback to the login
 * screen when there is no account, the password is refused, the server is down or its reply is
 * empty. Each test starts a back end, marks external storage as mounted and clears the stored
 * account; launchedBefore stores the preferences that make the splash skip its intro. The next
 * helper advances the main looper clock in 200 ms steps until the splash finishes, then reports
 * which screen it started.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elnolin.italk.R;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.PasswordEncoder;
import com.evletix.italk.util.PreferenceHelper;
import com.evletix.italk.util.PreferenceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;

import standin.BackEnd;
import standin.StandIn;

/**
 * The launcher: the intro pages on the first launch, then the login with the stored
 * account, or the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
	private BackEnd backEnd;

	@Before
	public void setUp() throws Exception {
		// A back end is started for every test; tests that stop it start a new one so tearDown
		// still has one to stop.
		backEnd = AccountTestSession.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UserSession session = UserSession.getInstance();
		session.account = null;
		session.password = null;
		// The account and password are cleared and saved, so a test only has a stored login if it
		// sets one.
		session.save();
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	private static void launchedBefore() {
		PreferenceHelper prefs = PreferenceUtil.getPreferences(RuntimeEnvironment.getApplication());
		// A false splash flag with stored version code 1 marks the intro as already seen, so the
		// splash goes straight to its login decision.
		prefs.put("splash", false);
		prefs.put("versionCode", 1);
	}

	/** The screen the splash goes on to, once its one-second pause is over. */
	private static String next(SplashActivity splash) throws InterruptedException {
		StandIn.await(() -> {
			// Each poll moves the looper clock on 200 ms, so about five polls pass the one-second
			// pause.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return splash.isFinishing();
		});
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Null when the splash finished without starting a screen.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void firstLaunchShowsTheIntroThenTheLoginScreen() throws Exception {
		SplashActivity splash = AccountTestSession.show(SplashActivity.class, null);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.first_startup).getVisibility());
		ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
		// Four intro pages, indexed 0 to 3.
		assertEquals(4, pager.getAdapter().getCount());
		// On a first launch nothing is started until the intro is finished.
		assertNull(shadowOf(splash).getNextStartedActivity());

		// Jumps to the last page, index 3, without animation so the pager settles at once.
		pager.setCurrentItem(3, false);
		startButton(splash).performClick();
		assertEquals(LoginActivity.class.getName(), next(splash));
		// the intro is shown once
		assertEquals(false, PreferenceUtil.getPreferences(splash).getBoolean("splash", true));
	}

	/** The one start button shown: only the last page has it. */
	private static View startButton(SplashActivity splash) {
		// Idling first lets the pager lay out its pages, so their children exist when searched.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.pager);
		View start = null;
		// Only the pages the pager has created are its children, so the search covers those and
		// expects the visible button among them.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View button = pager.getChildAt(i).findViewById(R.id.btn_startup);
			if (button.getVisibility() == View.VISIBLE) {
				// A second visible button would fail here, enforcing that only one page shows it.
				assertNull(start);
				start = button;
			}
		}
		// Null when no created page shows the button.
		return start;
	}

	@Test
	public void theLastIntroPageStillOpensTheLoginScreenAfterARotation() throws Exception {
		ActivityController<SplashActivity> screen = Robolectric.buildActivity(SplashActivity.class).setup();
		((ViewPager) screen.get().findViewById(R.id.pager)).setCurrentItem(3, false);
		// Recreating the activity simulates a rotation; the pager is expected to come back on its
		// last page with a working start button.
		SplashActivity splash = screen.recreate().get();
		startButton(splash).performClick();
		assertEquals(LoginActivity.class.getName(), next(splash));
		screen.destroy();
	}

	@Test
	public void theStoredAccountLogsInAndOpensTheMainScreen() throws Exception {
		launchedBefore();
		UserSession session = UserSession.getInstance();
		session.account = AccountTestSession.PHONE;
		// The stored password is kept encoded, as the splash sends it.
		session.password = PasswordEncoder.encode(AccountTestSession.PASSWORD);
		session.save();
		SplashActivity splash = AccountTestSession.show(SplashActivity.class, null);
		assertEquals(MainActivity.class.getName(), next(splash));
		// A positive user id and a non-empty token show the login reply was applied to the
		// session.
		assertTrue(session.userId > 0);
		assertTrue(session.token.length() > 0);
	}

	@Test
	public void aRefusedStoredPasswordGoesToTheLoginScreen() throws Exception {
		launchedBefore();
		UserSession session = UserSession.getInstance();
		session.account = AccountTestSession.PHONE;
		// A wrong encoded password, set in memory only, is enough for the splash to be refused.
		session.password = PasswordEncoder.encode("changed");
		SplashActivity splash = AccountTestSession.show(SplashActivity.class, null);
		assertEquals(LoginActivity.class.getName(), next(splash));
		// Only the prefix is checked, since the refusal toast can carry more text after the
		// failure message.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(splash.getString(R.string.login_fail)));
	}

	@Test
	public void withTheServerDownTheLoginScreenOpens() throws Exception {
		launchedBefore();
		backEnd.stop();
		UserSession session = UserSession.getInstance();
		session.account = AccountTestSession.PHONE;
		session.password = PasswordEncoder.encode(AccountTestSession.PASSWORD);
		SplashActivity splash = AccountTestSession.show(SplashActivity.class, null);
		assertEquals(LoginActivity.class.getName(), next(splash));
		// With no server the toast is the bare failure message.
		assertEquals(splash.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
		backEnd = AccountTestSession.start();
	}

	@Test
	public void noStoredAccountGoesToTheLoginScreen() throws Exception {
		launchedBefore();
		assertEquals(LoginActivity.class.getName(), next(AccountTestSession.show(SplashActivity.class, null)));
		// Without a stored account the splash goes to login without logging in.
		assertTrue(!AppConfig.isLogged());
	}

	@Test
	public void anEmptyLoginReplyGoesToTheLoginScreen() throws Exception {
		launchedBefore();
		backEnd.stop();
		// Once the back end is stopped, a bare HTTP server takes its port 8001 on the server host.
		HttpServer empty = HttpServer.create(new InetSocketAddress(AppConfig.serverHost, 8001), 0);
		empty.createContext("/", exchange -> {
			// A length of -1 sends status 200 with no body, so the login reply is empty.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		empty.start();
		UserSession session = UserSession.getInstance();
		session.account = AccountTestSession.PHONE;
		session.password = PasswordEncoder.encode(AccountTestSession.PASSWORD);
		try {
			SplashActivity splash = AccountTestSession.show(SplashActivity.class, null);
			assertEquals(LoginActivity.class.getName(), next(splash));
			assertEquals(splash.getString(R.string.login_fail), ShadowToast.getTextOfLatestToast());
		} finally {
			empty.stop(0);
			backEnd = AccountTestSession.start();
		}
	}
}
