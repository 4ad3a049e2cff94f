/*
 * Wraps one SQLite file per name at schema version 1, creating all twelve tables on first open and
 * exposing the writable database as db. Query methods return open cursors that the caller must
 * close. The exception is queryWatchFriend, which closes the cursor and returns null when empty;
 * exists and getAddressVersion close their own cursors. All ids are bound as string arguments
 * through args.
 */
package com.evletix.italk.talk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 一个用户的聊天库：聊天记录 tchat、会话列表 tsort、联系人 tfriends、群组 tgroup 与成员 tgroupmember、
 * 好友验证 tverification、通讯录版本 taddressversion，以及手表的好友、号码本和群组
 */
public class ChatDatabase extends SQLiteOpenHelper {
	public final SQLiteDatabase db;

	public ChatDatabase(Context context, String name) {
		super(context, name, null, 1);
		// Opening in the constructor runs onCreate on a new file, so db is ready once construction
		// ends.
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		String[] tables = {
				"tchat (_id integer primary key autoincrement, chat_time text, chat_type integer,"
						+ " msg_isrecv integer, chat_data text, group_id integer, user_id integer, msg_state integer,"
						+ " msg_listener_flag integer, msg_oper_flag integer, msg_device integer, msg_title text,"
						+ " msg_desc text, msg_send_state integer)",
				"tsort (_id integer primary key autoincrement, user_id integer, group_id integer, chat_time text)",
				"tfriends (_id integer primary key autoincrement, user_id integer, group_id integer,"
						+ " home_group_id integer, chat_mode integer, device_type integer, nicname text, mark_name text,"
						+ " msg_unread_count integer default 0, user_icon text, friend_type integer default 0,"
						+ " telephone_number text)",
				"tgroup (_id integer primary key autoincrement, group_id integer, group_state integer,"
						+ " group_master integer, version integer, update_flag integer, show_nicname integer,"
						+ " group_type integer, group_endtime integer, group_endflag integer)",
				"tgroupmember (_id integer primary key autoincrement, group_id integer, user_id integer,"
						+ " update_flag integer, group_username text)",
				"tverification (_id integer primary key autoincrement, msg_id integer, user_id integer,"
						+ " friend_id integer, verification_msg text, verification_state integer, nicname text,"
						+ " user_icon text, device_type integer)",
				"taddressversion (user_id integer primary key, version integer)",
				"twatchfriends (_id integer primary key autoincrement, user_id integer, friend_id integer)",
				"twacthfriendsmsg (_id integer primary key autoincrement, user_id integer, friend_id integer,"
						+ " friend_type integer default 0, nicname text, mark_name text, telephone_number text,"
						+ " user_icon text, device_type integer default 0)",
				"twatchphonefriends (_id integer primary key autoincrement, user_id integer,"
						+ " telephone_number text, mark_name text, short_phone_number text, user_icon text)",
				"twatchgroups (_id integer primary key autoincrement, user_id integer, group_id integer,"
						+ " version integer, mark_name text)",
				"twatchgroupmembers (_id integer primary key autoincrement, user_id integer, group_id integer,"
						+ " friend_id integer)" };
		for (String table : tables) {
			// Each entry holds the table name and its column list, so the prefix completes the
			// statement.
			database.execSQL("create table " + table);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	/**
	 * Bind arguments must be strings; for example, args(5, 0) gives ["5", "0"].
	 */
	private static String[] args(int... values) {
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			args[i] = Integer.toString(values[i]);
		}
		return args;
	}

	private boolean exists(String table, String where, String[] whereArgs) {
		// Fetches at most one row, since only presence matters.
		Cursor c = db.query(table, new String[] { "_id" }, where, whereArgs, null, null, null, "1");
		boolean found = c.moveToFirst();
		c.close();
		return found;
	}

	/**
	 * 一个会话的聊天记录：群组按群号，单聊按用户号和群号
	 */
	private static String chatWhere(int groupId) {
		// Group ids above 0 select the whole group chat by group id. An id of 0 or less means a
		// single chat, matched by both ids. For example, chatArgs(5, 12) binds ["12"] and
		// chatArgs(5, 0) binds ["5", "0"].
		return groupId > 0 ? "group_id=?" : "user_id=? and group_id=?";
	}

	private static String[] chatArgs(int userId, int groupId) {
		return groupId > 0 ? args(groupId) : args(userId, groupId);
	}

	public Cursor queryFriends(String where, String[] whereArgs) {
		// Null columns return every column, and a null where returns every row.
		return db.query("tfriends", null, where, whereArgs, null, null, null);
	}

	/**
	 * 群成员在群里的名字（group_username）
	 */
	public Cursor queryFriend(int groupId, int userId) {
		// Reads tgroupmember rows for this group and user; if none exist, the cursor is empty.
		return db.query("tgroupmember", null, "group_id=? and user_id=?", args(groupId, userId), null, null, null);
	}

	/**
	 * 手表好友的资料，已移到第一行；没有时为 null
	 */
	public Cursor queryWatchFriend(int userId, int friendId) {
		Cursor c = db.query("twacthfriendsmsg", null, "user_id=? and friend_id=?", args(userId, friendId), null,
				null, null);
		// An empty result closes the cursor here, so callers only close a non-null one.
		if (!c.moveToFirst()) {
			c.close();
			return null;
		}
		return c;
	}

	public Cursor queryGroups() {
		// Null filters return every group.
		return queryGroups(null, null);
	}

	public Cursor queryGroups(String where, String[] whereArgs) {
		return db.query("tgroup", null, where, whereArgs, null, null, null);
	}

	public Cursor queryTsort(String where, String[] whereArgs) {
		return db.query("tsort", null, where, whereArgs, null, null, null);
	}

	public Cursor queryGroupMembers(int groupId) {
		return db.query("tgroupmember", null, "group_id=?", args(groupId), null, null, null);
	}

	/**
	 * 单个联系人（非群组）的用户号
	 */
	public Cursor queryFriendUserIds() {
		// distinct collapses users that have more than one single-contact row, and user_id>=0
		// leaves out negative ids.
		return db.rawQuery("select distinct user_id from tfriends where group_id=0 and user_id>=0", null);
	}

	/**
	 * 会话列表，最近的在前
	 */
	public Cursor queryChatHistory() {
		// Ordered by chat_time as text, so the stored format decides the order.
		return db.query("tsort", null, null, null, null, null, "chat_time desc");
	}

	public boolean isFriendExist(int userId, int groupId, int deviceType) {
		// Device type is part of the match, so the same user and group with another device type
		// counts as absent.
		return exists("tfriends", "user_id=? and group_id=? and device_type=?", args(userId, groupId, deviceType));
	}

	/**
	 * 是否还在某个群里
	 */
	public boolean isGroupMember(int userId) {
		// Membership in any group counts.
		return exists("tgroupmember", "user_id=?", args(userId));
	}

	public boolean isGroupMember(int groupId, int userId) {
		return exists("tgroupmember", "group_id=? and user_id=?", args(groupId, userId));
	}

	public boolean hasHistoryMsgs(int userId) {
		// Looks only at single-chat history (group 0).
		return exists("tchat", "user_id=? and group_id=0", args(userId));
	}

	public boolean hasVerification(int userId, int friendId) {
		return exists("tverification", "user_id=? and friend_id=?", args(userId, friendId));
	}

	/**
	 * 保存的通讯录版本，没有记录时为 -1
	 */
	public int getAddressVersion(int userId) {
		Cursor c = db.query("taddressversion", new String[] { "version" }, "user_id=?", args(userId), null, null,
				null);
		// -1 lets callers tell a missing record from version 0.
		int version = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return version;
	}

	/**
	 * 删除单个联系人的记录
	 */
	public void deleteFriend(int userId) {
		// Group rows for the same user id are kept.
		db.delete("tfriends", "user_id=? and group_id=0", args(userId));
	}

	public void removeFriend(ChatFriend friend) {
		// Matches the friend's own group id, so it can delete a group row as well as a single
		// contact.
		db.delete("tfriends", "user_id=? and group_id=?", args(friend.getUserId(), friend.getGrounpId()));
	}

	/**
	 * 从会话列表中去掉一个会话
	 */
	public void deleteFriendRow(int userId, int groupId) {
		// Only the tsort row goes; chat records stay unless deleteFriendChats is also called.
		db.delete("tsort", "user_id=? and group_id=?", args(userId, groupId));
	}

	public void deleteFriendChats(int userId, int groupId) {
		db.delete("tchat", chatWhere(groupId), chatArgs(userId, groupId));
	}

	/**
	 * 删除与这个联系人的全部单聊记录和会话
	 */
	public void deleteFriendMsgs(int userId) {
		// Group 0 takes the single-chat branch of chatWhere, so both the user and group 0 are
		// matched.
		deleteFriendChats(userId, 0);
		deleteFriendRow(userId, 0);
	}

	public void deleteGroupRows(int groupId) {
		// Removes only member rows; the tgroup row and chat records are left.
		db.delete("tgroupmember", "group_id=?", args(groupId));
	}

	/**
	 * 删除这个联系人发来的好友验证
	 */
	public void clearFriendData(int userId) {
		// Matched on friend_id only, whatever the user_id.
		db.delete("tverification", "friend_id=?", args(userId));
	}

	/**
	 * 删除发给这个联系人而没有发出去的留言
	 */
	public void clearLeaveMsgs(int userId) {
		// Keeps sent messages; any other send state counts as unsent.
		db.delete("tchat", "user_id=? and group_id=0 and msg_send_state<>?",
				args(userId, ChatMsg.MSG_SEND_STATE_NORMAL));
	}

	/**
	 * 不再是好友：去掉备注名和未读数，记为陌生人
	 */
	public void resetFriend(int userId) {
		ContentValues values = new ContentValues();
		values.putNull("mark_name");
		values.put("msg_unread_count", 0);
		values.put("friend_type", ChatFriend.TYPE_STRANGER);
		// Only the single-contact row (group 0) changes; nickname and icon stay.
		db.update("tfriends", values, "user_id=? and group_id=0", args(userId));
	}

	/**
	 * 群组在联系人表中的那一行跟着群组资料更新
	 */
	public void updateFriendData(ChatGroup group) {
		ContentValues values = new ContentValues();
		values.put("home_group_id", group.getHomeGrounpId());
		values.put("chat_mode", group.getChatMode());
		values.put("nicname", group.getNicName());
		values.put("mark_name", group.getMarkName());
		values.put("user_icon", group.getIconUrl());
		values.put("telephone_number", group.getPhoneNumber());
		// Rows are matched on user, group and device type; a group with no such row changes
		// nothing.
		db.update("tfriends", values, "user_id=? and group_id=? and device_type=?",
				args(group.getUserId(), group.getGrounpId(), group.getDeviceType()));
	}

	public void updateFriendNicName(int userId, int groupId, String nickName) {
		ContentValues values = new ContentValues();
		values.put("nicname", nickName);
		// Applies to every device type of this user and group.
		db.update("tfriends", values, "user_id=? and group_id=?", args(userId, groupId));
	}

	/**
	 * 改写会话列表中这个会话的时间
	 */
	public void updateFriendRecord(int userId, int groupId, Object chatTime) {
		ContentValues values = new ContentValues();
		// Any object is stored as its toString text. Null stores NULL, which SQLite sorts last in
		// queryChatHistory's descending order.
		values.put("chat_time", chatTime == null ? null : chatTime.toString());
		db.update("tsort", values, "user_id=? and group_id=?", args(userId, groupId));
	}

	/**
	 * 改写成员在群里的名字，返回改写的行数
	 */
	public int updateGroupUserName(int groupId, int userId, String name) {
		ContentValues values = new ContentValues();
		values.put("group_username", name);
		// A return of 0 tells the caller that the member row does not exist.
		return db.update("tgroupmember", values, "group_id=? and user_id=?", args(groupId, userId));
	}

	public void updateGroupVersion(int groupId, int version) {
		ContentValues values = new ContentValues();
		values.put("version", version);
		// Every tgroup row with this group id gets the version.
		db.update("tgroup", values, "group_id=?", args(groupId));
	}

	/**
	 * 记下一个会话的未读消息数
	 */
	public void updateMemberFlag(int userId, int groupId, int unreadCount) {
		ContentValues values = new ContentValues();
		values.put("msg_unread_count", unreadCount);
		// Matches all device types of this user and group.
		db.update("tfriends", values, "user_id=? and group_id=?", args(userId, groupId));
	}
}
