/*
 * Puts a PinnedHeaderExpandableListView with two expanded groups of 3 and 12 friends into an
 * activity and gives it an inflated group_head as the pinned header. It scrolls the list with
 * setSelectionFromTop. After each change the main looper is idled so layout and the list's scroll
 * handling run, and then the header's visibility, text and top are read.
 */
package com.evletix.italk.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.view.PinnedHeaderExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts list keeps the group of its first visible row pinned on top: shown while that
 * group is open, hidden for a closed group, pushed up by its last row as the next group arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListAdapterTest {
	private PinnedHeaderExpandableListView list;
	private ContactListAdapter adapter;
	/**
	 * The same view that is handed to the list as its header, so the test sees what the list does
	 * to it.
	 */
	private View header;

	private static List<ChatFriend> friends(int first, int count) {
		List<ChatFriend> friends = new ArrayList<ChatFriend>();
		for (int i = 0; i < count; i++) {
			ChatFriend friend = new ChatFriend();
			friend.setUserId(first + i);
			friend.setNicName("friend" + (first + i));
			friends.add(friend);
		}
		return friends;
	}

	@Before
	public void showList() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		list = new PinnedHeaderExpandableListView(activity, null);
		activity.setContentView(list);
		List<List<ChatFriend>> groups = new ArrayList<List<ChatFriend>>();
		groups.add(friends(100, 3));
		// Twelve rows give the second group enough length for one of its children to be scrolled
		// to the top.
		groups.add(friends(200, 12));
		header = LayoutInflater.from(activity).inflate(R.layout.group_head, list, false);
		list.setHeaderView(header);
		adapter = new ContactListAdapter(groups, new String[]{"groups", "friends"}, activity, list);
		list.setAdapter(adapter);
		list.expandGroup(0);
		list.expandGroup(1);
		// Idling runs the pending layout before any test reads the header state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void scrollTo(int group, int child, int top) {
		// A negative child selects the group row itself; otherwise the child's packed position is
		// used.
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		// top is the row's pixel offset from the list's top; a negative value leaves part of the
		// row above the visible area.
		list.setSelectionFromTop(list.getFlatListPosition(packed), top);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String headerText() {
		return ((TextView) header.findViewById(R.id.groupto)).getText().toString();
	}

	@Test
	public void openGroupOnTopIsPinned() {
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("groups", headerText());
		assertEquals(0, header.getTop());
		assertEquals(0, adapter.getSectionPosition(0));

		// Child 4 of group 1 at the top puts the second group under the header, so its title
		// switches to "friends".
		scrollTo(1, 4, 0);
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("friends", headerText());
		assertEquals(0, header.getTop());
	}

	@Test
	public void closedGroupOnTopHidesHeader() {
		list.collapseGroup(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, header.getVisibility());
	}

	@Test
	public void lastRowOfGroupPushesHeaderUp() {
		int headerHeight = header.getHeight();
		// the last friend of the first group shows only its bottom part of headerHeight - 10
		View row = adapter.getChildView(0, 2, true, null, list);
		// Measured at the list's width with an unspecified height, giving the row's natural height
		// in the list.
		row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// With top = headerHeight - 10 - rowHeight, the row's bottom lands at headerHeight - 10.
		// For a 40-pixel header that bottom is at 30, so the next group starts 10 pixels inside
		// the header's span and pushes its top to -10.
		scrollTo(0, 2, headerHeight - 10 - row.getMeasuredHeight());
		assertEquals(View.VISIBLE, header.getVisibility());
		assertEquals("groups", headerText());
		assertEquals(-10, header.getTop());
	}
}
