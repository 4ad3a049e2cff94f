package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.elnolin.italk.R;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 32: the parent's own number goes into the watch's phone book, and comes out again from the
 * contact's detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchPhoneBookTest {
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

	private static List<ChatFriend> phoneBook() {
		ChatManager.getInstance().notifyFriendsChanged(WatchFamily.WATCH);
		return new ArrayList<ChatFriend>(FriendManager.getInstance().getPhoneFriends(WatchFamily.WATCH));
	}

	/** From the watch's contacts: "add me", named as the watch should call me. */
	private static CreateContactActivity addMe(String name) {
		WatchAddMyContactActivity chooser = WatchFamily.open(WatchAddMyContactActivity.class,
				WatchFamily.watchIntent(WatchFamily.WATCH)).get();
		ListView list = (ListView) chooser.findViewById(R.id.tv_content);
		list.performItemClick(null, 0, 0);
		CreateContactActivity create = WatchFamily.open(CreateContactActivity.class,
				shadowOf(chooser).getNextStartedActivity()).get();
		assertEquals("13800138000", create.phoneEditText.getText().toString());
		create.marknameEditText.setText(name);
		create.findViewById(R.id.send_message).performClick();
		return create;
	}

	@Test
	public void myNumberIsAddedAndDeleted() {
		assertTrue(addMe("Dad").isFinishing());
		List<ChatFriend> book = phoneBook();
		assertEquals(1, book.size());
		assertEquals("Dad", book.get(0).getMarkName());

		Intent detail = new Intent().putExtra("watch_id", WatchFamily.WATCH).putExtra("friend_name", "Dad")
				.putExtra("friend_number", "13800138000");
		PhoneFriendDetailActivity screen = WatchFamily.open(PhoneFriendDetailActivity.class, detail).get();
		assertEquals("13800138000", ((EditText) screen.findViewById(R.id.et_markname)).getText().toString());
		screen.findViewById(R.id.delete_friend).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(0, phoneBook().size());
	}

	@Test
	public void aNumberIsInThePhoneBookOnce() {
		addMe("Dad");
		phoneBook();
		CreateContactActivity again = addMe("Papa");
		assertEquals(again.getString(R.string.already_friend), ShadowToast.getTextOfLatestToast());
		assertEquals("Dad", phoneBook().get(0).getMarkName());
	}
}
