/*
 * Sorts verifications by message id, highest first. For ids 7 and 3 the swapped call is compare(3,
 * 7), which is negative, so 7 comes first.
 */
package com.evletix.italk.talk;

import java.util.Comparator;

/**
 * 好友验证排序：消息号大的（新的）在前
 */
public class FriendVerificationComparator implements Comparator<FriendVerification> {
	@Override
	public int compare(FriendVerification lhs, FriendVerification rhs) {
		return Integer.compare(rhs.getMsgId(), lhs.getMsgId());
	}
}
