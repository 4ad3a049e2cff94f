package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.italk.fragment.MsgHistoryFragment;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.talk.ChatManager;
import com.elnolin.italk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import standin.ChatPeer;
import standin.StandIn;

/**
 * The main screen's message tab against the stand-in back end: the family group's
 * conversation with its last message and unread count, opened from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class MsgHistoryFragmentTest {
	private WatchFamily family;
	private ChatPeer peer;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		family = new WatchFamily();
		family.bind(WatchFamily.WATCH, WatchFamily.WATCH_CODE);
		StandIn.await(() -> family.received.stream().filter(m -> m instanceof ITalkNetBaseStruct.ContactsRsp).count() > 1);
		// the home tab's watch carousel is left out: it is not this tab's
		WatchManager.getInstance().reset();
	}

	@After
	public void tearDown() throws Exception {
		try {
			if (main != null) {
				main.pause().stop().destroy();
			}
			if (peer != null) {
				peer.close();
			}
		} finally {
			String db = ChatManager.getInstance().dbManager.dbHelper.db.getPath();
			family.stop();
			SQLiteDatabase.deleteDatabase(new File(db));
		}
	}

	@Test
	public void theTalkTabListsTheFamilysVoiceUnreadAndOpensIt() throws Exception {
		int groupId = ChatManager.getInstance().findFriendByUserId(WatchFamily.WATCH).getHomeGrounpId();
		peer = ChatPeer.join(family.backEnd, WatchFamily.WATCH);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().findViewById(R.id.main_tab_talk).performClick();
		ListView list = null;
		for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
			list = f instanceof MsgHistoryFragment ? (ListView) f.getView() : list;
		}
		ListView talks = list;
		StandIn.await(() -> talks.getAdapter().getCount() > 0);
		// the voice comes a second after the notice that Mum joined, so it is the newest line
		Thread.sleep(1100);
		peer.sayVoice(groupId, new byte[] { '#', '!', 'A', 'M', 'R', '\n', 0x7C });
		StandIn.await(() -> talks.getAdapter().getCount() > 0
				&& "[语音]".equals(ChatManager.getInstance().historyFriends.get(0).getLastMsg()));

		View row = talks.getAdapter().getView(0, null, talks);
		assertEquals("Tom", ((TextView) row.findViewById(R.id.tv_nicname)).getText().toString());
		assertEquals("[语音]", ((TextView) row.findViewById(R.id.tv_msg)).getText().toString());
		// unread: the notice that Mum joined, and her voice
		assertEquals("2", ((TextView) row.findViewById(R.id.tv_unread)).getText().toString());
		talks.performItemClick(row, 0, 0);
		Intent chat = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(groupId, chat.getIntExtra("group_id", 0));
	}
}
