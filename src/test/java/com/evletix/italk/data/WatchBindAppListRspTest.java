/*
 * Sorts three WatchAppInfo entries, using a WatchAppInfo instance as the Comparator, after setting
 * UserSession's userId to the id of the last entry.
 */
package com.evletix.italk.data;

import static org.junit.Assert.assertEquals;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The members bound to a watch are listed with the signed-in user first.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchBindAppListRspTest {

	private static WatchBindAppListRsp.WatchAppInfo member(int userId) {
		WatchBindAppListRsp.WatchAppInfo info = new WatchBindAppListRsp.WatchAppInfo();
		info.app_userid = userId;
		return info;
	}

	@Test
	public void signedInUserSortsFirst() {
		AppConfig.init(RuntimeEnvironment.getApplication());
		// 300 is added last, so its move to the front comes from the comparator, while 100 and 200
		// keep their relative order.
		UserSession.getInstance().userId = 300;
		List<WatchBindAppListRsp.WatchAppInfo> members = new ArrayList<WatchBindAppListRsp.WatchAppInfo>();
		members.add(member(100));
		members.add(member(200));
		members.add(member(300));
		Collections.sort(members, new WatchBindAppListRsp.WatchAppInfo());
		assertEquals(Integer.valueOf(300), members.get(0).app_userid);
		assertEquals(Integer.valueOf(100), members.get(1).app_userid);
		assertEquals(Integer.valueOf(200), members.get(2).app_userid);
	}
}
