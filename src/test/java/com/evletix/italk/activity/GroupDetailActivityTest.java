/*
 * Drives the group detail screen under Robolectric against a test back end; before each test, Mum
 * is registered as Dad's friend and Dad is left logged in. Groups are created over the socket,
 * looked up through AddGroupMemberActivityTest.group, and opened with the group id and the
 * session's user id. The open helper waits for at least two loaded members, so later clicks see
 * the full grid. Screens that the page starts for a result are run by hand, and their result
 * intent is handed back through receiveResult, which is how a rename reaches the page.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import standin.BackEnd;
import standin.StandIn;

/**
 * A group's detail page: renaming the group, the user's own name in it, removing a member
 * and leaving; in a watch's family group the own name is the relationship to the child.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupDetailActivityTest {
	/**
	 * Mum's phone number, used both to register her and to switch the session to her account.
	 */
	private static final String MUM = "13911110000";
	private static final int WATCH = 900001;
	/**
	 * Started fresh in setUp and stopped in tearDown, so no test sees another test's accounts or
	 * groups.
	 */
	private BackEnd backEnd;
	/**
	 * Both ids are read from the logins in setUp and later compared against the member ids of
	 * ChatGroup.
	 */
	private int dadId;
	private int mumId;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		AccountTestSession.register(backEnd, MUM, "Mum");
		AccountTestSession.befriend(AccountTestSession.PHONE, MUM);
		// Logs in as Mum only to learn her id, then logs out, so the session every test starts
		// with is Dad's.
		mumId = AccountTestSession.login(MUM).userId;
		AccountTestSession.logout();
		dadId = AccountTestSession.login(AccountTestSession.PHONE).userId;
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	/** A group chat of Dad's with Mum in it, as the contacts give it. */
	private ChatGroup chatWithMum() throws Exception {
		// Dad creates the group with Mum as its only invitee, so it has two members counting Dad;
		// the send must report success before the group is looked up by name.
		assertTrue(SocketSender.sendCreateGroup(dadId, "Home", 1, Collections.singletonList(mumId), 3, false));
		return group("Home");
	}

	private ChatGroup group(String name) throws Exception {
		return AddGroupMemberActivityTest.group(name);
	}

	/** The page as the contacts tab opens it. */
	private GroupDetailActivity open(ChatGroup group) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity.class)
				.putExtra("group_id", group.getGrounpId()).putExtra("user_id", UserSession.getInstance().userId);
		GroupDetailActivity page = AccountTestSession.show(GroupDetailActivity.class, intent);
		// Member loading finishes after the screen is shown, so this waits for at least two
		// members before any cell or row is clicked.
		StandIn.await(() -> group.getMemberCount() >= 2);
		return page;
	}

	/** Runs the name screen the page started, with the text given, and hands its result back. */
	private static void rename(GroupDetailActivity page, String name) throws Exception {
		// Reads the latest screen started for a result, so this must run right after the click
		// that starts it; if nothing is pending the call yields null and reading .intent throws.
		Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
		EditMarkNameActivity edit = AccountTestSession.show(EditMarkNameActivity.class, started);
		edit.nameEdit.setText(name);
		edit.findViewById(R.id.bt_complete).performClick();
		// Completing the name screen finishes it, which happens after the click returns, so this
		// waits for it before reading its result.
		StandIn.await(edit::isFinishing);
		assertTrue(edit.isFinishing());
		// Hands the name screen's result back as RESULT_OK; this is the step that updates the
		// page's label.
		shadowOf(page).receiveResult(started, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
	}

	private static void confirm() {
		// Presses the button carrying the given label inside the most recently shown dialog, so it
		// answers whichever dialog the last click raised.
		AccountTestSession.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
	}


	@Test
	public void theMasterRenamesTheGroup() throws Exception {
		ChatGroup home = chatWithMum();
		GroupDetailActivity page = open(home);
		// The name row starts the name screen for a result, which rename then runs.
		page.findViewById(R.id.rl_edit_name).performClick();
		rename(page, "Our home");
		assertEquals("Our home", ((TextView) page.findViewById(R.id.tv_group_name)).getText().toString());
		// The lookup by the new name succeeds only if the rename reached the group data and not
		// just the label.
		assertNotNull(group("Our home"));
	}

	@Test
	public void myNameInTheGroup() throws Exception {
		ChatGroup home = chatWithMum();
		GroupDetailActivity page = open(home);
		page.findViewById(R.id.rl_edit_owner_name).performClick();
		rename(page, "Daddy");
		assertEquals("Daddy", ((TextView) page.findViewById(R.id.tv_group_owner_name)).getText().toString());
		// Finishing and reopening builds a new page, so the second check shows the own name
		// outlived the first page.
		page.finish();
		page = open(home);
		assertEquals("Daddy", ((TextView) page.findViewById(R.id.tv_group_owner_name)).getText().toString());
	}

	@Test
	public void aNewGroupsDetailOpensFromItsChat() throws Exception {
		AddGroupMemberActivity screen = AddGroupMemberActivityTest.open(-1, -1);
		AddGroupMemberActivityTest.pick(screen, "Mum");
		ChatActivity chat = AccountTestSession.show(ChatActivity.class, AddGroupMemberActivityTest.create(screen, "Home"));
		// The chat's title icon starts the group detail page, which is read below as the next
		// started activity.
		chat.findViewById(R.id.btn_icon).performClick();
		GroupDetailActivity page = AccountTestSession.show(GroupDetailActivity.class, shadowOf(chat).getNextStartedActivity());
		// Waits for exactly two members, since the grid is filled after the page is shown.
		StandIn.await(() -> page.group.getMemberCount() == 2);

		// Mum and me, and the invite cell
		assertEquals(2, page.group.getMemberCount());
		assertEquals(3, ((android.widget.GridView) page.findViewById(R.id.gv_members)).getAdapter().getCount());
		// The creator sees the delete-member row.
		assertEquals(View.VISIBLE, page.findViewById(R.id.rl_del_mem).getVisibility());
	}

	@Test
	public void onlyTheMasterRenames() throws Exception {
		chatWithMum();
		// Switches the session from Dad, who created the group, to Mum, so the page opens for a
		// member who is not its master.
		AccountTestSession.logout();
		AccountTestSession.login(MUM);
		GroupDetailActivity page = open(group("Home"));
		page.findViewById(R.id.rl_edit_name).performClick();
		assertEquals(page.getString(R.string.change_group_fail), ShadowToast.getTextOfLatestToast());
		// The refusal starts no screen, so nothing is pending for a result.
		assertNull(shadowOf(page).getNextStartedActivityForResult());
		assertEquals(View.GONE, page.findViewById(R.id.rl_del_mem).getVisibility());
	}

	@Test
	public void aMemberWhoIsNoFriendOpensTheStrangerPageAndIsAsked() throws Exception {
		String grandma = "13911110001";
		// Grandma becomes Dad's friend only; Mum has no friendship with her, which is what should
		// send Mum to the stranger page.
		AccountTestSession.register(backEnd, grandma, "Grandma");
		AccountTestSession.logout();
		AccountTestSession.befriend(AccountTestSession.PHONE, grandma);
		int grandmaId = AccountTestSession.login(grandma).userId;
		AccountTestSession.logout();
		AccountTestSession.login(AccountTestSession.PHONE);
		// Dad creates a group holding both Mum and Grandma.
		assertTrue(SocketSender.sendCreateGroup(dadId, "Home", 1, java.util.Arrays.asList(mumId, grandmaId), 3, false));
		group("Home");
		AccountTestSession.logout();

		AccountTestSession.login(MUM);
		ChatGroup home = group("Home");
		GroupDetailActivity page = open(home);
		// Waits for Grandma's entry, then takes her index in the member list; the click uses that
		// index as the grid position, so cells are taken to follow member order.
		StandIn.await(() -> home.hasMember(grandmaId));
		int position = 0;
		while (home.getMember(position).getUserId() != grandmaId) {
			position++;
		}
		((android.widget.GridView) page.findViewById(R.id.gv_members)).performItemClick(null, position, position);
		Intent stranger = shadowOf(page).getNextStartedActivity();
		assertEquals(StrangerDetailActivity.class.getName(), stranger.getComponent().getClassName());

		StrangerDetailActivity detail = AccountTestSession.show(StrangerDetailActivity.class, stranger);
		assertEquals("Grandma", ((TextView) detail.findViewById(R.id.nicname)).getText().toString());
		// The add button sends the friend request; success is reported by the verify_success toast
		// awaited below.
		detail.findViewById(R.id.btn_add).performClick();
		StandIn.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(detail.getString(R.string.verify_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theMasterRemovesAMember() throws Exception {
		ChatGroup home = chatWithMum();
		GroupDetailActivity page = open(home);
		page.findViewById(R.id.rl_del_mem).performClick();
		// The delete row switches the page into delete mode before any member cell is clicked.
		assertTrue(page.deleteMode);
		int mum = 0;
		// Searches the member list for Mum's index, which is then used as the grid position to
		// click.
		while (home.getMember(mum).getUserId() != mumId) {
			mum++;
		}
		page.adapter.getView(0, null, null);
		((android.widget.GridView) page.findViewById(R.id.gv_members)).performItemClick(null, mum, mum);
		confirm();
		// Removal completes on the back end, so this waits until the group no longer lists Mum.
		StandIn.await(() -> !home.hasMember(mumId));
		assertFalse(home.hasMember(mumId));
	}

	@Test
	public void leavingTheGroupDropsIt() throws Exception {
		ChatGroup home = chatWithMum();
		GroupDetailActivity page = open(home);
		page.findViewById(R.id.quit_group).performClick();
		// Confirms the leave dialog; the page then finishes and the chat manager drops the group,
		// as checked below.
		confirm();
		StandIn.await(page::isFinishing);
		assertTrue(page.isFinishing());
		assertNull(ChatManager.getInstance().findGroupById(home.getGrounpId()));
	}

	@Test
	public void inAFamilyGroupMyNameIsMyRelationshipToTheChild() throws Exception {
		// After the watch is bound, a contacts refresh for Dad lets the watch's group appear among
		// the groups.
		AccountTestSession.bindWatch(WATCH, 1234);
		AccountTestSession.refreshContacts(dadId);
		// Takes the first group whose type is 0, which the test treats as the family group; if
		// there is none, the assertNotNull below fails.
		ChatGroup family = ChatManager.getInstance().groups.stream().map(g -> (ChatGroup) g)
				.filter(g -> g.getGroupType() == 0).findFirst().orElse(null);
		assertNotNull(family);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupDetailActivity.class)
				.putExtra("group_id", family.getGrounpId()).putExtra("user_id", dadId);
		GroupDetailActivity page = AccountTestSession.show(GroupDetailActivity.class, intent);
		page.findViewById(R.id.rl_edit_owner_name).performClick();
		Intent started = shadowOf(page).getNextStartedActivityForResult().intent;
		// In this group the own-name row starts the relationship picker instead of the name
		// screen.
		assertEquals(EditBabyRelationShipActivity.class.getName(), started.getComponent().getClassName());

		EditBabyRelationShipActivity edit = AccountTestSession.show(EditBabyRelationShipActivity.class, started);
		// The second entry of the relationship array; the test compares against whatever text it
		// holds, not a fixed string.
		String relation = page.getResources().getStringArray(R.array.baby_relationship)[1];
		edit.relationSpinner.setSelection(1);
		// Runs the pending main-looper tasks so the spinner's selection callback fills
		// relationText before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(relation, edit.relationText.getText().toString());
		edit.findViewById(R.id.bt_complete).performClick();
		StandIn.await(edit::isFinishing);
		// The picker hands back the chosen relationship under the "new name" extra, the same key
		// the page reads for a rename.
		assertEquals(relation, shadowOf(edit).getResultIntent().getStringExtra("new name"));
		shadowOf(page).receiveResult(started, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
		assertEquals(relation, ((TextView) page.findViewById(R.id.tv_group_owner_name)).getText().toString());
		page.finish();
		// Reopens with the same intent, so a fresh page must show the saved relationship.
		page = AccountTestSession.show(GroupDetailActivity.class, intent);
		assertEquals(relation, ((TextView) page.findViewById(R.id.tv_group_owner_name)).getText().toString());
	}
}
