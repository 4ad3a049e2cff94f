/*
 * Creates a chat group over the socket with SocketSender, then moves WATCH into it through
 * SwitchGroupActivity. Membership is checked by requesting the group's member list. Replies are
 * read with family.next, which waits for the first received message of a type that passes the
 * given filter.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.elnolin.italk.R;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.StandIn;

/**
 * The watch's talk group is switched to one of the parent's chat groups.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchSwitchGroupTest {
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
	public void theWatchJoinsAChatGroup() throws Exception {
		SocketSender.sendClientCmd(family.me(), "13800138001");
		// The test takes the other user's id from the age field of the UserDetailInfo reply to the
		// client command for that number.
		int mom = family.next(ITalkNetBaseStruct.UserDetailInfo.class, m -> true).age;
		SocketSender.sendCreateGroup(family.me(), "Class", 1, Collections.singletonList(mom), 0, false);
		// Only the creategroup reply is accepted; its fromId is taken as the new group's id.
		int chatGroup = family.next(ITalkNetBaseStruct.FriendVerifyInfo.class, m -> "italk.rsp_creategroup".equals(m.opName)).fromId;

		SwitchGroupActivity screen = WatchFamily.open(SwitchGroupActivity.class, WatchFamily.watchIntent(WatchFamily.WATCH)).get();
		ListView list = (ListView) screen.findViewById(R.id.tv_content);
		StandIn.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Two rows are expected, the new "Class" group and one other, in no fixed order, so the
		// row index is looked up.
		assertEquals(2, list.getAdapter().getCount());
		int row = list.getAdapter().getItem(0).equals("Class") ? 0 : 1;
		assertEquals("Class", list.getAdapter().getItem(row));

		list.performItemClick(null, row, row);
		StandIn.await(screen::isFinishing);
		assertEquals(screen.getString(R.string.change_group_success), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// Cleared so family.next cannot return a GroupMemberListRsp that arrived before the
		// switch.
		family.received.clear();
		SocketSender.sendPairZero(family.me(), chatGroup);
		ITalkNetBaseStruct.GroupMemberListRsp members = family.next(ITalkNetBaseStruct.GroupMemberListRsp.class, m -> true);
		assertTrue(members.members.stream().anyMatch(f -> f.getUserId() == WatchFamily.WATCH));
	}
}
