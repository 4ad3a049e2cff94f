/*
 * Decodes framed socket packets from the chat server into ITalkNetBaseStruct messages and delivers
 * them to the rest of the app as package-local "MSG_RECEVICE" broadcasts. parseSocketPackage reads
 * the 8-byte head and then takes one of two routes. For command id 0 it picks a protobuf parser by
 * the message name at the start of the body; for other command ids it reads tagged fields through
 * PacketReader. Any non-null result is broadcast, and the method itself returns null. Voice chunks
 * with a positive code take a side path: they are kept per sender in pendingMessages, chunks with
 * codes 1 to 3 are also played through AEEJNIBridge, and FlushTask later releases them through
 * dispatchBundle to uiHandler, which broadcasts them in the same shape. initUiHandler must run on
 * a Looper thread before dispatchBundle can deliver anything.
 */
package com.evletix.italk.socket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.google.protobuf.InvalidProtocolBufferException;
import com.zm.aee.AEEJNIBridge;
import com.zm.aee.ByteCache;
import com.evletix.italk.FWApplication;
import com.evletix.italk.activity.ChatActivity;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.Course;
import com.evletix.italk.data.DeviceItem;
import com.evletix.italk.data.FeePoint;
import com.evletix.italk.data.LbsGps;
import com.evletix.italk.data.RailData;
import com.evletix.italk.data.api.NoDisturbInfo;
import com.evletix.italk.util.ActivityTracker;
import com.evletix.italk.util.ByteUtil;
import com.evletix.italk.util.DateUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.UriUtils;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.ChatMsg;
import com.evletix.italk.talk.FriendVerification;

