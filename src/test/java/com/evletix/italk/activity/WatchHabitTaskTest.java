/*
 * Drives HabitTaskActivity for one watch through its add dialog, then reopens the screen to see
 * what was kept. Each add opens the dialog from btn_text, sets the hour, a fixed 30 minutes and
 * the text, and presses the positive button. A blank text leaves the dialog up with a toast.
 * Reopening for the same watch lists the saved tasks sorted by time, another watch sees none, and
 * a long press removes a task.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TimePicker;

import com.elnolin.italk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A watch's habit tasks, kept in time order for that watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchHabitTaskTest {

	/**
	 * Builds a new activity on each call, so a list read from it reflects what was kept rather
	 * than the state of an earlier screen.
	 */
	private static HabitTaskActivity open(int watch) {
		return WatchFamily.open(HabitTaskActivity.class, WatchFamily.watchIntent(watch)).get();
	}

	/**
	 * The minute is always 30, so an hour of 7 gives the row "07:30 Brush teeth". The dialog is
	 * returned so callers can check whether it stayed open.
	 */
	private static AlertDialog add(HabitTaskActivity screen, int hour, String text) {
		screen.findViewById(R.id.btn_text).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) dialog.findViewById(R.id.tp_habit)).setCurrentHour(hour);
		((TimePicker) dialog.findViewById(R.id.tp_habit)).setCurrentMinute(30);
		((EditText) dialog.findViewById(R.id.et_habit)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void tasksAreKeptInTimeOrderForTheirWatch() {
		HabitTaskActivity screen = open(WatchFamily.WATCH);
		add(screen, 20, "Read");
		add(screen, 7, "Brush teeth");
		AlertDialog empty = add(screen, 9, " ");
		assertEquals(screen.getString(R.string.habit_task_null), ShadowToast.getTextOfLatestToast());
		assertTrue(empty.isShowing());

		ListView again = (ListView) open(WatchFamily.WATCH).findViewById(R.id.tv_content);
		assertEquals(2, again.getAdapter().getCount());
		assertEquals("07:30 Brush teeth", again.getAdapter().getItem(0));
		assertEquals("20:30 Read", again.getAdapter().getItem(1));
		assertEquals(0, ((ListView) open(WatchFamily.OTHER_WATCH).findViewById(R.id.tv_content)).getAdapter().getCount());

		// A long press on row 0, "07:30 Brush teeth", deletes that task, so a newly opened screen
		// shows "20:30 Read" first.
		again.getOnItemLongClickListener().onItemLongClick(again, null, 0, 0);
		assertEquals("20:30 Read", ((ListView) open(WatchFamily.WATCH).findViewById(R.id.tv_content)).getAdapter().getItem(0));
	}
}
