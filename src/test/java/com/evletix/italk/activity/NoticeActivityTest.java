package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.talk.notice.NoticeManager;
import com.evletix.italk.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BackEnd;
import standin.StandIn;

/**
 * Notices: fetched from the back end after sign-in, counted on the account tab's notices
 * row, listed newest first; one opened in the web page it names is marked read for good.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {
	private BackEnd backEnd;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		NoticeManager.instance = null;
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
		NoticeManager.instance = null;
	}

	/** The count on the notices row's badge as the account tab draws it; "" when none shows. */
	private static String noticeBadge(ListView items) {
		ViewGroup title = (ViewGroup) items.getAdapter().getView(4, null, items).findViewById(R.id.itemname).getParent();
		TextView badge = (TextView) title.getChildAt(title.getChildCount() - 1);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	/** Signs in and opens the account tab, once its notices row counts the unread notices given. */
	private static MainActivity accountTab(String unread) throws Exception {
		AccountTestSession.signIn(AccountTestSession.PHONE);
		MainActivity main = AccountTestSession.show(MainActivity.class, null);
		main.findViewById(R.id.main_tab_account).performClick();
		ListView items = (ListView) main.findViewById(R.id.account_list);
		StandIn.await(() -> unread.equals(noticeBadge(items)));
		assertEquals(unread, noticeBadge(items));
		return main;
	}

	private static String heading(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.tips_heading)).getText()
				.toString();
	}

	@Test
	public void fetchedNoticesAreCountedListedAndAnOpenedOneStaysRead() throws Exception {
		MainActivity main = accountTab("2");
		((ListView) main.findViewById(R.id.account_list)).performItemClick(null, 4, 4);
		NoticeActivity notices = AccountTestSession.show(NoticeActivity.class, shadowOf(main).getNextStartedActivity());
		ListView list = (ListView) notices.findViewById(R.id.lv_tips);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("New watch faces", heading(list, 0));
		assertEquals("Welcome", heading(list, 1));

		list.performItemClick(null, 0, 0);
		Intent detail = shadowOf(notices).getNextStartedActivity();
		NoticeDetailActivity page = AccountTestSession.show(NoticeDetailActivity.class, detail);
		assertEquals("http://" + AppConfig.serverHost + ":9000/app_manage/notice/2",
				shadowOf((WebView) page.findViewById(R.id.help)).getLastLoadedUrl());

		// the read mark is kept across a restart of the app
		AccountTestSession.stop(null);
		AccountTestSession.logout();
		NoticeManager.instance = null;
		accountTab("1");
	}
}
