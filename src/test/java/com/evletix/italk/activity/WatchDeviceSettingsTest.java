/*
 * Follows the settings menu's first item to the LED screen. That screen reads the watch's LED
 * status as 0 and shows it in textView1, and its setting button turns it to 1. The test waits on
 * the activity's ledStatus field, then checks the label formatted with the watch_led_status
 * string.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.italk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/**
 * The watch's settings menu opens the brightness screen, which reads the watch's setting
 * and turns it over.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDeviceSettingsTest {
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

	@Test
	public void brightnessIsReadAndTurnedOn() throws Exception {
		DeviceSettingsActivity menu = WatchFamily.open(DeviceSettingsActivity.class,
				WatchFamily.watchIntent(WatchFamily.WATCH)).get();
		ListView list = (ListView) menu.findViewById(R.id.lv_watch_settings);
		// Item 0 of the list opens the LED screen, passing mode 1 in its intent.
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(1, next.getIntExtra("mode", 0));

		WatchLEDSetingActivity led = WatchFamily.open(WatchLEDSetingActivity.class, next).get();
		TextView status = (TextView) led.findViewById(R.id.textView1);
		// ledStatus changes only when the watch's reply arrives, so the label is checked after it.
		StandIn.await(() -> led.ledStatus == 0);
		assertEquals(led.getString(R.string.watch_led_status, "关闭"), status.getText().toString());

		// Pressing the button sends the flipped status, and the label follows it.
		led.findViewById(R.id.btn_setting).performClick();
		StandIn.await(() -> led.ledStatus == 1);
		assertEquals(led.getString(R.string.watch_led_status, "开启"), status.getText().toString());
	}
}
