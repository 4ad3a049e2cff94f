/*
 * Runs the contacts-tab search for an account bound to a watch. Typing filters the list: it is
 * hidden when nothing matches and shown when something does. A tap on the one match starts the
 * chat of the watch's home group. WatchSession binds the watch and opens the home tab in setUp,
 * and closes in tearDown.
 */
package com.evletix.italk.activity;

import static com.evletix.italk.activity.WatchSession.WATCH;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elnolin.italk.R;
import com.evletix.italk.talk.ChatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The contacts tab's search (AddrSearchActivity) over the groups and friends the stand-in back end
 * lists for the account bound to the data file's watch.
 */
@RunWith(RobolectricTestRunner.class)
public class AddrSearchActivityTest {
	private WatchSession session;

	@Before
	public void setUp() throws Exception {
		session = new WatchSession(WATCH);
		session.homeTab(WATCH);
	}

	@After
	public void tearDown() {
		session.close();
	}

	@Test
	public void aNameFindsTheWatchsFamilyGroupAndOpensItsTalk() {
		// The activity is built after the home tab has loaded, so its search runs over the
		// contacts the tab brought in.
		AddrSearchActivity activity = Robolectric.buildActivity(AddrSearchActivity.class, new Intent()).setup().get();
		EditText search = (EditText) activity.findViewById(R.id.edit_search);
		ListView list = (ListView) activity.findViewById(R.id.listview_soft);

		search.setText("nobody");
		assertEquals(View.GONE, list.getVisibility());
		search.setText("To");
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getCount());
		assertEquals("Tom", list.getItemAtPosition(0));

		// The chat has to open on the home group id that ChatManager keeps on the watch's friend
		// entry.
		list.performItemClick(null, 0, 0);
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ChatManager.getInstance().findFriendByUserId(WATCH).getHomeGrounpId(), chat.getIntExtra("group_id", 0));
	}
}
