/*
 * Builds one outgoing request packet per call and passes it to the shared
 * SocketConnection.connection. Nothing here creates that connection, so it must already exist.
 * Most senders follow the same path: check the connection, check AppConfig.isNetworkAvailable(),
 * build a packet from ITalkNetBaseStruct or WatchChatNetBaseStruct, copy the arguments into its
 * fields, then call send at most once. Several methods also cap the length of optional strings and
 * return false before send when a cap is exceeded. Beyond the arguments, the only inputs are the
 * static context, fixed constants and values read from the UserSession singleton.
 */
package com.evletix.italk.socket;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.evletix.italk.data.RailData;
import com.evletix.italk.data.api.NoDisturbInfo;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.talk.ChatMsg;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.LogUtil;
import com.elnolin.italk.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that each build one request packet and hand it to SocketConnection.connection. Every
 * boolean method returns false without sending when the connection is null or its network check
 * fails. True means only that the packet was passed to send, not that the peer received or
 * answered it.
 */
public final class SocketSender {
	/**
	 * Static and public, so it is shared by every caller and can be overwritten from anywhere. It
	 * holds whichever Context was passed to setContext most recently.
	 */
	public static Context context = null;

	/**
	 * Replaces the shared context for all later users of this class. Passing null is accepted and
	 * simply clears it.
	 */
	public static void setContext(Context context) {
		SocketSender.context = context;
	}

	/**
	 * 发送心跳包
	 */
	public static boolean sendHeartbeat() {
		// Unlike the other senders there is no network check here, so a heartbeat is handed to the
		// connection whenever one exists.
		if (SocketConnection.connection == null) {
			return false;
		} else {
			// The HeartReq gets no fields set here, so whatever it sends comes from its own
			// defaults.
			ITalkNetBaseStruct.HeartReq heartbeatpkt = new ITalkNetBaseStruct.HeartReq();
			SocketConnection.connection.send(heartbeatpkt);
			return true;
		}
	}

	/**
	 * 手机端获取手表实时状态和数据
	 */
	public static boolean sendUserState(int userId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		// This check runs only after the null check. A missing connection therefore returns false
		// before connectivity is queried, and both failures look the same to the caller.
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Only userId is filled in, so the request identifies just the asking user. The returned
		// true says nothing about the state that comes back.
		ITalkNetBaseStruct.DeviceItemListReq deviceStatusReqPackage = new ITalkNetBaseStruct.DeviceItemListReq();
		deviceStatusReqPackage.userId = userId;
		SocketConnection.connection.send(deviceStatusReqPackage);
		return true;
	}

