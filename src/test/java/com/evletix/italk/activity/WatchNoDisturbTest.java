/*
 * Checks NoDisturbActivity against a WatchFamily with WATCH bound. A period added through the
 * dialog reaches the watch and is listed again by a newly opened screen, while invalid periods are
 * refused. open waits for the loading dialog to close before mInfos is read, and period fills both
 * time pickers and the Monday box before pressing the positive button.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.TimePicker;

import com.elnolin.italk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * The watch's do-not-disturb periods, added on the screen and kept by the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchNoDisturbTest {
	/**
	 * Created fresh in setUp for each test and stopped in tearDown.
	 */
	private WatchFamily family;

	@Before
	public void setUp() throws Exception {
		family = new WatchFamily();
		family.bind(WatchFamily.WATCH, WatchFamily.WATCH_CODE);
	}

	@After
	public void tearDown() {
		family.stop();
	}

	/** Opens the screen and waits until it has shown the watch's list (its loading dialog closes). */
	private NoDisturbActivity open() throws InterruptedException {
		NoDisturbActivity screen = WatchFamily.open(NoDisturbActivity.class,
				WatchFamily.watchIntent(WatchFamily.WATCH)).get();
		// Without this wait mInfos could still be empty, because the list comes back from the
		// watch asynchronously.
		StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		return screen;
	}

	/** Opens the add dialog and fills in a period; returns the dialog. */
	private static AlertDialog period(NoDisturbActivity screen, int from, int to, boolean monday) {
		screen.findViewById(R.id.btn_icon).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) dialog.findViewById(R.id.timePicker1)).setCurrentHour(from);
		((TimePicker) dialog.findViewById(R.id.timePicker2)).setCurrentHour(to);
		((CheckBox) dialog.findViewById(R.id.monday)).setChecked(monday);
		// The returned dialog lets callers check that a refused period leaves it open.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void aPeriodIsAddedAndListedAgainLater() throws Exception {
		NoDisturbActivity screen = open();
		period(screen, 8, 11, true);
		// Waits for the saved period to appear; week 1 follows from checking only the Monday box
		// in period.
		StandIn.await(() -> screen.mInfos.size() == 1);
		assertEquals(1, (int) screen.mInfos.get(0).getWeek());
		assertEquals(8, (int) screen.mInfos.get(0).getBeginhour());

		NoDisturbActivity again = open();
		// No extra wait is needed here, because open already waited for the loading dialog to
		// close.
		assertEquals(1, again.mInfos.size());
		assertEquals(11, (int) again.mInfos.get(0).getEndhour());
	}

	@Test
	public void aPeriodMustEndLaterTheSameDayOnSomeWeekday() throws Exception {
		NoDisturbActivity screen = open();
		// 22 to 7 ends before it starts on the same day, so the add_fail toast shows and the
		// dialog stays open.
		AlertDialog backwards = period(screen, 22, 7, true);
		assertEquals(screen.getString(R.string.add_fail), ShadowToast.getTextOfLatestToast());
		assertTrue(backwards.isShowing());

		// A valid 8 to 11 span with no weekday checked is refused with week_no_save instead.
		AlertDialog noDay = period(screen, 8, 11, false);
		assertEquals(screen.getString(R.string.week_no_save), ShadowToast.getTextOfLatestToast());
		assertTrue(noDay.isShowing());
		// the watch got neither
		assertEquals(0, open().mInfos.size());
	}
}
