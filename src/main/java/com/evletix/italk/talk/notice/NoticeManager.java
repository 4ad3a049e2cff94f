package com.evletix.italk.talk.notice;

import android.content.Context;
import android.content.SharedPreferences;

import com.evletix.italk.util.AppConfig;
import com.evletix.italk.data.NoticeData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * 资讯列表和各条的已读标记，保存在配置文件 notice 里；退出登录时 instance 被清掉，下次重新读取
 */
public class NoticeManager {
	public static NoticeManager instance;

	public final List<NoticeData> notices = new ArrayList<NoticeData>();

	private NoticeManager() {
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
	 * 记下一条资讯的新状态（如已读）
	 */
	public synchronized void updateNotice(NoticeData notice) {
		if (!notices.contains(notice)) {
			notices.add(notice);
		}
		preferences().edit().putString("notices", new Gson().toJson(notices)).commit();
	}
}
