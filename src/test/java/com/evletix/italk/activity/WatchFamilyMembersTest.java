/*
 * Covers adding a family member to WATCH's home group. The admin screen lists the group's single
 * contact, and its icon button opens WatchBindToContactActivity with the home group id. A number
 * typed into that screen's bind dialog is invited, and the new member is confirmed by asking the
 * back end for the group's members over the socket. The second test checks that the parent's own
 * number and a malformed one are refused by toast.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.elnolin.italk.R;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.ITalkNetBaseStruct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/**
 * The watch's family listed, and a member added by phone number from the screen that binds
 * contacts to the watch.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFamilyMembersTest {
	private WatchFamily family;
	/**
	 * Taken after binding from the watch info that refreshContacts stored in WatchManager.
	 */
	private int homeGroup;

	@Before
	public void setUp() throws Exception {
		family = new WatchFamily();
		family.bind(WatchFamily.WATCH, WatchFamily.WATCH_CODE);
		homeGroup = WatchManager.getInstance().getWatchInfo(WatchFamily.WATCH).getHomeGroupId();
	}

	@After
	public void tearDown() {
		family.stop();
	}

	/** Types a phone number into the bind dialog and confirms. */
	private static void invite(WatchBindToContactActivity screen, String phone) {
		screen.findViewById(R.id.ll_bind).performClick();
		((EditText) screen.dialogView.findViewById(R.id.valitate)).setText(phone);
		screen.dialogView.findViewById(R.id.btn_confirm).performClick();
	}

	@Test
	public void aMemberIsAddedByPhoneNumber() throws Exception {
		// Cleared so the later waits only see messages that came after this point.
		family.received.clear();
		WatchMasterResetContactActivity admin = WatchFamily.open(WatchMasterResetContactActivity.class,
				WatchFamily.watchIntent(WatchFamily.WATCH)).get();
		// At first only the logged-in parent is in the group.
		StandIn.await(() -> admin.contacts.size() == 1);
		assertEquals(1, admin.contacts.size());
		admin.findViewById(R.id.btn_icon).performClick();
		Intent intent = shadowOf(admin).getNextStartedActivity();
		// The bind screen must receive the home group id in "group_id"; 0, the default, would mean
		// it is missing.
		assertEquals(homeGroup, intent.getIntExtra("group_id", 0));
		WatchBindToContactActivity screen = WatchFamily.open(WatchBindToContactActivity.class, intent).get();
		invite(screen, "13800138001");
		StandIn.await(() -> screen.getString(R.string.bind_success).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(screen.getString(R.string.bind_success), ShadowToast.getTextOfLatestToast());

		family.received.clear();
		// Asks the back end for the group's members; the reply is taken from the messages the
		// family's listener collects.
		com.evletix.italk.socket.SocketSender.sendPairZero(family.me(), homeGroup);
		ITalkNetBaseStruct.GroupMemberListRsp members = family.next(ITalkNetBaseStruct.GroupMemberListRsp.class, m -> true);
		assertTrue(members.members.stream().anyMatch(f -> "13800138001".equals(f.getPhoneNumber())));
	}

	@Test
	public void oneselfAndBadNumbersAreNotInvited() throws Exception {
		Intent intent = new Intent().putExtra("group_id", homeGroup).putExtra("watch_userid", WatchFamily.WATCH);
		WatchBindToContactActivity screen = WatchFamily.open(WatchBindToContactActivity.class, intent).get();
		invite(screen, "13800138000");
		// The toast is checked right after the click, so this refusal comes from the screen
		// itself, with no round trip.
		assertEquals(screen.getString(R.string.no_bind_i), ShadowToast.getTextOfLatestToast());
		// This number fails the screen's phone-format check.
		invite(screen, "2380013800");
		assertEquals(screen.getString(R.string.phone_err), ShadowToast.getTextOfLatestToast());
	}
}
