/*
 * Holds the notice list in memory and mirrors it as JSON under the key notices. The constructor
 * loads the saved list, fetch replaces it from the server while carrying read flags over, and
 * updateNotice saves after a change. preferences() needs AppConfig.init to have stored a Context
 * before the first getInstance call.
 */
package com.evletix.italk.talk.notice;

import android.content.Context;
import android.content.SharedPreferences;

import com.evletix.italk.util.AppConfig;
import com.evletix.italk.data.NoticeData;
import com.evletix.italk.data.api.NoticeListRsp;
import com.evletix.italk.net.HttpApi;
import com.evletix.italk.net.HttpResponseListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.litesuits.http.response.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * 资讯列表（从服务器取）和各条的已读标记，保存在配置文件 notice 里；退出登录时 instance 被清掉，下次重新读取
 */
public class NoticeManager {
	public static NoticeManager instance;

	public final List<NoticeData> notices = new ArrayList<NoticeData>();

	private NoticeManager() {
		// The "[]" default gives an empty list on first start.
		List<NoticeData> saved = new Gson().fromJson(preferences().getString("notices", "[]"),
				new TypeToken<List<NoticeData>>() {
				}.getType());
		notices.addAll(saved);
	}

	public static synchronized NoticeManager getInstance() {
		if (instance == null) {
			instance = new NoticeManager();
		}
		return instance;
	}

	private static SharedPreferences preferences() {
		return AppConfig.getContext().getSharedPreferences("notice", Context.MODE_PRIVATE);
	}

	public synchronized int getUnreadCount() {
		int count = 0;
		for (NoticeData notice : notices) {
			if (notice.getFlag() == NoticeData.NOTICE_UNREAD) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 从服务器取资讯列表换下现有的，已有的资讯保留各自的已读标记；取到后交给 listener
	 */
	public void fetch(final HttpResponseListener listener) {
		HttpApi.getNotices(new HttpResponseListener() {
			@Override
			public void onSuccess(Object t, Response<Object> response) {
				NoticeListRsp rsp = (NoticeListRsp) t;
				// Only a reply with result 1 and a non-null list updates notices and reaches the
				// caller's listener; nothing here passes any other outcome on.
				if (rsp != null && rsp.getResult() == 1 && rsp.getNotices() != null) {
					update(rsp.getNotices());
					listener.onSuccess(t, response);
				}
			}
		});
	}

	private synchronized void update(List<NoticeData> fetched) {
		for (NoticeData notice : fetched) {
			for (NoticeData kept : notices) {
				// Matching by id copies the stored flag, so a notice read locally stays read when
				// the server sends it again.
				if (kept.getmTipsId() == notice.getmTipsId()) {
					notice.setFlag(kept.getFlag());
				}
			}
		}
		// Notices the server no longer sends are dropped along with their flags.
		notices.clear();
		notices.addAll(fetched);
		preferences().edit().putString("notices", new Gson().toJson(notices)).commit();
	}

	/**
	 * 记下一条资讯的新状态（如已读）
	 */
	public synchronized void updateNotice(NoticeData notice) {
		if (!notices.contains(notice)) {
			notices.add(notice);
		}
		// The whole list is serialized again, so a flag changed on an object already in notices is
		// persisted too.
		preferences().edit().putString("notices", new Gson().toJson(notices)).commit();
	}
}