	/**
	 * Sends an UploadAppGpsReq. Latitude comes before longitude in the parameters, and both
	 * doubles are copied unchanged with no range check.
	 */
	public static boolean sendLocation(int userId, double latitude,
			double longitude) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.UploadAppGpsReq UploadAppGpsReq = new ITalkNetBaseStruct.UploadAppGpsReq();
		UploadAppGpsReq.userId = userId;
		UploadAppGpsReq.longitude = longitude;
		UploadAppGpsReq.latitude = latitude;
		// coordType is the same constant on every call, so callers cannot choose a different
		// coordinate type through this method.
		UploadAppGpsReq.coordType = 1;
		SocketConnection.connection.send(UploadAppGpsReq);
		return true;
	}

	/**
	 * Builds a SearchNearUserReq. radius is copied into range as given, with no check for zero or
	 * negative values.
	 */
	public static boolean sendLocationRange(int userId, double latitude,
			double longitude, int radius) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.SearchNearUserReq SearchNearUserReq = new ITalkNetBaseStruct.SearchNearUserReq();
		SearchNearUserReq.userId = userId;
		SearchNearUserReq.longitude = longitude;
		SearchNearUserReq.latitude = latitude;
		SearchNearUserReq.range = radius;
		SocketConnection.connection.send(SearchNearUserReq);
		return true;
	}

	/**
	 * Builds an AgreeAddFriendReq from userId and targetUserId, which goes into friendId.
	 */
	public static boolean sendUserPair(int userId, int targetUserId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.AgreeAddFriendReq pkt = new ITalkNetBaseStruct.AgreeAddFriendReq();
		pkt.userId = userId;
		pkt.friendId = targetUserId;
		// result is always set to 1 here, so this method can only send that one outcome.
		pkt.result = 1;
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * Builds a DelGroupMemberReq. The parameter order (userId, targetUserId, groupId) differs from
	 * the order the fields are filled, and targetUserId ends up in memberId.
	 */
	public static boolean sendTripleIds(int userId, int targetUserId, int groupId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.DelGroupMemberReq pkt = new ITalkNetBaseStruct.DelGroupMemberReq();
		pkt.userId = userId;
		pkt.groupId = groupId;
		pkt.memberId = targetUserId;
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * Builds a DevicePathReq for one device over a time span. startTime and endTime are copied as
	 * given, and nothing checks that the start comes before the end.
	 */
	public static boolean sendQuadIds(int userId, int deviceId, int startTime, int endTime) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.DevicePathReq pkt = new ITalkNetBaseStruct.DevicePathReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.startTime = startTime;
		pkt.endTime = endTime;
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * Builds a NoDisturbOperReq. noDisturbInfo is stored by reference without a null check, so a
	 * null argument reaches the packet as is.
	 */
	public static boolean sendNoDisturb(int userId, int deviceId, int operType,
			NoDisturbInfo noDisturbInfo) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.NoDisturbOperReq pkt = new ITalkNetBaseStruct.NoDisturbOperReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.operType = operType;
		pkt.info = noDisturbInfo;
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * Builds a RailOperReq, with bindType going into operType.
	 */
	public static boolean sendRecordData(int userId, int deviceId, int bindType,
			RailData railData) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.RailOperReq pkt = new ITalkNetBaseStruct.RailOperReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.operType = bindType;
		// When railData is null, railInfo keeps the packet's own default instead of being set to
		// null.
		if (railData != null) {
			pkt.railInfo = railData;
		}
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * Builds an UpdateMemberNoteReq. speakClass goes into groupId, targetUserId into memberId and
	 * speakName into note. Unlike most string fields in this class, note gets no length cap or
	 * emptiness check.
	 */
	public static boolean sendStringField(int userId, int speakClass, int targetUserId,
			String speakName) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.UpdateMemberNoteReq pkt = new ITalkNetBaseStruct.UpdateMemberNoteReq();
		pkt.userId = userId;
		pkt.groupId = speakClass;
		pkt.memberId = targetUserId;
		pkt.note = speakName;
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * Builds a ControlWatchAddAppFriendReq. The packet is created and partly filled before the
	 * string checks, but an over-long string returns false before send, so nothing is transmitted
	 * in that case.
	 */
	public static boolean sendWatchAddAppFriend(int appUserId, int wacthUserId,
			int applicantId, String applicantPhone, String applicantName,
			String verifyMsg, String watchPinyin, String applicantPinyin) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		WatchChatNetBaseStruct.ControlWatchAddAppFriendReq pkt = new WatchChatNetBaseStruct.ControlWatchAddAppFriendReq();
		pkt.appUserId = appUserId;
		pkt.wacthUserId = wacthUserId;
		pkt.friendUserId = applicantId;
		// Each optional string follows the same rule: null or empty leaves the field unset, a
		// value over its cap aborts, anything else is copied. The caps are 16 for the phone, 32
		// for the name and 64 for verifyMsg. For example, a 16-character phone number is accepted
		// and a 17-character one returns false.
		if (!TextUtils.isEmpty(applicantPhone)
				&& applicantPhone.length() > 16) {
			return false;
		} else if (!TextUtils.isEmpty(applicantPhone)) {
			pkt.phoneNum = applicantPhone;
		}
		if (!TextUtils.isEmpty(applicantName) && applicantName.length() > 32) {
			return false;
		} else if (!TextUtils.isEmpty(applicantName)) {
			pkt.markname = applicantName;
		}
		if (!TextUtils.isEmpty(verifyMsg) && verifyMsg.length() > 64) {
			return false;
		} else if (!TextUtils.isEmpty(verifyMsg)) {
			pkt.verifyMsg = verifyMsg;
		}
		// The two pinyin strings are copied without any length or null check, unlike the three
		// fields above.
		pkt.watchPinYin = watchPinyin;
		pkt.friendPinYin = applicantPinyin;
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * 发送头像的图片
	 * 
	 * @param loginId
	 * @param picId
	 * @param bitmap
	 */
	public static boolean uploadAvatar(int loginId, int picId, Bitmap bitmap) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// picId is stored in the packet's deviceId field.
		ITalkNetBaseStruct.UploadHeadImgReq uploadHeadImgReqPackage = new ITalkNetBaseStruct.UploadHeadImgReq();
		uploadHeadImgReqPackage.userId = loginId;
		uploadHeadImgReqPackage.deviceId = picId;
		// The bitmap is JPEG-encoded at quality 100 into memory, and the whole byte array is
		// placed in the packet. The payload therefore grows with image size. bitmap must not be
		// null, because compress is called on it directly.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		uploadHeadImgReqPackage.imageData = baos.toByteArray();
		SocketConnection.connection.send(uploadHeadImgReqPackage);
		return true;
	}

	/**
	 * Builds an UpdateFriendReq, with loginId going into friendId.
	 */
	public static boolean sendNameUpdate(int userId, int loginId,
			String friendNote) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.UpdateFriendReq pkt = new ITalkNetBaseStruct.UpdateFriendReq();
		pkt.userId = userId;
		pkt.friendId = loginId;
		// The note is capped at 32 characters. A 33-character note returns false, and a null or
		// empty note sends the request with note left at its default.
		if (!TextUtils.isEmpty(friendNote) && friendNote.length() > 32) {
			return false;
		} else if (!TextUtils.isEmpty(friendNote)) {
			pkt.note = friendNote;
		}
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * Builds an UpdateDeviceInfoReq. userId goes into appUserId and loginId into userId. gender is
	 * stored as sexy and age as grade. No field is validated.
	 */
	public static boolean sendUpdateDeviceInfo(int userId, int loginId,
			String nickName, int gender, int birthDay, int age, int height,
			int weight) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.UpdateDeviceInfoReq updateDeviceInfoReqPackage = new ITalkNetBaseStruct.UpdateDeviceInfoReq();
		updateDeviceInfoReqPackage.appUserId = userId;
		updateDeviceInfoReqPackage.userId = loginId;
		updateDeviceInfoReqPackage.nickname = nickName;
		updateDeviceInfoReqPackage.sexy = gender;
		updateDeviceInfoReqPackage.birthday = birthDay;
		updateDeviceInfoReqPackage.grade = age;
		updateDeviceInfoReqPackage.height = height;
		updateDeviceInfoReqPackage.weight = weight;
		// The whole packet is logged through toString before sending, so every field value appears
		// in the debug log.
		Log.d("italk2", "sendUpdateDeviceInfoReqPackage UpdateDeviceInfoReq: "
				+ updateDeviceInfoReqPackage.toString());
		SocketConnection.connection.send(updateDeviceInfoReqPackage);
		return true;
	}

	/**
	 * 发送加好友的消息包
	 * 
	 * @param userId
	 * @param targetUserId
	 * @param nickName
	 * @param msg
	 * @param mobileno
	 */

	public static boolean sendUserInfo(int userId, int targetUserId,
			String nickName, String msg, String mobileno) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.AddFriendReq pkt = new ITalkNetBaseStruct.AddFriendReq();
		pkt.userId = userId;
		pkt.friendId = targetUserId;
		String sMarkName = null;

		if (!TextUtils.isEmpty(sMarkName) && sMarkName.length() > 32) {
			return false;
		} else if (!TextUtils.isEmpty(sMarkName)) {
			pkt.remark = sMarkName;
		}

		// nickName carries the verification message and allows up to 64 characters, twice the 32
		// used for names elsewhere in this class; longer values abort the request.
		if (!TextUtils.isEmpty(nickName) && nickName.length() > 64) {
			return false;
		} else if (!TextUtils.isEmpty(nickName)) {
			pkt.message = nickName;
		}

		// msg and mobileno are copied without length checks and may be null.
		pkt.nickname = msg;
		pkt.phone = mobileno;
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * Builds a ControlWatchAddPhoneFriendReq, which carries a list of applicant entries.
	 */
	public static boolean sendAddPhoneFriends(int appUserId, int wacthUserId,
			ArrayList<ITalkNetBaseStruct.ApplicantMessage> applicants) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		WatchChatNetBaseStruct.ControlWatchAddPhoneFriendReq pkt = new WatchChatNetBaseStruct.ControlWatchAddPhoneFriendReq();
		pkt.appUserId = appUserId;
		pkt.wacthUserId = wacthUserId;
		// The entries are appended to the list the packet already holds, not used to replace it.
		// applicants must not be null, because addAll would throw. An empty list leaves the
		// packet's list unchanged.
		pkt.applicants.addAll(applicants);
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * Builds an AddGroupMemberReq for one group from a list of member ids.
	 */
	public static boolean sendIdList(int userId, int groupId,
			List<Integer> targetIds) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.AddGroupMemberReq pkt = new ITalkNetBaseStruct.AddGroupMemberReq();
		pkt.userId = userId;
		pkt.groupId = groupId;
		// targetIds must not be null, since size() is called on it. An empty list leaves memberIds
		// at the packet's default instead of assigning an empty list. The caller's list object
		// itself is stored, so later changes to it before sending reach the packet.
		if (targetIds.size() > 0) {
			pkt.memberIds = targetIds;
		}
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * 发送指令
	 * 
	 * @param userId
	 * @param watchId
	 * @param cmd
	 * @return发送成功true，发送失败false
	 */
	public static boolean sendCmd(int userId, int watchId, short cmd) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// cmd is a short and goes into the packet unchanged. This method does no range checking.
		ITalkNetBaseStruct.CommandReq commandReqPackage = new ITalkNetBaseStruct.CommandReq();
		commandReqPackage.cmd = cmd;
		commandReqPackage.userId = userId;
		commandReqPackage.watchId = watchId;
		SocketConnection.connection.send(commandReqPackage);
		// The log line is written only after send returns, and only when the method gets this far.
		// A false return leaves no log entry.
		LogUtil.log("italk", "sendCmdPackage userid:" + userId + " touserid:"
				+ watchId + " cmdid" + cmd);
		return true;
	}

	/**
	 * 发送搜索用户的包
	 * 
	 * @param userId
	 * @param keyword
	 */
	public static boolean sendClientCmd(int userId, String keyword) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a SearchUserReq with searchType fixed at 0.
		ITalkNetBaseStruct.SearchUserReq SearchUserPkt = new ITalkNetBaseStruct.SearchUserReq();
		SearchUserPkt.userId = userId;
		SearchUserPkt.searchType = 0;
		// The keyword is capped at 32 characters. An over-long keyword returns false without
		// sending, and an empty keyword sends the search with keyword left at its default.
		if (!TextUtils.isEmpty(keyword) && keyword.length() > 32) {
			return false;
		} else if (!TextUtils.isEmpty(keyword)) {
			SearchUserPkt.keyword = keyword;
		}
		SocketConnection.connection.send(SearchUserPkt);
		return true;
	}

	/**
	 * 发送登录的注册包
	 * 
	 * @param userId
	 */
	public static boolean sendRegister(int userId, String imeiCode,
			int deviceType) {
		if (SocketConnection.connection == null) {
			// This is the only sender that logs when the connection is missing.
			LogUtil.log("italk", "====SocketConnectManger.manager null====");
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.BindDeviceReq bindDeviceReqPackage = new ITalkNetBaseStruct.BindDeviceReq();
		bindDeviceReqPackage.userId = userId;
		bindDeviceReqPackage.deviceId = imeiCode;
		// deviceName and bindCode are read from the UserSession singleton at call time, so they
		// must be populated before this runs. imeiCode goes into deviceId as a string.
		bindDeviceReqPackage.deviceName = UserSession.getInstance().account;
		bindDeviceReqPackage.bindCode = UserSession.getInstance().deviceToken; // 手机设备token
		bindDeviceReqPackage.deviceType = deviceType;
		SocketConnection.connection.send(bindDeviceReqPackage);
		return true;
	}

	public static boolean sendCreateGroup(int userId, String groupName,
			int groupType, List<Integer> memberList, int validTime, boolean deviceDefault) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a CreateGroupReq. validTime is stored as maxMembers and deviceDefault as
		// isPublic.
		ITalkNetBaseStruct.CreateGroupReq CreateGroupReq = new ITalkNetBaseStruct.CreateGroupReq();
		CreateGroupReq.userId = userId;
		// A group name over 32 characters returns false. Because this check runs before the member
		// list is touched, a long name with a null memberList still returns false instead of
		// throwing.
		if (!TextUtils.isEmpty(groupName) && groupName.length() > 32) {
			return false;
		} else if (!TextUtils.isEmpty(groupName)) {
			CreateGroupReq.groupName = groupName;
		}
		CreateGroupReq.groupType = groupType;
		// memberList must not be null, since size() is called on it. An empty list leaves
		// memberIds at its default, and a non-empty list is stored by reference.
		if (memberList.size() > 0) {
			CreateGroupReq.memberIds = memberList;
		}
		// The values are logged before they are assigned, so the log shows what the caller passed
		// even though send happens later.
		LogUtil.log("italk", "sendCreateGroupReqPackage validtime:" + validTime
				+ " devicedefault:" + deviceDefault);
		CreateGroupReq.maxMembers = validTime;
		CreateGroupReq.isPublic = deviceDefault;
		SocketConnection.connection.send(CreateGroupReq);
		return true;
	}

	/**
	 * 发送聊天的消息到手表
	 * 
	 * @param msg
	 */
	public static boolean sendChatMsg(ChatMsg msg) {
		// A null msg is rejected together with a missing connection, so the ChatMsgNotify never
		// wraps a null message.
		if (SocketConnection.connection == null || msg == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.ChatMsgNotify chatMsgNotify = new ITalkNetBaseStruct.ChatMsgNotify();
		// The ChatMsg object is stored by reference. Changes made to it before the connection
		// serializes the packet would reach the packet.
		chatMsgNotify.msg = msg;
		SocketConnection.connection.send(chatMsgNotify);
		return true;
	}

	/**
	 * 发送心跳包
	 */
	public static void sendKeepAliveReq() {
		// This check is stricter than sendHeartbeat's: it also requires isConnected() and an
		// available network. It returns nothing, so callers cannot tell whether a HeartReq was
		// sent.
		if (SocketConnection.connection != null
				&& SocketConnection.connection.isConnected() && AppConfig.isNetworkAvailable()) {
			ITalkNetBaseStruct.HeartReq KeepAliveReqPackage = new ITalkNetBaseStruct.HeartReq();
			SocketConnection.connection.send(KeepAliveReqPackage);
		}
	}

	public static boolean sendSingleId(int userId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a MessageListReq that carries only userId.
		ITalkNetBaseStruct.MessageListReq MessageListReq = new ITalkNetBaseStruct.MessageListReq();
		MessageListReq.userId = userId;
		SocketConnection.connection.send(MessageListReq);
		return true;
	}

	public static boolean sendReversedPair(int userId, int targetUserId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DelFriendReq. friendId is set before userId, but this order has no effect since
		// both are plain fields.
		ITalkNetBaseStruct.DelFriendReq pkt = new ITalkNetBaseStruct.DelFriendReq();
		pkt.friendId = targetUserId;
		pkt.userId = userId;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendTripleValue(int userId, int deviceId,
			int master) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a ResetDeviceMasterReq, with master going into masterId.
		ITalkNetBaseStruct.ResetDeviceMasterReq pkt = new ITalkNetBaseStruct.ResetDeviceMasterReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.masterId = master;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendQuadValue(int userId, int deviceId, int bindValue,
			int errorCode) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceSetupOperReq. bindValue goes into operType and errorCode into operValue,
		// both copied unchanged.
		ITalkNetBaseStruct.DeviceSetupOperReq pkt = new ITalkNetBaseStruct.DeviceSetupOperReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.operType = bindValue;
		pkt.operValue = errorCode;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendNamedValue(int userId, int speakClass,
			String speakContent) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds an UpdateGroupNameReq, with speakClass going into groupId.
		ITalkNetBaseStruct.UpdateGroupNameReq pkt = new ITalkNetBaseStruct.UpdateGroupNameReq();
		pkt.userId = userId;
		pkt.groupId = speakClass;
		// Content is capped at 32 characters. Longer text returns false, and empty text is sent
		// with groupName left unset.
		if (!TextUtils.isEmpty(speakContent) && speakContent.length() > 32) {
			return false;
		} else if (!TextUtils.isEmpty(speakContent)) {
			pkt.groupName = speakContent;
		}
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendStringValue(int userId, String nickName) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds an UpdateUserReq for the given user.
		ITalkNetBaseStruct.UpdateUserReq pkt = new ITalkNetBaseStruct.UpdateUserReq();
		pkt.userId = userId;
		// Unlike the other name fields, no length limit applies here. A null or empty name leaves
		// nickname at its default.
		if (!TextUtils.isEmpty(nickName)) {
			pkt.nickname = nickName;
		}
		SocketConnection.connection.send(pkt);
		return true;
	}

	/**
	 * Takes no arguments and sends a ShopPageReq with no fields set, so only the packet's defaults
	 * are transmitted.
	 */
	public static boolean sendUserToken() {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.ShopPageReq pkt = new ITalkNetBaseStruct.ShopPageReq();
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendPairValue(int userId, int notReadFlag) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a ContactsReq, with notReadFlag going into version.
		ITalkNetBaseStruct.ContactsReq pkt = new ITalkNetBaseStruct.ContactsReq();
		pkt.userId = userId;
		pkt.version = notReadFlag;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendTripleStatus(int userId, int deviceId,
			int timestamp) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceGroupJoinReq, with timestamp going into groupId.
		ITalkNetBaseStruct.DeviceGroupJoinReq pkt = new ITalkNetBaseStruct.DeviceGroupJoinReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.groupId = timestamp;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendQuadStatus(int userId, int deviceId, int weekFlag,
			int bindType) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a BindCheckReq. weekFlag goes into bindValue and bindType into bindType.
		ITalkNetBaseStruct.BindCheckReq pkt = new ITalkNetBaseStruct.BindCheckReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.bindValue = weekFlag;
		pkt.bindType = bindType;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendNamedStatus(int userId, int deviceId,
			String json) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds an UpdateDayTimetableReq. json is stored as the timetable string without parsing,
		// length checks or a null check.
		ITalkNetBaseStruct.UpdateDayTimetableReq pkt = new ITalkNetBaseStruct.UpdateDayTimetableReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.timetable = json;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendPairZero(int userId, int deviceId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a GroupMemberReq, with deviceId going into groupId.
		ITalkNetBaseStruct.GroupMemberReq pkt = new ITalkNetBaseStruct.GroupMemberReq();
		pkt.userId = userId;
		pkt.groupId = deviceId;
		// pageIndex is always 0 from this method; only userId and the group id vary per call.
		pkt.pageIndex = 0;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendTripleCode(int userId, int deviceId, int userToken) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceTransferReq. userId goes into fromUserId and userToken into toUserId, so
		// the argument order sets the direction of the transfer.
		ITalkNetBaseStruct.DeviceTransferReq pkt = new ITalkNetBaseStruct.DeviceTransferReq();
		pkt.fromUserId = userId;
		pkt.deviceId = deviceId;
		pkt.toUserId = userToken;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendDelWatchFriend(int appUserId, int wacthUserId,
			String friendPhoneNum) {
		if (SocketConnection.connection == null) {
			return false;
		}
		// This network check has no resource lookup before returning, but the result is the same:
		// false and no send.
		if (!AppConfig.isNetworkAvailable()) {
			return false;
		}
		// Builds a DelWatchFriendReq that identifies the friend by phone number. friendUserId is
		// fixed at 0 on every call.
		WatchChatNetBaseStruct.DelWatchFriendReq pkt = new WatchChatNetBaseStruct.DelWatchFriendReq();
		pkt.appUserId = appUserId;
		pkt.wacthUserId = wacthUserId;
		pkt.friendUserId = 0;
		// The phone number is capped at 16 characters. Longer input returns false, and null or
		// empty input sends the request with phonenum left at its default.
		if (!TextUtils.isEmpty(friendPhoneNum) && friendPhoneNum.length() > 16) {
			return false;
		} else if (!TextUtils.isEmpty(friendPhoneNum)) {
			pkt.phonenum = friendPhoneNum;
		}
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendPairStatus(int userId, int loginId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds an ExitGroupReq, with loginId going into groupId.
		ITalkNetBaseStruct.ExitGroupReq pkt = new ITalkNetBaseStruct.ExitGroupReq();
		pkt.userId = userId;
		pkt.groupId = loginId;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendTripleState(int userId, int loginId, int targetUserId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceExitGroupReq. loginId goes into deviceId and targetUserId into groupId.
		ITalkNetBaseStruct.DeviceExitGroupReq pkt = new ITalkNetBaseStruct.DeviceExitGroupReq();
		pkt.userId = userId;
		pkt.deviceId = loginId;
		pkt.groupId = targetUserId;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendPairOp(int userId, int loginId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceQrcodeReq, with loginId going into deviceId.
		ITalkNetBaseStruct.DeviceQrcodeReq pkt = new ITalkNetBaseStruct.DeviceQrcodeReq();
		pkt.userId = userId;
		pkt.deviceId = loginId;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendTripleOp(int userId, int loginId, int queryWeather) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceSetupReq, with queryWeather going into setupType.
		ITalkNetBaseStruct.DeviceSetupReq pkt = new ITalkNetBaseStruct.DeviceSetupReq();
		pkt.userId = userId;
		pkt.deviceId = loginId;
		pkt.setupType = queryWeather;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendPairFlag(int userId, int loginId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceFlashReq, with loginId going into deviceId.
		ITalkNetBaseStruct.DeviceFlashReq pkt = new ITalkNetBaseStruct.DeviceFlashReq();
		pkt.userId = userId;
		pkt.deviceId = loginId;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendQuadFlag(int userId, int loginId, int chargeMode) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceChargeExtReq. loginId goes into deviceId and chargeMode into chargeValue.
		ITalkNetBaseStruct.DeviceChargeExtReq pkt = new ITalkNetBaseStruct.DeviceChargeExtReq();
		pkt.userId = userId;
		// chargeType is always 1 from this method; only userId, the watch and the fee point vary.
		pkt.chargeType = 1;
		pkt.deviceId = loginId;
		pkt.chargeValue = chargeMode;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendPairQuery(int userId, int loginId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds an OnlineReq, with loginId going into deviceId.
		ITalkNetBaseStruct.OnlineReq pkt = new ITalkNetBaseStruct.OnlineReq();
		pkt.userId = userId;
		pkt.deviceId = loginId;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendTripleQuery(int userId, int loginId, int trainQuery) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceFlashSetupReq, with trainQuery going into flashMode.
		ITalkNetBaseStruct.DeviceFlashSetupReq pkt = new ITalkNetBaseStruct.DeviceFlashSetupReq();
		pkt.userId = userId;
		pkt.deviceId = loginId;
		pkt.flashMode = trainQuery;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendPairSetting(int userId, int loginId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceRenewFlagReq, with loginId going into deviceId.
		ITalkNetBaseStruct.DeviceRenewFlagReq pkt = new ITalkNetBaseStruct.DeviceRenewFlagReq();
		pkt.userId = userId;
		pkt.deviceId = loginId;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendWatchFriendList(int appUserId, int wacthUserId,
			int ver) {
		if (SocketConnection.connection == null) {
			return false;
		}
		// As in sendDelWatchFriend, this check returns false directly without a resource lookup.
		if (!AppConfig.isNetworkAvailable()) {
			return false;
		}
		// Builds a GetWatchFriendListReq. ver goes into version unchanged, so what the server
		// returns depends on the value the caller supplies.
		WatchChatNetBaseStruct.GetWatchFriendListReq pkt = new WatchChatNetBaseStruct.GetWatchFriendListReq();
		pkt.appUserId = appUserId;
		pkt.wacthUserId = wacthUserId;
		pkt.version = ver;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendPairPref(int userId, int loginId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a NoDisturbListReq, with loginId going into deviceId.
		ITalkNetBaseStruct.NoDisturbListReq pkt = new ITalkNetBaseStruct.NoDisturbListReq();
		pkt.userId = userId;
		pkt.deviceId = loginId;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendPairRequest(int userId, int loginId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a TimetableListReq, with loginId going into deviceId.
		ITalkNetBaseStruct.TimetableListReq pkt = new ITalkNetBaseStruct.TimetableListReq();
		pkt.userId = userId;
		pkt.deviceId = loginId;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendPairAck(int userId, int loginId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceInfoReq, with loginId going into deviceId.
		ITalkNetBaseStruct.DeviceInfoReq pkt = new ITalkNetBaseStruct.DeviceInfoReq();
		pkt.userId = userId;
		pkt.deviceId = loginId;
		SocketConnection.connection.send(pkt);
		return true;
	}

	public static boolean sendPairNotice(int userId, int loginId) {
		if (SocketConnection.connection == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		// Builds a DeviceGroupListReq, with loginId going into deviceId. Like every sender here,
		// true means only that send was called.
		ITalkNetBaseStruct.DeviceGroupListReq pkt = new ITalkNetBaseStruct.DeviceGroupListReq();
		pkt.userId = userId;
		pkt.deviceId = loginId;
		SocketConnection.connection.send(pkt);
		return true;
	}

}
