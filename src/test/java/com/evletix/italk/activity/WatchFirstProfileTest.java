/*
 * Fills in the first-profile screen of a newly bound watch and checks that every field reaches the
 * back end. Once done is pressed and the screen finishes, the watch's device info is requested
 * over the socket with sendPairAck. Its reply is taken from the messages WatchFamily records. A
 * profile with only a name is refused by toast, and the screen stays open.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.elnolin.italk.R;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * A newly bound watch's first profile (name, sex, birthday, grade, height, weight) goes to
 * the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFirstProfileTest {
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

	private static WatchSettingsBeginActivity open() {
		return WatchFamily.open(WatchSettingsBeginActivity.class, WatchFamily.watchIntent(WatchFamily.WATCH)).get();
	}

	@Test
	public void theProfileReachesTheWatch() throws Exception {
		WatchSettingsBeginActivity screen = open();
		screen.nameEdit.setText("Tommy");
		((Spinner) screen.findViewById(R.id.spinner)).setSelection(1);
		((Spinner) screen.findViewById(R.id.spinner2)).setSelection(2);
		screen.findViewById(R.id.ll_birthday).performClick();
		// The birthday row opens a DatePickerDialog, which is the latest dialog.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from 0, so 2 is March; the birthday then arrives as 20150305.
		picker.updateDate(2015, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The birthday text is filled only once the picker's callback has run.
		StandIn.await(() -> screen.birthdayText.length() > 0);
		screen.heightEdit.setText("118");
		screen.weightEdit.setText("22");
		screen.findViewById(R.id.btn_done).performClick();
		StandIn.await(screen::isFinishing);
		assertTrue(screen.isFinishing());

		// Cleared so next() finds this reply, not device info received before.
		family.received.clear();
		SocketSender.sendPairAck(family.me(), WatchFamily.WATCH);
		ITalkNetBaseStruct.GetDeviceInfoRsp info = family.next(ITalkNetBaseStruct.GetDeviceInfoRsp.class, m -> true);
		assertEquals("Tommy", info.nickname);
		// Spinner positions 1 and 2 arrive unchanged as the sex and grade values.
		assertEquals(1, info.sexy);
		assertEquals(2, info.grade);
		assertEquals(20150305, info.birthday);
		assertEquals(118, info.height);
		assertEquals(22, info.weight);
	}

	@Test
	public void anUnfilledProfileIsNotSent() throws Exception {
		WatchSettingsBeginActivity screen = open();
		screen.nameEdit.setText("Tommy");
		// Only the name is filled in, so the profile counts as unfinished.
		screen.findViewById(R.id.btn_done).performClick();
		assertEquals(screen.getString(R.string.watch_info_unfull), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
	}
}
