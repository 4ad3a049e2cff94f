/*
 * Runs the "add my number" path with WATCH bound. WatchContactsActivity starts
 * WatchAddMyContactActivity, whose first row opens CreateContactActivity prefilled with
 * 13800138000, and sending it stores the contact under the given name. The contacts screen is
 * cycled through its lifecycle to rebuild its list, then the entry is opened in
 * PhoneFriendDetailActivity and deleted. phoneBook reads the watch's phone friends from
 * FriendManager to confirm what remains, and a second add of the same number is refused.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * From the watch's contacts, the parent's own number goes into the watch's phone book, is
 * listed there, and comes out again from the contact's detail screen.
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

	/**
	 * Notifies ChatManager that the watch's friends changed before reading, then copies
	 * FriendManager's list into a new ArrayList so the test holds a snapshot.
	 */
	private static List<ChatFriend> phoneBook() {
		ChatManager.getInstance().notifyFriendsChanged(WatchFamily.WATCH);
		return new ArrayList<ChatFriend>(FriendManager.getInstance().getPhoneFriends(WatchFamily.WATCH));
	}

	/** From the watch's contacts: "add me", named as the watch should call me. */
	private static CreateContactActivity addMe(Intent start, String name) {
		// Each screen is opened from the intent the previous one started, so its extras reach the
		// next screen as the app set them.
		WatchAddMyContactActivity chooser = WatchFamily.open(WatchAddMyContactActivity.class, start).get();
		ListView list = (ListView) chooser.findViewById(R.id.tv_content);
		// Row 0 of the chooser leads to CreateContactActivity with the number filled in, as the
		// assert below checks.
		list.performItemClick(null, 0, 0);
		CreateContactActivity create = WatchFamily.open(CreateContactActivity.class,
				shadowOf(chooser).getNextStartedActivity()).get();
		assertEquals("13800138000", create.phoneEditText.getText().toString());
		create.marknameEditText.setText(name);
		// On success the create screen finishes; for a number already in the phone book it toasts
		// already_friend instead.
		create.findViewById(R.id.send_message).performClick();
		return create;
	}

	@Test
	public void myNumberIsAddedListedAndDeleted() {
		ActivityController<WatchContactsActivity> contacts = WatchFamily.open(WatchContactsActivity.class,
				WatchFamily.watchIntent(WatchFamily.WATCH));
		WatchContactsActivity screen = contacts.get();
		screen.findViewById(R.id.ll_add_my_contact).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(WatchAddMyContactActivity.class.getName(), chooser.getComponent().getClassName());
		assertTrue(addMe(chooser, "Dad").isFinishing());

		// Drives the contacts screen back to resumed so it rebuilds its list after the add.
		contacts.pause().stop().restart().start().resume();
		ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.explistview);
		// Group 0 holds the watch's phone contacts, and child 0 is the number just added.
		ChatFriend mine = (ChatFriend) list.getExpandableListAdapter().getChild(0, 0);
		assertEquals("Dad", mine.getMarkName());
		assertEquals("13800138000", mine.getPhoneNumber());

		// header, then the watch's friends' title, then its first friend
		list.performItemClick(null, 2, 0);
		Intent detail = shadowOf(screen).getNextStartedActivity();
		PhoneFriendDetailActivity friend = WatchFamily.open(PhoneFriendDetailActivity.class, detail).get();
		assertEquals("13800138000", ((EditText) friend.findViewById(R.id.et_markname)).getText().toString());
		// Deleting finishes the detail screen; after another lifecycle cycle group 0 is empty, and
		// FriendManager's list agrees.
		friend.findViewById(R.id.delete_friend).performClick();
		assertTrue(friend.isFinishing());
		contacts.pause().stop().restart().start().resume();
		assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(0, phoneBook().size());
	}

	@Test
	public void aNumberIsInThePhoneBookOnce() {
		addMe(WatchFamily.watchIntent(WatchFamily.WATCH), "Dad");
		// Called only for its side effect of notifying ChatManager between the two adds; the
		// result is discarded.
		phoneBook();
		CreateContactActivity again = addMe(WatchFamily.watchIntent(WatchFamily.WATCH), "Papa");
		assertEquals(again.getString(R.string.already_friend), ShadowToast.getTextOfLatestToast());
		// The first name stays: the refused "Papa" add leaves "Dad" as the mark name.
		assertEquals("Dad", phoneBook().get(0).getMarkName());
	}
}
