/*
 * Drives the main screen under Robolectric against a test back end, signing in through openMain
 * and waiting until the app reports a socket login. Other accounts are prepared by logging in as
 * them, sending over SocketSender and logging out, so their requests and positions are waiting
 * when the main screen opens. The tabs are driven by clicking their rows and reading the intent
 * each click starts. A second raw socket built by otherPhone plays another phone on the same
 * account, and toldReloggedIn scans that socket's frames for the relogin message name.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.elnolin.italk.R;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ConnectionState;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.FriendVerification;
import com.evletix.italk.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import proto.PresenceProto;
import protocol.Messages;
import standin.BackEnd;
import standin.StandIn;

/**
 * The main screen after a login: the socket logs in, the update check runs, the
 * tabs switch, the account tab opens its screens, and the phone's position is reported.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String MUM = "13911110000";
	private BackEnd backEnd;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	private static MainActivity openMain(String phone) throws Exception {
		// Signs in and shows the screen; the wait ensures the socket login has finished before any
		// tab is used.
		AccountTestSession.signIn(phone);
		MainActivity main = AccountTestSession.show(MainActivity.class, null);
		StandIn.await(AppConfig::isLogged);
		return main;
	}

	@Test
	public void theContactsTabIsMyAddressBook() throws Exception {
		AccountTestSession.register(backEnd, MUM, "Mum");
		// Logs in as Dad only to learn his id, then as Mum to send him info carrying "hi", which
		// the contacts tab is expected to show as a pending friend request.
		int me = AccountTestSession.login(AccountTestSession.PHONE).userId;
		AccountTestSession.logout();
		int mum = AccountTestSession.login(MUM).userId;
		assertTrue(SocketSender.sendUserInfo(mum, me, "hi", "", ""));
		AccountTestSession.logout();

		// Resets toasts, so the final null check sees only toasts raised by accepting the request.
		ShadowToast.reset();
		MainActivity main = openMain(AccountTestSession.PHONE);
		main.findViewById(R.id.main_tab_contacts).performClick();
		// the badge over the friend requests row counts Mum's
		TextView badge = (TextView) ((ViewGroup) main.findViewById(R.id.iv_verify).getParent()).getChildAt(1);
		StandIn.await(() -> "1".equals(badge.getText().toString()));
		main.findViewById(R.id.ll_verify).performClick();
		VerificationActivity requests = AccountTestSession.show(VerificationActivity.class,
				shadowOf(main).getNextStartedActivity());
		FriendVerification request = requests.verifications.get(0);
		// Accepts through the positive button of the first row, built straight from the adapter.
		// The wait then lasts until the request's state reads as passed.
		requests.adapter.getView(0, null, null).findViewById(R.id.btn_positive).performClick();
		StandIn.await(() -> request.getVerificationState() == FriendVerification.VERIFICATION_PASS);
		requests.finish();
		// Closes the finished requests screen so the main screen is in front again.
		AccountTestSession.closeFinished();
		assertNull(ShadowToast.getLatestToast());

		// back on the tab, Mum is among the friends (the groups come first)
		main.findViewById(R.id.main_tab_talk).performClick();
		main.findViewById(R.id.main_tab_contacts).performClick();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.explistview);
		// Group 1 of the expandable list holds the friends, and the wait lasts until Mum is its
		// only child.
		StandIn.await(() -> list.getExpandableListAdapter().getChildrenCount(1) == 1);
		assertEquals(mum, ((ChatFriend) list.getExpandableListAdapter().getChild(1, 0)).getUserId());
		// the header, the groups, the friends, then Mum
		list.performItemClick(null, 3, 0);
		FriendDetailActivity detail = AccountTestSession.show(FriendDetailActivity.class,
				shadowOf(main).getNextStartedActivity());
		// The friend page shows the delete button, since Mum is now a friend.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.delete_friend).getVisibility());
		main.findViewById(R.id.ll_search).performClick();
		assertEquals(AddrSearchActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theFriendsShowAfterSignInWithNoOtherAction() throws Exception {
		AccountTestSession.register(backEnd, MUM, "Mum");
		// The friendship exists before sign-in, so the contacts list must fill with no action on
		// the screen.
		AccountTestSession.befriend(MUM, AccountTestSession.PHONE);
		MainActivity main = openMain(AccountTestSession.PHONE);
		main.findViewById(R.id.main_tab_contacts).performClick();
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.explistview);
		StandIn.await(() -> list.getExpandableListAdapter().getChildrenCount(1) == 1);
		assertEquals("Mum", ((ChatFriend) list.getExpandableListAdapter().getChild(1, 0)).getNicName());
	}

	/** The help page a help entry opens: the text the screen's WebView loads. */
	private static String helpShown(Intent intent) throws Exception {
		HelpActivity help = AccountTestSession.show(HelpActivity.class, intent);
		String url = shadowOf((WebView) help.findViewById(R.id.help)).getLastLoadedUrl();
		// Strips the asset URL prefix to get the path inside the assets and reads the whole file
		// as UTF-8.
		try (InputStream page = help.getAssets().open(url.substring("file:///android_asset/".length()))) {
			return new String(page.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void bothHelpEntriesShowTheHelpPage() throws Exception {
		MainActivity main = openMain(AccountTestSession.PHONE);
		main.findViewById(R.id.btn_icon).performClick();
		// the home tab's + menu: its last item
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, 3, 3);
		// Both entries must lead to the same help text, checked by a word it contains.
		assertTrue(helpShown(shadowOf(main).getNextStartedActivity()).contains("通讯录"));

		// the account tab's help row
		main.findViewById(R.id.main_tab_account).performClick();
		((ListView) main.findViewById(R.id.account_list)).performItemClick(null, 2, 2);
		assertTrue(helpShown(shadowOf(main).getNextStartedActivity()).contains("通讯录"));
	}

	/** A fix of the phone's location client. */
	private static AMapLocation fix(double lat, double lng) {
		AMapLocation location = new AMapLocation("gps");
		location.setLatitude(lat);
		location.setLongitude(lng);
		// Error code 0 marks the fix as good; the failure test below sets another code.
		location.setErrorCode(0);
		return location;
	}

	@Test
	public void afterLoginTheSocketLogsInAndAnUpdateIsOffered() throws Exception {
		MainActivity main = openMain(AccountTestSession.PHONE);
		assertTrue(AppConfig.isLogged());
		// The update check answers after the screen is up, so this waits for its dialog.
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(update);
		assertEquals("Faster chat and a new watch list.", shadowOf(update).getMessage().toString());

		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		main.findViewById(R.id.main_tab_account).performClick();
		// The account tab is page 3 of the pager and the chat tab page 1.
		assertEquals(3, pager.getCurrentItem());
		main.findViewById(R.id.main_tab_talk).performClick();
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void theAccountTabOpensItsScreens() throws Exception {
		MainActivity main = openMain(AccountTestSession.PHONE);
		main.findViewById(R.id.main_tab_account).performClick();
		ListView items = (ListView) main.findViewById(R.id.account_list);
		// The row order of the account list; the null at index 3 is the feedback row, which starts
		// no screen.
		String[] expected = { DeviceRenewActivity.class.getName(), StoreActivity.class.getName(),
				HelpActivity.class.getName(), null, NoticeActivity.class.getName(), SettingActivity.class.getName() };
		assertEquals(expected.length, items.getAdapter().getCount());
		for (int i = 0; i < expected.length; i++) {
			items.performItemClick(null, i, i);
			Intent next = shadowOf(main).getNextStartedActivity();
			// the feedback row hands over to the feedback SDK, which opens no screen here
			assertEquals(expected[i], next == null ? null : next.getComponent().getClassName());
		}
		main.findViewById(R.id.ll_edit).performClick();
		assertEquals(AccountSettingsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thePhonesPositionIsReportedForNearbySearches() throws Exception {
		AccountTestSession.register(backEnd, MUM, "Mum");
		UserSession mum = AccountTestSession.login(MUM);
		// Mum reports a position about 0.7 km from Dad's fix, close enough to be listed as nearby.
		assertTrue(SocketSender.sendLocation(mum.userId, 39.9042, 116.4074));
		AccountTestSession.logout();

		MainActivity main = openMain(AccountTestSession.PHONE);
		main.locationListener.onLocationChanged(fix(39.9100, 116.4100));
		// The reported latitude is kept as the string "39.91".
		assertEquals("39.91", UserSession.getInstance().latitude);
		Intent nearby = new Intent(RuntimeEnvironment.getApplication(), NearFriendActivity.class).putExtra("searchtype", 0);
		ListView found = (ListView) AccountTestSession.show(NearFriendActivity.class, nearby).findViewById(R.id.listview);
		StandIn.await(() -> found.getAdapter().getCount() > 0);
		// Mum is the only other user with a reported position, so exactly one person is found.
		assertEquals(1, found.getAdapter().getCount());
	}

	/** Another phone logs in with the same account and comes online. */
	private static Socket otherPhone(String phone) throws Exception {
		// An HTTP login gives the user id and the session key that the presence request carries.
		Messages.LoginResponse login = AccountTestSession.httpLogin(phone);
		byte[] name = "italk.req_presence".getBytes(StandardCharsets.US_ASCII);
		byte[] body = PresenceProto.PresenceRequest.newBuilder().setUserId(login.getUserId())
				.setSession(login.getSessionKey()).setStatus(0).setOsVersion("15").build().toByteArray();
		// The frame holds a 2-byte length, a 4-byte zero, two zero bytes, the ASCII name, a zero
		// terminator and the protobuf body. With an 18-byte name it is 8 + 18 + 1 = 27 bytes plus
		// the body, and the leading short holds that full total.
		ByteBuffer frame = ByteBuffer.allocate(8 + name.length + 1 + body.length);
		frame.putShort((short) frame.capacity()).putInt(0).put((byte) 0).put((byte) 0).put(name).put((byte) 0).put(body);
		// Connects to the app's configured host and socket port; the caller owns the returned
		// socket and closes it.
		Socket socket = new Socket(AppConfig.serverHost, AppConfig.socketPort);
		socket.getOutputStream().write(frame.array());
		return socket;
	}

	/** Whether the other phone is told that this one came online again, within the time given. */
	private static boolean toldReloggedIn(Socket other, int millis) throws Exception {
		// After millis of silence, a read throws SocketTimeoutException, which is caught below and
		// treated as the end of input.
		other.setSoTimeout(millis);
		StringBuilder got = new StringBuilder();
		byte[] buffer = new byte[4096];
		try {
			// Stops once the relogin name has been seen, or when read returns -1 at end of stream.
			for (int n; !got.toString().contains("italk.rsp_user_relogin") && (n = other.getInputStream().read(buffer)) > 0;) {
				// ISO-8859-1 maps each byte to exactly one char, so binary frame bytes cannot
				// damage the ASCII name being searched for.
				got.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
			}
		} catch (SocketTimeoutException e) {
			// nothing more came
		}
		return got.toString().contains("italk.rsp_user_relogin");
	}

	@Test
	public void loggedInElsewhereThenBackInFromTheDialog() throws Exception {
		MainActivity main = openMain(AccountTestSession.PHONE);
		try (Socket other = otherPhone(AccountTestSession.PHONE)) {
			// The second login on the account makes this screen show its dialog.
			StandIn.await(() -> main.dialog != null && main.dialog.isShowing());
			View dialog = main.dialog.getContentView();
			assertEquals(main.getString(R.string.other_login),
					((TextView) dialog.findViewById(R.id.tv_dialog)).getText().toString());
			// while the dialog is up this phone stays off and the other one on
			long end = System.currentTimeMillis() + 1000;
			// Waits a full second to show that this phone does not reconnect by itself while the
			// dialog is up.
			StandIn.await(() -> System.currentTimeMillis() > end);
			assertFalse(ConnectionState.getInstance().connected);
			// A short read confirms that the other phone has not yet received a relogin notice.
			assertFalse(toldReloggedIn(other, 100));

			// Pressing OK reconnects this phone; once it is online again, the other phone receives
			// the relogin message within five seconds.
			dialog.findViewById(R.id.btn_ok).performClick();
			StandIn.await(() -> ConnectionState.getInstance().connected);
			assertTrue(AppConfig.isLogged());
			// this phone logged in again and is online: the other one gets the dialog
			assertTrue(toldReloggedIn(other, 5000));
		}
	}

	@Test
	public void onlyAFixMoreThan500MetresAwayIsReportedAgain() throws Exception {
		MainActivity main = openMain(AccountTestSession.PHONE);
		UserSession session = UserSession.getInstance();
		main.locationListener.onLocationChanged(fix(39.9100, 116.4100));
		// about 110 m north
		main.locationListener.onLocationChanged(fix(39.9110, 116.4100));
		assertEquals("39.91", session.latitude);
		AMapLocation failed = fix(40.5, 116.41);
		// A fix with a nonzero error code is ignored, even at a point 60 km away.
		failed.setErrorCode(12);
		main.locationListener.onLocationChanged(failed);
		assertEquals("39.91", session.latitude);
		// about 1.1 km north
		main.locationListener.onLocationChanged(fix(39.9200, 116.4100));
		assertEquals("39.92", session.latitude);
	}
}
