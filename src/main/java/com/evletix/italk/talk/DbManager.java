/*
 * Reads and writes friend, group, watch-contact and address-version records through a shared
 * ChatDatabase helper, turning cursor rows into ChatFriend and ChatGroup objects and turning those
 * objects back into ContentValues. One process-wide instance comes from getInstance, and dbHelper
 * must be assigned from outside before queries can run. Readers move to the first row, copy
 * columns by name and close each cursor, and several run a nested detail query for each row. Group
 * saving uses update_flag: saveGroups resets it to 0 on every group, and saveGroup and
 * saveGroupMember set it back to 1 for each group and member written.
 */
package com.evletix.italk.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public final class DbManager {
	/**
	 * The single shared instance, created on the first getInstance call and kept afterwards.
	 */
	private static DbManager instance = null;

	private DbManager(Context context) {
		this.context = context;
	}

	/**
	 * Returns the existing instance when there is one, so only the Context from the first call is
	 * stored and later Contexts are ignored.
	 */
	public static DbManager getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		instance = new DbManager(context);
		return instance;
	}

	/**
	 * Helper that all queries run against, null until assigned from outside; the methods that
	 * check it return null, false or nothing while it is unset.
	 */
	public ChatDatabase dbHelper = null;
	/**
	 * The phone book of the watches, in the same database as dbHelper; set when it is opened.
	 */
	public PhoneFriendDao phoneFriendDao = null;
	Context context = null;

	/**
	 * Builds one friend from the first row matching both ids; the user and group ids come from the
	 * arguments, not the row. It returns null when the helper is unset, the cursor is null or no
	 * row matches.
	 */
	public final ChatFriend getFriend(int userID, int groupID) {
		if (dbHelper == null)
			return null;

		Cursor cFriend = dbHelper.queryFriends("user_id=? and group_id=?", new String[] {
				Integer.toString(userID), Integer.toString(groupID) });
		if (cFriend == null) {
			Log.i("DbManager", "can not find friend");
			return null;
		}

		if (!cFriend.moveToFirst()) {
			cFriend.close();
			return null;
		}
		// Columns are looked up by name, so their order in the query result does not matter.
		int nChatMode = cFriend.getColumnIndex("chat_mode");
		int nHomeGroupID = cFriend.getColumnIndex("home_group_id");
		int nDeviceType = cFriend.getColumnIndex("device_type");
		int nNicname = cFriend.getColumnIndex("nicname");
		int nMarkName = cFriend.getColumnIndex("mark_name");
		int nMsgUnreadCount = cFriend.getColumnIndex("msg_unread_count");
		int nIconUrl = cFriend.getColumnIndex("user_icon");
		int nFriendType = cFriend.getColumnIndex("friend_type");
		int nPhoneNumber = cFriend.getColumnIndex("telephone_number");
		ChatFriend chatFriend = new ChatFriend();
		chatFriend.setUserId(userID);
		chatFriend.setGrounpId(groupID);
		chatFriend.setHomeGrounpId(cFriend.getInt(nHomeGroupID));
		chatFriend.setChatMode(cFriend.getInt(nChatMode));
		chatFriend.setDeviceType(cFriend.getInt(nDeviceType));
		chatFriend.setNicName(cFriend.getString(nNicname));
		chatFriend.setMarkName(cFriend.getString(nMarkName));
		chatFriend.setUnreadMsgCount(cFriend.getInt(nMsgUnreadCount));
		chatFriend.setIconUrl(cFriend.getString(nIconUrl));
		chatFriend.setFriendType(cFriend.getInt(nFriendType));
		chatFriend.setPhoneNumber(cFriend.getString(nPhoneNumber));
		cFriend.close();
		return chatFriend;
	}

	/**
	 * Fills the group's mark name, master id and members. It returns false when there is no group
	 * row or no member rows, but in the second case the mark name and master id are already set.
	 */
	public final boolean fillGroup(ChatGroup group) {
		if (dbHelper == null)
			return false;

		Cursor cGroup = dbHelper.queryGroups("group_id=?", new String[] { Integer
				.toString(group.getGrounpId()) });
		if (cGroup == null) {
			Log.i("DbManager", "no group");
			return false;
		}
		if (!cGroup.moveToNext()) {
			cGroup.close();
			return false;
		}

		// A group's conversation entry is stored as a friend row with user id -1; for group 42
		// this is getFriend(-1, 42), and its mark name becomes the group's mark name.
		ChatFriend groupMsg = getFriend(-1, group.getGrounpId());
		if (groupMsg != null) {
			group.setMarkName(groupMsg.getMarkName());
		}

		int nGroupMaster = cGroup.getColumnIndex("group_master");
		group.setGroupMasterId(cGroup.getInt(nGroupMaster));
		cGroup.close();

		Cursor cMember = dbHelper.queryGroupMembers(group.getGrounpId());
		if (cMember == null) {
			Log.i("DbManager", "no member");
			return false;
		}
		if (!cMember.moveToNext()) {
			cMember.close();
			return false;
		}

		// Each member id is resolved through its one-to-one friend row (group 0). Members without
		// such a row are skipped, so the group can end up with fewer members than there are member
		// rows.
		do {
			int uid = cMember.getInt(cMember.getColumnIndex("user_id"));
			ChatFriend member = getFriend(uid, 0);
			if (member != null) {
				group.addMember(member);
			}
		} while (cMember.moveToNext());
		cMember.close();

		return true;
	}

	/**
	 * Passes straight through to the helper, whose -1 result saveAddressVersion treats as "no row
	 * yet".
	 */
	public final int getAddressVersion(int userID) {
		return dbHelper.getAddressVersion(userID);
	}

	/**
	 * Insert-or-update keyed by user: -1 means no row, so one is inserted; otherwise only the
	 * version column changes. Exceptions are swallowed, so a failed write silently leaves the old
	 * value.
	 */
	public final void saveAddressVersion(int userID, int version) {
		try {
			int old = dbHelper.getAddressVersion(userID);
			if (old == -1) {
				ContentValues values = new ContentValues();
				values.put("user_id", userID);
				values.put("version", version);
				dbHelper.db.insert("taddressversion", null, values);
			} else {
				ContentValues values = new ContentValues();
				values.put("version", version);
				dbHelper.db.update("taddressversion", values,
						"user_id=?", new String[] { Integer.toString(userID)});
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * Lists a watch's friends by taking friend ids from twatchfriends and fetching details for
	 * each id. It returns null rather than an empty list when nothing is found, and an empty list
	 * when every entry is skipped.
	 */
	public final List<ChatFriend> getWatchFriends(final int userID) {
		List<ChatFriend> datas = null;
		if (dbHelper != null) {
			Cursor c = dbHelper.db.query("twatchfriends", new String[] { "friend_id" },
					"user_id=?", new String[] { Integer.toString(userID) }, null, null, null);
			if (c != null) {
				if (!c.moveToFirst()) {
					c.close();
					return datas;
				}

				datas = new ArrayList<ChatFriend>();
				do {
					// 获取数据
					int friend_id = c.getInt(c.getColumnIndex("friend_id"));
					// Fields are read from this cursor without a move call, which assumes the
					// cursor from queryWatchFriend is already on a row.
					Cursor cFriend = dbHelper.queryWatchFriend(userID,
							friend_id);

					if (cFriend != null) {
						int friend_type = cFriend.getInt(cFriend
								.getColumnIndex("friend_type"));
						// Type 1 entries are left out of the result entirely; continue inside
						// do-while jumps to the moveToNext condition, so the outer cursor still
						// advances.
						if (friend_type == 1) {
							// 公众号 不用取nickname、icon等字段
							cFriend.close();
							continue;
						}
						String nicname = cFriend.getString(cFriend
								.getColumnIndex("nicname"));
						String markname = cFriend.getString(cFriend
								.getColumnIndex("mark_name"));
						String phonenumber = cFriend.getString(cFriend
								.getColumnIndex("telephone_number"));
						String iconurl = cFriend.getString(cFriend
								.getColumnIndex("user_icon"));
						int device_type = cFriend.getInt(cFriend
								.getColumnIndex("device_type"));
						ChatFriend friendInfo = new ChatFriend();
						friendInfo.setFriendType(friend_type);
						friendInfo.setDeviceType(device_type);
						friendInfo.setNicName(nicname);
						friendInfo.setIconUrl(iconurl);
						friendInfo.setMarkName(markname);
						friendInfo.setUserId(friend_id);
						friendInfo.setPhoneNumber(phonenumber);
						datas.add(friendInfo);
						cFriend.close();
					}

				} while (c.moveToNext());

				c.close();
			}
		}

		return datas;
	}

	/**
	 * Each phone-only contact becomes a ChatFriend with user id 0 and the phone-friend flag set,
	 * carrying only the number and mark name; the method returns null when there are no rows.
	 */
	public final List<ChatFriend> getWatchPhoneFriends(final int userID) {
		List<ChatFriend> datas = null;
		if (dbHelper != null) {
			Cursor c = dbHelper.db.query("twatchphonefriends", null, "user_id=?",
					new String[] { Integer.toString(userID) }, null, null, null);
			if (c != null) {
				if (!c.moveToFirst()) {
					c.close();
					return datas;
				}

				datas = new ArrayList<ChatFriend>();
				do {
					// 获取数据
					String phonenumber = c.getString(c
							.getColumnIndex("telephone_number"));
					String markname = c.getString(c
							.getColumnIndex("mark_name"));
					ChatFriend friendInfo = new ChatFriend();
					friendInfo.setUserId(0);
					friendInfo.setPhoneNumber(phonenumber);
					friendInfo.setMarkName(markname);
					friendInfo.setPhoneFriend(true);
					datas.add(friendInfo);
				} while (c.moveToNext());

				c.close();
			}
		}

		return datas;
	}

	/**
	 * Returns the watch's groups or null when there are none. Members are looked up by both watch
	 * user id and group id, and each is resolved through queryWatchFriend; unlike getWatchFriends,
	 * members of friend_type 1 are kept here.
	 */
	public final List<ChatGroup> getWatchGroups(final int userID) {
		List<ChatGroup> datas = null;
		Cursor c = dbHelper.db.query("twatchgroups", null, "user_id=?",
				new String[] { Integer.toString(userID) }, null, null, null);
		if (c != null) {
			if (!c.moveToFirst()) {
				c.close();
				return datas;
			}

			datas = new ArrayList<ChatGroup>();
			// Column indexes are fetched once, since every row comes from the same cursor.
			int nGroupId = c.getColumnIndex("group_id");
			int nVersionIndex = c
					.getColumnIndex("version");
			int nMarkName = c.getColumnIndex("mark_name");

			do {
				ChatGroup group = new ChatGroup();
				// The group is added before its fields are set; the list holds the reference, so
				// later setters still show through it.
				datas.add(group);

				int groupId = c.getInt(nGroupId);
				int version = c.getInt(nVersionIndex);
				String markname = c.getString(nMarkName);

				group.setGrounpId(groupId);
				group.setVersion(version);
				group.setMarkName(markname);

				Cursor cWatchMembers = dbHelper.db.query("twatchgroupmembers", null,
						"user_id=? and group_id=?", new String[] {
								Integer.toString(userID), Integer.toString(groupId) },
						null, null, null);

				if (cWatchMembers != null) {
					// A group with no member rows stays in the list with no members.
					if (!cWatchMembers.moveToFirst()) {
						cWatchMembers.close();
					} else {
						do {
							int friend_id = cWatchMembers.getInt(cWatchMembers
									.getColumnIndex("friend_id"));
							Cursor cFriend = dbHelper.queryWatchFriend(userID,
									friend_id);

							if (cFriend != null) {
								int friend_type = cFriend.getInt(cFriend
										.getColumnIndex("friend_type"));
								String markname1 = cFriend.getString(cFriend
										.getColumnIndex("mark_name"));
								String nicname = cFriend.getString(cFriend
										.getColumnIndex("nicname"));
								String phonenumber = cFriend
										.getString(cFriend.getColumnIndex("telephone_number"));
								String iconurl = cFriend.getString(cFriend
										.getColumnIndex("user_icon"));
								int device_type = cFriend.getInt(cFriend
										.getColumnIndex("device_type"));
								ChatFriend friendInfo = new ChatFriend();
								friendInfo.setUserId(friend_id);
								friendInfo.setFriendType(friend_type);
								friendInfo.setMarkName(markname1);
								friendInfo.setNicName(nicname);
								friendInfo.setPhoneNumber(phonenumber);
								friendInfo.setDeviceType(device_type);
								friendInfo.setIconUrl(iconurl);
								
								group.addMember(friendInfo);
								cFriend.close();
							}
						} while (cWatchMembers.moveToNext());
						cWatchMembers.close();
					}
				}
				
			} while (c.moveToNext());
			c.close();
		}
		
		return datas;
	}

	/**
	 * Deletes every tfriends row in one transaction while holding the helper's monitor, so other
	 * blocks that lock the same helper cannot interleave. Any exception is swallowed, including
	 * the NullPointerException that synchronized throws on a null helper.
	 */
	public final void clearFriends() {
		try {
			ChatDatabase helper = dbHelper;
			synchronized (helper) {
				helper.db.beginTransaction();
				try {
					helper.db.delete("tfriends", null, null);
					helper.db.setTransactionSuccessful();
				} finally {
					helper.db.endTransaction();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Appends each matching row with friend_type 0 to the caller's list. It returns false only
	 * when the query yields nothing, and true even if every row was filtered out.
	 */
	final boolean loadFriends(List<ChatFriend> datas, String condition,
			String[] conditionArguments) {
		if (dbHelper == null)
			return false;

		Cursor cFriend = dbHelper.queryFriends(condition, conditionArguments);
		if (cFriend == null) {
			Log.i("DbManager", "can not find friend");
			return false;
		}

		if (!cFriend.moveToFirst()) {
			cFriend.close();
			return false;
		}
		int nUserId = cFriend.getColumnIndex("user_id");
		int nGroupId = cFriend.getColumnIndex("group_id");
		int nHomeGroupID = cFriend.getColumnIndex("home_group_id");
		int nChatMode = cFriend.getColumnIndex("chat_mode");
		int nDeviceType = cFriend.getColumnIndex("device_type");
		int nNicname = cFriend.getColumnIndex("nicname");
		int nMarkName = cFriend.getColumnIndex("mark_name");
		int nMsgUnreadCount = cFriend.getColumnIndex("msg_unread_count");
		int nIconUrl = cFriend.getColumnIndex("user_icon");
		int nFriendType = cFriend.getColumnIndex("friend_type");
		int nPhoneNumber = cFriend.getColumnIndex("telephone_number");
		do {
			if (cFriend.getInt(nFriendType) == 0) { // 好友的处理，公众账号为1
				ChatFriend chatFriend;
				// A negative user id marks a group conversation entry (as with -1 in fillGroup),
				// so those rows become ChatGroup objects; ChatGroup is a ChatFriend subtype and
				// takes the same setters.
				if (cFriend.getInt(nUserId) >= 0) {
					chatFriend = new ChatFriend();
				} else {
					chatFriend = new ChatGroup();
				}
				chatFriend.setUserId(cFriend.getInt(nUserId));
				chatFriend.setGrounpId(cFriend.getInt(nGroupId));
				chatFriend.setHomeGrounpId(cFriend.getInt(nHomeGroupID));
				chatFriend.setChatMode(cFriend.getInt(nChatMode));
				chatFriend.setDeviceType(cFriend.getInt(nDeviceType));
				chatFriend.setNicName(cFriend.getString(nNicname));
				chatFriend.setMarkName(cFriend.getString(nMarkName));
				chatFriend.setUnreadMsgCount(cFriend.getInt(nMsgUnreadCount));
				chatFriend.setIconUrl(cFriend.getString(nIconUrl));
				chatFriend.setFriendType(cFriend.getInt(nFriendType));
				chatFriend.setPhoneNumber(cFriend.getString(nPhoneNumber));
				datas.add(chatFriend);
			}
		} while (cFriend.moveToNext());
		cFriend.close();

		return true;
	}

	/**
	 * Builds the recent-conversation list from the rows of queryChatHistory, adding friend details
	 * and, for groups, the latest tchat message. Any exception returns false, but entries already
	 * appended stay in datas.
	 */
	public final boolean loadMsgHistory(List<ChatFriend> datas) {
		try {
			if (dbHelper == null)
				return false;

			Cursor cChatMessage = dbHelper.queryChatHistory();
			if (cChatMessage == null) {
				LogUtil.log("italk", "getMsgHistorySort no history message");
				return false;
			}

			if (!cChatMessage.moveToFirst()) {
				LogUtil.log("italk", "getMsgHistorySort moveToFirst false");
				cChatMessage.close();
				return false;
			}
			int nUserId = cChatMessage.getColumnIndex("user_id");
			int nGroupId = cChatMessage.getColumnIndex("group_id");
			// Despite its name, this holds the chat_time column, which is used below as the
			// fallback last chat time.
			int nMsgType = cChatMessage.getColumnIndex("chat_time");
			do {
				LogUtil.log("italk2", "getMsgHistorySort getFrendmsg uid:"
						+ cChatMessage.getInt(nUserId) + " gid:"
						+ cChatMessage.getInt(nGroupId));

				// Rows with both ids 0 belong to no conversation; continue goes to the moveToNext
				// condition.
				if (cChatMessage.getInt(nUserId) == 0
						&& cChatMessage.getInt(nGroupId) == 0)
					continue;

				ChatFriend chatFriend = null;
				// only group entries are added to the list
				boolean bFlag = false;
				// Group id 0 or below means a one-to-one chat, stored as a plain ChatFriend; a
				// positive id produces a ChatGroup.
				if (cChatMessage.getInt(nGroupId) <= 0) {
					chatFriend = new ChatFriend();
				} else {
					bFlag = true;
					chatFriend = new ChatGroup();
				}

				chatFriend.setUserId(cChatMessage.getInt(nUserId));
				chatFriend.setGrounpId(cChatMessage.getInt(nGroupId));

				Cursor cFriend = dbHelper.queryFriends("user_id=? and group_id=?",
						new String[] { Integer.toString(chatFriend.getUserId()),
								Integer.toString(chatFriend.getGrounpId()) });
				// Clearing bFlag drops a conversation whose friend row is missing, even for a
				// group.
				if (!cFriend.moveToFirst()) {
					bFlag = false;
					LogUtil.log("DbManager", "cFriend break");
				} else {
					int nNicname = cFriend.getColumnIndex("nicname");
					int nMarkName = cFriend.getColumnIndex("mark_name");
					int nIconUrl = cFriend.getColumnIndex("user_icon");
					int nDeviceType = cFriend.getColumnIndex("device_type");
					int nMsgUnreadCount = cFriend
							.getColumnIndex("msg_unread_count");
					chatFriend.setNicName(cFriend.getString(nNicname));
					chatFriend.setMarkName(cFriend.getString(nMarkName));
					chatFriend.setIconUrl(cFriend.getString(nIconUrl));
					chatFriend.setDeviceType(cFriend.getInt(nDeviceType));

					chatFriend.setUnreadMsgCount(cFriend
							.getInt(nMsgUnreadCount));
					LogUtil.log("italk2",
							"getMsgHistorySort getFrendmsg UnreadCount:"
									+ cFriend.getInt(nMsgUnreadCount));

				}
				cFriend.close();

				if (bFlag) {
					// latest chat message of this conversation
					Cursor cLastMsg;
					// Group messages are matched by group id alone, so the newest message from any
					// member counts as the last one.
					if (chatFriend.getGrounpId() > 0) {
						cLastMsg = dbHelper.db.rawQuery(
								"select * from tchat where group_id=? order by chat_time desc limit 1",
								new String[] { Integer.toString(chatFriend.getGrounpId()) });
					} else {
						cLastMsg = dbHelper.db.rawQuery(
								"select * from tchat where user_id=? and group_id=? order by chat_time desc limit 1",
								new String[] { Integer.toString(chatFriend.getUserId()),
										Integer.toString(chatFriend.getGrounpId()) });
					}
					boolean isMsg = false;
					if (cLastMsg.moveToNext()) {
						int chatType = cLastMsg.getInt(cLastMsg.getColumnIndex("chat_type"));
						chatFriend.setLastMsg(cLastMsg.getString(cLastMsg.getColumnIndex("chat_data")), chatType);
						chatFriend.setLastChatTime(cLastMsg.getString(cLastMsg.getColumnIndex("chat_time")));
						cLastMsg.close();
						isMsg = true;
					}
					// When the conversation has no tchat message, the history row's own chat_time
					// is used as the last chat time instead.
					if (!isMsg) {
						cLastMsg.close();
						chatFriend.setLastChatTime(cChatMessage
								.getString(nMsgType));
					}
					datas.add(chatFriend);
				}
			} while (cChatMessage.moveToNext());
			cChatMessage.close();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * For a one-to-one friend (groupid <= 0), it removes the friend, keeps existing history by
	 * clearing only leave messages and resetting the record, or deletes all messages when there is
	 * no history. For a group, it deletes the group row and then all its member rows, each in its
	 * own committed transaction.
	 */
	public final void deleteFriend(int userid, int groupid) {
		LogUtil.log("italk", "deleteFriendWithNoDeleteHistoryMsgs userid="
				+ userid + " groupid=" + groupid);
		if (dbHelper == null) {
			return;
		}

		if (groupid <= 0) {
			dbHelper.deleteFriend(userid);
			if (dbHelper.hasHistoryMsgs(userid)) {
				// not delete original history msg just clear not send leave msg
				dbHelper.clearLeaveMsgs(userid);
				dbHelper.updateFriendRecord(userid, 0, null);
			} else {
				dbHelper.deleteFriendMsgs(userid);
			}
		} else {
			// not delete original history msg
			ChatDatabase helper = dbHelper;
			String[] args = new String[] { Integer.toString(groupid) };
			synchronized (helper) {
				helper.db.beginTransaction();
				try {
					helper.db.delete("tgroup", "group_id=?", args);
					helper.db.setTransactionSuccessful();
				} finally {
					helper.db.endTransaction();
				}
			}
			synchronized (helper) {
				helper.db.beginTransaction();
				try {
					helper.db.delete("tgroupmember", "group_id=?", args);
					helper.db.setTransactionSuccessful();
				} finally {
					helper.db.endTransaction();
				}
			}
		}
	}

	/**
	 * Resets update_flag to "0" on all groups, then saveGroup sets it to "1" for each group
	 * passed. With stored groups 1, 2, 3 and datas holding 2 and 4, groups 1 and 3 end at 0, group
	 * 2 is updated and group 4 is inserted.
	 */
	public final void saveGroups(List<ChatGroup> datas) {
		ContentValues values = new ContentValues();
		values.put("update_flag", Integer.toString(0));
		dbHelper.db.update("tgroup", values, null, null);

		for (ChatGroup group : datas) {
			saveGroup(group);
		}
	}

	/**
	 * Writes the group row, then the group's own friend entry, then each member, in that order;
	 * returns early only when the helper is unset.
	 */
	public final void saveGroup(ChatGroup group) {
		if (dbHelper == null)
			return;

		LogUtil.log("italk", "===insertGroupToDataBase : " + group.getGrounpId()
				+ " groupType=" + group.getGroupType() + " groupVersion="
				+ group.getVersion());

		Cursor cGroup = dbHelper.db.query("tgroup", null, "group_id=?",
				new String[] { Integer.toString(group.getGrounpId()) }, null, null, null);
		boolean isGroupExist = false;
		if (cGroup != null && cGroup.moveToFirst()) {
			cGroup.close();
			isGroupExist = true;
		} else if (cGroup != null) {
			cGroup.close();
		}

		// For an existing group, only the version and update_flag change; state, master, type and
		// end fields from the object are written only on insert.
		if (isGroupExist) {
			LogUtil.log("italk", "===updateGroupUpdateFlag : "
					+ group.getGrounpId());
			dbHelper.updateGroupVersion(group.getGrounpId(),
					group.getVersion());
			ContentValues values = new ContentValues();
			values.put("update_flag", Integer.toString(1));
			dbHelper.db.update("tgroup", values, "group_id=?",
					new String[] { Integer.toString(group.getGrounpId()) });
		} else {

			LogUtil.log("italk", "===insert : " + group.getGrounpId() + " time:"
					+ group.getEndTime());
			ContentValues values = new ContentValues();
			values.put("group_id", Integer.toString(group.getGrounpId()));
			values.put("group_state", Integer.toString(group.getGroupState()));
			values.put("group_master", Integer.toString(group.getGroupMasterId()));
			values.put("version", Integer.toString(group.getVersion()));
			values.put("update_flag", Integer.toString(1));
			values.put("show_nicname", Integer.toString(0));
			values.put("group_type", Integer.toString(group.getGroupType()));
			values.put("group_endtime", Integer.toString(group.getEndTime()));
			values.put("group_endflag", Integer.toString(group.getEndFlag()));
			synchronized (dbHelper) {
				dbHelper.db.beginTransaction();
				try {
					// insert returns -1 on failure; this is only logged, and the transaction is
					// still marked successful.
					if (dbHelper.db.insert("tgroup", null, values) == -1L) {
						LogUtil.log("italk", "===insert error ");
					}
					dbHelper.db.setTransactionSuccessful();
				} catch (Exception e) {
				} finally {
					dbHelper.db.endTransaction();
				}
			}
		}

		// The group's conversation entry in the friends data is matched by user id, group id and
		// device type, then updated through updateFriendData or inserted.
		int nUserId = group.getUserId();
		int nGroupId = group.getGrounpId();
		int nDeviceType = group.getDeviceType();
		if (dbHelper.isFriendExist(nUserId, nGroupId, nDeviceType)) {
			LogUtil.log("italk", "updateFriendData=" + nUserId);
			dbHelper.updateFriendData(group);
		} else {
			LogUtil.log("italk", "insertFriendToDataBase =" + nUserId);
			ContentValues values = new ContentValues();
			values.put("user_id", Integer.toString(group.getUserId()));
			values.put("group_id", Integer.toString(group.getGrounpId()));
			values.put("home_group_id", Integer.toString(group.getHomeGrounpId()));
			values.put("chat_mode", Integer.toString(group.getChatMode()));
			values.put("device_type", Integer.toString(group.getDeviceType()));
			values.put("nicname", group.getNicName());
			values.put("mark_name", group.getMarkName());
			values.put("msg_unread_count", Integer.valueOf(group.getUnreadMsgCount()));
			values.put("user_icon", group.getIconUrl());
			values.put("friend_type", Integer.valueOf(group.getFriendType()));
			values.put("telephone_number", group.getPhoneNumber());
			synchronized (dbHelper) {
				dbHelper.db.beginTransaction();
				try {
					dbHelper.db.insert("tfriends", null, values);
					dbHelper.db.setTransactionSuccessful();
				} catch (Exception e) {
				} finally {
					dbHelper.db.endTransaction();
				}
			}

		}

		// Members are written one at a time, outside any transaction.
		for (int i = 0; i < group.getMemberCount(); i++) {
			saveGroupMember(group.getGrounpId(), group.getMember(i));
		}

	}

	/**
	 * Insert-or-update of one membership keyed by group and user. An existing row gets flag "1"
	 * and its stored name replaced by getShowName; a new row is inserted with both, and insert
	 * exceptions are swallowed.
	 */
	public final void saveGroupMember(int groupid, ChatFriend member) {
		if (dbHelper == null)
			return;

		int userId = member.getUserId();
		String showName = member.getShowName();
		boolean isExist = dbHelper.isGroupMember(groupid, userId);
		if (isExist) {
			ContentValues values = new ContentValues();
			values.put("update_flag", Integer.toString(1));
			dbHelper.db.update("tgroupmember", values, "group_id=? and user_id=?",
					new String[] { Integer.toString(groupid), Integer.toString(userId) });
			dbHelper.updateGroupUserName(groupid, userId, showName);
		} else {
			ContentValues values = new ContentValues();
			LogUtil.log("italk", "======insertMemberToGroup=======");
			values.put("group_id", Integer.toString(groupid));
			values.put("user_id", Integer.toString(userId));
			values.put("update_flag", Integer.toString(1));
			values.put("group_username", showName);
			LogUtil.log("italk", "======insertMemberToGroup begin=======");
			try {
				LogUtil.log("italk", "======insertMemberToGroup insert id ======="
						+ dbHelper.db.insert("tgroupmember", null, values));
			} catch (Exception e) {
			}
			LogUtil.log("italk", "======insertMemberToGroup end=======");
		}
	}

	/**
	 * Resets update_flag on every member row of the group, then stores the version and master id
	 * and sets the group's own flag to "1".
	 */
	public final void updateGroup(ChatGroup group) {
		ContentValues memberValues = new ContentValues();
		memberValues.put("update_flag", Integer.toString(0));
		dbHelper.db.update("tgroupmember", memberValues, "group_id=?",
				new String[] { Integer.toString(group.getGrounpId()) });
		dbHelper.updateGroupVersion(group.getGrounpId(),
				group.getVersion());
		ContentValues groupValues = new ContentValues();
		groupValues.put("group_master", Integer.toString(group.getGroupMasterId()));
		groupValues.put("update_flag", Integer.toString(1));
		dbHelper.db.update("tgroup", groupValues, "group_id=?",
				new String[] { Integer.toString(group.getGrounpId()) });

		LogUtil.log("italk", "======updateGroupList=======count:"
				+ group.getMemberCount());

		for (int i = 0; i < group.getMemberCount(); i++) {
			LogUtil.log("italk", "updateGroupList freindinfo:"
					+ group.getGrounpId() + " member:"
					+ group.getMember(i).getUserId());
		}

	}

	/**
	 * Picks the table by comparing userID with the logged-in user and returns 0 when no row
	 * exists. With the session user 1001, (1001, 7) reads group 7 from tgroup regardless of owner,
	 * while (2002, 7) reads the twatchgroups row for user 2002 and group 7.
	 */
	public final int getGroupVersion(int userID, int groupID) {
		Cursor c;
		// the current user's groups are kept in tgroup, a watch's groups in twatchgroups
		if (userID == UserSession.getInstance().userId.intValue()) {
			c = dbHelper.db.query("tgroup", new String[] { "version" },
					"group_id=?", new String[] { Integer.toString(groupID) },
					null, null, null);
		} else {
			c = dbHelper.db.query("twatchgroups", new String[] { "version" },
					"user_id=? and group_id=?", new String[] {
							Integer.toString(userID), Integer.toString(groupID) },
					null, null, null);
		}
		if (c == null) {
			return 0;
		}
		if (!c.moveToFirst()) {
			c.close();
			return 0;
		}
		int version = c.getInt(c.getColumnIndex("version"));
		c.close();
		return version;
	}

}
