/*
 * Drives the fence editor the way a user reaches it, by pressing the add button on the location
 * screen's fence page or picking a listed fence, rather than by starting it directly. Each test
 * gets its own WatchSession for WATCH, which records the socket messages it receives, and the
 * session is closed after the test. Outcomes are read back from the cache manager's rail list for
 * WATCH, where a saved fence lands once the screen finishes.
 */
package com.evletix.italk.activity;

import static com.evletix.italk.activity.WatchSession.WATCH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elnolin.italk.R;
import com.evletix.italk.FWApplication;
import com.evletix.italk.data.RailData;
import com.evletix.italk.manager.UserSession;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandIn;

/**
 * Setting a geo-fence (SetRailActivity) as the fence page starts it, against the stand-in back
 * end: its name, overlap and address search, and the save through the socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRailActivityTest {
	/**
	 * Opened before and closed after every test; its received list is what shows whether a fence
	 * operation went out.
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

	/** The fence page of the location screen, and the screen its add button starts. */
	private static SetRailActivity openFromFencePage() {
		// Mode 2 with the watch id are the extras the location screen is opened with here, so that
		// it shows its fence page.
		LbsActivity lbs = Robolectric.buildActivity(LbsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				LbsActivity.class).putExtra("watch_userid", WATCH).putExtra("mode", 2)).setup().get();
		// Fragment index 2 is taken as the fence page; its add button starts the editor through an
		// intent rather than directly.
		lbs.getSupportFragmentManager().getFragments().get(2).getView().findViewById(R.id.add_rail).performClick();
		// The intent the location screen started is replayed into a new SetRailActivity, so the
		// editor gets exactly the extras the fence page put in, including the starting
		// coordinates.
		return Robolectric.buildActivity(SetRailActivity.class, shadowOf(lbs).getNextStartedActivity()).setup()
				.get();
	}

	private static EditText edit(SetRailActivity activity, int id) {
		return (EditText) activity.findViewById(id);
	}

	private static List<RailData> cached() {
		// The rail list cached for WATCH, which the save writes to; empty until a fence has been
		// saved.
		return FWApplication.getInstance().getCacheManager().getRailList(WATCH);
	}

	@Test
	public void aNamedFenceAroundTheWatchIsSavedWithTheAddressFound() throws Exception {
		SetRailActivity activity = openFromFencePage();
		// The address field is filled some time after the screen opens, so the test waits for any
		// text before comparing it.
		StandIn.await(() -> edit(activity, R.id.et_address).length() > 0);
		// the place the fence page starts from, with province, city and district cut to the city
		assertEquals("北京市东华门街道东华门大街", edit(activity, R.id.et_address).getText().toString());

		edit(activity, R.id.et_rail_name).setText("学校");
		// Choosing the second radius button is what gives the 1500 m radius asserted below;
		// without it the default radius is used.
		activity.findViewById(R.id.radioButton2).performClick();
		activity.findViewById(R.id.btn_text).performClick();
		// The screen finishes only once the save has gone through, so waiting on isFinishing also
		// waits for the cache to be written.
		StandIn.await(activity::isFinishing);

		assertTrue(activity.isFinishing());
		assertEquals(1, cached().size());
		assertEquals("学校", cached().get(0).getRailName());
		// the fence listed again stands where it was set on the map
		assertEquals(activity.rail.latitude, cached().get(0).latitude, 0.00001);
		assertEquals(activity.rail.longitude, cached().get(0).longitude, 0.00001);
		assertEquals("1500", cached().get(0).getRadius());
		assertEquals(UserSession.getInstance().userId, cached().get(0).railAppUserId);
	}

	@Test
	public void aFenceWithoutANameOrLikeAnotherIsNotSent() throws Exception {
		// A fence already cached for WATCH, which the new one is checked against for both name and
		// overlap.
		RailData home = new RailData();
		home.railId = "7";
		home.railName = "家";
		home.radius = "1000";
		// 1.5 km north of where the fence page starts
		home.latitude = 39.915168 + 0.0135;
		home.longitude = 116.403875;
		FWApplication.getInstance().getCacheManager().saveRail(home, WATCH);
		SetRailActivity activity = openFromFencePage();

		// With the name field still empty, the first refusal comes from the missing name.
		activity.findViewById(R.id.btn_text).performClick();
		assertEquals("围栏名不能为空。", ShadowToast.getTextOfLatestToast());
		edit(activity, R.id.et_rail_name).setText("家");
		activity.findViewById(R.id.btn_text).performClick();
		// The name equal to the cached fence's triggers the duplicate-name refusal before any
		// overlap check is reached.
		assertEquals("围栏名字重复，无法添加。", ShadowToast.getTextOfLatestToast());
		// 1000 m + 1000 m reach over the 1.5 km between the two
		edit(activity, R.id.et_rail_name).setText("学校");
		activity.findViewById(R.id.btn_text).performClick();
		// A unique name passes the name checks, so this toast comes from the overlap check with
		// the default 1000 m radius.
		assertEquals("围栏存在重叠，无法添加。", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// Every refusal is checked on the screen itself: no fence operation reached the session
		// and the screen stays open.
		assertTrue(session.received.stream().noneMatch(m -> "italk.rsp_device_fence_oper".equals(m.opName)));
	}

	@Test
	public void aSearchedPlaceMovesTheFenceThereAndEachSearchReplacesTheLastsPlaces() throws Exception {
		SetRailActivity activity = openFromFencePage();
		StandIn.await(() -> edit(activity, R.id.et_address).length() > 0);
		// The found address is cleared before typing the search term, so the field holds only that
		// term.
		edit(activity, R.id.et_address).setText("");
		edit(activity, R.id.et_address).setText("公园");
		ListView suggestions = (ListView) activity.findViewById(R.id.listview_suggestions);
		// Suggestions come back asynchronously, so the list is polled until it has entries.
		StandIn.await(() -> suggestions.getCount() > 0);

		// the parks of the city the fence is in
		assertEquals(2, suggestions.getCount());
		assertEquals("北京市  西城区  景山公园", suggestions.getItemAtPosition(0));
		// a search with no place lists none, one with one place lists that one
		edit(activity, R.id.et_address).setText("火星");
		// A term with no matching place must empty the list, so earlier suggestions are replaced
		// rather than kept.
		StandIn.await(() -> suggestions.getCount() == 0);
		assertEquals(0, suggestions.getCount());
		edit(activity, R.id.et_address).setText("故宫");
		StandIn.await(() -> suggestions.getCount() > 0);
		assertEquals(1, suggestions.getCount());
		assertEquals("北京市  东城区  故宫博物院", suggestions.getItemAtPosition(0));
		// Picking a suggestion hides the list, copies its text into the address field and moves
		// the fence.
		suggestions.performItemClick(null, 0, 0);
		assertEquals(View.GONE, suggestions.getVisibility());
		assertEquals("北京市  东城区  故宫博物院", edit(activity, R.id.et_address).getText().toString());
		// A 1e-9 tolerance means the fence takes the picked place's coordinates exactly, not an
		// approximation.
		assertEquals(39.9163, activity.rail.latitude, 1e-9);
		assertEquals(116.3972, activity.rail.longitude, 1e-9);
	}

	@Test
	public void anEditedFenceKeepsItsNumber() throws Exception {
		SetRailActivity add = openFromFencePage();
		edit(add, R.id.et_rail_name).setText("学校");
		add.findViewById(R.id.btn_text).performClick();
		StandIn.await(add::isFinishing);
		// The id the back end assigned on the first save, which the edit must keep.
		String railId = cached().get(0).railId;

		LbsActivity lbs = Robolectric.buildActivity(LbsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				LbsActivity.class).putExtra("watch_userid", WATCH).putExtra("mode", 2)).setup().get();
		ListView list = (ListView) lbs.getSupportFragmentManager().getFragments().get(2).getView()
				.findViewById(R.id.listview_rail);
		// Picking the first listed fence opens the editor on that fence, prefilled with its name.
		list.performItemClick(null, 0, 0);
		SetRailActivity activity = Robolectric.buildActivity(SetRailActivity.class,
				shadowOf(lbs).getNextStartedActivity()).setup().get();
		assertEquals("学校", edit(activity, R.id.et_rail_name).getText().toString());
		edit(activity, R.id.et_rail_name).setText("新学校");
		activity.findViewById(R.id.btn_text).performClick();
		StandIn.await(activity::isFinishing);

		assertTrue(activity.isFinishing());
		// One entry after the edit shows the edited fence replaced the old one instead of being
		// added beside it.
		assertEquals(1, cached().size());
		assertEquals(railId, cached().get(0).railId);
		assertEquals("新学校", cached().get(0).getRailName());
	}

	@Test
	public void aFenceFarFromEveryKnownPlaceOpensWithAnEmptyAddress() throws Exception {
		// the fence page's extras for a watch far from every place the map knows
		SetRailActivity activity = Robolectric.buildActivity(SetRailActivity.class, new Intent(RuntimeEnvironment
				.getApplication(), SetRailActivity.class).putExtra("watch_userid", WATCH).putExtra("lat", 30.0)
				.putExtra("lng", 100.0)).setup().get();
		// No known place is near these coordinates, so the address stays empty and the screen
		// still stays open rather than closing.
		assertEquals("", edit(activity, R.id.et_address).getText().toString());
		assertFalse(activity.isFinishing());
	}
}
