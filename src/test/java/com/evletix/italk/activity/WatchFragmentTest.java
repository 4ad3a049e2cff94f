/*
 * Runs the home tab (WatchFragment) with the watches a WatchSession binds. It checks the cover
 * flow's battery and name, the place text, and the screens the app grid starts. placeNow() works
 * out where the data file puts the watch at the current time, so the place checks hold at any
 * hour. tapApp() finds an app on the paged grid by its string id and returns the intent it
 * started, or null if it started none. The last test rebuilds the session with OFFLINE_WATCH
 * first, so that listening can be refused for an offline watch and for one with renew flag 2.
 */
package com.evletix.italk.activity;

import static com.evletix.italk.activity.WatchSession.OFFLINE_WATCH;
import static com.evletix.italk.activity.WatchSession.WATCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.fragment.WatchFragment;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.service.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandIn;

/**
 * The home tab (WatchFragment) against the stand-in back end: the bound watches with their
 * online state, battery and place, and the screens its apps open for the selected watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFragmentTest {
	private WatchSession session;

	@Before
	public void setUp() throws Exception {
		session = new WatchSession(WATCH);
	}

	@After
	public void tearDown() {
		session.close();
	}

	/**
	 * Where the data file's watch is now, as the place table names it: the last of its points
	 * whose time of day has passed (before 07:30, the last of the day before).
	 */
	private static String placeNow() {
		// HH:mm strings compare in time order, so plain string comparison places the current time
		// against the points.
		String now = new SimpleDateFormat("HH:mm").format(new Date());
		String[][] walk = { { "07:30", "东长安街口" }, { "08:10", "王府井步行街" }, { "12:00", "北池子大街" },
				{ "16:30", "南河沿大街" } };
		// Starts at the last point, so before 07:30 the day before's last place stands; at 10:00,
		// the points for 07:30 and 08:10 have passed, so the second place is the result.
		String place = "北京市" + walk[walk.length - 1][1];
		for (String[] point : walk) {
			place = now.compareTo(point[0]) >= 0 ? "北京市" + point[1] : place;
		}
		return place;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Taps the app of that name on the grid's pages and gives the screen it starts. */
	private static Intent tapApp(WatchFragment tab, int name) {
		ViewPager pager = (ViewPager) tab.getView().findViewById(R.id.viewPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView page = (GridView) pager.getChildAt(i);
			for (int app = 0; app < page.getAdapter().getCount(); app++) {
				// The grid's item ids are the apps' string resource ids, so the id passed in picks
				// out the app.
				if (page.getAdapter().getItemId(app) == name) {
					// Every match on every page is clicked; the started intent is read once, after
					// the loops.
					page.performItemClick(null, app, name);
				}
			}
		}
		// Null when the tap started nothing, as for a refused app.
		return shadowOf(tab.getActivity()).getNextStartedActivity();
	}

	@Test
	public void pullingDownListsTheWatchWithItsBatteryAndPlace() throws Exception {
		WatchFragment tab = session.homeTab(WATCH);
		View root = tab.getView();
		// The place label fills in only once the watch's position has arrived.
		StandIn.await(() -> text(root, R.id.tv_lbs_info).equals(placeNow()));

		assertEquals(View.GONE, root.findViewById(R.id.ll_bind_watch).getVisibility());
		assertEquals(View.VISIBLE, root.findViewById(R.id.ll_watchlist).getVisibility());
		assertEquals(placeNow(), text(root, R.id.tv_lbs_info));
		assertTrue(WatchManager.getInstance().getWatchInfo(WATCH).isOnline());
		// 80 %, drawn as three bars, under the watch's name
		ViewGroup cover = (ViewGroup) ((Gallery) root.findViewById(R.id.fancyCoverFlow))
				.getAdapter().getView(0, null, (ViewGroup) root);
		ImageView battery = (ImageView) cover.findViewById(R.id.power);
		assertEquals(R.drawable.power_3, shadowOf(battery.getDrawable()).getCreatedFromResId());
		// The watch's name is the cover's second child.
		assertEquals("Tom", ((TextView) cover.getChildAt(1)).getText().toString());
	}

	@Test
	public void theLocationAppShowsTheWatchsPlaceNow() throws Exception {
		WatchFragment tab = session.homeTab(WATCH);
		Intent lbs = tapApp(tab, R.string.watch_location);
		assertEquals(LbsActivity.class.getName(), lbs.getComponent().getClassName());
		LbsActivity activity = Robolectric.buildActivity(LbsActivity.class, lbs).setup().get();
		// LbsActivity starts LocationService, which is then built and started by hand with the
		// captured intent so its lookup runs.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);

		View location = activity.getSupportFragmentManager().getFragments().get(0).getView();
		// The location text carries no city prefix, so the prefix is stripped before matching.
		String place = placeNow().replace("北京市", "");
		StandIn.await(() -> text(location, R.id.txt_location).contains(place));
		assertEquals(View.VISIBLE, location.findViewById(R.id.location_panel).getVisibility());
		assertEquals("北京市·东城区", text(location, R.id.txt_location_city));
		// the fix is from today, or before the watch's first point of the day from the day before
		boolean early = new SimpleDateFormat("HH:mm").format(new Date()).compareTo("07:30") < 0;
		assertTrue(text(location, R.id.txt_location_time).startsWith(new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date(System.currentTimeMillis() - (early ? 86400000L : 0)))));
	}

	@Test
	public void theCallAppDialsTheWatchsNumber() throws Exception {
		WatchFragment tab = session.homeTab(WATCH);
		Intent call = tapApp(tab, R.string.watch_phone);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call goes to the watch's number as a tel: URI.
		assertEquals("tel:13900000001", call.getDataString());
	}

	@Test
	public void listeningToAnOfflineOrEndedWatchIsRefused() throws Exception {
		// The setUp session is closed before one is built with OFFLINE_WATCH listed first.
		session.close();
		session = new WatchSession(OFFLINE_WATCH, WATCH);
		WatchFragment tab = session.homeTab(OFFLINE_WATCH, WATCH);
		// the cover flow starts at the first watch of the list
		WatchManager.getInstance().setSelectedWatchId(OFFLINE_WATCH);
		Gallery covers = (Gallery) tab.getView().findViewById(R.id.fancyCoverFlow);
		covers.setSelection(WatchManager.getInstance().indexOf(OFFLINE_WATCH));
		// Idling the main looper runs the gallery's posted selection handling before the tap.
		shadowOf(Looper.getMainLooper()).idle();

		// No screen starts for the offline watch; only the offline toast shows.
		assertNull(tapApp(tab, R.string.watch_listen));
		assertEquals(tab.getString(R.string.device_offline), ShadowToast.getTextOfLatestToast());

		covers.setSelection(WatchManager.getInstance().indexOf(WATCH));
		shadowOf(Looper.getMainLooper()).idle();
		// With renew flag 2 set on the online watch, the same tap shows the device_tiemout toast
		// instead.
		WatchManager.getInstance().getWatchInfo(WATCH).setRenewflag(2);
		assertNull(tapApp(tab, R.string.watch_listen));
		assertEquals(tab.getString(R.string.device_tiemout), ShadowToast.getTextOfLatestToast());
	}
}