import proto.ItalkProtos;
import proto.UserProtos;
import proto.GroupProtos;
import proto.MessageProtos;
import proto.PresenceProtos;
import proto.FriendProtos;
import proto.LoginProtos;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SocketPacketParser {

	/**
	 * Set once by initUiHandler. While it is null, dispatchBundle drops every bundle it is given.
	 */
	private static Handler uiHandler;
	private static ByteCache byteCache = ByteCache.newInstance();
	private static Object lock = new Object();
	/**
	 * Keeps initUiHandler from replacing uiHandler on a second call. Nothing in this class resets
	 * it, so the handler stays bound to the Looper of the first caller.
	 */
	private static boolean handlerReady = false;


	/**
	 * The no-argument Handler constructor binds to the calling thread's Looper, so this must be
	 * called from a thread that has one, such as the main thread.
	 */
	public static void initUiHandler() {

		if (!handlerReady) {
			uiHandler = new Handler() {

				@Override
				public final void handleMessage(Message msg) {
					// Only what 1 is handled, and dispatchBundle always sends that code. The
					// ChatMsg stored under "data" is wrapped in a ChatMsgHolder with code 3. That
					// is the same code parseRecvSpeakPackage gives a voice message it returns
					// directly, so both kinds arrive with code 3.
					switch (msg.what) {
					case 1:
						Bundle data = msg.getData();
						if (data != null) {
							ChatMsg chatMsg = (ChatMsg) data
									.getSerializable("data");

							ITalkNetBaseStruct.ChatMsgHolder obj = new ITalkNetBaseStruct.ChatMsgHolder();
							obj.code = 3;
							obj.msg = chatMsg;

							Context context = FWApplication.getAppContext();
							Intent intent = new Intent();
							intent.setPackage(context.getPackageName());
							intent.setAction("MSG_RECEVICE");
							// The holder is added to the same Bundle that still carries "data",
							// and the Bundle goes out under the extra key "message". This matches
							// the keys parseSocketPackage uses for its own broadcast.
							data.putSerializable("message", obj);
							intent.putExtra("message", data);
							context.sendBroadcast(intent);
						}
						break;
					default:
						break;
					}
				}
			};
			handlerReady = true;
		}
	}

	/**
	 * Posts the bundle as message 1 to uiHandler, so the broadcast is sent on that handler's
	 * thread; in this class FlushTask is the caller. If initUiHandler has not run, the bundle is
	 * dropped without notice, and any exception from obtaining or sending the message is only
	 * printed.
	 */
	public static void dispatchBundle(Bundle data) {
		try {

			Message msg = Message.obtain();
			msg.what = 1;
			msg.setData(data);
			if (uiHandler != null) {
				uiHandler.sendMessage(msg);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Fields of the 8-byte packet head as parseHead fills them. totalLength counts the head
	 * itself, so a packet with an empty body has totalLength 8.
	 */
	public final static class PacketHead {
		public int totalLength;
		public int version;
		public int sequence;
		public int cmdId;
	}

	/**
	 * Reads at fixed offsets 0, 2, 6 and 7 of a buffer that parseSocketPackage has sliced to the
	 * first 8 bytes, which makes the fields 2, 4, 1 and 1 bytes wide. No value is checked here;
	 * parseSocketPackage checks the length afterwards.
	 */
	public static PacketHead parseHead(ByteBuffer buffer) {
		PacketHead temp = new PacketHead();
		temp.totalLength = ByteUtil.readShort(buffer, 0);
		temp.version = ByteUtil.readInt(buffer, 2);
		temp.sequence = ByteUtil.readByte(buffer, 6);
		temp.cmdId = ByteUtil.readByte(buffer, 7);

		LogUtil.log("italk",
				"parsePackageHead "+String.format("[%d_%d_%d_%d]",temp.totalLength,temp.version,temp.sequence,temp.cmdId));
		return temp;
	}

	/**
	 * Expects the packet to start at index 0: the current position is ignored, and capacity rather
	 * than limit is the upper bound for totalLength. The buffer is left with position 8 and limit
	 * totalLength. The parsed message is broadcast rather than returned, and every path ends in
	 * return null. A buffer whose capacity is under 8 makes limit(8) throw
	 * IllegalArgumentException.
	 */
	public static ITalkNetBaseStruct.BaseMessage parseSocketPackage(ByteBuffer dataBuf) {
		ITalkNetBaseStruct.BaseMessage message = null;
		dataBuf.position(0);
		dataBuf.limit(8);
		ByteBuffer headBuf = dataBuf.slice();
		LogUtil.log("italk", "parseSocketPackage parsePackageHead");
		PacketHead headInfo = parseHead(headBuf);
		// Rejects lengths that cannot hold the head or that run past the buffer. Example:
		// totalLength 6, or totalLength 120 in a buffer of capacity 100, returns null and
		// broadcasts nothing.
		if (headInfo.totalLength < 8 || headInfo.totalLength > dataBuf.capacity()) {
			LogUtil.log("italk", "parseSocketPackage invalid length " + headInfo.totalLength);
			return null;
		}
		// The body view covers bytes 8 up to totalLength, so totalLength 40 gives a 32-byte body.
		// slice() makes index 0 the first body byte, and all body offsets below depend on that.
		dataBuf.rewind();
		dataBuf.position(8);
		dataBuf.limit(headInfo.totalLength);
		ByteBuffer bodyBuf = dataBuf.slice();
		LogUtil.log("italk", "parseSocketPackage cmdid =" + headInfo.cmdId);
		// Command id 0 carries a named protobuf message: the name, a 0x00 byte that ends it, then
		// the protobuf body.
		if (headInfo.cmdId == 0) {

			// indexOf gives the offset of the first 0x00 in the body, which is also the length of
			// the name; a body starting with "ab" and then 0x00 gives 2.
			int msgNameLen = ByteUtil.indexOf(bodyBuf, 0);
			String msgName = ByteUtil.readString(bodyBuf, 0, msgNameLen);
			int cnt = msgNameLen;

			// The body is the total minus the 8-byte head, the name and its 0x00. Example:
			// totalLength 40 with a 17-byte name leaves 40 - 8 - 17 - 1 = 14 bytes.
			int msgBodyLen = headInfo.totalLength - 4 - 4 - msgNameLen - 1;
			// A negative name index, or a name that leaves no room for its 0x00 within
			// totalLength, ends parsing with null.
			if (msgNameLen < 0 || msgBodyLen < 0) {
				LogUtil.log("italk", "parseSocketPackage invalid name length " + msgNameLen);
				return null;
			}

			// the 0x00 between the name and the body
			ByteUtil.readByte(bodyBuf, cnt);
			// The protobuf bytes start just after the 0x00, at offset name length + 1, and run
			// msgBodyLen bytes. That length can be 0, in which case each parser skips decoding and
			// returns an object holding only code and opName.
			byte[] msg = ByteUtil.readBytes(bodyBuf, cnt + 1, msgBodyLen);

			LogUtil.log("italk", "parseSocketPackage msgName= " + msgName);
			if (TextUtils.isEmpty(msgName)) {
				return null;
			}

			// The names are tested with independent ifs, and since all of them are distinct, at
			// most one parser runs. A name that matches none leaves message null, so nothing is
			// broadcast. Each parser receives the name as its devid argument and stores it in
			// opName, which is how broadcast replies that share code 0 differ.
			if (msgName.equals("italk.rsp_presence")) {
				message = parsePresenceRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_contacts")) {
				message = parseContactsRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_searchuser")) {
				message = parseSearchUserRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_addfriend")) {
				message = parseAddFriendRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_messagelist")) {
				message = parseMessageListRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_agreeaddfriend")) {
				message = parseAgreeAddFriendRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_delfriend")) {
				message = parseDelFriendRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_updatefriend")) {
				message = parseUpdateFriendRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_creategroup")) {
				message = parseCreateGroupRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_addgroupmember")) {
				message = parseAddGroupMemberRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_msg_friend")) {
				message = parseMsgFriendRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_updateuser")) {
				message = parseUpdateUserRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_groupmember")) {
				message = parseGroupMemberRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_updategroupname")) {
				message = parseUpdateGroupNameRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_delgroupmember")) {
				message = parseDelGroupMemberRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_exitgroup")) {
				message = parseExitGroupRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_group_msg")) {
				message = parseGroupMsgRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_bind_device")) {
				message = parseBindDeviceRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_bind_check")) {
				message = parseBindCheckRsp(msg, msgName);
			}

			if (msgName.equals("italk.rsp_device_qrcode")) {
				message = parseDeviceQrcodeRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_update_deviceinfo")) {
				message = parseUpdateDeviceInfoRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_deviceinfo")) {
				message = parseDeviceInfoRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_nodisturb_list")) {
				message = parseNoDisturbListRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_nodisturb_oper")) {
				message = parseNoDisturbOperRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_timetable_list")) {
				message = parseTimetableListRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_update_daytimetable")) {
				message = parseUpdateDayTimetableRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_reset_devicemaster")) {
				message = parseResetDeviceMasterRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_reset_devicegroup")) {
				message = parseResetDeviceGroupRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_devicegrouplist")) {
				message = parseDeviceGroupListRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_device_path")) {
				message = parseDevicePathRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_user_relogin")) {
				message = parseUserReloginRsp(msg, msgName);
			}

			if (msgName.equals("italk.rsp_update_membernotename")) {
				message = parseUpdateMemberNoteNameRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_upload_headimg")) {
				message = parseUploadHeadImgRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_device_fence")) {
				message = parseRailListRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_device_fence_oper")) {
				message = parseRailOperRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_searchnearuser")) {
				message = parseSearchNearUserRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_device_flash")) {
				message = parseDeviceFlashRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_device_flash_setup")) {
				message = parseDeviceFlashSetupRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_online")) {
				message = parseOnlineRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_device_renewflag")) {
				message = parseDeviceRenewFlagRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_device_setup")) {
				message = parseDeviceSetupRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_device_setup_oper")) {
				message = parseDeviceSetupOperRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_deviceitem_list")) {
				message = parseDeviceItemListRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_devicecharge_ext")) {
				message = parseDeviceChargeRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_devicegroup_join")) {
				message = parseDeviceGroupJoinRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_device_exitgroup")) {
				message = parseDeviceExitGroupRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_device_transfer")) {
				message = parseDeviceTransferRsp(msg, msgName);
			}
			if (msgName.equals("italk.rsp_shoppage")) {
				message = parseShopPageRsp(msg, msgName);
			}

		} else {

			// Other command ids carry tagged fields read through PacketReader, bounded by the
			// body length.
			int msglen = headInfo.totalLength - 8;

			// PacketReader gets the body view and its length. If isValid reports that the body
			// cannot be read as tagged fields, the method returns null.
			PacketReader reader = new PacketReader(bodyBuf, msglen);
			LogUtil.log("italk", "ITalkMessageRsp decode msgNameLen = " + msglen+"cmid = "+headInfo.cmdId);
			if (!reader.isValid()) {
				LogUtil.log("italk", "ITalkMessageRsp decode fail");
				return null;
			}

			// Command ids 3 and 16 have their own readers below, and 17, 2 and 15 are read inline.
			// Any other id yields null, so nothing is broadcast. The numbers passed to the read
			// calls are field tags.
			switch (headInfo.cmdId) {
			case 3:
				message = parseRecvSpeakPackage(reader);
				break;
			case 16:
				message = parseRecvLocationInfoPackage(reader);
				break;
			case 17:
				// The code of these inline replies is set to their command id, here 17, so they
				// differ from the protobuf replies, which all use code 0.
				ITalkNetBaseStruct.GetPowerRsp powerObj = new ITalkNetBaseStruct.GetPowerRsp();
				powerObj.code = 17;
				powerObj.watchId = reader.readInt((short) 0);
				powerObj.userId = reader.readInt((short) 2);
				powerObj.power = reader.readShort((short) 18);
				message = powerObj;
				break;
			case 2:
				ITalkNetBaseStruct.SendMsgRsp sendmsgObj = new ITalkNetBaseStruct.SendMsgRsp();
				sendmsgObj.code = 2;

				sendmsgObj.result = reader.readShort((short) 5);
				sendmsgObj.msgId = reader.readInt((short) 7);
				sendmsgObj.msg = reader.readString((short) 6);
				message = sendmsgObj;
				break;

			case 15:
				ITalkNetBaseStruct.ContactInfo userObj = new ITalkNetBaseStruct.ContactInfo();
				userObj.code = 15;
				userObj.userId = reader.readShort((short) 5);
				userObj.name = reader.readString((short) 6);

				userObj.type = reader.readShort((short) 17);
				LogUtil.log("italk", "parseRspCmdPackage cmdid:" + userObj.type+" code:"+userObj.userId);
				message = userObj;
				break;

			default:
				message = null;
				break;
			}
		}
		// The broadcast is limited to this app's package by setPackage. The message travels as a
		// Serializable inside a Bundle that is stored under the extra "message", and the message
		// sits under "message" inside that Bundle too. The uiHandler path in initUiHandler uses
		// the same keys.
		if (message != null) {
			Context context = FWApplication.getAppContext();
			Intent intent = new Intent();
			intent.setPackage(context.getPackageName());
			intent.setAction("MSG_RECEVICE");
			Bundle bundle = new Bundle();
			bundle.putSerializable("message", message);
			intent.putExtra("message", bundle);
			context.sendBroadcast(intent);
		}
		return null;
	}

	/**
	 * Each parser below reads the protobuf body through its generated getters. With an empty
	 * body, or after a protobuf error, the returned object holds only code, opName and any fields
	 * set before the failure, and it is still broadcast.
	 */
	private static ITalkNetBaseStruct.BaseMessage parsePresenceRsp(byte[] data, String devid){
		// Besides filling the reply, this overwrites token, secret and loginType in the shared
		// UserSession and persists them with save(), so each presence reply that has a body
		// replaces the stored credentials. If parseFrom throws, the session is left untouched,
		// because no field has been read by then.
		ITalkNetBaseStruct.PresenceInfo obj = new ITalkNetBaseStruct.PresenceInfo();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				PresenceProtos.PresenceMsg protoData = PresenceProtos.PresenceMsg.parseFrom(data);
				obj.userId=protoData.getUserId();
				String status = protoData.getStatus();
				obj.status=status;
				obj.lastTime=protoData.getLastTime();
				UserSession user=UserSession.getInstance();
				String token = protoData.getToken();
				user.token=token;
				String secret = protoData.getSecret();
				user.secret=secret;
				user.loginType=protoData.getLoginType();
				user.save();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * The shop page reuses UserInfoItem: the shop id goes to userId, its name to name and its
	 * description to note.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseShopPageRsp(byte[] data, String devid){
		ITalkNetBaseStruct.UserInfoItem obj = new ITalkNetBaseStruct.UserInfoItem();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				UserProtos.ShopPageMsg protoData = UserProtos.ShopPageMsg.parseFrom(data);
				obj.userId=protoData.getId();
				String name = protoData.getName();
				obj.name=name;
				String description = protoData.getDescription();
				obj.note=description;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	private static ITalkNetBaseStruct.BaseMessage parseDeviceTransferRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceTransferRsp obj = new ITalkNetBaseStruct.DeviceTransferRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.TransferMsg  protoData=ItalkProtos.TransferMsg.parseFrom(data);
				obj.result = protoData.getResult();
				String msg = protoData.getMsg();
				obj.msg = msg;
				obj.deviceId = protoData.getDeviceId();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Unlike parseExitGroupRsp, which reads rsp_exitgroup with a list of member ids, this reads
	 * rsp_device_exitgroup, which names one device together with a group id and a group type.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDeviceExitGroupRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceExitGroupRsp obj = new ITalkNetBaseStruct.DeviceExitGroupRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					UserProtos.GroupExitMsg  protoData=UserProtos.GroupExitMsg.parseFrom(data);
					obj.result =protoData.getResult();//1 成功 0 失败
					String msg = protoData.getMsg();
					obj.msg =msg;
					obj.groupId =protoData.getGroupId();
					obj.deviceId =protoData.getDeviceId();
					obj.groupType =protoData.getGroupType();

					LogUtil.log("italk","=====parsDeviceGroupExitRsp result:"+obj.result+" msg="+obj.msg+" groupid="+obj.groupId+" deviceid="+obj.deviceId+" grouptype="+obj.groupType);
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * The join outcome from getResult is stored in deviceId, not in a result field, and the
	 * message text goes to msg.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDeviceGroupJoinRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceAliasInfo obj = new ITalkNetBaseStruct.DeviceAliasInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				UserProtos.GroupJoinMsg protoData = UserProtos.GroupJoinMsg.parseFrom(data);
				obj.deviceId=protoData.getResult();
				String msg = protoData.getMsg();
				obj.msg=msg;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Builds two separate lists from one reply: device items and fee points. Each list is appended
	 * in reply order to the list already held by the new DeviceItemListRsp, and an empty repeated
	 * field leaves its list as it was.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDeviceItemListRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceItemListRsp obj = new ITalkNetBaseStruct.DeviceItemListRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.DeviceItemListMsg protoData=ItalkProtos.DeviceItemListMsg.parseFrom(data);
				if(protoData!=null){
					if(protoData.getItemsCount()>0){
						for(ItalkProtos.DeviceItemMsg item:protoData.getItemsList()){
							DeviceItem obj_item=new DeviceItem();
							obj_item.deviceId=item.getDeviceId();
							String name = item.getName();
							obj_item.name=name;
							obj_item.status=item.getStatus();
							obj_item.type=item.getType();
							String alias = item.getAlias();
							obj_item.alias=alias;
							String icon = item.getIcon();
							obj_item.icon=icon;
							obj_item.extra=item.getExtra();
							obj.items.add(obj_item);
						}
					}
					if(protoData.getFeesCount()>0){
						for(ItalkProtos.FeeMsg item:protoData.getFeesList()){
							FeePoint point=new FeePoint();
							point.fee=item.getFee();
							point.pointId=item.getPointId();
							point.pointType=item.getPointType();
							String address = item.getAddress();
							point.address=address;
							point.status=item.getStatus();
							obj.feePoints.add(point);
						}
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	
	/**
	 * The charge reply is mapped onto DeviceSettingInfo: the name, value and extra of one setting,
	 * plus the device id.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDeviceChargeRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceSettingInfo obj = new ITalkNetBaseStruct.DeviceSettingInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.DeviceChargeMsg protoData=ItalkProtos.DeviceChargeMsg.parseFrom(data);
				obj.settingName=protoData.getSettingName();
				String value = protoData.getSettingValue();
				obj.settingValue=value;
				obj.settingExtra=protoData.getSettingExtra();
				obj.deviceId=protoData.getDeviceId();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Carries result and message together with device id, setup type and setup value.
	 * parseDeviceSetupRsp below fills the same last three fields but has no result.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDeviceSetupOperRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceSetupRspInfo obj = new ITalkNetBaseStruct.DeviceSetupRspInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.SetupOperMsg protoData=ItalkProtos.SetupOperMsg.parseFrom(data);
				obj.result=protoData.getResult();
				String msg = protoData.getMsg();
				obj.msg=msg;
				obj.deviceId=protoData.getDeviceId();
				obj.setupType=protoData.getSetupType();
				obj.setupValue=protoData.getSetupValue();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseDeviceSetupRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceSetupInfo obj = new ITalkNetBaseStruct.DeviceSetupInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.SetupMsg protoData=ItalkProtos.SetupMsg.parseFrom(data);
				obj.deviceId=protoData.getDeviceId();
				obj.setupType=protoData.getSetupType();
				obj.setupValue=protoData.getSetupValue();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseDeviceRenewFlagRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceRenewInfo obj = new ITalkNetBaseStruct.DeviceRenewInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					ItalkProtos.RenewMsg protoData=ItalkProtos.RenewMsg.parseFrom(data);
					obj.renewFlag=protoData.getRenewFlag();
					obj.deviceId=protoData.getDeviceId();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	private static ITalkNetBaseStruct.BaseMessage parseOnlineRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.OnlineFlagRsp obj = new ITalkNetBaseStruct.OnlineFlagRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					ItalkProtos.OnlineMsg protoData=ItalkProtos.OnlineMsg.parseFrom(data);
					obj.userId=protoData.getUserId();
					obj.online=protoData.getOnline();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Reads the name and flash value in addition to the device id and flash mode that
	 * parseDeviceFlashRsp reads.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDeviceFlashSetupRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceFlashSetupInfo obj = new ITalkNetBaseStruct.DeviceFlashSetupInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					ItalkProtos.FlashSetupMsg protoData=ItalkProtos.FlashSetupMsg.parseFrom(data);
					obj.deviceId=protoData.getDeviceId();
					String name = protoData.getName();
					obj.name=name;
					obj.flashMode=protoData.getFlashMode();
					obj.flashValue=protoData.getFlashValue();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	private static ITalkNetBaseStruct.BaseMessage parseDeviceFlashRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceFlashInfo obj = new ITalkNetBaseStruct.DeviceFlashInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					ItalkProtos.FlashInfoMsg protoData=ItalkProtos.FlashInfoMsg.parseFrom(data);
					obj.deviceId=protoData.getDeviceId();
					obj.flashMode=protoData.getFlashMode();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Reads UserSearchMsg and turns each user into a ChatFriend. Unlike parseGroupMemberRsp, no
	 * group ids, home group or bind data are set on these entries.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseSearchNearUserRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.FriendListRsp obj = new ITalkNetBaseStruct.FriendListRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				UserProtos.UserSearchMsg protoData=UserProtos.UserSearchMsg.parseFrom(data);

				obj.result=protoData.getResult();
				String msg = protoData.getMsg();
				obj.msg=msg;

				int cnt=protoData.getUsersCount();
				LogUtil.log("italk", "parsSearchNearUserRsp count= "+cnt);
				if(cnt>0){
					for(FriendProtos.FriendItem item:protoData.getUsersList()){
						ChatFriend obj_item=new ChatFriend();
						obj_item.setUserId(item.getUserId());
						obj_item.setNicName(item.getNickname());
						obj_item.setMarkName(item.getMarkName());
						obj_item.setPhoneNumber(item.getPhone());
						obj_item.setDeviceType(item.getType());
						obj_item.setIconUrl(item.getIconUrl());
						obj.friends.add(obj_item);
					}
					
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * The head image reply is read as ModifyNameMsg into ModifyNameInfo: user id, old name and new
	 * name.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseUploadHeadImgRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.ModifyNameInfo obj = new ITalkNetBaseStruct.ModifyNameInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;

		try {
			if (msglen > 0) {
				UserProtos.ModifyNameMsg  protoData=UserProtos.ModifyNameMsg.parseFrom(data);
				obj.userId=protoData.getUserId();
				String oldName = protoData.getOldName();
				obj.oldName=oldName;
				String newName = protoData.getNewName();
				obj.newName=newName;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * railInfo is set whenever the reply has a rail item, but only opType 0 and 1 fill more than
	 * railId. Coordinates are stored as sent, without the LbsGps.convert step that
	 * parseRailListRsp applies, and radius takes the item's type value. A latitude or longitude
	 * that is present but not numeric makes Double.parseDouble throw NumberFormatException, which
	 * the catch here does not cover.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseRailOperRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.RailOperRsp obj = new ITalkNetBaseStruct.RailOperRsp();
		obj.code = 0;
		obj.opName = devid;
		LogUtil.log("italk", "parsRailOperRsp begin:"+data.length);

		try {
			if (data.length > 0) {
				ItalkProtos.RailOperMsg protoData = ItalkProtos.RailOperMsg.parseFrom(data);
				obj.result=protoData.getResult();
				String msg = protoData.getMsg();
				obj.msg=msg;
				obj.opType=protoData.getOpType();
				obj.deviceId=protoData.getDeviceId();
				if(protoData.hasRailItem()){
					ItalkProtos.RailItem item=protoData.getRailItem();
					LogUtil.log("italk", "parsRailOperRsp 11111 opertype:"+obj.opType);
					if(item!=null){
						RailData obj_item=new RailData();
						obj_item.railId=String.valueOf(item.getId());
						if(obj.opType==0 || obj.opType == 1){
							LogUtil.log("italk", "parsRailOperRsp 11111111");
							obj_item.watchUserId=protoData.getDeviceId();
							LogUtil.log("italk", "parsRailOperRsp 222");
							obj_item.railName=item.getName();
							LogUtil.log("italk", "parsRailOperRsp 3333");
							obj_item.railAppUserId=UserSession.getInstance().userId;
							LogUtil.log("italk", "parsRailOperRsp 444:"+item.getLatitude());
							obj_item.latitude=Double.parseDouble(item.hasLatitude() ? item.getLatitude() : "0");
							
							LogUtil.log("italk", "parsRailOperRsp 555:"+item.getLongitude());
							obj_item.longitude=Double.parseDouble(item.hasLongitude() ? item.getLongitude() : "0");
							LogUtil.log("italk", "parsRailOperRsp 666");
							obj_item.radius=String.valueOf(item.getType());
							LogUtil.log("italk", "parsRailOperRsp 777");
						}
						obj.railInfo=obj_item;
					}
					LogUtil.log("italk", "parsRailOperRsp 22222");
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Every rail point is converted to LbsGps.COORD_TYPE before it is stored. A missing latitude
	 * or longitude becomes 0, as in parseRailOperRsp.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseRailListRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceFenceListRsp obj = new ITalkNetBaseStruct.DeviceFenceListRsp();
		obj.code = 0;
		obj.opName = devid;
		LogUtil.log("italk", "parsRailListRsp data length ="+data.length);

		try {
			if (data.length > 0) {
				ItalkProtos.RailListMsg protoData = ItalkProtos.RailListMsg.parseFrom(data);
				if(protoData!=null){ 
					obj.result=protoData.getResult();
					obj.total=protoData.getTotal();
					obj.hasMore=protoData.getHasMore();
					// Rails are appended in reply order. total and hasMore are copied as sent, and
					// this method makes no further request.
					for(ItalkProtos.RailItem item:protoData.getRailsList()){
						RailData obj_item=new RailData();
						obj_item.railId=String.valueOf(item.getId());
						obj_item.railName=item.getName();
						obj_item.railAppUserId=UserSession.getInstance().userId;
						// watchUserId takes the reply's result value, so every rail in one reply
						// gets the same value.
						obj_item.watchUserId=obj.result;
						LatLng loc = LbsGps.convert(new LatLng(Double.parseDouble(item.hasLatitude() ? item.getLatitude() : "0"), Double.parseDouble(item.hasLongitude() ? item.getLongitude() : "0")),
								LbsGps.COORD_TYPE);
						obj_item.latitude=loc.latitude;
						obj_item.longitude=loc.longitude;
						obj_item.radius=String.valueOf(item.getType());
						
						obj.fences.add(obj_item);
					}
					
				}else{
					LogUtil.log("italk", "parsRailListRsp parseFrom error \n");
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		LogUtil.log("italk", "parsRailListRsp End");

		return obj;
	}
	
	
	/**
	 * A relogin reply with a body clears ConnectionState.loggedIn, whatever result value is stored
	 * in id. An empty body leaves the flag as it was.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseUserReloginRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.IdOnlyRsp obj = new ITalkNetBaseStruct.IdOnlyRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				LoginProtos.ReloginMsg protoData=LoginProtos.ReloginMsg.parseFrom(data);
				obj.id=protoData.getResult();
				ConnectionState.getInstance().loggedIn=false;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Each LocationPoint becomes one LbsGps in positions, in reply order. The point time is turned
	 * into a string and passed to DateUtil.formatTime with the pattern yyyy-MM-dd HH:mm:ss, and
	 * precision is kept as a string.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDevicePathRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.LbsGpsListRsp obj = new ITalkNetBaseStruct.LbsGpsListRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.DevicePathMsg protoData=ItalkProtos.DevicePathMsg.parseFrom(data);
				obj.result=protoData.getResult();
				for (ItalkProtos.LocationPoint point : protoData.getPointsList()) {
					LbsGps gps = new LbsGps(Double.valueOf(point.getLat()), Double.valueOf(point.getLng()),
								String.valueOf(point.getPrecision()), DateUtil
										.formatTime(String.valueOf(point.getTime()),
												"yyyy-MM-dd HH:mm:ss"), point.getType());
					obj.positions.add(gps);
				}
				
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Builds new ChatGroup objects but copies the member list from the group with the same id that
	 * ChatManager already holds. The broadcast therefore carries the server's group fields
	 * together with the members known locally, and a group that ChatManager does not know gets no
	 * members. The name fills both markName and nicName.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDeviceGroupListRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.GroupListRsp obj = new ITalkNetBaseStruct.GroupListRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					ItalkProtos.DeviceGroupListMsg  protoData=ItalkProtos.DeviceGroupListMsg.parseFrom(data);
					obj.result = protoData.getResult();//1 成功 0 失败
					
					LogUtil.log("italk","parseDeiveGroupListPackage:"+protoData.getGroupsCount());
					if(protoData.getGroupsCount()>0){
						for(GroupProtos.GroupItem item:protoData.getGroupsList()){
							ChatGroup obj_item=new ChatGroup();
							obj_item.setGrounpId(item.getGroupId());
							obj_item.setGroupType(item.getGroupType());
							obj_item.setMarkName(item.getName());
							obj_item.setNicName(item.getName());
							obj_item.setGroupMasterId(item.getMasterId());
							obj_item.setEndTime(item.getEndTime());
							obj_item.setEndFlag(item.getEndFlag());
							ChatGroup temp_obj = ChatManager.getInstance().findGroupById(item.getGroupId());
							if(!(temp_obj==null)){
								obj_item.addMember(temp_obj.getMembers());
							}
							obj.groups.add(obj_item);
						}
					}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	private static ITalkNetBaseStruct.BaseMessage parseResetDeviceMasterRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceMasterInfo obj = new ITalkNetBaseStruct.DeviceMasterInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;

		try {
			if (msglen > 0) {
				ItalkProtos.ResetMasterMsg protoData=ItalkProtos.ResetMasterMsg.parseFrom(data);
				obj.deviceId=protoData.getDeviceId();
				String masterName = protoData.getMasterName();
				obj.masterName=masterName;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	private static ITalkNetBaseStruct.BaseMessage parseResetDeviceGroupRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.ResetGroupInfo obj = new ITalkNetBaseStruct.ResetGroupInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;

		try {
			if (msglen > 0) {
				ItalkProtos.ResetGroupMsg protoData=ItalkProtos.ResetGroupMsg.parseFrom(data);
				obj.groupId=protoData.getGroupId();
				String groupName = protoData.getGroupName();
				obj.groupName=groupName;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}

	
	/**
	 * timetableJson holds an array of day objects, each with a weekday and the lesson arrays
	 * morning and afternoon. Example: [{"weekday":"1","morning":[{"lesson":"A"}],"afternoon":[]}]
	 * gives one Course with one morning Lesson and an empty afternoon list. count is set to 0 and
	 * not changed afterwards, and courses is assigned only when the array has at least one entry.
	 * A missing morning or afternoon key makes getJSONArray throw JSONException, which discards
	 * all courses while result stays set.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseTimetableListRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.TimetableListRsp obj = new ITalkNetBaseStruct.TimetableListRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.TimetableRsp protoData=ItalkProtos.TimetableRsp.parseFrom(data);
				obj.result=protoData.getResult();
				obj.count=0;
				String json = protoData.getTimetableJson();
				JSONArray jsonArray = null;
				try {
					jsonArray = new JSONArray(json);
					ArrayList<Course> sources = new ArrayList<Course>();
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); ++i) {
							JSONObject object = (JSONObject) jsonArray.getJSONObject(i);
							Course course = new Course();
							course.setWeekday(object.optString("weekday"));
							JSONArray morning = object.getJSONArray("morning");
							if(morning!=null){
								ArrayList<Course.Lesson> morn = new ArrayList<Course.Lesson>();
								for(int j=0;j<morning.length();j++){
									Course.Lesson lesson = new Course.Lesson();
									JSONObject son=morning.getJSONObject(j);
									lesson.setLesson(son.optString("lesson"));
									morn.add(lesson);
								}
								course.setMorning(morn);
							}
							
							JSONArray afternoon = object.getJSONArray("afternoon");
							if(afternoon!=null){
								ArrayList<Course.Lesson> after = new ArrayList<Course.Lesson>();
								for(int j=0;j<afternoon.length();j++){
									Course.Lesson lesson = new Course.Lesson();
									JSONObject son=afternoon.getJSONObject(j);
									lesson.setLesson(son.optString("lesson"));
									after.add(lesson);
								}
								course.setAfternoon(after);
							}
							
							
							sources.add(course);
						}
						obj.courses=sources;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * The updated day is passed on as the raw timetable string; it is not parsed into Course
	 * objects as in parseTimetableListRsp.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseUpdateDayTimetableRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DayTimetableInfo obj = new ITalkNetBaseStruct.DayTimetableInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				ItalkProtos.DayTimetable protoData=ItalkProtos.DayTimetable.parseFrom(data);
				obj.deviceId=protoData.getDeviceId();
				String timetable = protoData.getTimetable();
				obj.timetable=timetable;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}


	/**
	 * Builds a received voice ChatMsg from the tagged fields. A chunk with a code of 0 or below is
	 * returned at once with its audio encoded by UriUtils, and parseSocketPackage broadcasts it. A
	 * positive code sends the chunk into pendingMessages and returns null, so FlushTask delivers
	 * it later; codes 1 to 3 also broadcast MSG_RECONNECT_BUF and play the audio as it arrives. An
	 * invalid audio length returns null and broadcasts nothing.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseRecvSpeakPackage(PacketReader reader) {

		ITalkNetBaseStruct.ChatMsgHolder msgObj = new ITalkNetBaseStruct.ChatMsgHolder();
		msgObj.code = 3;
		msgObj.msg.setMsgComeFrom(ChatMsg.MSG_RECV_TYPE_RECV);

		reader.readInt((short) 7);
		int userId = reader.readInt((short) 0);
		int groupId = reader.readInt((short) 1);

		reader.readInt((short) 2);

		msgObj.msg.setUserId(userId);
		msgObj.msg.setGrounpId(groupId);

		// chattype is 0 when groupId is positive and 1 otherwise. It is used only by
		// encodeVoiceData at the end.
		int chattype = groupId > 0 ? 0 : 1;
		int msgType = ChatMsg.MSG_TYPE_VOICE;

		msgObj.msg.setMsgType(msgType);

		String time = reader.readString((short) 13);
		msgObj.msg.setTime(time);
		byte[] cacheBuffer = reader.readBytes(4);
		// the first two bytes hold the length of the voice data
		int bytesLength = ByteUtil.dataLength(cacheBuffer);
		// bytesLength must fit after the 2 length bytes. Example: a 102-byte cacheBuffer with a
		// stored length of 100 copies bytes 2 to 101, while a stored length of 101 is rejected.
		if (cacheBuffer == null || bytesLength < 0 || bytesLength > cacheBuffer.length - 2) {
			LogUtil.log("italk", "parseRecvSpeakPackage invalid data length " + bytesLength);
			return null;
		}
		// allocate gives a heap buffer whose backing array is exactly bytesLength long, so array()
		// returns just the copied audio. A length of 0 gives an empty array.
		ByteBuffer data = ByteBuffer.allocate(bytesLength);
		data.put(cacheBuffer, 2, bytesLength);
		byte[] cache = data.array();
		msgObj.msg.setTmpData(cache);
		int tmpCode = reader.readShort((short) 5);
		msgObj.msg.setTmpDataCode(tmpCode);
		// monitor is true only for codes 1, 2 and 3, the same range that gets playback below.
		msgObj.msg.setMonitor(tmpCode > 0 && tmpCode < 4);
		LogUtil.log("italk",
				"parseRecvSpeakPackage_userid_code:" + userId + " " + tmpCode);
		if (tmpCode > 0) {
			if (tmpCode < 4) {
				ChatFriend friend = ChatManager.getInstance().findFriendByUserId(userId);
				if (friend != null) {
					// For these codes the message moves from the packet's group to the sender's
					// home group when the sender is a known friend. An unknown sender keeps the
					// packet's group id.
					msgObj.msg.setGrounpId(friend.getHomeGrounpId());
				}
				
				Context context = FWApplication.getAppContext();
				Intent intent = new Intent();
				intent.setPackage(context.getPackageName());
				intent.setAction("MSG_RECONNECT_BUF");
				intent.putExtra("code", tmpCode);
				// sessionId is sent as it stood before this chunk is played, so receivers get the
				// session left by earlier chunks. It is 0 until playRealSound has returned another
				// value.
				intent.putExtra("sid", sessionId);
				context.sendBroadcast(intent);

				ActivityTracker.getInstance();
				Activity activity = ActivityTracker.getCurrentActivity();
				// Audio is played only while ActivityTracker reports a ChatActivity as the current
				// activity; otherwise the chunk is still kept for delivery. playRealSound returns
				// the session to use for the next call, which is stored back into the shared
				// sessionId, and totalPlayedBytes grows by the chunk size. An empty chunk stops
				// the session instead of playing.
				if (activity != null && activity instanceof ChatActivity) {
					if (cache != null && cache.length > 0) {
						sessionId = AEEJNIBridge.playRealSound(sessionId, cache,
								0, cache.length, playMode);
						totalPlayedBytes += cache.length;
					} else {
						AEEJNIBridge.stopRealSound(sessionId);
					}
				}
				// Code 3 stops the session after this chunk has been handed to playRealSound.
				if (tmpCode == 3) {
					AEEJNIBridge.stopRealSound(sessionId);
				}

			}
			// At most one pending ChatMsg is kept per sender id. If one exists, it takes this
			// chunk's data and code, runs check() and is stored again, and the message built above
			// is not stored. The loop matches on the key only, so it finds the same entry as
			// pendingMessages.get(userId).
			Iterator<Map.Entry<Integer, ChatMsg>> iterator = pendingMessages
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, ChatMsg> entry = iterator.next();
				if (entry.getKey().intValue() == userId) {
					ChatMsg chatMsg = entry.getValue();
					chatMsg.setTmpData(cache);
					chatMsg.setTmpDataCode(tmpCode);
					chatMsg.check();
					pendingMessages.put(entry.getKey(), chatMsg);
					// Each chunk posts flushTask to mainHandler, so the flush runs later on that
					// handler's thread, not inside this parse.
					mainHandler.post(flushTask);
					return null;
				}
			}

			// The first chunk from a sender is stored as it is, keyed by getUserId, which holds
			// the userId read above.
			pendingMessages.put(msgObj.msg.getUserId(), msgObj.msg);
			mainHandler.post(flushTask);
			return null;
		}

		// For a code of 0 or below, the whole audio is encoded with the current time in
		// milliseconds as a string and returned so that parseSocketPackage broadcasts it.
		String buffer = UriUtils.encodeVoiceData(cache,
				Long.toString(System.currentTimeMillis()), userId, chattype,
				msgType);
		msgObj.msg.setData(buffer);
		return msgObj;

	}

	/**
	 * Voice chunks waiting for delivery, keyed by sender user id. parseRecvSpeakPackage writes to
	 * it on the parsing thread, and FlushTask iterates over it and removes entries on the
	 * mainHandler thread. ConcurrentHashMap lets both sides do this without
	 * ConcurrentModificationException.
	 */
	private static ConcurrentHashMap<Integer, ChatMsg> pendingMessages = new ConcurrentHashMap<Integer, ChatMsg>();
	/**
	 * Created during class initialization with the no-argument constructor, so it is bound to the
	 * Looper of whichever thread first loads this class. That thread must have a Looper, or class
	 * initialization fails.
	 */
	private static Handler mainHandler = new Handler();
	/**
	 * One shared instance. Posting it several times before it runs makes it run several times, and
	 * later runs send only the messages that became ready in between.
	 */
	private static FlushTask flushTask = new FlushTask();

	/**
	 * Sends each pending ChatMsg that is ready and removes it; the others wait until a later chunk
	 * from the same sender posts the task again. Ready means code 0, or code 6 or 3 with non-empty
	 * getData(). Example: a pending message with code 2 stays, and once a code 3 chunk has been
	 * merged into it and getData() is non-empty, the next run sends it.
	 */
	public final static class FlushTask implements Runnable {

		@Override
		public final void run() {
			synchronized (this) {
				Iterator<Map.Entry<Integer, ChatMsg>> iterator = pendingMessages
						.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<Integer, ChatMsg> entry = iterator.next();
					if (entry.getKey() == null || entry.getValue() == null) {
						continue;
					}
					ChatMsg chatMsg = entry.getValue();
					if (chatMsg.getTmpDataCode() == 0
							|| (chatMsg.getTmpDataCode() == 6 && chatMsg
									.getData().length() > 0)
							|| (chatMsg.getTmpDataCode() == 3 && chatMsg
									.getData().length() > 0)) {

						Bundle bundle = new Bundle();
						bundle.putSerializable("data", chatMsg);
						// dispatchBundle passes the message to uiHandler, which wraps it with code
						// 3 and broadcasts it. The entry is removed through the iterator, which
						// ConcurrentHashMap allows during iteration.
						SocketPacketParser.dispatchBundle(bundle);
						iterator.remove();
					}
				}
			}
		}

	}

	/**
	 * Playback state shared by all senders. sessionId is the value last returned by playRealSound,
	 * totalPlayedBytes is the sum of the chunk sizes handed to it, and playMode is the mode passed
	 * on every call, which this class does not change.
	 */
	static int sessionId = 0;
	static int totalPlayedBytes = 0;
	static int playMode = 0;

	/**
	 * Reads watch id, user id and a JSON location string under tag 19, and turns the first source
	 * found, in the order wifi, gps, lbs, into one LbsGps. wifi gives type 0, gps takes the type
	 * inside its object, and lbs gives 2. When none is present the result is type 3 at point 0,0
	 * with precision "0" and the current time. Example:
	 * {"lbs":{"lat":"1.5","lng":"2.5","precision":"100","time":"t"}} gives LbsGps(1.5, 2.5, "100",
	 * "t", 2), and a wifi key next to it would win instead.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseRecvLocationInfoPackage(PacketReader reader) {
		int type = 0;
		ITalkNetBaseStruct.GetLocationRsp obj = new ITalkNetBaseStruct.GetLocationRsp();
		obj.code = 16;
		int watchId = obj.watchId = reader.readInt((short) 0);
		int userId = obj.userId = reader.readInt((short) 2);
		String strLocation = reader.readString((short) 19);
		LogUtil.log("italk", "===parseRecvLoactionInfoPackage watchid=" + watchId + " userid=" + userId + " strLocation=" + strLocation);
		try {
			JSONObject objLoc = new JSONObject(strLocation);
			LogUtil.log("italk", "===parseRecvLoactionInfoPackage objLoc=" + objLoc.toString());
			String lng = "0";
			String lat = "0";
			String precision = "0";
			// The default time is now, formatted in the device's default time zone. It is kept
			// only when no source object is present.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Long.valueOf(System.currentTimeMillis()));
			if (objLoc.has("wifi")) {
				JSONObject item = objLoc.getJSONObject("wifi");
				if (item != null) {
					lng = item.optString("lng");
					lat = item.optString("lat");
					time = item.optString("time");
					precision = item.optString("precision");
				}
			} else if (objLoc.has("gps")) {
				// Type 1 is only a default here: the gps object's own type field replaces it, and
				// optInt yields 0 when that field is missing.
				type = 1;
				JSONObject item = objLoc.getJSONObject("gps");
				if (item != null) {
					lng = item.optString("lng");
					lat = item.optString("lat");
					type = item.optInt("type");
					time = item.optString("time");
					precision = item.optString("precision");
				}
			} else if (objLoc.has("lbs")) {
				JSONObject item = objLoc.getJSONObject("lbs");
				if (item != null) {
					lng = item.optString("lng");
					lat = item.optString("lat");
					time = item.optString("time");
					precision = item.optString("precision");
					type = 2;
				} else {
					lng = "0";
					type = 2;
					precision = "0";
				}
			} else {
				type = 3;
				lng = "0";
				precision = "0";
			}
			// optString returns "" for an absent key. A present source object therefore replaces
			// the default time of now, and one without numeric lat and lng makes Double.valueOf
			// throw NumberFormatException, which is caught below and leaves gps unset.
			obj.gps = new LbsGps(Double.valueOf(lat), Double.valueOf(lng), precision, time, type);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// The reply is returned, and so broadcast, even when the JSON or a number fails to parse.
		// gps is then unset, while watchId and userId are filled.
		return obj;
	}

	/**
	 * The add-friend result goes into ContactItem: the result code in userId and the server
	 * message in name.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseAddFriendRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.ContactItem obj = new ITalkNetBaseStruct.ContactItem();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.AddFriendMsg protoData=UserProtos.AddFriendMsg.parseFrom(data);
				obj.userId=protoData.getResult();
				String msg = protoData.getMsg();
				obj.name=msg;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Copies the user id, nickname, type and status from FriendInfoMsg into FriendInfoItem.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseAgreeAddFriendRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.FriendInfoItem obj = new ITalkNetBaseStruct.FriendInfoItem();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.FriendInfoMsg protoData=UserProtos.FriendInfoMsg.parseFrom(data);
				obj.userId=protoData.getUserId();
				String nickname = protoData.getNickname();
				obj.nickname=nickname;
				obj.type=protoData.getType();
				obj.status=protoData.getStatus();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Copies result and message, then each field of the embedded DeviceInfoDetail into flat fields
	 * of GetDeviceInfoRsp, so receivers read them without protobuf types.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDeviceInfoRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.GetDeviceInfoRsp obj = new ITalkNetBaseStruct.GetDeviceInfoRsp();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;

		try {
			if (msglen > 0) {
				ItalkProtos.DeviceInfoMsg protoData=ItalkProtos.DeviceInfoMsg.parseFrom(data);
				obj.result=protoData.getResult();
				String msg = protoData.getMsg();
				obj.msg=msg;
				ItalkProtos.DeviceInfoDetail detail=protoData.getInfo();
				if(detail!=null){
					obj.userid=detail.getUserId();
					obj.birthday=detail.getBirthday();
					obj.grade=detail.getGrade();
					obj.height=detail.getHeight();
					obj.weight=detail.getWeight();
					String nickname = detail.getNickname();
					obj.nickname=nickname;
					obj.sexy=detail.getSexy();
					String extra = detail.getExtra();
					obj.extra=extra;
					obj.status=detail.getStatus();
					obj.flags=detail.getFlags();
				}
				
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Read with the same GroupCountMsg type as parseBindDeviceRsp, but only the result, stored in
	 * userId, and the message, stored in nickname, are used.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseUpdateDeviceInfoRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.NickInfo obj = new ITalkNetBaseStruct.NickInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.GroupCountMsg protoData=ItalkProtos.GroupCountMsg.parseFrom(data);
				obj.userId=protoData.getResult();
				obj.nickname=protoData.getMsg();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * deviceId and the group list are filled only when the result is 2. Other results carry only
	 * the result, as groupId, and the group count, as memberCount.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseBindDeviceRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.GroupCreateInfo obj = new ITalkNetBaseStruct.GroupCreateInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.GroupCountMsg protoData=ItalkProtos.GroupCountMsg.parseFrom(data);
				obj.groupId=protoData.getResult();
				obj.groupName=protoData.getMsg();
				obj.memberCount=protoData.getGroupsCount();
				if(protoData.getResult()==2){
					obj.deviceId=protoData.getDeviceId();
					// Only the group id and name are copied; type, master and end data stay at the
					// ChatGroup defaults.
					for(GroupProtos.GroupItem item:protoData.getGroupsList()){
						ChatGroup group = new ChatGroup();
						group.setGrounpId(item.getGroupId());
						group.setMarkName(item.getName());
						obj.groups.add(group);
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * The result goes to deviceId and the message text to bindCode.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseBindCheckRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.BindInfo obj = new ITalkNetBaseStruct.BindInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				ItalkProtos.BindCheckMsg protoData=ItalkProtos.BindCheckMsg.parseFrom(data);
				obj.deviceId=protoData.getResult();
				String msg = protoData.getMsg();
				obj.bindCode=msg;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseDeviceQrcodeRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceQrcodeInfo obj = new ITalkNetBaseStruct.DeviceQrcodeInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				ItalkProtos.QrcodeMsg protoData=ItalkProtos.QrcodeMsg.parseFrom(data);
				obj.deviceId=protoData.getDeviceId();
				String qrcode = protoData.getQrcode();
				obj.qrcode=qrcode;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * infos is replaced by a new list on each reply that has a body, so an empty repeated field
	 * gives an empty list rather than null. Items keep reply order, and their hours, minutes and
	 * week are copied without checks.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseNoDisturbListRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.NoDisturbListRsp obj = new ITalkNetBaseStruct.NoDisturbListRsp();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				ItalkProtos.NoDisturbListMsg protoData=(ItalkProtos.NoDisturbListMsg.parseFrom(data));
				obj.result = protoData.getResult();
				int listcounts = protoData.getInfosCount();
				List<NoDisturbInfo> sources = new ArrayList<NoDisturbInfo>();
				LogUtil.log("italk", "parsNoDisturbListRsp:"+listcounts);
				if (listcounts > 0) {
					for (ItalkProtos.NoDisturbItem info : protoData.getInfosList()) {
						NoDisturbInfo temp = new NoDisturbInfo();
						temp.setSeqid(info.getSeqId());
						temp.setOpen(info.getOpen());
						temp.setBeginhour(info.getBeginHour());
						temp.setBeginminute(info.getBeginMinute());
						temp.setEndhour(info.getEndHour());
						temp.setEndminute(info.getEndMinute());
						temp.setWeek(info.getWeek());
						sources.add(temp);
					}
				}
				obj.infos = sources;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Besides result, message and user id, the changed entry is copied into one NoDisturbInfo in
	 * the same way as each item in parseNoDisturbListRsp.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseNoDisturbOperRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.NoDisturbSetInfo obj = new ITalkNetBaseStruct.NoDisturbSetInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				ItalkProtos.NoDisturbSetMsg protoData=ItalkProtos.NoDisturbSetMsg.parseFrom(data);
				obj.result=protoData.getResult();
				String msg = protoData.getMsg();
				obj.msg=msg;
				obj.userId=protoData.getUserId();
				ItalkProtos.NoDisturbItem item=protoData.getInfo();
				if(item!=null){
					NoDisturbInfo noDisturb=new NoDisturbInfo();
					noDisturb.setSeqid(item.getSeqId());
					noDisturb.setOpen(item.getOpen());
					noDisturb.setBeginhour(item.getBeginHour());
					noDisturb.setBeginminute(item.getBeginMinute());
					noDisturb.setEndhour(item.getEndHour());
					noDisturb.setEndminute(item.getEndMinute());
					noDisturb.setWeek(item.getWeek());
					obj.info=noDisturb;
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Dispatches on item.getMsgType(): 0 is a friend verification, 1 a group message, 2 a renewal
	 * notice turned into a chat message, and 3 a whole embedded socket packet. A failing nested
	 * parseFrom ends the loop, but items gathered so far are still returned.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseMessageListRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.SyncDataRsp obj = new ITalkNetBaseStruct.SyncDataRsp();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				MessageProtos.SyncDataMsg protoData=MessageProtos.SyncDataMsg.parseFrom(data);

				if(protoData!=null){
					List<MessageProtos.MessageItem> list= protoData.getMessagesList();
					LogUtil.log("italk", "parseAppFriendRecv size:"+list.size());
					// Items whose msgType is outside 0 to 3 are skipped without notice.
					for(MessageProtos.MessageItem item:list){

						LogUtil.log("italk", "parseAppFriendRecv Msgtype:"+item.getMsgType()+" msgid:"+item.getMsgId());
						if(item.getMsgType() == 0){
							MessageProtos.FriendVerifyMsg verify_msg= MessageProtos.FriendVerifyMsg.parseFrom(item.getContent());
							if(verify_msg!=null && verify_msg.getFriend()!=null){
								FriendVerification verification=new FriendVerification();
								verification.setMsgId(item.getMsgId());
								// The verification is filed under the current UserSession user,
								// with the sending friend's id, nickname and icon.
								verification.setUserId(UserSession.getInstance().userId);
								verification.setFriendId(verify_msg.getFriend().getUserId());
								verification.setNicname(verify_msg.getFriend().getNickname());
								verification.setIconUrl(verify_msg.getFriend().getIconUrl());
								String verifyMessage = verify_msg.getVerifyMessage();
								verification.setVerificationMsg(verifyMessage);
								obj.verifications.add(verification);
							}
						}else if(item.getMsgType() == 1){
							GroupProtos.GroupMessageMsg gmsg = GroupProtos.GroupMessageMsg.parseFrom(item.getContent());
							if(gmsg!=null){
								ITalkNetBaseStruct.MessageInfo  temp=new ITalkNetBaseStruct.MessageInfo();
								temp.msgId=gmsg.getMsgId();
								if(gmsg.hasGroup()){
									// Group item fields are mapped across names: masterId to msgType,
									// groupType to toId, endTime to sendTime, endFlag to
									// status, as the group notice's readers take them.
									// parseGroupMsgRsp uses the same mapping.
									GroupProtos.GroupItem groupItem= gmsg.getGroup();
									temp.fromName=groupItem.getName();
									temp.fromId=groupItem.getGroupId();
									temp.toId = groupItem.getGroupType();
									temp.msgType=groupItem.getMasterId();
									temp.sendTime=groupItem.getEndTime();
									temp.status=groupItem.getEndFlag();
								}
								temp.content=gmsg.getContent();
								temp.flag=gmsg.getFlag();
								temp.extra=gmsg.getExtra();
								temp.count=gmsg.getCount();
								obj.messages.add(temp);
							}
						}else if(item.getMsgType() == 2){
							MessageProtos.RenewNoticeMsg renew = MessageProtos.RenewNoticeMsg.parseFrom(item.getContent());
							if(renew!=null){
								LogUtil.log("italk", "parseAppFriendRecv obj_renewmsg:"+renew.getTitle());

								ITalkNetBaseStruct.ChatMsgHolder msgObj = new ITalkNetBaseStruct.ChatMsgHolder();
								// A renewal notice becomes a system ChatMsg with user and group 0.
								// MSG_TYPE_RENEW is used both as origin and as message type, and
								// the holder goes into chats, not messages.
								msgObj.msg.setMsgComeFrom(ChatMsg.MSG_TYPE_RENEW);
								msgObj.msg.setUserId(0);
								msgObj.msg.setGrounpId(0);
								msgObj.msg.setSysTitle(renew.getTitle());
								String desc = renew.getDesc();
								msgObj.msg.setDesc(desc);
								msgObj.msg.setMsgType(ChatMsg.MSG_TYPE_RENEW);
								String renewData = renew.getData();
								msgObj.msg.setData(renewData);
								String time = renew.getTime();
								// The notice time is passed to DateUtil.formatTime together with
								// the pattern yyyyMMddHHmmss.
								msgObj.msg.setTime(DateUtil.formatTime(time,"yyyyMMddHHmmss"));
								msgObj.msg.setDeviceUserid(renew.getDeviceUserId());
								obj.chats.add(msgObj);
							}
						}else if(item.getMsgType() == 3){

							// The content is copied into a new buffer whose capacity equals its
							// size. parseSocketPackage resets the position and bounds by capacity,
							// so the position left by put does not matter. The nested packet is
							// parsed and broadcast on its own and adds nothing to obj, and its
							// totalLength must not exceed bufLen.
							if (item.getContent() != null) {
								int bufLen = item.getContent().size();
								LogUtil.log("italk", "parseAppFriendRecv 3 bufLen:"+bufLen);
								if (bufLen > 0) {
									ByteBuffer bufTemp = ByteBuffer
											.allocate(bufLen);
									bufTemp.put(item.getContent().toByteArray());
								
									int capacity = bufTemp.capacity();
									if (capacity > 0) {
										parseSocketPackage(bufTemp);
									}
								}
							}

						}
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseUpdateGroupNameRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.GroupNameInfo obj = new ITalkNetBaseStruct.GroupNameInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.GroupNameMsg protoData=UserProtos.GroupNameMsg.parseFrom(data);
				obj.groupId=protoData.getGroupId();
				String groupName = protoData.getGroupName();
				obj.groupName=groupName;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseUpdateUserRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.UpdateUserRsp obj = new ITalkNetBaseStruct.UpdateUserRsp();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.UpdateUserMsg protoData=UserProtos.UpdateUserMsg.parseFrom(data);
				obj.result=protoData.getResult();
				String msg = protoData.getMsg();
				obj.msg=msg;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * The result goes to userId, the new group to fromId and its end time to time; toId and status
	 * are always 0 for a newly created group.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseCreateGroupRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.FriendVerifyInfo obj = new ITalkNetBaseStruct.FriendVerifyInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.CreateGroupMsg protoData=UserProtos.CreateGroupMsg.parseFrom(data);
				obj.userId=protoData.getResult();
				String msg = protoData.getMsg();
				obj.message=msg;
				obj.toId=0;
				obj.fromId=protoData.getGroupId();
				obj.time=protoData.getEndTime();
				obj.status=0;
				LogUtil.log("italk", "parseCreateGroupPackage groupid: " + protoData.getGroupId() + " endtime:" + protoData.getEndTime());
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Only the send result is kept, in id.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseMsgFriendRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.IdOnlyRsp obj = new ITalkNetBaseStruct.IdOnlyRsp();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				obj.id = FriendProtos.SendResultMsg.parseFrom(data).getResult();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * The result code goes to memberId and the message text to memberName.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDelGroupMemberRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DelGroupMemberInfo obj = new ITalkNetBaseStruct.DelGroupMemberInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.DelGroupMemberMsg protoData=UserProtos.DelGroupMemberMsg.parseFrom(data);
				obj.memberId=protoData.getResult();
				String msg = protoData.getMsg();
				obj.memberName=msg;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * memberIds receives the ids in reply order, appended to the list held by the new
	 * ExitGroupRsp.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseExitGroupRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.ExitGroupRsp obj = new ITalkNetBaseStruct.ExitGroupRsp();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				UserProtos.ExitGroupMsg protoData=UserProtos.ExitGroupMsg.parseFrom(data);
				obj.result=protoData.getResult();
				String msg = protoData.getMsg();
				obj.msg=msg;
				for(Integer item:protoData.getMemberIdsList()){
					obj.memberIds.add(item);
				}
				obj.groupId=protoData.getGroupId();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Decodes the same GroupMessageMsg as type 1 items in parseMessageListRsp, with the same field
	 * mapping, and also copies memberIds. A message without a group leaves fromName, fromId and
	 * the mapped fields at their defaults.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseGroupMsgRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.MessageInfo obj = new ITalkNetBaseStruct.MessageInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					GroupProtos.GroupMessageMsg gmsg=GroupProtos.GroupMessageMsg.parseFrom(data);
					
					obj.msgId=gmsg.getMsgId();
					if(gmsg.hasGroup()){
						GroupProtos.GroupItem groupItem= gmsg.getGroup();
						obj.fromName=groupItem.getName();
						obj.fromId=groupItem.getGroupId();
						obj.toId = groupItem.getGroupType();
						obj.msgType=groupItem.getMasterId();
						obj.sendTime=groupItem.getEndTime();
						obj.status=groupItem.getEndFlag();
					}
					obj.content=gmsg.getContent();
					obj.flag=gmsg.getFlag();
					obj.extra=gmsg.getExtra();
					obj.count=gmsg.getCount();
					for(Integer item:gmsg.getMemberIdsList()){
						obj.memberIds.add(item);
					}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * The delete-friend reply is read as UserNoteMsg and passes on a user id and a note.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDelFriendRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.FriendNoteInfo obj = new ITalkNetBaseStruct.FriendNoteInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.UserNoteMsg protoData = UserProtos.UserNoteMsg.parseFrom(data);
				obj.userId = protoData.getUserId();
				String note = protoData.getNote();
				obj.note=note;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Read as UserNickMsg and passes on a user id and a nickname.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseAddGroupMemberRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.UserInfo obj = new ITalkNetBaseStruct.UserInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				
				UserProtos.UserNickMsg protoData=UserProtos.UserNickMsg.parseFrom(data);
				obj.userId=protoData.getUserId();
				String nickname = protoData.getNickname();
				obj.nickname=nickname;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Each member becomes a ChatFriend whose home group comes from getHomeGroupId, whereas
	 * parseContactsRsp takes it from getAdminGroupId. memberCount is the number of members in this
	 * reply, and pageIndex is passed through unchanged.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseGroupMemberRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.GroupMemberListRsp obj = new ITalkNetBaseStruct.GroupMemberListRsp();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				UserProtos.GroupMembersMsg protoData = UserProtos.GroupMembersMsg.parseFrom(data);
				obj.result = protoData.getResult();
				String msg = protoData.getMsg();
				obj.msg = msg;
				obj.groupId = protoData.getGroupId();
				obj.pageIndex = protoData.getPageIndex();
				obj.memberCount = protoData.getMembersCount();
				List<FriendProtos.FriendItem> list = protoData.getMembersList();
				LogUtil.log("italk", "parseGroupMemberRsp friendList = "+obj.memberCount);
				for (FriendProtos.FriendItem item : list) {
					ChatFriend friend = new ChatFriend();
					LogUtil.log("italk", "parseGroupMemberRsp friend id = "+item.getUserId()+" nickname:"+item.getNickname()+" NoteName:"+item.getType());
					friend.setUserId(item.getUserId());
					friend.setNicName(item.getNickname());
					friend.setMarkName(item.getMarkName());
					friend.setIconUrl(item.getIconUrl());
					friend.setGrounpId(item.getGroupId());
					friend.setHomeGrounpId(item.getHomeGroupId());
					friend.setDeviceType(item.getType());
					friend.setPhoneNumber(item.getPhone());
					friend.setBindUserid(item.getBindUserId());
					obj.members.add(friend);
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private static ITalkNetBaseStruct.BaseMessage parseUpdateMemberNoteNameRsp(byte[] data, String devid){
		ITalkNetBaseStruct.MemberNoteInfo obj = new ITalkNetBaseStruct.MemberNoteInfo();
        obj.code = 0;
        obj.opName = devid;
        int msglen = data.length;
        
        try {
			if (msglen > 0) {
				 GroupProtos.MemberNoteMsg protoData=GroupProtos.MemberNoteMsg.parseFrom(data);
				 obj.userId=protoData.getUserId();
				 String note = protoData.getNote();
				 obj.note=note;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
        
        return obj;
    }
	/**
	 * The update-friend reply is read as SessionMsg and passes on a user id and a token.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseUpdateFriendRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.SessionInfo obj = new ITalkNetBaseStruct.SessionInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		
		try {
			if (msglen > 0) {
				UserProtos.SessionMsg protoData=UserProtos.SessionMsg.parseFrom(data);
				obj.userId=protoData.getUserId();
				String token = protoData.getToken();
				obj.token=token;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Friends and groups are read only when the result is 1; other results keep just result,
	 * message and user id. version holds the friend count and flags holds the group count, and
	 * each group's own version is set to 0.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseContactsRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.ContactsRsp obj = new ITalkNetBaseStruct.ContactsRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					UserProtos.ContactsMsg contactMsg = UserProtos.ContactsMsg.parseFrom(data);
					
					if (contactMsg != null) {
						obj.result=contactMsg.getResult();
						String msg = contactMsg.getMsg();
						obj.msg=msg;
						obj.userId=contactMsg.getUserId();
						if(contactMsg.getResult()==1){
							List<FriendProtos.FriendItem> friends = contactMsg.getFriendsList();
							List<GroupProtos.GroupItem> groups = contactMsg.getGroupsList();
							obj.version = contactMsg.getFriendsCount();
							obj.flags = contactMsg.getGroupsCount();
							LogUtil.log("italk", "parseContactsRsp =" + obj.version+" "+obj.flags);
						
							if(obj.version>0){
								for(FriendProtos.FriendItem item:friends){
									ChatFriend friend = new ChatFriend();
									LogUtil.log("italk", "=====parseContactsRsp NicName:"+item.getNickname()+", getGroupid:"+item.getGroupId()+", getAdmingroupid:"+item.getAdminGroupId());
									friend.setUserId(item.getUserId());
									friend.setNicName(item.getNickname());
									friend.setMarkName(item.getMarkName());
									friend.setIconUrl(item.getIconUrl());
									friend.setGrounpId(item.getGroupId());
									// The home group here is taken from the admin group id.
									friend.setHomeGrounpId(item.getAdminGroupId());
									friend.setDeviceType(item.getType() );
									friend.setPhoneNumber(item.getPhone());
									friend.setBindUserid(item.getBindUserId());
									friend.setBindType(item.getBindType());
									obj.friends.add(friend);
								}
								
							}
							if(obj.flags>0){
								for(GroupProtos.GroupItem item:groups){
									ChatGroup group = new ChatGroup();
									group.setGrounpId(item.getGroupId());
									group.setGroupType(item.getGroupType());
									group.setMarkName(item.getName());
									group.setGroupMasterId(item.getMasterId());
									group.setVersion(0);
									group.setEndTime(item.getEndTime());
									group.setEndFlag(item.getEndFlag());
									LogUtil.log("italk", "parseContactsRsp getGroupid ="  + item.getGroupId());
									obj.groups.add(group);
								}
								
							}
						}

					}
				

			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * The reply is read as UserDetailInfo: userId holds the result (1 for a hit), nickname the
	 * message, age the found user's id, phone their nickname, email their icon URL and sexy their
	 * type. The found user is filled only when detail is present with a positive user id.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseSearchUserRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.UserDetailInfo obj = new ITalkNetBaseStruct.UserDetailInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {

				UserProtos.UserDetailMsg protoData=UserProtos.UserDetailMsg.parseFrom(data);
				if(protoData!=null){
					String msg = protoData.getMsg();
					obj.nickname=msg;
					obj.userId=protoData.getResult();
					if(protoData.hasDetail()){
						FriendProtos.FriendItem item=protoData.getDetail();
						if(item.hasUserId() && item.getUserId()>0){
							obj.age=item.getUserId();
							obj.phone=item.getNickname();
							obj.email=item.getIconUrl();
							obj.sexy=item.getType();
						}
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}

}
