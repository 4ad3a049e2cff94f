/*
 * Keeps one FriendList per watch user id in a lazily created singleton. notifyChanged replaces a
 * whole list with one built from freshly read contacts, and the getters read from the map.
 * removeFriend drops a user's own list and his entries in the other lists. Every instance method
 * synchronizes on the manager.
 */
package com.evletix.italk.talk;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 各手表的联系人列表，按手表的用户号存放
 */
public class FriendManager {
	private static FriendManager instance;

	public final Map<Integer, FriendList> friendLists = new HashMap<Integer, FriendList>();

	public static synchronized FriendManager getInstance() {
		if (instance == null) {
			instance = new FriendManager();
		}
		return instance;
	}

	/**
	 * 没有加载过时为 null
	 */
	public synchronized FriendList getFriendList(int userId) {
		return friendLists.get(userId);
	}

	/**
	 * 用新读到的联系人替换这个用户的列表
	 */
	public synchronized void notifyChanged(int userId, List<ChatFriend> friends) {
		friendLists.put(userId, new FriendList(friends));
	}

	/**
	 * 在所有列表中找有这个账号的联系人
	 */
	public synchronized ChatFriend getFriend(int userId) {
		// HashMap values have no defined order, so if several lists hold this account, which copy
		// is returned isn't fixed.
		for (FriendList list : friendLists.values()) {
			ChatFriend friend = list.findFriendByUserId(userId);
			if (friend != null) {
				return friend;
			}
		}
		return null;
	}

	public synchronized Collection<? extends ChatFriend> getAppFriends(int userId) {
		FriendList list = friendLists.get(userId);
		// Returns the FriendList's own list rather than a copy, so later removals show through to
		// the caller; a user never loaded gets an empty immutable list.
		return list == null ? Collections.<ChatFriend>emptyList() : list.appFriends;
	}

	public synchronized Collection<? extends ChatFriend> getPhoneFriends(int userId) {
		FriendList list = friendLists.get(userId);
		// phoneFriends builds a new list on each call.
		return list == null ? Collections.<ChatFriend>emptyList() : list.phoneFriends();
	}

	public synchronized Collection<? extends ChatFriend> getWatchFriends(int userId) {
		FriendList list = friendLists.get(userId);
		return list == null ? Collections.<ChatFriend>emptyList() : list.deviceFriends;
	}

	/**
	 * 去掉这个用户自己的列表，并从其他列表中删去他
	 */
	public synchronized void removeFriend(Integer userId) {
		friendLists.remove(userId);
		for (FriendList list : friendLists.values()) {
			// In each list only the first account entry with this id is removed; groups and
			// phone-book entries stay.
			ChatFriend friend = list.findFriendByUserId(userId);
			if (friend != null) {
				list.remove(friend);
				list.appFriends.remove(friend);
				list.deviceFriends.remove(friend);
			}
		}
	}
}
