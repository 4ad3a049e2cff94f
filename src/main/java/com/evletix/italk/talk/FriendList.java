/*
 * Splits one contact load into several views. The list itself holds every non-group contact,
 * appFriends and deviceFriends hold only account holders split by device type, and groups holds
 * the ChatGroup entries. The views share the same objects.
 */
package com.evletix.italk.talk;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个用户（通常是手表）的联系人：自身是全部单个联系人，另按手机好友、手表好友和群组分开
 */
public class FriendList extends ArrayList<ChatFriend> {
	private static final long serialVersionUID = 1L;

	public final List<ChatFriend> appFriends = new ArrayList<ChatFriend>();
	public final List<ChatFriend> deviceFriends = new ArrayList<ChatFriend>();
	public final List<ChatFriend> groups = new ArrayList<ChatFriend>();

	/**
	 * 号码本里的联系人记在自身，有账号的按设备类型分到手机好友或手表好友
	 */
	public FriendList(List<ChatFriend> friends) {
		for (ChatFriend friend : friends) {
			// Groups go only to groups and never into the list itself, so findFriendByUserId and
			// findFriendByPhone never return them.
			if (friend instanceof ChatGroup) {
				groups.add(friend);
				continue;
			}
			add(friend);
			if (friend.isPhoneFriend()) {
				continue;
			}
			if (friend.getDeviceType() == ChatFriend.DEVICE_PHONE) {
				appFriends.add(friend);
			} else {
				deviceFriends.add(friend);
			}
		}
	}

	public ChatFriend findFriendByUserId(int userId) {
		for (ChatFriend friend : this) {
			// Phone-book entries are skipped even when their user id matches, and the first
			// account match wins.
			if (!friend.isPhoneFriend() && friend.getUserId() == userId) {
				return friend;
			}
		}
		return null;
	}

	public ChatFriend findGroupById(int groupId) {
		for (ChatFriend group : groups) {
			if (group.getGrounpId() == groupId) {
				return group;
			}
		}
		return null;
	}

	public ChatFriend findFriendByPhone(String phone) {
		for (ChatFriend friend : this) {
			// A null phone never matches.
			if (phone != null && phone.equals(friend.getPhoneNumber())) {
				return friend;
			}
		}
		return null;
	}

	/**
	 * 号码本里的联系人（没有账号，只有号码）
	 */
	List<ChatFriend> phoneFriends() {
		// Built fresh on each call, so edits to the result don't touch this list.
		List<ChatFriend> list = new ArrayList<ChatFriend>();
		for (ChatFriend friend : this) {
			if (friend.isPhoneFriend()) {
				list.add(friend);
			}
		}
		return list;
	}
}
