/*
 * Singleton holding the current user's watch list and the selected watch. Every stored entry is
 * keyed by the user id from UserSession, so loadWatches and save use the entries of whoever is
 * logged in at call time. The list is stored as Gson JSON under that key, and the selection as an
 * int under the key plus ".selected". Edits change memory only until save runs, and lookups go
 * through indexOf, which matches on user id.
 */
package com.evletix.italk.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.evletix.italk.util.AppConfig;
import com.evletix.italk.data.WatchInfoRsp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * 当前用户绑定的手表列表和选中的手表，按用户保存在配置文件 watches 里
 */
public class WatchManager {
	private static WatchManager instance;

	public ArrayList<WatchInfoRsp> watchList = new ArrayList<WatchInfoRsp>();
	private Integer selectedWatchId;

	public static synchronized WatchManager getInstance() {
		if (instance == null) {
			instance = new WatchManager();
		}
		return instance;
	}

	private static SharedPreferences preferences() {
		return AppConfig.getContext().getSharedPreferences("watches", Context.MODE_PRIVATE);
	}

	private static String key() {
		return String.valueOf(UserSession.getInstance().userId);
	}

	/**
	 * 读回当前用户保存的手表列表和选中的手表
	 */
	public synchronized void loadWatches() {
		SharedPreferences sp = preferences();
		// When nothing is stored the fallback "[]" gives an empty list.
		ArrayList<WatchInfoRsp> saved = new Gson().fromJson(sp.getString(key(), "[]"),
				new TypeToken<ArrayList<WatchInfoRsp>>() {
				}.getType());
		// Clears and refills the same list object, so code holding watchList sees the new entries.
		watchList.clear();
		watchList.addAll(saved);
		String selectedKey = key() + ".selected";
		// With no stored selection this is null, not 0.
		selectedWatchId = sp.contains(selectedKey) ? sp.getInt(selectedKey, 0) : null;
	}

	public synchronized void save() {
		SharedPreferences.Editor editor = preferences().edit();
		editor.putString(key(), new Gson().toJson(watchList));
		if (selectedWatchId != null) {
			editor.putInt(key() + ".selected", selectedWatchId);
		} else {
			editor.remove(key() + ".selected");
		}
		editor.commit();
	}

	/**
	 * 退出登录时清空内存中的列表，保存的数据留给下次登录
	 */
	public synchronized void reset() {
		watchList.clear();
		selectedWatchId = null;
	}

	public synchronized WatchInfoRsp getWatchInfo(Integer userId) {
		int index = indexOf(userId);
		return index < 0 ? null : watchList.get(index);
	}

	/**
	 * Not synchronized itself; the lock is taken only inside getWatchInfo.
	 */
	public String getWatchName(Integer userId) {
		WatchInfoRsp info = getWatchInfo(userId);
		return info == null ? null : info.getShowName();
	}

	public synchronized int getCount() {
		return watchList.size();
	}

	public synchronized Integer getIdAt(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to getCount() - 1.
		return watchList.get(index).getUserId();
	}

	/**
	 * 没有手表时为 null
	 */
	public synchronized Integer getFirstWatchId() {
		return watchList.isEmpty() ? null : getIdAt(0);
	}

	/**
	 * 列表中的位置，没有时为 -1
	 */
	public synchronized int indexOf(Integer userId) {
		// A null userId skips the loop, so the result is -1.
		for (int i = 0; userId != null && i < watchList.size(); i++) {
			if (userId.equals(watchList.get(i).getUserId())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 同一块手表再加入时用新资料替换旧的，位置不变
	 */
	public synchronized void addWatch(WatchInfoRsp info) {
		// Example: adding id 7 when the list holds ids 5, 7 and 9 replaces index 1, while adding
		// id 8 appends it at the end.
		int index = indexOf(info.getUserId());
		if (index < 0) {
			watchList.add(info);
		} else {
			watchList.set(index, info);
		}
	}

	public synchronized void removeWatch(Integer userId) {
		int index = indexOf(userId);
		if (index >= 0) {
			watchList.remove(index);
		}
	}

	public synchronized Integer getSelectedWatchId() {
		return selectedWatchId;
	}

	/**
	 * 选中的手表已不在列表中时改选第一块手表
	 */
	public synchronized void setSelectedWatchId(Integer userId) {
		// Example: with watches 5 and 7, selecting 9 picks 5. With an empty list the selection
		// becomes null.
		selectedWatchId = indexOf(userId) >= 0 ? userId : getFirstWatchId();
	}

	/**
	 * 有手表需要续费
	 */
	public synchronized boolean hasRenewal() {
		for (WatchInfoRsp info : watchList) {
			if (info.getRenewflag() > 0) {
				return true;
			}
		}
		return false;
	}
}
