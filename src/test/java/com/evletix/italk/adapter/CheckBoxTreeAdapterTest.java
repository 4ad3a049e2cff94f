/*
 * Builds a FriendsTreeView with two sections and passes its map and section names, plus a
 * userId-to-state map, to CheckBoxTreeAdapter. The test then inspects the views the adapter makes.
 * Section 1 is read for its title and rows, and each row's checkbox bitmap is compared with the
 * three box drawables decoded from resources.
 */
package com.evletix.italk.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.view.FriendsTreeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Picking group members: the friend tree lists each section under its name in the order added,
 * and each friend's box shows its pick state (0 checked, 1 empty, anything else or none disabled).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckBoxTreeAdapterTest {

	/**
	 * Sets only the user id, which keys the state map, and the nickname, which the row shows.
	 */
	private static ChatFriend friend(int userId, String name) {
		ChatFriend friend = new ChatFriend();
		friend.setUserId(userId);
		friend.setNicName(name);
		return friend;
	}

	/**
	 * Always reads section 1, the phone friends; a null convertView asks for a new row on each
	 * call.
	 */
	private static Bitmap box(CheckBoxTreeAdapter adapter, int child) {
		View row = adapter.getChildView(1, child, false, null, null);
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.checkBox)).getDrawable()).getBitmap();
	}

	@Test
	public void sectionsListTheirFriendsWithPickState() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FriendsTreeView tree = new FriendsTreeView(activity, null);
		List<ChatFriend> watches = new ArrayList<ChatFriend>();
		watches.add(friend(11, "watch"));
		List<ChatFriend> phones = new ArrayList<ChatFriend>();
		phones.add(friend(21, "mum"));
		phones.add(friend(22, "dad"));
		phones.add(friend(23, "aunt"));
		tree.addSection("watch friends", watches);
		tree.addSection("phone friends", phones);
		HashMap<Integer, Integer> states = new HashMap<Integer, Integer>();
		// 21 (mum) gets 0 and 22 (dad) gets 1, while 23 (aunt) has no entry, so their boxes should
		// be checked, empty and disabled.
		states.put(21, 0);
		states.put(22, 1);
		CheckBoxTreeAdapter adapter = new CheckBoxTreeAdapter(tree.getMap(), activity, tree.getParentStrings(), states);
		// Also set on the tree, though the assertions call the adapter directly.
		tree.setAdapter(adapter);

		assertEquals(2, adapter.getGroupCount());
		View group = adapter.getGroupView(1, true, null, null);
		assertEquals("phone friends", ((TextView) group.findViewById(R.id.friendtree_parent_textview)).getText().toString());
		assertEquals(3, adapter.getChildrenCount(1));
		View row = adapter.getChildView(1, 1, false, null, null);
		assertEquals("dad", ((TextView) row.findViewById(R.id.nicname)).getText().toString());

		// sameAs compares pixels, so each expected bitmap is decoded from the drawable resource
		// the matching row should show.
		Bitmap checked = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_box_checked);
		Bitmap empty = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_box_empty);
		Bitmap disabled = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon_box_disable);
		assertTrue(checked.sameAs(box(adapter, 0)));
		assertTrue(empty.sameAs(box(adapter, 1)));
		assertTrue(disabled.sameAs(box(adapter, 2)));
	}
}
