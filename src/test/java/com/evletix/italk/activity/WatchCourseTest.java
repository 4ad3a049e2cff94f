/*
 * Checks the course timetable screen for the day it shows. Lessons added in edit mode are saved on
 * the edit button's second press, blank rows are dropped, and a reopened screen reads the saved
 * day back. open() returns only once the loading dialog shown at setup has closed, so tests never
 * touch the screen while the timetable is still arriving.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elnolin.italk.R;
import com.evletix.italk.data.Course;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import standin.StandIn;

/**
 * The watch's course timetable, edited for the day shown, saved to the watch and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchCourseTest {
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

	private MyCourseActivity open() throws InterruptedException {
		MyCourseActivity screen = WatchFamily.open(MyCourseActivity.class, WatchFamily.watchIntent(WatchFamily.WATCH)).get();
		// The latest dialog is the screen's own loading one; acting before it closes would race
		// with the timetable reply.
		StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		return screen;
	}

	@Test
	public void aMorningLessonIsSavedAndReadBack() throws Exception {
		MyCourseActivity screen = open();
		// The edit button toggles: this press enters editing, and the later press saves.
		screen.editButtonText.performClick();
		// Two morning rows are added, and only the first gets a lesson.
		screen.findViewById(R.id.add_morning_course).performClick();
		screen.findViewById(R.id.add_morning_course).performClick();
		ListView morning = (ListView) screen.findViewById(R.id.lv_course_morning);
		// Row 0's view is built straight from the adapter to reach its lesson field.
		EditText lesson = (EditText) morning.getAdapter().getView(0, null, morning).findViewById(R.id.et_lesson);
		lesson.setText("Math");
		// the second, blank lesson is dropped on saving
		screen.editButtonText.performClick();
		// Saving shows a dialog at once, which closes when the watch answers.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// After the save the screen leaves edit mode, and the button reads edit again.
		assertFalse(screen.editing);
		assertEquals(screen.getString(R.string.edit), screen.editButtonText.getText().toString());

		MyCourseActivity again = open();
		ArrayList<Course.Lesson> lessons = null;
		for (Course day : again.courses) {
			// The entry whose weekday string matches the screen's weekday is taken; if none
			// matches, lessons stays null and size() below fails.
			lessons = day.getWeekday().equals(String.valueOf(again.weekday)) ? day.getMorning() : lessons;
		}
		// Of the two rows added, only the filled one is kept.
		assertEquals(1, lessons.size());
		assertEquals("Math", lessons.get(0).getLesson());
		assertEquals(1, again.morningAdapter.getCount());
	}

	@Test
	public void aBlankAfternoonRowLeftOnScreenBySavingCanStillBeDeleted() throws Exception {
		MyCourseActivity screen = open();
		screen.editButtonText.performClick();
		screen.findViewById(R.id.add_afternoon_course).performClick();
		ListView afternoon = (ListView) screen.findViewById(R.id.lv_course_afternoon);
		// The row view is taken before saving so it can still be long-clicked once saving has
		// changed the list behind it.
		View row = afternoon.getAdapter().getView(0, null, afternoon);
		// saving drops the blank row, and the day with it, before the watch answers
		screen.editButtonText.performClick();
		row.performLongClick();
		// Item 0 of the long-click menu deletes the row; this must work even after the day itself
		// was dropped.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(0, screen.afternoonAdapter.getCount());
	}
}
