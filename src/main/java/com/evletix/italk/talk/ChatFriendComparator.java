/*
 * Orders contacts first by ChatFriend's own two-argument compare, and only on a tie by pinyin
 * text.
 */
package com.evletix.italk.talk;

import java.util.Comparator;

/**
 * 联系人排序：当前用户在前，其余按显示名的拼音
 */
public class ChatFriendComparator implements Comparator<ChatFriend> {
	@Override
	public int compare(ChatFriend lhs, ChatFriend rhs) {
		int mine = lhs.compare(lhs, rhs);
		if (mine != 0) {
			return mine;
		}
		// A missing pinyin counts as empty, so it sorts before every computed pinyin.
		String left = lhs.getPinYin() == null ? "" : lhs.getPinYin();
		String right = rhs.getPinYin() == null ? "" : rhs.getPinYin();
		return left.compareTo(right);
	}
}
