/*
 * Tests the group-member picker against a back end where the phone's account has two friends, Mum
 * and Grandma. It covers creating a group from picked friends, the checks that stop an empty pick
 * or an unnamed group, adding a friend to an existing group, and a search inside a watch's family
 * group. The static helpers open the screen with a group id and type, tick friends by nickname in
 * the last section of the friends tree, send the name popup, and wait for a group to appear in
 * ChatManager's list after the contacts are refreshed. setUp registers the accounts, makes the
 * friendships and then logs in, in that order.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.elnolin.italk.R;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackEnd;
import standin.StandIn;

/**
 * Creating a group chat with friends and adding a friend to it later, from the contacts
 * tab's "invite group members".
 */
@RunWith(RobolectricTestRunner.class)
public class AddGroupMemberActivityTest {
	/**
	 * Phone numbers of the two friend accounts; pick matches the nicknames given to them at
	 * registration.
	 */
	static final String MUM = "13911110000";
	static final String GRANDMA = "13911110001";
	private BackEnd backEnd;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		AccountTestSession.register(backEnd, MUM, "Mum");
		AccountTestSession.register(backEnd, GRANDMA, "Grandma");
		AccountTestSession.befriend(AccountTestSession.PHONE, MUM);
		AccountTestSession.befriend(AccountTestSession.PHONE, GRANDMA);
		AccountTestSession.login(AccountTestSession.PHONE);
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	/**
	 * The tests pass -1 for both the id and the type when the group is new; an existing group's
	 * own id and type open it for adding members.
	 */
	static AddGroupMemberActivity open(int groupId, int groupType) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddGroupMemberActivity.class)
				.putExtra("group_id", groupId).putExtra("group_type", groupType);
		return AccountTestSession.show(AddGroupMemberActivity.class, intent);
	}

	/** Ticks a friend in the phone-friends section (the last one) of the tree. */
	static void pick(AddGroupMemberActivity screen, String nickname) {
		ExpandableListView tree = screen.friendsTree;
		// The last section is read as the phone friends. Nicknames are compared exactly, so a name
		// with different case is not found.
		int section = screen.friendsAdapter.getGroupCount() - 1;
		for (int i = 0; i < screen.friendsAdapter.getChildrenCount(section); i++) {
			if (nickname.equals(((ChatFriend) screen.friendsAdapter.getChild(section, i)).getNicName())) {
				// The child's packed position is converted to its flat position in the list. The
				// click gets the row view at that position counted from the first visible row, as
				// a real tap on that row would.
				int position = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(section, i));
				tree.performItemClick(tree.getChildAt(position - tree.getFirstVisiblePosition()), position, 0);
				return;
			}
		}
		// Failing here keeps a missing friend from passing silently as one that was simply not
		// ticked.
		throw new AssertionError(nickname + " not listed");
	}

	/** Names the new group in the popup and sends it; the group's chat that opens. */
	static Intent create(AddGroupMemberActivity screen, String name) throws Exception {
		// Confirm opens the name popup, and the popup's own confirm sends the request. The screen
		// finishes once the group is made, so the helper waits for that before it reads the chat
		// intent.
		screen.confirmButton.performClick();
		EditText groupName = screen.groupNameEdit;
		groupName.setText(name);
		screen.groupNameDialogView.findViewById(R.id.btn_confirm).performClick();
		StandIn.await(screen::isFinishing);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** The group as the contacts give it. */
	static ChatGroup group(String name) throws InterruptedException {
		// Refreshing the contacts for the logged-in user brings the new group into ChatManager's
		// list. The wait polls until a group with that show name appears, and the lookup then
		// returns the first match.
		AccountTestSession.refreshContacts(UserSession.getInstance().userId);
		StandIn.await(() -> ChatManager.getInstance().groups.stream().anyMatch(g -> name.equals(g.getShowName())));
		return (ChatGroup) ChatManager.getInstance().groups.stream().filter(g -> name.equals(g.getShowName()))
				.findFirst().orElse(null);
	}

	@Test
	public void aNewGroupChatWithTwoFriendsOpensItsChat() throws Exception {
		AddGroupMemberActivity screen = open(-1, -1);
		pick(screen, "Mum");
		pick(screen, "Grandma");
		// The confirm label counts the ticked friends, so two picks add "(2)" to it.
		assertEquals(screen.getString(R.string.confirm) + "(2)", screen.confirmButton.getText().toString());
		Intent chat = create(screen, "Family");
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent for a new group carries -1 as its user_id, and the group's id under
		// group_id.
		assertEquals(-1, chat.getIntExtra("user_id", 0));
		ChatGroup family = group("Family");
		assertNotNull(family);
		assertEquals(family.getGrounpId(), chat.getIntExtra("group_id", 0));
	}

	@Test
	public void nothingIsSentWithoutMembersOrAName() throws Exception {
		AddGroupMemberActivity screen = open(-1, -1);
		screen.confirmButton.performClick();
		assertEquals(screen.getString(R.string.please_select_group_number), ShadowToast.getTextOfLatestToast());
		pick(screen, "Mum");
		screen.confirmButton.performClick();
		// Confirming with an empty name shows a toast and leaves the screen open, as the last
		// assertion checks.
		screen.groupNameDialogView.findViewById(R.id.btn_confirm).performClick();
		assertEquals(screen.getString(R.string.input_group_name), ShadowToast.getTextOfLatestToast());
		assertTrue(!screen.isFinishing());
	}

	@Test
	public void aFriendIsAddedToAnExistingGroup() throws Exception {
		AddGroupMemberActivity first = open(-1, -1);
		pick(first, "Mum");
		create(first, "Us");
		ChatGroup us = group("Us");
		// The test makes the group current and waits until it has at least two members, the
		// phone's account and Mum, before reopening the picker on it.
		ChatManager.getInstance().setCurrentGroup(us.getGrounpId());
		StandIn.await(() -> us.getMemberCount() >= 2);

		AddGroupMemberActivity screen = open(us.getGrounpId(), us.getGroupType());
		// members already in the group can't be picked again
		int mumId = ChatManager.getInstance().appFriends.stream().filter(f -> "Mum".equals(f.getNicName())).findFirst()
				.get().getUserId();
		// Mum is already a member, so checkStates holds 2 for her id.
		assertEquals(Integer.valueOf(2), screen.checkStates.get(mumId));
		pick(screen, "Grandma");
		// For an existing group, confirm sends the added friend straight away, with no name popup,
		// and the screen then finishes.
		screen.confirmButton.performClick();
		StandIn.await(screen::isFinishing);
		assertTrue(screen.isFinishing());
		assertTrue(us.getMembers().stream().anyMatch(m -> "Grandma".equals(m.getNicName())));
	}

	@Test
	public void searchingInAFamilyGroupDoesNotOfferItsWatch() throws Exception {
		// Binding the watch gives the account the watch's family group, which the contacts show
		// under the watch's name, Tom.
		AccountTestSession.bindWatch(WatchFamily.WATCH, WatchFamily.WATCH_CODE);
		ChatGroup family = group("Tom");
		ChatManager.getInstance().setCurrentGroup(family.getGrounpId());
		AddGroupMemberActivity screen = open(family.getGrounpId(), family.getGroupType());
		screen.searchEdit.setText("To");
		// Idling the main looper lets the filtering triggered by the typed text run before the
		// result count is read. "To" matches Tom, yet no row is offered.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, screen.searchResultList.getCount());
	}
}
