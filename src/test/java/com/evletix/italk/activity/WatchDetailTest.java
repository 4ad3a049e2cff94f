/*
 * Exercises the watch detail screen. The profile is read from the back end and edited through
 * WatchSettingsActivity. Unbinding by the only parent is tested, as is moving the service term to
 * a second bound watch and, when another member exists, the admin choosing a successor in
 * WatchGroupResetContactActivity. detail() returns only once the end-time field is filled, the
 * sign that the watch info arrived. confirm() clicks the most recent dialog's button with the
 * confirm label.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.StandIn;

/**
 * The watch's detail screen: its profile shown and edited, unbinding, moving its
 * service to another watch, and the admin handing the role over before leaving.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchDetailTest {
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

	/** Opens the detail screen as the home tab does, once the watch's info is shown. */
	private ActivityController<WatchDetailActivity> detail() throws InterruptedException {
		ActivityController<WatchDetailActivity> controller = WatchFamily.open(WatchDetailActivity.class,
				WatchFamily.watchIntent(WatchFamily.WATCH));
		// An empty end time means the watch info has not come back; clicking earlier would act on
		// blank fields.
		StandIn.await(() -> !text(controller.get(), R.id.tv_endtime).isEmpty());
		return controller;
	}

	private static String text(WatchDetailActivity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Presses the confirm button of the dialog on top. */
	private static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the direct children of the dialog's first content child are scanned, so a button
		// nested deeper is not found and nothing is clicked.
		ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		for (int i = 0; i < content.getChildCount(); i++) {
			View child = content.getChildAt(i);
			// The button is matched by its label text, not its id; the first match is clicked and
			// the scan stops.
			if (child instanceof Button && "确定".equals(((Button) child).getText().toString())) {
				child.performClick();
				return;
			}
		}
	}

	@Test
	public void theProfileIsShownAndEdited() throws Exception {
		ActivityController<WatchDetailActivity> controller = detail();
		WatchDetailActivity screen = controller.get();
		// The end date is taken from the back end's data for WATCH.
		assertEquals("2037-12-31", text(screen, R.id.tv_endtime));
		screen.findViewById(R.id.btn_text).performClick();
		// The started intent is opened by hand below, so the edit screen receives the extras the
		// detail screen put in.
		Intent next = shadowOf(screen).getNextStartedActivity();

		WatchSettingsActivity edit = WatchFamily.open(WatchSettingsActivity.class, next).get();
		edit.heightInput.setText("121");
		edit.weightInput.setText("24");
		edit.findViewById(R.id.btn_text).performClick();
		// The edit screen finishes only after the back end accepts the change, and only then is
		// the toast checked.
		StandIn.await(edit::isFinishing);
		assertEquals(edit.getString(R.string.set_watch_success), ShadowToast.getTextOfLatestToast());

		// Pausing and resuming makes the detail screen load the watch again, which is how the new
		// height and weight reach it.
		controller.pause().resume();
		StandIn.await(() -> "121".equals(text(screen, R.id.tv_height)));
		assertEquals("121", text(screen, R.id.tv_height));
		assertEquals("24", text(screen, R.id.tv_weight));
	}

	@Test
	public void theOnlyParentUnbindsTheWatch() throws Exception {
		WatchDetailActivity screen = detail().get();
		screen.findViewById(R.id.release_bind).performClick();
		confirm();
		StandIn.await(screen::isFinishing);
		assertTrue(screen.isFinishing());
		// After unbinding, the watch is gone from WatchManager, and a fresh contacts reply no
		// longer lists it.
		assertNull(WatchManager.getInstance().getWatchInfo(WatchFamily.WATCH));
		assertEquals(0, family.refreshContacts().friends.stream().filter(f -> f.getUserId() == WatchFamily.WATCH).count());
	}

	@Test
	public void theServiceMovesToAnotherWatch() throws Exception {
		family.bind(WatchFamily.OTHER_WATCH, WatchFamily.OTHER_WATCH_CODE);
		// Both watches must be among the chat's device friends before the detail screen opens.
		StandIn.await(() -> ChatManager.getInstance().deviceFriends.size() == 2);
		WatchDetailActivity screen = detail().get();
		// The end-time row opens the transfer dialog; confirming it and then pressing OK in the
		// follow-up dialog sends the transfer.
		screen.findViewById(R.id.rl_endtime).performClick();
		screen.transferDialogView.findViewById(R.id.btn_confirm).performClick();
		screen.backDialogView.findViewById(R.id.btn_ok).performClick();
		StandIn.await(() -> "Amy is served until 2037-12-31".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Amy is served until 2037-12-31", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theAdminHandsTheRoleOverBeforeLeaving() throws Exception {
		int home = WatchManager.getInstance().getWatchInfo(WatchFamily.WATCH).getHomeGroupId();
		SocketSender.sendClientCmd(family.me(), "13800138001");
		// The user-details reply for the second parent's number is read, and its age field is used
		// as that user's id in the member list below.
		int mom = family.next(ITalkNetBaseStruct.UserDetailInfo.class, m -> true).age;
		SocketSender.sendIdList(family.me(), home, Collections.singletonList(mom));
		// Once the add-member reply is seen, contacts are refreshed and the test waits until the
		// home group lists the new member.
		family.reply("italk.rsp_addgroupmember");
		family.refreshContacts();
		StandIn.await(() -> ChatManager.getInstance().findGroupById(home) != null
				&& ChatManager.getInstance().findGroupById(home).hasMember(mom));

		WatchDetailActivity screen = detail().get();
		// With a second member in the group, unbinding leads to the hand-over screen instead of
		// finishing at once.
		screen.findViewById(R.id.release_bind).performClick();
		confirm();
		Intent next = shadowOf(screen).getNextStartedActivity();
		WatchGroupResetContactActivity handOver = WatchFamily.open(WatchGroupResetContactActivity.class, next).get();
		ListView list = (ListView) handOver.findViewById(R.id.contact_list);
		StandIn.await(() -> list.getAdapter().getCount() > 0);
		// Only the other parent is offered as the new admin.
		assertEquals(1, list.getAdapter().getCount());
		// Choosing that row hands the role over; both screens then finish and the watch leaves
		// WatchManager.
		list.getAdapter().getView(0, null, list).findViewById(R.id.btn_bind).performClick();
		StandIn.await(screen::isFinishing);
		assertTrue(handOver.isFinishing());
		assertNull(WatchManager.getInstance().getWatchInfo(WatchFamily.WATCH));
	}

	@Test
	public void backFromTheProfileOfAWatchWhoseBirthdayIsNotKnownAsksBeforeLeaving() throws Exception {
		WatchDetailActivity screen = detail().get();
		// the home tab records the watch anew from the contacts, without the birthday the details gave
		family.refreshContacts();
		screen.findViewById(R.id.btn_text).performClick();
		WatchSettingsActivity edit = WatchFamily.open(WatchSettingsActivity.class,
				shadowOf(screen).getNextStartedActivity()).get();
		edit.findViewById(R.id.title_back).performClick();
		// Back does not leave while the birthday is unknown; it waits for the confirm dialog.
		assertFalse(edit.isFinishing());
		confirm();
		assertTrue(edit.isFinishing());
	}
}
