/*
 * Extends the contact model into a chat group that owns a list of ChatFriend members plus group
 * data: master id, type, state, version and expiry fields. Members are matched by user id.
 * addMember merges into an existing entry, the lookup and remove methods search by id, and sort
 * moves the group master to the front through the inner GroupComparator, which reads
 * mGroupMasterId at each comparison.
 */
package com.evletix.italk.talk;

import com.litesuits.http.request.param.HttpParamModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 群组
 *
 */
public class ChatGroup extends ChatFriend {
	public static final int GROUPTYPE_ADMIN = 0;
	public static final int GROUPTYPE_FOREVER = 1;
	public static final int GROUPTYPE_TEMP = 2;
	/**
	 * This is the live list returned by getMembers, so changes made by callers alter the group
	 * directly.
	 */
	private ArrayList<ChatFriend> mMembers = new ArrayList<ChatFriend>();
	private int mGroupState = 0; // 群组状态 0关闭 1打开
	private int mGroupMasterId = -1; // 群主 ITalkId
	private int mGroupType = GROUPTYPE_FOREVER; // 群组类型
	private GroupComparator mComparator = null;
	private int mVersion = 0;// 群版本号
	private int mEndTime = 0;// 到期时间
	private int mEndFlag = 0; // 标记群组是否到期 (0:正常， 1:到期)

	/**
	 * The comparator is an inner class, so it reads this group's mGroupMasterId when sorting;
	 * changing the master before sort changes the result.
	 */
	public ChatGroup() {
		mFriendType = TYPE_FRIEND;
		mComparator = new GroupComparator();
	}

	public void addMember(ChatFriend friend) {
		// A member with the same user id is never added twice. Instead, its nickname and remark
		// name are overwritten with the incoming ones, and setMarkName turns a literal NULL into
		// null.
		boolean result = false;
		for (ChatFriend cf : mMembers) {
			if (cf.getUserId() == friend.getUserId()) {
				result = true;
				cf.setNicName(friend.getNicName());
				cf.setMarkName(friend.getMarkName());
				break;
			}
		}
		if (!result) {
			mMembers.add(friend);
		}
	}

	public void addMember(List<ChatFriend> friends) {
		// Appends the whole list without the user id check of the single-member overload, so ids
		// already present are added again.
		mMembers.addAll(friends);
	}

	public void clear() {
		mMembers.clear();
	}

	public int getEndFlag() {
		return mEndFlag;
	}

	public int getEndTime() {
		return mEndTime;
	}

	public int getGroupMasterId() {
		return mGroupMasterId;
	}

	/**
	 * 群组状态 0关闭 1打开
	 */
	public int getGroupState() {
		return mGroupState;
	}

	public int getGroupType() {
		return mGroupType;
	}

	public ChatFriend getMember(int pos) {
		// Indexes at or beyond the size give null; a negative index reaches ArrayList.get and
		// throws IndexOutOfBoundsException.
		return (pos < getMemberCount()) ? mMembers.get(pos) : null;
	}

	public ChatFriend getMemberByUserId(int userId) {
		ChatFriend friend = null;
		for (ChatFriend f : mMembers) {
			if (f.getUserId() == userId) {
				friend = f;
				break;
			}
		}
		return friend;
	}

	public int getMemberCount() {
		return mMembers.size();
	}

	public List<ChatFriend> getMembers() {
		return mMembers;
	}

	@Override
	public String getNicName() {
		return super.getNicName();
	}

	public int getVersion() {
		return mVersion;
	}

	public boolean hasMember(int userId) {
		boolean result = false;
		for (ChatFriend f : mMembers) {
			if (f.getUserId() == userId) {
				result = true;
				break;
			}
		}
		return result;
	}

	public void removeAll() {
		mMembers.clear();
	}

	public void removeMember(int userId) {
		// Removes only the first entry carrying this user id; a missing id leaves the list
		// unchanged.
		ChatFriend tmp = null;
		for (ChatFriend f : mMembers) {
			if (f.getUserId() == userId) {
				tmp = f;
				break;
			}
		}
		if (tmp != null) {
			mMembers.remove(tmp);
		}
	}

	public void removeMember(ChatFriend friend) {
		mMembers.remove(friend);
	}

	public void setEndFlag(int endFlag) {
		this.mEndFlag = endFlag;
	}

	public void setEndTime(int endTime) {
		this.mEndTime = endTime;
	}

	public void setGroupMasterId(int groupMasterId) {
		this.mGroupMasterId = groupMasterId;
	}

	public void setGroupState(int groupState) {
		this.mGroupState = groupState;
	}

	public void setGroupType(int groupType) {
		this.mGroupType = groupType;
	}

	public void setVersion(int version) {
		this.mVersion = version;
	}

	public void sort() {
		Collections.sort(mMembers, mComparator);
	}

	public class GroupComparator implements HttpParamModel,
			Comparator<ChatFriend> {

		@Override
		public int compare(ChatFriend arg0, ChatFriend arg1) {
			// Only the group master is ordered, ahead of all others; other pairs compare equal and
			// keep their order under Collections.sort.
			if (arg0.getUserId() == mGroupMasterId) {
				return -1;
			} else if (arg1.getUserId() == mGroupMasterId) {
				return 1;
			}
			return 0;
		}
	}
}
