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
 * Static helpers that each build one request packet and hand it to SocketConnection.manager. Every
 * boolean method returns false without sending when the manager is null or its network check
 * fails. True means only that the packet was passed to send, not that the peer received or
 * answered it.
 */
public final class SocketSender {
	public static Context context = null;

	/**
	 * This is a static field shared by all callers, so each call replaces the context stored by
	 * the previous one.
	 */
	public static void setContext(Context context) {
		SocketSender.context = context;
	}

	/**
	 * 发送心跳包
	 */
	public static boolean sendHeartbeat() {
		// Unlike the other senders there is no network check here, so a heartbeat is handed to the
		// manager whenever one exists.
		if (SocketConnection.manager == null) {
			return false;
		} else {
			ITalkNetBaseStruct.HeartbeatReq heartbeatpkt = new ITalkNetBaseStruct.HeartbeatReq();
			SocketConnection.manager.send(heartbeatpkt);
			return true;
		}
	}

	/**
	 * 手机端获取手表实时状态和数据
	 */
	public static boolean sendUserState(int userId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.DeviceStatusReq deviceStatusReqPackage = new ITalkNetBaseStruct.DeviceStatusReq();
		deviceStatusReqPackage.userId = userId;
		deviceStatusReqPackage.requestType = 1;
		SocketConnection.manager.send(deviceStatusReqPackage);
		return true;
	}

