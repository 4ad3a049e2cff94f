/*
 * Sorts by chat time, newest first, because the arguments are swapped.
 */
package com.evletix.italk.talk;

import java.util.Comparator;

/**
 * 会话列表排序：最近聊过的在前
 */
public class HistoryComparator implements Comparator<ChatFriend> {
	@Override
	public int compare(ChatFriend lhs, ChatFriend rhs) {
		return Long.compare(rhs.getChatTime(), lhs.getChatTime());
	}
}
