/*
 * Exercises the watch location screen's three pages under Robolectric, with a WatchSession opened
 * in setUp and closed in tearDown. Trail queries are typed into the trail page's date and time
 * fields and submitted; the reply the session received is then inspected. Fences are either saved
 * straight into the cache manager or added through SetRailActivity. The fence switch lives in
 * preferences under a key built from the user id and the watch id. Fixes reach the location page
 * as a package-scoped broadcast, and the offline case runs the LocationService the screen started
 * by hand.
 */
package com.evletix.italk.activity;

import static com.evletix.italk.activity.WatchSession.WATCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.FWApplication;
import com.evletix.italk.data.RailData;
import com.evletix.italk.service.LocationService;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.util.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import standin.StandIn;

/**
 * The watch's location screen (LbsActivity with its location, trail and fence pages) as the home
 * tab opens it, against the stand-in back end: logged in and bound to the watch of the data file.
 */
@RunWith(RobolectricTestRunner.class)
public class LbsActivityTest {
	/**
	 * Replaced in the offline test, which closes the shared session first so only one session is
	 * live.
	 */
	private WatchSession session;

	@Before
	public void setUp() throws Exception {
		session = new WatchSession(WATCH);
	}

	@After
	public void tearDown() {
		session.close();
	}

	private static LbsActivity open(int mode) {
		// Starts the screen for the shared watch in the given mode; setup() runs it through
		// create, start and resume. The tests pair modes 0, 1 and 2 with the page of the same
		// index.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LbsActivity.class)
				.putExtra("watch_userid", WATCH).putExtra("mode", mode);
		return Robolectric.buildActivity(LbsActivity.class, intent).setup().get();
	}

	private static View page(LbsActivity activity, int index) {
		// The index is the fragment's position in the support fragment manager's list, and the
		// view returned is the root that the helpers below search.
		return activity.getSupportFragmentManager().getFragments().get(index).getView();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static void query(View trail, String date, String start, String end) {
		((EditText) trail.findViewById(R.id.txt_startTime)).setText(date);
		((EditText) trail.findViewById(R.id.et_starttime)).setText(start);
		((EditText) trail.findViewById(R.id.et_endtime)).setText(end);
		// The date and times are only checked when the show button is clicked, so a reversed range
		// is refused at this point.
		trail.findViewById(R.id.btn_showtrail).performClick();
	}

	private static String yesterday() {
		// One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; subtracting it from now and formatting
		// in the default zone gives the previous calendar day as yyyy-MM-dd.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
	}

	@Test
	public void yesterdaysTrailSelectsItsLatestPointWithItsPlace() throws Exception {
		View trail = page(open(1), 1);
		query(trail, yesterday(), "00:00", "23:59");
		// Waits until the place lookup has filled the location text with the suffix that the page
		// appends.
		StandIn.await(() -> text(trail, R.id.txt_location).endsWith("附近"));

		// four points, the latest first: 16:30 by GPS within 20 m, near the place it converts to
		assertEquals("(04)" + yesterday() + " 16:30:00", text(trail, R.id.txt_location_time));
		assertEquals("GPS定位(精度：20米)", text(trail, R.id.txt_precision));
		assertEquals("北京市·东城区", text(trail, R.id.txt_location_city));
		assertEquals("南河沿大街  南河沿大街附近", text(trail, R.id.txt_location));
		// the form folds into the summary of the query
		assertEquals(View.VISIBLE, trail.findViewById(R.id.trail_toshow).getVisibility());
		// The folded summary joins the start and end times with " -- ".
		assertEquals("00:00 -- 23:59", text(trail, R.id.tv_time_show));
	}

	@Test
	public void aReversedRangeIsRefusedAndAnEmptyOneSaysThereIsNoTrail() throws Exception {
		View trail = page(open(1), 1);
		// A start after the end is refused with a toast before anything is sent, so no trail reply
		// is found afterwards.
		query(trail, yesterday(), "12:00", "11:00");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.start_before_end),
				ShadowToast.getTextOfLatestToast());
		assertNull(sessionReply());