	public static boolean sendLocation(int userId, double latitude,
			double longitude) {
		if (SocketConnection.manager == null) {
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
		UploadAppGpsReq.gpsType = 1;
		SocketConnection.manager.send(UploadAppGpsReq);
		return true;
	}

	public static boolean sendLocationRange(int userId, double latitude,
			double longitude, int radius) {
		if (SocketConnection.manager == null) {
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
		SearchNearUserReq.gpsType = 1;
		SearchNearUserReq.radius = radius;
		SocketConnection.manager.send(SearchNearUserReq);
		return true;
	}

	public static boolean sendUserPair(int userId, int targetUserId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.UserPairReq pkt = new ITalkNetBaseStruct.UserPairReq();
		pkt.userId = userId;
		pkt.targetUserId = targetUserId;
		pkt.type = 1;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendTripleIds(int userId, int groupId, int targetUserId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.TripleIdsReq pkt = new ITalkNetBaseStruct.TripleIdsReq();
		pkt.userId = userId;
		pkt.groupId = groupId;
		pkt.targetUserId = targetUserId;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendQuadIds(int userId, int deviceId, int startTime, int endTime) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.QuadIdsReq pkt = new ITalkNetBaseStruct.QuadIdsReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.startTime = startTime;
		pkt.endTime = endTime;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendNoDisturb(int userId, int enableNoDisturb, int ver,
			NoDisturbInfo noDisturbInfo) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.NoDisturbReq pkt = new ITalkNetBaseStruct.NoDisturbReq();
		pkt.userId = userId;
		pkt.enableNoDisturb = enableNoDisturb;
		pkt.ver = ver;
		pkt.noDisturbInfo = noDisturbInfo;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendRecordData(int userId, int deviceId, int bindType,
			RailData railData) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.RecordDataReq pkt = new ITalkNetBaseStruct.RecordDataReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.bindType = bindType;
		// A null railData leaves the packet's own default in place rather than assigning null.
		if (railData != null) {
			pkt.railData = railData;
		}
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendStringField(int userId, int speakClass, int targetUserId,
			String speakName) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.StringFieldReq pkt = new ITalkNetBaseStruct.StringFieldReq();
		pkt.userId = userId;
		pkt.speakClass = speakClass;
		pkt.targetUserId = targetUserId;
		pkt.speakName = speakName;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendWatchAddAppFriend(int appUserId, int wacthUserId,
			int applicantId, String applicantPhone, String applicantName,
			String verifyMsg, String watchPinyin, String applicantPinyin) {
		if (SocketConnection.manager == null) {
			return false;
		}
		// The watch-chat packets (this one, sendAddPhoneFriends, sendDelWatchFriend and
		// sendWatchFriendList) gate on isNetworkConnected, while the other requests use
		// isNetworkAvailable. Keep each method on the check it has when copying code between them.
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		WatchChatNetBaseStruct.ControlWatchAddAppFriendReq pkt = new WatchChatNetBaseStruct.ControlWatchAddAppFriendReq();
		pkt.appUserId = appUserId;
		pkt.wacthUserId = wacthUserId;
		pkt.friendUserId = applicantId;
		// Each limit check runs before send, so one over-long field aborts the whole request and
		// returns false; nothing is truncated. An empty or null phone leaves phoneNum at the
		// packet's default. For example, a 17-character phone returns false even when the name and
		// message are within limits.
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
		// The pinyin fields are copied without any length or empty check, so null passes straight
		// into the packet.
		pkt.watchPinYin = watchPinyin;
		pkt.friendPinYin = applicantPinyin;
		SocketConnection.manager.send(pkt);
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
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.UploadHeadImgReq uploadHeadImgReqPackage = new ITalkNetBaseStruct.UploadHeadImgReq();
		uploadHeadImgReqPackage.loginId = loginId;
		uploadHeadImgReqPackage.picId = picId;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// bitmap must not be null, or compress throws NullPointerException before anything is
		// sent. JPEG at quality 100 gives the largest JPEG output, and the whole byte array goes
		// into this one packet.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		uploadHeadImgReqPackage.imageData = baos.toByteArray();
		SocketConnection.manager.send(uploadHeadImgReqPackage);
		return true;
	}

	public static boolean sendNameUpdate(int userId, int loginId,
			String friendNote) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.NameUpdateReq pkt = new ITalkNetBaseStruct.NameUpdateReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		// length() counts UTF-16 characters, not bytes. A 32-character Chinese note passes, while
		// a 33-character one returns false without sending.
		if (!TextUtils.isEmpty(friendNote) && friendNote.length() > 32) {
			return false;
		} else if (!TextUtils.isEmpty(friendNote)) {
			pkt.friendNote = friendNote;
		}
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendUpdateDeviceInfo(int userId, int loginId,
			String nickName, int gender, int birthDay, int age, int height,
			int weight) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.UpdateDeviceInfoReq updateDeviceInfoReqPackage = new ITalkNetBaseStruct.UpdateDeviceInfoReq();
		updateDeviceInfoReqPackage.userId = userId;
		updateDeviceInfoReqPackage.loginId = loginId;
		updateDeviceInfoReqPackage.nickName = nickName;
		updateDeviceInfoReqPackage.gender = gender;
		updateDeviceInfoReqPackage.birthDay = birthDay;
		updateDeviceInfoReqPackage.age = age;
		updateDeviceInfoReqPackage.height = height;
		updateDeviceInfoReqPackage.weight = weight;
		// The packet's toString output, which includes the nickname, goes to the debug log before
		// sending.
		Log.d("italk2", "sendUpdateDeviceInfoReqPackage UpdateDeviceInfoReq: "
				+ updateDeviceInfoReqPackage.toString());
		SocketConnection.manager.send(updateDeviceInfoReqPackage);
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
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.AddFriendReq pkt = new ITalkNetBaseStruct.AddFriendReq();
		pkt.userId = userId;
		pkt.targetUserId = targetUserId;
		String sMarkName = null;

		if (!TextUtils.isEmpty(sMarkName) && sMarkName.length() > 32) {
			return false;
		} else if (!TextUtils.isEmpty(sMarkName)) {
			pkt.markName = sMarkName;
		}

		// nickName allows up to 64 characters, twice the 32 used for names elsewhere in this
		// class; longer values abort the request.
		if (!TextUtils.isEmpty(nickName) && nickName.length() > 64) {
			return false;
		} else if (!TextUtils.isEmpty(nickName)) {
			pkt.nickName = nickName;
		}

		pkt.msg = msg;
		pkt.mobileno = mobileno;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendAddPhoneFriends(int appUserId, int wacthUserId,
			ArrayList<WatchChatNetBaseStruct.ApplicantMessage> applicants) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		WatchChatNetBaseStruct.ControlWatchAddPhoneFriendReq pkt = new WatchChatNetBaseStruct.ControlWatchAddPhoneFriendReq();
		pkt.appUserId = appUserId;
		pkt.wacthUserId = wacthUserId;
		// applicants must not be null. addAll copies the element references into the packet's own
		// list, so later adds or removes on the caller's list do not change the packet.
		pkt.applicants.addAll(applicants);
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendIdList(int userId, int groupId,
			List<Integer> targetIds) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.IdListReq pkt = new ITalkNetBaseStruct.IdListReq();
		pkt.userId = userId;
		pkt.groupId = groupId;
		// targetIds must not be null, since size() is called on it. An empty list leaves targetIds
		// at the packet's default instead of assigning an empty list. The caller's list object
		// itself is stored, so later changes to it before sending reach the packet.
		if (targetIds.size() > 0) {
			pkt.targetIds = targetIds;
		}
		SocketConnection.manager.send(pkt);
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
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.CommandReq commandReqPackage = new ITalkNetBaseStruct.CommandReq();
		commandReqPackage.cmd = cmd;
		commandReqPackage.userId = userId;
		commandReqPackage.watchId = watchId;
		SocketConnection.manager.send(commandReqPackage);
		// This is logged only after send was called, so the line appears for every command handed
		// to the manager.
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
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.SearchUserReq SearchUserPkt = new ITalkNetBaseStruct.SearchUserReq();
		SearchUserPkt.userId = userId;
		SearchUserPkt.searchType = 0;
		// A keyword over 32 characters returns false. An empty keyword is still sent, with keyword
		// left at its default and searchType 0.
		if (!TextUtils.isEmpty(keyword) && keyword.length() > 32) {
			return false;
		} else if (!TextUtils.isEmpty(keyword)) {
			SearchUserPkt.keyword = keyword;
		}
		SocketConnection.manager.send(SearchUserPkt);
		return true;
	}

	/**
	 * 发送登录的注册包
	 * 
	 * @param userId
	 */
	public static boolean sendRegister(int userId, String imeiCode,
			int deviceType) {
		if (SocketConnection.manager == null) {
			// This is the only sender that logs a missing manager; the others return false
			// silently.
			LogUtil.log("italk", "====SocketConnectManger.manager null====");
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.BindDeviceReq bindDeviceReqPackage = new ITalkNetBaseStruct.BindDeviceReq();
		bindDeviceReqPackage.userId = userId;
		bindDeviceReqPackage.imeiCode = imeiCode;
		// account and deviceToken are read from the UserSession singleton at send time, so both
		// must be set before registering. Whatever they hold then, including null, is what goes
		// out.
		bindDeviceReqPackage.account = UserSession.getInstance().account;
		bindDeviceReqPackage.deviceToken = UserSession.getInstance().deviceToken; // 手机设备token
		bindDeviceReqPackage.deviceType = deviceType;
		SocketConnection.manager.send(bindDeviceReqPackage);
		return true;
	}

	public static boolean sendCreateGroup(int userId, String groupName,
			int groupType, List<Integer> memberList, int validTime, boolean deviceDefault) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.CreateGroupReq CreateGroupReq = new ITalkNetBaseStruct.CreateGroupReq();
		CreateGroupReq.userId = userId;
		// A group name over 32 characters aborts before the member list is attached. An empty name
		// leaves groupName at its default, and the group is still requested.
		if (!TextUtils.isEmpty(groupName) && groupName.length() > 32) {
			return false;
		} else if (!TextUtils.isEmpty(groupName)) {
			CreateGroupReq.groupName = groupName;
		}
		CreateGroupReq.groupType = groupType;
		// Same rule as sendIdList: memberList must be non-null, and an empty list is left unset
		// rather than assigned.
		if (memberList.size() > 0) {
			CreateGroupReq.memberList = memberList;
		}
		LogUtil.log("italk", "sendCreateGroupReqPackage validtime:" + validTime
				+ " devicedefault:" + deviceDefault);
		CreateGroupReq.validTime = validTime;
		CreateGroupReq.deviceDefault = deviceDefault;
		SocketConnection.manager.send(CreateGroupReq);
		return true;
	}

	/**
	 * 发送聊天的消息到手表
	 * 
	 * @param msg
	 */
	public static boolean sendChatMsg(ChatMsg msg) {
		// A null message is rejected together with a missing manager, before the network check.
		if (SocketConnection.manager == null || msg == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.ChatMsgNotify chatMsgNotify = new ITalkNetBaseStruct.ChatMsgNotify();
		chatMsgNotify.chatMsg = msg;
		SocketConnection.manager.send(chatMsgNotify);
		return true;
	}

	/**
	 * 发送心跳包
	 */
	public static void sendKeepAliveReq() {
		// All three conditions must hold or nothing is sent. This is the only sender that also
		// requires isConnected, and it reports nothing back to the caller.
		if (SocketConnection.manager != null
				&& SocketConnection.manager.isConnected() && AppConfig.isNetworkAvailable()) {
			ITalkNetBaseStruct.KeepAliveReq KeepAliveReqPackage = new ITalkNetBaseStruct.KeepAliveReq();
			SocketConnection.manager.send(KeepAliveReqPackage);
		}
	}

	public static boolean sendSingleId(int userId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.MessageListReq MessageListReq = new ITalkNetBaseStruct.MessageListReq();
		MessageListReq.userId = userId;
		SocketConnection.manager.send(MessageListReq);
		return true;
	}

	/**
	 * The target comes first and the user second, the reverse of sendUserPair; callers must pass
	 * them in this order.
	 */
	public static boolean sendReversedPair(int targetUserId, int userId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.ReversedPairReq pkt = new ITalkNetBaseStruct.ReversedPairReq();
		pkt.targetUserId = targetUserId;
		pkt.userId = userId;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendTripleValue(int userId, int deviceId,
			int master) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.TripleValueReq pkt = new ITalkNetBaseStruct.TripleValueReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.master = master;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendQuadValue(int userId, int deviceId, int bindValue,
			int errorCode) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.QuadValueReq pkt = new ITalkNetBaseStruct.QuadValueReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.bindValue = bindValue;
		pkt.errorCode = errorCode;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendNamedValue(int userId, int speakClass,
			String speakContent) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.NamedValueReq pkt = new ITalkNetBaseStruct.NamedValueReq();
		pkt.userId = userId;
		pkt.speakClass = speakClass;
		// Content is capped at 32 characters. Longer text returns false, and empty text is sent
		// with speakContent left unset.
		if (!TextUtils.isEmpty(speakContent) && speakContent.length() > 32) {
			return false;
		} else if (!TextUtils.isEmpty(speakContent)) {
			pkt.speakContent = speakContent;
		}
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendStringValue(int userId, String nickName) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.StringValueReq pkt = new ITalkNetBaseStruct.StringValueReq();
		pkt.userId = userId;
		// Unlike the other name fields, no length limit applies here. A null or empty name leaves
		// nickName at its default.
		if (!TextUtils.isEmpty(nickName)) {
			pkt.nickName = nickName;
		}
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendUserToken() {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.UserTokenReq pkt = new ITalkNetBaseStruct.UserTokenReq();
		// The token is read from UserSession at call time, and whatever it holds then, including
		// null, is sent.
		pkt.userToken = UserSession.getInstance().token;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendPairValue(int userId, int notReadFlag) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.PairValueReq pkt = new ITalkNetBaseStruct.PairValueReq();
		pkt.userId = userId;
		pkt.notReadFlag = notReadFlag;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendTripleStatus(int userId, int deviceId,
			int timestamp) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.TripleStatusReq pkt = new ITalkNetBaseStruct.TripleStatusReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.timestamp = timestamp;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendQuadStatus(int userId, int deviceId, int weekFlag,
			int bindType) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.QuadStatusReq pkt = new ITalkNetBaseStruct.QuadStatusReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.weekFlag = weekFlag;
		pkt.bindType = bindType;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendNamedStatus(int userId, int deviceId,
			String json) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.NamedStatusReq pkt = new ITalkNetBaseStruct.NamedStatusReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.json = json;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendPairZero(int userId, int deviceId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.PairZeroReq pkt = new ITalkNetBaseStruct.PairZeroReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		// flag is always 0 from this method; only userId and deviceId vary per call.
		pkt.flag = 0;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendTripleCode(int userId, int deviceId, int userToken) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.TripleCodeReq pkt = new ITalkNetBaseStruct.TripleCodeReq();
		pkt.userId = userId;
		pkt.deviceId = deviceId;
		pkt.userToken = userToken;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendDelWatchFriend(int appUserId, int wacthUserId,
			String friendPhoneNum) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			return false;
		}
		WatchChatNetBaseStruct.DelWatchFriendReq pkt = new WatchChatNetBaseStruct.DelWatchFriendReq();
		pkt.appUserId = appUserId;
		pkt.wacthUserId = wacthUserId;
		pkt.friendUserId = 0;
		// friendUserId is always 0 here, so the phone number is the only friend identifier this
		// method sets. A number over 16 characters returns false, and an empty one is sent with
		// phonenum at its default.
		if (!TextUtils.isEmpty(friendPhoneNum) && friendPhoneNum.length() > 16) {
			return false;
		} else if (!TextUtils.isEmpty(friendPhoneNum)) {
			pkt.phonenum = friendPhoneNum;
		}
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendPairStatus(int userId, int loginId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.PairStatusReq pkt = new ITalkNetBaseStruct.PairStatusReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendTripleState(int userId, int loginId, int targetUserId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.TripleStateReq pkt = new ITalkNetBaseStruct.TripleStateReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		pkt.targetUserId = targetUserId;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendPairOp(int userId, int loginId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.PairOpReq pkt = new ITalkNetBaseStruct.PairOpReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendTripleOp(int userId, int loginId, int queryWeather) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.TripleOpReq pkt = new ITalkNetBaseStruct.TripleOpReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		pkt.queryWeather = queryWeather;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendPairFlag(int userId, int loginId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.PairFlagReq pkt = new ITalkNetBaseStruct.PairFlagReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendQuadFlag(int userId, int loginId, int chargeMode) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.QuadFlagReq pkt = new ITalkNetBaseStruct.QuadFlagReq();
		pkt.userId = userId;
		// type is always 1 from this method; only userId, loginId and chargeMode vary per call.
		pkt.type = 1;
		pkt.loginId = loginId;
		pkt.chargeMode = chargeMode;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendPairQuery(int userId, int loginId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.PairQueryReq pkt = new ITalkNetBaseStruct.PairQueryReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendTripleQuery(int userId, int loginId, int trainQuery) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.TripleQueryReq pkt = new ITalkNetBaseStruct.TripleQueryReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		pkt.trainQuery = trainQuery;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendPairSetting(int userId, int loginId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.PairSettingReq pkt = new ITalkNetBaseStruct.PairSettingReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendWatchFriendList(int appUserId, int wacthUserId,
			int ver) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			return false;
		}
		WatchChatNetBaseStruct.GetWatchFriendListReq pkt = new WatchChatNetBaseStruct.GetWatchFriendListReq();
		pkt.appUserId = appUserId;
		pkt.wacthUserId = wacthUserId;
		pkt.version = ver;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendPairPref(int userId, int loginId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.PairPrefReq pkt = new ITalkNetBaseStruct.PairPrefReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendPairRequest(int userId, int loginId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.PairRequestReq pkt = new ITalkNetBaseStruct.PairRequestReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendPairAck(int userId, int loginId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.PairAckReq pkt = new ITalkNetBaseStruct.PairAckReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		SocketConnection.manager.send(pkt);
		return true;
	}

	public static boolean sendPairNotice(int userId, int loginId) {
		if (SocketConnection.manager == null) {
			return false;
		}
		if (!AppConfig.isNetworkAvailable()) {
			int resId = R.string.error_network;
			return false;
		}
		ITalkNetBaseStruct.PairNoticeReq pkt = new ITalkNetBaseStruct.PairNoticeReq();
		pkt.userId = userId;
		pkt.loginId = loginId;
		SocketConnection.manager.send(pkt);
		return true;
	}

}
