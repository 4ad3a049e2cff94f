/*
 * Keeps one process-wide chat state: in-memory lists of phone friends, watch friends, groups, chat
 * history and friend verifications, backed by the per-user chat database reached through
 * dbManager. The private constructor runs once per instance through getInstance. It opens that
 * database if none is open, resets some stored state and reloads the friend, group, verification
 * and history lists from the database. It then registers socket and network receivers and starts
 * the socket connection. The other methods read or write rows in tables such as tchat, tsort,
 * tverification, tgroup and tgroupmember, or keep the in-memory lists in step with them. release
 * drops the instance and unregisters the receivers, so the next getInstance builds everything
 * again.
 */
package com.evletix.italk.talk;

import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.util.Log;

import com.evletix.italk.FWApplication;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.util.CollectionUtil;
import com.evletix.italk.util.ContactCache;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.UriUtils;
import com.evletix.italk.receiver.NetStatusReceiver;
import com.evletix.italk.socket.SocketConnection;
import com.evletix.italk.socket.SocketMessageReceiver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ChatManager {
	private static final String TAG = ChatManager.class.getSimpleName();

	/**
	 * Static, so it outlives release; the constructor creates and prepares it only while it is
	 * still null, so a rebuilt instance keeps the same map.
	 */
	public static HashMap<String, String> friendMap = null;

	/**
	 * Set by getInstance and cleared by release; while it is set, getInstance returns the same
	 * object.
	 */
	private static ChatManager instance = null;
	/**
	 * Static so the receiver is registered once per process; getInstance on an existing instance
	 * never registers a second copy, and release unregisters it and clears the field so a new
	 * instance registers again.
	 */
	private static SocketMessageReceiver socketReceiver = null;// 接受连接消息
	private static NetStatusReceiver netStatusReceiver;
	/**
	 * Filled by reloadFriendLists with rows whose device_type is 0 and group_id is 0.
	 */
	public List<ChatFriend> appFriends = null; // 用户添加的好友
	/**
	 * Filled by reloadFriendLists with rows whose device_type is not 0 and group_id is 0.
	 */
	public List<ChatFriend> deviceFriends = null; // 手表好友
	/**
	 * Every entry is cast to ChatGroup by findGroupById and reloadFriendLists, so only ChatGroup
	 * objects may be added here.
	 */
	public List<ChatFriend> groups = null; // 群组
	/**
	 * Conversation list merged by reloadHistory and ordered by historyComparator through
	 * sortHistoryList.
	 */
	public List<ChatFriend> historyFriends = null;
	public ChatGroup currentGroup = null;// 当前群组
	public ChatFriend currentFriend = null;// 当前好友
	public List<FriendVerification> verifications = null;
	public List<ChatMsg> chatMsgs = null;
	public ChatFriendComparator friendComparator = null;// 联系人比较器

	/**
	 * Receives the combined friend and group list built by notifyFriendsChanged.
	 */
	private FriendManager listCache = null;
	public List<ChatMsg> msgHistory = null;
	private HistoryComparator historyComparator;
	/**
	 * Shared DbManager whose dbHelper the constructor opens and closeDb closes; most methods here
	 * skip database work when dbHelper is null, but several use it directly and need it open.
	 */
	public DbManager dbManager = DbManager.getInstance(FWApplication
			.getAppContext());

	/**
	 * Order matters: the lists are created before the reload calls fill them, and the database is
	 * opened before saveAddressVersion, clearFriends and markSendingAsFailed, which use the helper
	 * without a null check.
	 */
	private ChatManager() {

		if (appFriends == null) {
			appFriends = new ArrayList<ChatFriend>();
		}

		if (deviceFriends == null) {
			deviceFriends = new ArrayList<ChatFriend>();
		}

		if (groups == null) {
			groups = new ArrayList<ChatFriend>();
		}

		if (historyFriends == null) {
			historyFriends = new ArrayList<ChatFriend>();
		}

		if (verifications == null) {
			verifications = new ArrayList<FriendVerification>();
		}

		if (chatMsgs == null) {
			chatMsgs = new ArrayList<ChatMsg>();
		}
		if (friendMap == null) {
			friendMap = new HashMap<String, String>();
			CollectionUtil.prepareMap(friendMap);
		}

		if (msgHistory == null) {
			msgHistory = new ArrayList<ChatMsg>();
		}
		if (this.listCache == null) {
			this.listCache = FriendManager.getInstance();
		}
		historyComparator = new HistoryComparator();
		this.friendComparator = new ChatFriendComparator();
		// 按当前用户打开聊天数据库
		if (this.dbManager.dbHelper == null) {
			// The file name is the user id followed by "chat.db", so each signed-in user gets a
			// separate database; for user 1001 the file is 1001chat.db. A helper that is already
			// open is kept as it is.
			String dbName = UserSession.getInstance().userId + "chat.db";
			this.dbManager.dbHelper = new ChatDatabase(this.dbManager.context,
					dbName);
			this.dbManager.phoneFriendDao = new PhoneFriendDao(this.dbManager.dbHelper.db);
		}

		// Stores 0 as the address version for the current user each time an instance is built;
		// getUnreadTotal reads this same value back.
		this.dbManager.saveAddressVersion(
				UserSession.getInstance().userId.intValue(), 0);

		// Runs before reloadFriendLists below, so the reload reads the friend rows as they stand
		// after this call.
		this.dbManager.clearFriends();

		FWApplication.getInstance().getCacheManager().init();

		// Loads the watches before the lists are rebuilt below.
		WatchManager.getInstance().loadWatches();
		
		// 1.标记已死亡的信息

		markSendingAsFailed();

		// 2.重置列表
		this.reloadFriendLists();
		// Verifications are reloaded after the friend lists and before the history merge; none of
		// these steps depends on the others' in-memory results.
		this.reloadVerifications();
		// 3.重新获取一下history

		reloadHistory();

		// Registered on the application context, so the receiver is not tied to any one screen and
		// stays active until release unregisters it.
		if (socketReceiver == null) {
			socketReceiver = new SocketMessageReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("CONNECT_SUCCESS");
			filter.addAction("MSG_RECEVICE");
			filter.addAction("SEND_SUCCESS");
			filter.addAction("CONNECT_FAIL");
			filter.addAction("DISCONNECT");
			FWApplication.getAppContext().registerReceiver(socketReceiver,
					filter);
		}

		// Listens for connectivity broadcasts for as long as the receiver stays registered;
		// release unregisters it.
		if (netStatusReceiver == null) {
			netStatusReceiver = new NetStatusReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			FWApplication.getAppContext().registerReceiver(netStatusReceiver,
					filter);
		}

		// Automatic reconnect is switched off before the connect call on the same connection
		// object.
		SocketConnection.getInstance(FWApplication.getAppContext()).autoReconnect = false;
		SocketConnection.getInstance(FWApplication.getAppContext()).connect();// 连接socket

	}

	/**
	 * Drops the instance and stops both receivers but leaves the database open; closeDb closes it
	 * separately.
	 */
	public static void release() {
		if (instance != null) {
			instance = null;
		}
		// unregisterReceiver throws if the receiver is not registered, so each receiver is
		// unregistered only while its field is non-null, which holds only between registration and
		// this call.
		if (socketReceiver != null) {
			// 停止接收socket
			FWApplication.getAppContext().unregisterReceiver(socketReceiver);
			socketReceiver = null;
		}
		if (netStatusReceiver != null) {
			FWApplication.getAppContext().unregisterReceiver(netStatusReceiver);
			netStatusReceiver = null;
		}
	}

	/**
	 * The first call does all of the constructor's work on the caller's thread, including database
	 * writes, list reloads and the socket connect.
	 */
	public static ChatManager getInstance() {
		if (instance == null) {
			instance = new ChatManager();
		}
		return instance;
	}

	public static SocketMessageReceiver getSocketReceiver() {
		return socketReceiver;
	}

	/**
	 * 把消息存储在数据库中
	 */
	public final int insertChatMsg(ChatMsg msg) {
		// Writes one tchat row and, if the insert succeeds, records the message time in tsort. It
		// returns the insert result cast to int; a negative result skips the tsort step and is
		// returned unchanged.
		ChatDatabase dbHelper = dbManager.dbHelper;
		ContentValues values = new ContentValues();
		LogUtil.log("italk", "====ChatDbHelper insertChatDataToDataBase==="
				+ msg.toString());
		// The time is stored as a decimal string, and loadChatHistory reads it back with
		// getString.
		values.put("chat_time",
				Long.toString(msg.getDateTime()));
		values.put("chat_type", msg.getMsgType());
		values.put("msg_isrecv", msg.getMsgComeFrom());
		values.put("chat_data", msg.getData());
		values.put("group_id", msg.getGrounpId());
		values.put("user_id", msg.getUserId());
		values.put("msg_state", msg.getMsgState());
		values.put("msg_listener_flag", msg.isMonitor());
		values.put("msg_oper_flag", msg.getMsgOper());
		values.put("msg_device", msg.getDeviceUserid());
		values.put("msg_title", msg.getSysTitle());
		values.put("msg_desc", msg.getDesc());
		values.put("msg_send_state", msg.getMsgSendState());
		long lRet = dbHelper.db.insert("tchat", null,
				values);
		LogUtil.log("italk", "====ChatDbHelper insertChatData ret=" + lRet);
		if (lRet >= 0) {// OK 则更新联系人顺序表
			int friend_userId;
			int group_userId;
			// Group messages are sorted under user_id -1 so each group keeps a single tsort row
			// whoever sent the message. For example, a message in group 12 gives the key (-1, 12),
			// and a direct message from user 1001 with group 0 gives (1001, 0).
			if (msg.getGrounpId() > 0) {
				friend_userId = -1;
				group_userId = msg.getGrounpId();
			} else {
				friend_userId = msg.getUserId();
				group_userId = msg.getGrounpId();
			}
			ContentValues values2 = new ContentValues();
			String where = "user_id=? and group_id=?";
			String whereArgs[] = {
					Integer.toString((int) friend_userId),
					Integer.toString((int) group_userId) };
			// An existing tsort row only has its chat_time moved forward; otherwise a new row with
			// the key and time is inserted. The cursor is closed on both paths.
			Cursor cursor = dbHelper.queryTsort(where, whereArgs);
			if (cursor != null && cursor.moveToNext()) {
				values2.put("chat_time",
						Long.toString(msg.getDateTime()));
				dbHelper.db.update("tsort", values2, where, whereArgs);
				cursor.close();
			} else {
				if (cursor != null) {
					cursor.close();
				}
				values2.put("group_id",
						Integer.toString((int) group_userId));
				values2.put("user_id",
						Integer.toString((int) friend_userId));
				values2.put("chat_time",
						Long.toString(msg.getDateTime()));
				dbHelper.db.insert("tsort", null, values2);
			}
		}
		return (int) lRet;
	}

	// 获取添加好友的消息验证提示的个数，依赖verifications

	public final int countUnpassedVerifications(Integer userId) {
		// Counts only the in-memory list, so the result reflects the database as of the last
		// reloadVerifications; a null userId is logged and gives 0.
		int count = 0;
		if (userId == null) {
			Log.e(TAG, "getVerifivationMsgCountById() userId=" + userId);
			return count;
		}
		for (FriendVerification verification : verifications) {
			if (verification.getVerificationState() == FriendVerification.VERIFICATION_UN_PASS
					&& userId.equals(verification.getUserId())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 在手机好友和手表好友列表中查找联系人
	 * 
	 * @param userId
	 */

	public final ChatFriend findFriendByUserId(int userId) {
		// 1 * 遍历手机联系人列表
		for (ChatFriend friend : appFriends) {
			// Phone friends are searched before watch friends, so a user id present in both lists
			// returns the phone entry; groups are not searched, and null means no match.
			if (friend.getUserId() == userId) {
				return friend;
			}
		}
		// 2 * 遍历手表联系人列表
		for (ChatFriend friend : deviceFriends) {
			if (friend.getUserId() == userId) {
				return friend;
			}
		}
		return null;
	}

	/**
	 * Same search order as findFriendByUserId, matched on the home group id; null when neither
	 * list has it.
	 */
	public final ChatFriend findFriendByHomeGroupId(int grounpId) {
		// 1 * 遍历手机联系人列表
		for (ChatFriend friend : appFriends) {
			if (friend.getHomeGrounpId() == grounpId) {
				return friend;
			}
		}
		// 2 * 遍历手表联系人列表
		for (ChatFriend friend : deviceFriends) {
			if (friend.getHomeGrounpId() == grounpId) {
				return friend;
			}
		}
		return null;
	}

	/**
	 * Builds a new ChatFriend from the database rather than returning an object from the lists.
	 * Only the two ids and the group_username column are filled. The result is null when no helper
	 * is open, no cursor is returned or the cursor has no row.
	 */
	public final ChatFriend loadFriend(int userId, int grounpId) {

		if (dbManager.dbHelper == null) {
			return null;
		}
		// queryFriend takes the group id first and the user id second.
		Cursor cursor = dbManager.dbHelper.queryFriend(grounpId, userId);
		if (cursor == null) {
			Log.i("DbManager", "can not find friend");
			return null;
		}

		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		cursor.getColumnIndex("group_id");
		cursor.getColumnIndex("user_id");

		int nicnameColumn = cursor
				.getColumnIndex("group_username");
		ChatFriend chatFriend = new ChatFriend();
		chatFriend.setUserId(userId);
		chatFriend.setGrounpId(grounpId);
		chatFriend.setNicName(cursor.getString(nicnameColumn));
		cursor.close();
		return chatFriend;
	}

	/**
	 * Returns one page of up to 10 messages, oldest first, skipping the nHistoryidx newest rows by
	 * _id. For example, nHistoryidx 20 gives "limit 20,10", which returns rows 21 to 30 counted
	 * from the newest. The result is null, not an empty list, when no helper is open or the page
	 * has no rows.
	 */
	public final List<ChatMsg> loadChatHistory(int userId, int grounpId,
			int nHistoryidx) {
		if (dbManager.dbHelper == null) {
			return null;
		}
		ChatDatabase dbHelper = dbManager.dbHelper;
		Cursor cursor = null;
		// A direct chat is filtered by both user and group id; a group chat is filtered by group
		// id alone, so every member's messages in that group come back.
		if (grounpId <= 0) {
			String[] whereArgs = { Integer.toString(userId),
					Integer.toString(grounpId), Integer.toString(nHistoryidx),
					Integer.toString(10), };
			cursor = dbHelper.db
					.rawQuery(
							"select * from tchat where user_id=? and group_id=? order by _id desc limit ?,?",
							whereArgs);
		} else {
			String[] whereArgs = { Integer.toString(grounpId),
					Integer.toString(nHistoryidx),
					Integer.toString(10) };
			cursor = dbHelper.db
					.rawQuery(
							"select * from tchat where group_id=? order by _id desc limit ?,?",
							whereArgs);
		}

		if (cursor == null) {
			Log.i("DbManager", "can not find chat histroy");
			return null;
		}

		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}

		List<ChatMsg> list = new ArrayList<ChatMsg>();

		int timeColumn = cursor.getColumnIndex("chat_time");
		int msgIsRecvColumn = cursor.getColumnIndex("msg_isrecv");
		int msgTypeColumn = cursor.getColumnIndex("chat_type");
		int dataColumn = cursor.getColumnIndex("chat_data");
		int msgStateColumn = cursor.getColumnIndex("msg_state");
		int msgSendColumn = cursor
				.getColumnIndex("msg_send_state");
		int msgID = cursor
				.getColumnIndex("_id");
		int msgUserId = cursor
				.getColumnIndex("user_id");
		int msgListenerFlag = cursor
				.getColumnIndex("msg_listener_flag");
		int msgOper = cursor
				.getColumnIndex("msg_oper_flag");
		int msgDevice = cursor
				.getColumnIndex("msg_device");
		int msgSysTile = cursor
				.getColumnIndex("msg_title");
		int msgDesc = cursor.getColumnIndex("msg_desc");
		long msgShowTime = 0;
		do {
			ChatMsg chatmsg = new ChatMsg();
			String data = cursor.getString(dataColumn);
			int msgType = cursor.getInt(msgTypeColumn);
			// 图片和语音的文件不存在时跳过
			if ((msgType == ChatMsg.MSG_TYPE_PIC
					|| msgType == ChatMsg.MSG_TYPE_VOICE)
					&& (!UriUtils.exists(data))) {
				// In a do-while, continue jumps to the moveToNext condition, so the loop still
				// advances; skipped rows count toward the 10, so a page can hold fewer messages or
				// none.
				continue;
			}
			chatmsg.setUserId(cursor.getInt(msgUserId));
			// The group id comes from the argument, not the row.
			chatmsg.setGrounpId(grounpId);
			chatmsg.setMsgId(cursor.getInt(msgID));
			chatmsg.setMsgSendState(cursor.getInt(msgSendColumn));
			chatmsg.setMsgComeFrom(cursor.getInt(msgIsRecvColumn));
			chatmsg.setTime(cursor.getString(timeColumn));
			chatmsg.setMsgType(msgType);
			chatmsg.setData(data);
			chatmsg.setMsgOper(cursor.getInt(msgOper));
			chatmsg.setDeviceUserid(cursor.getInt(msgDevice));
			chatmsg.setMonitor(cursor.getInt(msgListenerFlag) > 0);
			chatmsg.setMsgState(cursor.getInt(msgStateColumn));
			chatmsg.setSysTitle(cursor.getString(msgSysTile));
			chatmsg.setDesc(cursor.getString(msgDesc));
			// Rows arrive newest first, so inserting at index 0 reverses them into oldest-first
			// order.
			list.add(0, chatmsg);
		} while (cursor.moveToNext());
		cursor.close();

		// A message shows its time when it is at least 300 units of getDateTime away from the last
		// message that showed one; msgShowTime starts at 0, so the first message normally shows.
		// For example, times 1000, 1100 and 1400 mark 1000, skip 1100 (gap 100) and mark 1400 (gap
		// 400).
		for (ChatMsg msg : list) {
			long t = Math.abs(msg.getDateTime() - msgShowTime);
			if (t >= 300) {
				msgShowTime = msg.getDateTime();
				msg.setShowTime(true);
			}
		}

		return list;
	}

	/**
	 * Uses dbHelper without a null check, so the database must be open.
	 */
	public final void updateFriendNicName(int userId, int grounpId,
			String nickName) {
		dbManager.dbHelper
				.updateFriendNicName(userId, grounpId, nickName);
	}

	/**
	 * Delegates to dbManager.saveGroupMember with the group id and friend.
	 */
	public final void saveFriend(int grounpId, ChatFriend friend) {
		dbManager.saveGroupMember(grounpId, friend);
	}

	/**
	 * 保存好友验证请求，已存在则更新
	 * 
	 * @param userId
	 * @param verification
	 */
	public final void saveVerification(int userId,
			FriendVerification verification) {
        // Stores the request in tverification keyed by user_id and friend_id: an existing row gets
        // every other column overwritten, otherwise a new row is inserted. The in-memory
        // verifications list is unchanged until reloadVerifications runs.
        if(dbManager.dbHelper == null){
            return;
        }
        if(dbManager.dbHelper.hasVerification(userId, verification.getFriendId())){
            ContentValues values = new ContentValues();
            values.put("nicname", verification.getNicname());
            values.put("verification_msg", verification.getVerificationMsg());
            values.put("verification_state", verification.getVerificationState());
            values.put("user_icon", verification.getIconUrl());
            values.put("device_type", Integer.toString(verification.getDevice_type()));
            values.put("msg_id", Integer.toString(verification.getMsgId()));
            String where = "user_id=? and friend_id=?";
            String whereArgs[] = { Integer.toString((int) userId),
                    Integer.toString(verification.getFriendId()) };
            dbManager.dbHelper.db.update("tverification", values, where, whereArgs);
        }else{
            ContentValues values = new ContentValues();
            values.put("msg_id", verification.getMsgId());
            values.put("user_id", Integer.toString(userId));
            values.put("friend_id", verification.getFriendId());
            values.put("verification_msg", verification.getVerificationMsg());
            values.put("verification_state", verification.getVerificationState());
            values.put("nicname", verification.getNicname());
            values.put("user_icon", verification.getIconUrl());
            values.put("device_type", Integer.toString(verification.getDevice_type()));
            dbManager.dbHelper.db.insert("tverification", null, values);
        }
    }

	/**
	 * Removes the friend from the in-memory lists and then from the database. A device-type-1
	 * friend with a user id and a group id is taken out of both deviceFriends and groups.
	 * Otherwise a group entry leaves groups, and a plain friend leaves appFriends or deviceFriends
	 * depending on whether the device type is 0.
	 */
	public final void removeAppFriend(ChatFriend friend) {
		LogUtil.log("italk", "removeAppFriend  " + friend.getUserId() + "gourp:"
				+ friend.getGrounpId() + " dy:" + friend.getDeviceType());
		if (friend.getUserId() > 0 && friend.getGrounpId() > 0
				&& friend.getDeviceType() == 1) {
			// 1.移除设备的联系人
			deviceFriends.remove(friend);
			// 2.移除在群成员里的信息
			groups.remove(friend);
		} else {
			if (friend.getGrounpId() > 0) {
				LogUtil.log("italk",
						"removeAppFriend mChatGroups remove "
								+ friend.getUserId());
				groups.remove(friend);
			} else {
				if (friend.getDeviceType() == 0) {// 手机好友
					appFriends.remove(friend);
				} else {
					deviceFriends.remove(friend);
				}
			}
		}
		// Removed from the history list whichever branch ran above.
		historyFriends.remove(friend);
		int userId = friend.getUserId();
		int grounpId = friend.getGrounpId();
		if (dbManager.dbHelper != null) {
			if (grounpId <= 0) {
				dbManager.dbHelper.clearFriendData(userId);
				// A user who still belongs to a group keeps a reset record with its nickname
				// cleared; anyone else is deleted outright. In both cases the user's group-0 row
				// and chats are deleted.
				if (dbManager.dbHelper.isGroupMember(userId)) {
					dbManager.dbHelper.resetFriend(userId);
					dbManager.dbHelper.updateFriendNicName(userId, 0, null);
					dbManager.dbHelper.deleteFriendRow(userId, grounpId);
					dbManager.dbHelper.deleteFriendChats(userId, grounpId);
				} else {
					ChatDatabase dbHelper = dbManager.dbHelper;
					LogUtil.log("italk", "deleteFriend  userid=" + userId);
					dbHelper.deleteFriend(userId);
					dbHelper.deleteFriendRow(userId, 0);
					dbHelper.deleteFriendChats(userId, 0);
				}
			} else {
				// A group entry deletes all rows for that group id and the chats stored under this
				// user and group id.
				dbManager.dbHelper.deleteGroupRows(grounpId);
				dbManager.dbHelper.deleteFriendChats(userId, grounpId);
			}
		}
	}

	/**
	 * Matches on group id; an existing entry only takes the new nickname, otherwise the group is
	 * appended. The list is not re-sorted here.
	 */
	public final void addGroup(ChatGroup group) {
		boolean gotIt = false;
		for (ChatFriend friend : groups) {
			if (group.getGrounpId() == friend.getGrounpId()) {
				friend.setNicName(group.getNicName());
				gotIt = true;
				break;
			}
		}
		if (!gotIt) {
			groups.add(group);
		}
	}

	/**
	 * When the user id is the signed-in user's own id, every member row of the group is deleted;
	 * otherwise only that member's tgroupmember row is deleted. In both cases the member is then
	 * removed from the in-memory group, if the group is loaded.
	 */
	public final void removeGroupMember(int grounpId, int userId) {
		if (dbManager.dbHelper != null) {

			if (userId == UserSession.getInstance().userId.intValue()) {// 自已的id
				// 清空群成员
				dbManager.dbHelper.deleteGroupRows(grounpId);
			} else {// 删除某个
				ChatDatabase dbHelper = dbManager.dbHelper;
				String whereArgs[] = { Integer.toString(grounpId),
						Integer.toString(userId) };
				// Locks on the helper object, and if the delete throws, setTransactionSuccessful
				// is never reached, so endTransaction rolls the delete back.
				synchronized (dbHelper) {
					dbHelper.db.beginTransaction();
					try {
						dbHelper.db.delete("tgroupmember",
								"group_id=? and user_id=?", whereArgs);
						dbHelper.db.setTransactionSuccessful();
					} finally {
						dbHelper.db.endTransaction();
					}
				}
			}

		}
		ChatGroup group = this.findGroupById(grounpId);
		if (group != null) {
			group.removeMember(userId);
		}
	}

	/**
	 * Delegates to the helper without a null check, so the database must be open.
	 */
	public final void updateMemberFlag(int grounpId, int useid, int flag) {
		dbManager.dbHelper.updateMemberFlag(grounpId, useid, flag);
	}

	/**
	 * The stored name is updated only while a helper is open, but the in-memory mark name is
	 * updated either way.
	 */
	public final void updateGroupMemberName(int grounpId, int useid,
			String newName) {
		if (this.dbManager.dbHelper != null) {
			LogUtil.log("italk", "updateGroupMemberName ret:"
					+ dbManager.dbHelper.updateGroupUserName(grounpId, useid, newName));
		}
		// and the member the group's screens show
		ChatGroup group = this.findGroupById(grounpId);
		if (group != null && group.getMemberByUserId(useid) != null) {
			group.getMemberByUserId(useid).setMarkName(newName);
		}
	}

	/**
	 * Deletes only the friend's row for its user and group id; clearFriendMessages also deletes
	 * the chats.
	 */
	public final void deleteFriendChat(ChatFriend friend) {
		if (this.dbManager.dbHelper != null) {
			this.dbManager.dbHelper.deleteFriendRow(friend.getUserId(),
					friend.getGrounpId());
		}
	}

	/**
	 * Changes only the stored state and returns the number of rows updated; the in-memory list
	 * keeps the old state until reloadVerifications runs.
	 */
	public final int updateVerificationState(int userId, int fromUserId,
			int verState) {
		ChatDatabase dbHelper = dbManager.dbHelper;
		String where = "user_id=? and friend_id=?";
		String whereArgs[] = { Integer.toString((int) userId),
				Integer.toString((int) fromUserId) };

		ContentValues values = new ContentValues();
		values.put("verification_state", verState);
		int ret = dbHelper.db.update(
				"tverification", values, where,
				whereArgs);
		return ret;
	}

	/**
	 * Matches on group id and casts the entry to ChatGroup; null when no group matches.
	 */
	public final ChatGroup findGroupById(int grounpId) {
		for (ChatFriend friend : groups) {
			if (friend.getGrounpId() == grounpId) {
				return (ChatGroup) friend;
			}
		}
		return null;
	}

	/**
	 * The userId argument is matched against group_id in tgroup, and the flag is stored as a
	 * string.
	 */
	public final void updateGroupEndFlag(int userId, int flag) {
		ChatDatabase dbHelper = dbManager.dbHelper;
		ContentValues values = new ContentValues();
		String where = "group_id=?";
		String whereArgs[] = { Integer.toString(userId) };
		values.put("group_endflag", Integer.toString(flag));
		dbHelper.db.update("tgroup", values, where,
				whereArgs);
	}

	/**
	 * Clears the cached last message even when no database is open; the chats and the friend row
	 * are deleted only while one is.
	 */
	public final void clearFriendMessages(ChatFriend friend) {
		friend.setLastMsg(null);
		if (this.dbManager.dbHelper != null) {
			dbManager.dbHelper.deleteFriendChats(friend.getUserId(),
					friend.getGrounpId());
			dbManager.dbHelper.deleteFriendRow(friend.getUserId(),
					friend.getGrounpId());
		}
	}

	/**
	 * The userId argument is matched against group_id; returns the number of tgroup rows updated.
	 */
	public final int updateGroupNicnameType(int userId, int type) {
		ChatDatabase dbHelper = dbManager.dbHelper;
		ContentValues values = new ContentValues();
		String where = "group_id=?";
		String whereArgs[] = { Integer.toString(userId) };
		values.put("show_nicname",
				Integer.toString(type));
		int ret = dbHelper.db.update("tgroup", values,
				where, whereArgs);
		return ret;
	}

	/**
	 * Clearing the field makes the null-checking methods here skip their database work, and a
	 * newly built instance opens the database again.
	 */
	public final void closeDb() {
		if (dbManager.dbHelper != null) {
			dbManager.dbHelper.close();
			dbManager.dbHelper = null;
		}
	}

	/**
	 * Becomes null when no loaded group has this id.
	 */
	public final void setCurrentGroup(int grounpId) {
		this.currentGroup = this.findGroupById(grounpId);
	}

	public final void removeFriendRecord(ChatFriend friend) {
		if (this.dbManager.dbHelper != null) {
			dbManager.dbHelper.removeFriend(friend);
		}
	}

	/**
	 * Reads msg_unread_count from the tfriends row for this user and group; 0 when there is no
	 * such row. The helper must be open.
	 */
	public final int getUnreadCount(int userId, int grounpId) {
		int nCount = 0;
		ChatDatabase dbHelper = dbManager.dbHelper;
		String where = "user_id=? and group_id=?";
		String whereArgs[] = { Integer.toString((int) userId),
				Integer.toString(grounpId) };
		String str = "select msg_unread_count from tfriends where "
				+ where;
		Cursor c = dbHelper.db.rawQuery(str, whereArgs);
		if (c != null) {
			if (c.moveToNext()) {
				nCount = c.getInt(c
						.getColumnIndex("msg_unread_count"));
			}
			c.close();
		}
		return nCount;
	}

	/**
	 * 从数据库重新加载手机好友、手表好友和群组列表
	 */

	public final void reloadFriendLists() {

		// Rebuilds the three lists in place, so other holders of these list objects see the new
		// content. Each list is cleared first, so it stays empty when no database is open. For
		// each list, rows are loaded, passed to ContactCache.load and then sorted with
		// friendComparator.
		this.appFriends.clear();
		if (dbManager.dbHelper != null) {
			Cursor cursor = dbManager.dbHelper.queryFriendUserIds();
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
				} else {
					do {
						int friendUserId = cursor.getInt(cursor
								.getColumnIndex("user_id"));
						dbManager.loadFriends(this.appFriends,
								"device_type=? and group_id=? and user_id=?",
								new String[] { Integer.toString(0),
										Integer.toString(0),
										Integer.toString(friendUserId) });
					} while (cursor.moveToNext());
					cursor.close();
				}
			}
		}
		ContactCache.load(this.appFriends);
		Collections.sort(appFriends, friendComparator);

		// Walks the same user ids as the pass above, but keeps rows with a non-zero device type.
		deviceFriends.clear();// 从用户表当中自动拉取一个手表列表

		if (dbManager.dbHelper != null) {
			Cursor cursor = dbManager.dbHelper.queryFriendUserIds();
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
				} else {
					do {
						int friendUserId = cursor.getInt(cursor
								.getColumnIndex("user_id"));
						dbManager.loadFriends(this.deviceFriends,
								"device_type<>? and group_id=? and user_id=?",
								new String[] { Integer.toString(0),
										Integer.toString(0),
										Integer.toString(friendUserId) });
					} while (cursor.moveToNext());
					cursor.close();
				}
			}
		}
		ContactCache.load(this.deviceFriends);
		Collections.sort(deviceFriends, friendComparator);

		// Group rows are the ones stored with user_id -1, the same key insertChatMsg uses for
		// groups in tsort.
		this.groups.clear();

		if (dbManager.dbHelper != null) {
			Cursor cursor = dbManager.dbHelper.queryGroups();
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
				} else {
					// Each cursor row's extra columns go to the list entry at groupIndex, which
					// relies on each loadFriends call appending one group in cursor order; the
					// index advances only while the list is non-empty.
					int groupIndex = 0;
					do {
						dbManager.loadFriends(this.groups,
								"group_id=? and user_id=?",
								new String[] {
										Integer.toString(cursor.getInt(cursor
												.getColumnIndex("group_id"))),
										Integer.toString(-1) });
						if (this.groups != null && this.groups.size() > 0) {
							ChatGroup group = (ChatGroup) this.groups
									.get(groupIndex);
							group.setShowNicnameType(cursor.getInt(cursor
									.getColumnIndex("show_nicname")));
							group.setVersion(cursor.getInt(cursor
									.getColumnIndex("version")));
							group.setGroupType(cursor.getInt(cursor
									.getColumnIndex("group_type")));
							group.setEndTime(cursor.getInt(cursor
									.getColumnIndex("group_endtime")));
							group.setEndFlag(cursor.getInt(cursor
									.getColumnIndex("group_endflag")));
							groupIndex++;
						}
					} while (cursor.moveToNext());
					cursor.close();
				}
			}
		}
		ContactCache.load(this.groups);

		Collections.sort(groups, friendComparator);

		LogUtil.log("italk", " resetGroupList =" + groups.size());

		// Each loaded member that is also a phone or watch friend is replaced by the friend list's
		// own object, so a change made through one list shows in the other. Replaced members move
		// to the end: members [A, B, C] with B a known friend become [A, C, B]. Removal happens
		// after the loop because removing while iterating would throw
		// ConcurrentModificationException.
		for (ChatFriend groupFriend : this.groups) {
			ChatGroup group = (ChatGroup) groupFriend;

			this.dbManager.fillGroup(group);

			// 用好友列表中的对象替换群成员
			List<ChatFriend> newerMemberList = new ArrayList<ChatFriend>();
			List<ChatFriend> staledMemberList = new ArrayList<ChatFriend>();
			List<ChatFriend> members = group.getMembers();
			for (ChatFriend member : members) {
				ChatFriend gotFriend = this.findFriendByUserId(member
						.getUserId());
				if (gotFriend != null) {
					newerMemberList.add(gotFriend);
					staledMemberList.add(member);

				}
			}
			for (ChatFriend staledMember : staledMemberList) {
				members.remove(staledMember);
			}

			members.addAll(newerMemberList);

		}

		// Logs each group's end time and changes nothing.
		for (ChatFriend groupfriend : groups) {
			LogUtil.log("italk",
					"resetGroupList endtime:" + ((ChatGroup) groupfriend).getEndTime());
		}

	}

	/**
	 * Looks only in the phone and watch friend lists, so the value is null when the user is in
	 * neither.
	 */
	public final void setCurrentFriend(int userId) {
		ChatFriend friend = findFriendByUserId(userId);
		this.currentFriend = friend;
	}

	/**
	 * Returns the address version stored for this id; the constructor stores 0 for the current
	 * user's id.
	 */
	public final int getUnreadTotal(int grounpId) {
		return this.dbManager.getAddressVersion(grounpId);
	}

	public final void sortHistoryList() {
		Collections.sort(historyFriends, this.historyComparator);
	}

	/**
	 * 通知指定UserID的好友列表数据更新。
	 * 
	 * @param userid
	 */
	public final void notifyFriendsChanged(int userid) {
		// Gathers, in this order, the watch's phone friends, its watch friends and its groups for
		// the given user, skipping any null result. It hands the combined list to listCache; the
		// manager's own lists are not touched.
		List<ChatFriend> friends = new ArrayList<ChatFriend>();
		List<ChatFriend> phoneFriends = dbManager.getWatchPhoneFriends(userid);
		if (phoneFriends != null) {
			friends.addAll(phoneFriends);
		}
		List<ChatFriend> watchFriends = dbManager.getWatchFriends(userid);
		if (watchFriends != null) {
			friends.addAll(watchFriends);
		}
		List<ChatGroup> groupList = this.dbManager.getWatchGroups(userid);
		List<ChatFriend> allFriends = new ArrayList<ChatFriend>();
		allFriends.addAll(friends);
		if (groupList != null) {
			allFriends.addAll(groupList);
		}
		listCache.notifyChanged(userid, allFriends);
	}

	/**
	 * Returns dbManager.getGroupVersion for the message id and user id.
	 */
	public final int queryFriendState(int socketMessageId, int userId) {
		return dbManager.getGroupVersion(socketMessageId, userId);
	}

	/**
	 * Sorts the friend and group lists; the history list is sorted only through sortHistoryList.
	 */
	public final void sortAllLists() {
		Collections.sort(appFriends, friendComparator);
		Collections.sort(deviceFriends, friendComparator);
		Collections.sort(groups, friendComparator);
	}

	/**
	 * The remove inside the for-each is followed at once by break, so the iterator is never
	 * advanced after the change. The group's rows are deleted even when no loaded group has this
	 * id.
	 */
	public final void removeGroup(int grounpId) {
		for (ChatFriend friend : groups) {
			if (friend.getGrounpId() == grounpId) {
				historyFriends.remove(friend);
				clearFriendMessages(friend);
				groups.remove(friend);
				break;
			}
		}
		if (dbManager.dbHelper != null) {
			dbManager.dbHelper.deleteGroupRows(grounpId);
		}

	}

	/**
	 * Sets the send state of the single tchat row with this _id and returns the number of rows
	 * updated.
	 */
	public final int updateMsgSendState(int nMsgId, int nFlag) {
		ChatDatabase dbHelper = dbManager.dbHelper;
		ContentValues values = new ContentValues();
		String where = "_id=?";
		String whereArgs[] = { Integer.toString(nMsgId) };
		values.put("msg_send_state", nFlag);
		int ret = dbHelper.db.update("tchat", values,
				where, whereArgs);
		return ret;
	}

	public final void sortGroups() {
		Collections.sort(groups, friendComparator);
	}

	/**
	 * Unlike removeGroup, this leaves history entries and stored chats alone and deletes through
	 * dbManager.deleteFriend with user id -1.
	 */
	public final void removeGroupById(int nGroupId) {
		for (ChatFriend friend : groups) {
			if (friend.getGrounpId() == nGroupId) {
				groups.remove(friend);
				break;
			}
		}
		dbManager.deleteFriend(-1, nGroupId);

	}

	/**
	 * Reads every stored request, for all users, ordered by msg_id from highest to lowest, into a
	 * local list, then swaps that list into verifications. The in-memory list ends up empty when
	 * there is no helper or the table is empty.
	 */
	public final void reloadVerifications() {
		List<FriendVerification> list = null;
		if (dbManager.dbHelper != null) {
			Cursor cursor = dbManager.dbHelper.db.rawQuery(
					"select * from tverification order by msg_id desc", null);
			if (cursor != null && !cursor.moveToFirst()) {
				cursor.close();
				cursor = null;
			}
			if (cursor != null) {
				list = new ArrayList<FriendVerification>();
				int msgIdColumn = cursor.getColumnIndex("msg_id");
				int userIdColumn = cursor.getColumnIndex("user_id");
				int friendIdColumn = cursor.getColumnIndex("friend_id");
				int nicnameColumn = cursor.getColumnIndex("nicname");
				int iconColumn = cursor.getColumnIndex("user_icon");
				int msgColumn = cursor.getColumnIndex("verification_msg");
				int stateColumn = cursor.getColumnIndex("verification_state");
				int deviceTypeColumn = cursor.getColumnIndex("device_type");
				do {
					FriendVerification verification = new FriendVerification();
					verification.setIconUrl(cursor.getString(iconColumn));
					verification.setNicname(cursor.getString(nicnameColumn));
					verification.setUserId(cursor.getInt(userIdColumn));
					verification.setFriendId(cursor.getInt(friendIdColumn));
					verification.setVerificationMsg(cursor.getString(msgColumn));
					verification.setVerificationState(cursor.getInt(stateColumn));
					verification.setDevice_type(cursor.getInt(deviceTypeColumn));
					verification.setMsgId(cursor.getInt(msgIdColumn));
					list.add(verification);
				} while (cursor.moveToNext());
				cursor.close();
			}
		}
		verifications.clear();
		if (list != null) {
			verifications.addAll(list);
		}

	}

	/**
	 * Merges stored history into historyFriends without removing anything. A loaded entry is
	 * matched to an existing one by group id alone. A match gets a fresh unread count from
	 * tfriends plus the loaded time and last message; anything unmatched is appended. Sorting
	 * happens only when loadMsgHistory returns true.
	 */
	public final void reloadHistory() {
		List<ChatFriend> list = new ArrayList<ChatFriend>();
		if (dbManager.loadMsgHistory(list)) {
			LogUtil.log("italk", "resetHistoryList:" + list.size());
			for (ChatFriend history_temp : list) {
				boolean bFound = false;
				for (ChatFriend friend : historyFriends) {
					if (history_temp.getGrounpId() == friend.getGrounpId()) {
						bFound = true;
						friend.setUnreadMsgCount(getUnreadCount(
								history_temp.getUserId(),
								history_temp.getGrounpId()));
						friend.setLastChatTime(Long.toString(history_temp
								.getChatTime()));
						friend.setLastMsg(history_temp.getLastMsg());
						break;
					}
				}
				if (!bFound) {
					historyFriends.add(history_temp);
				}
			}
			sortHistoryList();
		}

	}

	/**
	 * Deletes this user's group-0 friend data through dbManager and the user's rows in four other
	 * tables; the helper must be open.
	 */
	public final void clearUserData(int nUserId) {
		dbManager.deleteFriend(nUserId, 0);
		dbManager.dbHelper.db.delete("taddressversion", "user_id=?",
				new String[] { Integer.toString(nUserId) });
		dbManager.dbHelper.db.delete("twatchfriends", "user_id=?",
				new String[] { Integer.toString(nUserId) });
		dbManager.dbHelper.db.delete("twacthfriendsmsg", "user_id=?",
				new String[] { Integer.toString(nUserId) });

		dbManager.dbHelper.db.delete("twatchphonefriends", "user_id=?",
				new String[] { Integer.toString(nUserId) });
	}

	/**
	 * A message still marked as sending from an earlier run is marked as failed, and the number of
	 * rows changed is returned. The constructor calls this after opening the database, which this
	 * method uses without a null check.
	 */
	public final int markSendingAsFailed() {
		ChatDatabase dbHelper = dbManager.dbHelper;
		ContentValues values = new ContentValues();
		String where = "msg_send_state=?";
		String whereArgs[] = { Integer
				.toString(ChatMsg.MSG_SEND_STATE_SENDING) };
		values.put("msg_send_state",
				ChatMsg.MSG_SEND_STATE_FAIL);
		int ret = dbHelper.db.update("tchat", values,
				where, whereArgs);
		return ret;
	}

}
