package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.data.NoticeData;
import com.evletix.italk.talk.notice.NoticeManager;
import com.evletix.italk.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Notices (job 11): the list of notices held, and one opened in the web page it names, which marks
 * it read for good.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {

	@Before
	public void setUp() {
		AppConfig.init(RuntimeEnvironment.getApplication());
		NoticeManager.instance = null;
		NoticeData notice = new NoticeData();
		notice.setTipsHeading("New watch faces");
		notice.setTipsBody("Three new faces for the watch.");
		notice.setUrl("http://" + AppConfig.serverHost + "/notice/1.html");
		notice.setTime(1767225600);
		NoticeManager.getInstance().updateNotice(notice);
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(null);
		NoticeManager.instance = null;
	}

	@Test
	public void anOpenedNoticeShowsItsPageAndStaysRead() throws Exception {
		NoticeActivity list = AccountTestSession.show(NoticeActivity.class, null);
		ListView view = (ListView) list.findViewById(R.id.lv_tips);
		assertEquals(1, view.getAdapter().getCount());
		TextView heading = (TextView) view.getAdapter().getView(0, null, view).findViewById(R.id.tips_heading);
		assertEquals("New watch faces", heading.getText().toString());
		assertEquals(1, NoticeManager.getInstance().getUnreadCount());

		view.performItemClick(null, 0, 0);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(NoticeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(0, NoticeManager.getInstance().getUnreadCount());
		NoticeDetailActivity page = AccountTestSession.show(NoticeDetailActivity.class, detail);
		assertEquals("http://" + AppConfig.serverHost + "/notice/1.html",
				shadowOf((WebView) page.findViewById(R.id.help)).getLastLoadedUrl());

		// read state is kept across a restart
		NoticeManager.instance = null;
		assertEquals(0, NoticeManager.getInstance().getUnreadCount());
	}
}