		// before the watch's first point of the day
		query(trail, yesterday(), "00:00", "07:00");
		String noTrail = RuntimeEnvironment.getApplication().getString(R.string.find_no_locationdata);
		// An empty result arrives after the request, so this waits for its toast rather than
		// checking at once.
		StandIn.await(() -> noTrail.equals(ShadowToast.getTextOfLatestToast()));
		// The reply did come, with zero positions, so the toast reflects an empty result and not a
		// missing reply.
		assertEquals(0, sessionReply().positions.size());
		assertEquals(noTrail, ShadowToast.getTextOfLatestToast());
		// With no point to show, the time label keeps its default string.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.location_time),
				text(trail, R.id.txt_location_time));
	}

	/** A cached fence of 1 km around a point, with the fences switched on. */
	private static void schoolFenceOn(double lat, double lng) {
		// The radius is kept as a string of metres, here 1000; the fence is saved under the shared
		// watch's id.
		RailData school = new RailData();
		school.railId = "1";
		school.railName = "学校";
		school.radius = "1000";
		school.latitude = lat;
		school.longitude = lng;
		FWApplication.getInstance().getCacheManager().saveRail(school, WATCH);
		// Turns the fence switch on for this user and watch, the condition under which
		// out-of-fence marking is shown.
		PreferenceUtil.getPreferences(RuntimeEnvironment.getApplication()).put(switchKey(), true);
	}

	@Test
	public void aTrailPointOutsideEveryFenceIsMarkedWhileTheFencesAreOn() throws Exception {
		// 2.7 km west of the watch's last point of the day
		schoolFenceOn(39.9055, 116.3780);
		View trail = page(open(1), 1);
		query(trail, yesterday(), "00:00", "23:59");
		// Waits for the closing bracket that the out-of-fence marker adds to the city text.
		StandIn.await(() -> text(trail, R.id.txt_location_city).endsWith("]"));

		assertEquals("北京市·东城区[已出围栏]", text(trail, R.id.txt_location_city));
	}

	private ITalkNetBaseStruct.LbsGpsListRsp sessionReply() {
		// Returns the first trail reply among the messages the session has received, matched by
		// type, or null when none came.
		return (ITalkNetBaseStruct.LbsGpsListRsp) session.received.stream()
				.filter(m -> m instanceof ITalkNetBaseStruct.LbsGpsListRsp).findFirst().orElse(null);
	}

	private static String switchKey() {
		// Joins the user id and the watch id with a hyphen; user 5, for example, gives "5-"
		// followed by the watch id, so each user keeps a separate switch per watch.
		return UserSession.getInstance().userId + "-" + WATCH;
	}

	private static boolean fencesOn() {
		// Reads false when the key is absent, so an untouched switch counts as off.
		return PreferenceUtil.getPreferences(RuntimeEnvironment.getApplication()).getBoolean(switchKey(), false);
	}

	private static RailData addFence(LbsActivity activity, String name) throws Exception {
		// Clicks add on the fence page, then builds SetRailActivity from the intent it started and
		// names the fence.
		page(activity, 2).findViewById(R.id.add_rail).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		SetRailActivity setRail = Robolectric.buildActivity(SetRailActivity.class, started).setup().get();
		((EditText) setRail.findViewById(R.id.et_rail_name)).setText(name);
		setRail.findViewById(R.id.btn_text).performClick();
		// Saving finishes SetRailActivity after the click, so this waits before reading the cache.
		StandIn.await(setRail::isFinishing);
		assertTrue(setRail.isFinishing());
		// Looks the new fence up by name in the cache; it is null if nothing was saved.
		return FWApplication.getInstance().getCacheManager().getRailList(WATCH).stream()
				.filter(r -> name.equals(r.getRailName())).findFirst().orElse(null);
	}

	@Test
	public void anAddedFenceIsListedAndTheSwitchTurnsTheFencesOffAndOn() throws Exception {
		LbsActivity activity = open(2);
		View rails = page(activity, 2);
		assertNotNull(addFence(activity, "学校"));
		// The list refreshes after the save, so this waits for its single row.
		StandIn.await(() -> ((ListView) rails.findViewById(R.id.listview_rail)).getCount() == 1);

		ListView list = (ListView) rails.findViewById(R.id.listview_rail);
		// Builds the first row straight from the adapter to read its texts.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("学校", text(row, R.id.tv_railname));
		// The radius label, the stored value 1000 and the unit string are joined with no spaces.
		assertEquals(activity.getString(R.string.radius) + "1000" + activity.getString(R.string.mi),
				text(row, R.id.tv_radius));

		// the fence list that follows carries the switch as the back end keeps it: on
		StandIn.await(LbsActivityTest::fencesOn);
		assertTrue(fencesOn());
		// Each click flips the stored switch; the wait after each click covers the round trip
		// before the preference changes.
		rails.findViewById(R.id.btn_slide).performClick();
		StandIn.await(() -> !fencesOn());
		assertFalse(fencesOn());
		rails.findViewById(R.id.btn_slide).performClick();
		StandIn.await(LbsActivityTest::fencesOn);
		assertTrue(fencesOn());
	}

	@Test
	public void theSwitchStaysOffWithoutFencesAndALongPressDeletesOne() throws Exception {
		LbsActivity activity = open(2);
		View rails = page(activity, 2);
		// With no fences, the switch only shows a toast, and the preference stays at its false
		// default.
		rails.findViewById(R.id.btn_slide).performClick();
		assertEquals(activity.getString(R.string.add_rail_please), ShadowToast.getTextOfLatestToast());
		assertFalse(fencesOn());

		addFence(activity, "家");
		ListView list = (ListView) rails.findViewById(R.id.listview_rail);
		StandIn.await(() -> list.getCount() == 1);
		// Calls the list's long-click listener directly for row 0, which raises the delete dialog
		// read below.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The positive button deletes the fence; both the list and the cache must then be empty.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.await(() -> list.getCount() == 0);
		assertEquals(0, list.getCount());
		assertTrue(FWApplication.getInstance().getCacheManager().getRailList(WATCH).isEmpty());
	}

	/** The location broadcast the home tab sends for a watch's fix (code 16). */
	private static void fix(double lat, double lng) {
		// setPackage limits delivery to this app's receivers. The fields carry a successful fix at
		// the given point, precision 20 (shown as 20 m), a fixed time string, the watch id and
		// type 1.
		Intent intent = new Intent("italk.ACTION_LOCATION").setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("isFail", false).putExtra("latOfChild", lat).putExtra("lngOfChild", lng)
				.putExtra("precision", 20).putExtra("time", "2026-01-05 16:30:00")
				.putExtra("watchUserIdFromService", WATCH).putExtra("type", 1);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
	}

	@Test
	public void aFixOutsideEveryFenceMarksTheCityWhileTheFencesAreOn() throws Exception {
		schoolFenceOn(39.9113, 116.4182);
		View location = page(open(0), 0);

		// 800 m from the school
		fix(39.9100, 116.4092);
		StandIn.await(() -> text(location, R.id.txt_location_city).startsWith("北京市"));
		// The first fix makes the location panel visible.
		assertEquals(View.VISIBLE, location.findViewById(R.id.location_panel).getVisibility());
		assertEquals("北京市·东城区", text(location, R.id.txt_location_city));
		assertEquals("2026-01-05 16:30:00", text(location, R.id.txt_location_time));
		assertEquals("GPS定位(精度：20米)", text(location, R.id.txt_precision));

		// 2.5 km away, by Tian'anmen
		fix(39.9055, 116.3976);
		StandIn.await(() -> text(location, R.id.txt_location_city).endsWith("]"));
		assertEquals("北京市·东城区[已出围栏]", text(location, R.id.txt_location_city));
		assertEquals("东长安街  天安门广场附近", text(location, R.id.txt_location));

		// Switches the fences off directly in preferences, then sends a third fix. The wait is on
		// the location text, which shows the fix has been handled; the city is then checked for no
		// marker.
		PreferenceUtil.getPreferences(RuntimeEnvironment.getApplication()).put(switchKey(), false);
		fix(39.9054, 116.4133);
		StandIn.await(() -> text(location, R.id.txt_location).startsWith("东长安街  东长安街口"));
		assertEquals("北京市·东城区", text(location, R.id.txt_location_city));
	}

	/** Runs the service the screen started, as the system would. */
	private static void runStartedService(LbsActivity activity) {
		// Takes the service start the screen asked for and checks that it is LocationService. It
		// is then created and given onStartCommand with flags 0 and start id 1.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
		ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create();
		service.startCommand(0, 1);
	}

	@Test
	public void anOfflineWatchsPlaceIsTakenDown() throws Exception {
		// Closes the shared session before opening one for the offline watch.
		session.close();
		session = new WatchSession(WatchSession.OFFLINE_WATCH);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LbsActivity.class)
				.putExtra("watch_userid", WatchSession.OFFLINE_WATCH);
		LbsActivity activity = Robolectric.buildActivity(LbsActivity.class, intent).setup().get();
		View location = page(activity, 0);
		// Forces the panel visible first, so its turning GONE shows the service run hid it.
		location.findViewById(R.id.location_panel).setVisibility(View.VISIBLE);

		runStartedService(activity);
		StandIn.await(() -> location.findViewById(R.id.location_panel).getVisibility() == View.GONE);
		assertEquals(View.GONE, location.findViewById(R.id.location_panel).getVisibility());
		// The first online-flag reply the session received reports the watch as offline.
		assertFalse(session.first(ITalkNetBaseStruct.OnlineFlagRsp.class).online);
	}
}
