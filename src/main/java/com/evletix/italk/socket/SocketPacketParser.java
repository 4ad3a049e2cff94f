package com.evletix.italk.socket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.google.protobuf.ByteString;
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

	private static Handler uiHandler;
	private static ByteCache byteCache = ByteCache.newInstance();
	private static Object lock = new Object();
	private static boolean handlerReady = false;


	/**
	 * Creates uiHandler on the first call only; later calls do nothing. It binds to the calling
	 * thread's Looper, so call it from a thread that has one.
	 */
	public static void initUiHandler() {

		if (!handlerReady) {
			uiHandler = new Handler() {

				@Override
				public final void handleMessage(Message msg) {
					switch (msg.what) {
					// what 1 carries a finished ChatMsg under "data". It is wrapped with code 3
					// and rebroadcast as MSG_RECEVICE, the same action parseSocketPackage uses.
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
							// The holder goes into the same bundle that already holds "data", so
							// receivers see both keys.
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
	 * Posts a ChatMsg bundle to uiHandler. If initUiHandler has not run yet, the message is
	 * silently dropped.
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
	 * Decoded 8-byte head of one socket packet.
	 */
	public final static class PacketHead {
		public int totalLength;
		public int version;
		public int sequence;
		public int cmdId;
	}

	/**
	 * Reads the fixed head at offsets 0, 2, 6 and 7: total length, version, sequence and command
	 * id. buffer must hold at least 8 bytes.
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
	 * Splits a framed packet into an 8-byte head and a body, then broadcasts the decoded message
	 * as MSG_RECEVICE. Always returns null, so results reach callers only through the broadcast.
	 * Position and limit of dataBuf are set here, so callers may pass the buffer in any state.
	 */
	public static ITalkNetBaseStruct.BaseMessage parseSocketPackage(ByteBuffer dataBuf) {
		ITalkNetBaseStruct.BaseMessage message = null;
		dataBuf.position(0);
		dataBuf.limit(8);
		ByteBuffer headBuf = dataBuf.slice();
		LogUtil.log("italk", "parseSocketPackage parsePackageHead");
		PacketHead headInfo = parseHead(headBuf);
		// totalLength includes the head itself, so values under 8 or past the buffer are rejected
		// before slicing. Example: totalLength 40 in a 64-byte buffer gives a 32-byte body.
		if (headInfo.totalLength < 8 || headInfo.totalLength > dataBuf.capacity()) {
			LogUtil.log("italk", "parseSocketPackage invalid length " + headInfo.totalLength);
			return null;
		}
		dataBuf.rewind();
		// Position 8 lies within the old limit of 8, so moving the position before raising the
		// limit does not throw.
		dataBuf.position(8);
		dataBuf.limit(headInfo.totalLength);
		ByteBuffer bodyBuf = dataBuf.slice();
		LogUtil.log("italk", "parseSocketPackage cmdid =" + headInfo.cmdId);
		// Command id 0 carries a named protobuf message: a name length, the name, one session
		// byte, then the protobuf body.
		if (headInfo.cmdId == 0) {

			int msgNameLen = ByteUtil.readByte(bodyBuf,
					ByteUtil.headerOffset(0));
			String msgName = ByteUtil.readString(bodyBuf, 0, msgNameLen);
			int cnt = msgNameLen;

			// The body is the total minus the 8-byte head, the name and the session byte. Example:
			// totalLength 40 with a 17-byte name leaves 40 - 8 - 17 - 1 = 14 bytes.
			int msgBodyLen = headInfo.totalLength - 4 - 4 - msgNameLen - 1;
			if (msgNameLen < 0 || msgBodyLen < 0) {
				LogUtil.log("italk", "parseSocketPackage invalid name length " + msgNameLen);
				return null;
			}

			// session byte between the name and the body
			ByteUtil.readByte(bodyBuf, cnt);
			byte[] msg = ByteUtil.readBytes(bodyBuf, cnt + 1, msgBodyLen);

			LogUtil.log("italk", "parseSocketPackage msgName= " + msgName);
			// An empty name would match no handler below.
			if (TextUtils.isEmpty(msgName)) {
				return null;
			}

			// Names are distinct, so at most one handler runs. A name not listed leaves message
			// null and nothing is broadcast. Each handler receives the name as its devid argument
			// and stores it in opName.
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

			// Other command ids carry tagged fields read through PacketReader, bounded by
			// totalLength.
			int msglen = headInfo.totalLength;

			PacketReader reader = new PacketReader(bodyBuf, msglen);
			LogUtil.log("italk", "ITalkMessageRsp decode msgNameLen = " + msglen+"cmid = "+headInfo.cmdId);
			if (!reader.isValid()) {
				LogUtil.log("italk", "ITalkMessageRsp decode fail");
				return null;
			}

			// Here the code is the command id. Named messages above use code 0 and identify
			// themselves by opName.
			switch (headInfo.cmdId) {
			case 3:
				message = parseRecvSpeakPackage(reader);
				break;
			case 16:
				message = parseRecvLocationInfoPackage(reader);
				break;
			case 17:
				ITalkNetBaseStruct.GetPowerRsp powerObj = new ITalkNetBaseStruct.GetPowerRsp();
				powerObj.code = 17;
				powerObj.watchId = reader.readInt((short) 0);
				powerObj.userId = reader.readInt((short) 2);
				powerObj.power = reader.readShort((short) 18);
				message = powerObj;
				break;
			case 2:
				ITalkNetBaseStruct.SendMsgRspMsg sendmsgObj = new ITalkNetBaseStruct.SendMsgRspMsg();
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

			// Unknown command ids are dropped without a broadcast.
			default:
				message = null;
				break;
			}
		}
		// The intent is limited to this app's package. Receivers find the message as a
		// Serializable under "message" inside the "message" bundle extra.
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
	 * Generated protobuf string fields hold either a String or the raw ByteString. The decoded
	 * text is written back into the field only when the bytes are valid UTF-8, so invalid bytes
	 * are decoded again on each read. The same pattern recurs in every parser below. With an empty
	 * body, or after a protobuf error, the returned object holds only code, opName and any fields
	 * set before the failure, and it is still broadcast.
	 */
	private static ITalkNetBaseStruct.BaseMessage parsePresenceRsp(byte[] data, String devid){
		ITalkNetBaseStruct.PresenceInfo obj = new ITalkNetBaseStruct.PresenceInfo();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				PresenceProtos.PresenceMsg protoData = PresenceProtos.PresenceMsg.parseFrom(data);
				obj.userId=protoData.userId;
				Object statusRef = protoData.status;
				String status;
				if (statusRef instanceof String) {
					status = (String) statusRef;
				} else {
					ByteString bytes = (ByteString) statusRef;
					status = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.status = status;
					}
				}
				obj.status=status;
				obj.lastTime=protoData.lastTime;
				// Besides filling the reply, this stores token, secret and loginType in
				// UserSession and saves it, so every presence reply replaces the stored
				// credentials.
				UserSession user=UserSession.getInstance();
				Object tokenRef = protoData.token;
				String token;
				if (tokenRef instanceof String) {
					token = (String) tokenRef;
				} else {
					ByteString bytes = (ByteString) tokenRef;
					token = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.token = token;
					}
				}
				user.token=token;
				Object secretRef = protoData.secret;
				String secret;
				if (secretRef instanceof String) {
					secret = (String) secretRef;
				} else {
					ByteString bytes = (ByteString) secretRef;
					secret = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.secret = secret;
					}
				}
				user.secret=secret;
				user.loginType=protoData.loginType;
				user.save();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseShopPageRsp(byte[] data, String devid){
		ITalkNetBaseStruct.UserInfoItem obj = new ITalkNetBaseStruct.UserInfoItem();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				UserProtos.ShopPageMsg protoData = UserProtos.ShopPageMsg.parseFrom(data);
				obj.userId=protoData.id;
				Object nameRef = protoData.name;
				String name;
				if (nameRef instanceof String) {
					name = (String) nameRef;
				} else {
					ByteString bytes = (ByteString) nameRef;
					name = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.name = name;
					}
				}
				obj.name=name;
				Object descriptionRef = protoData.description;
				String description;
				if (descriptionRef instanceof String) {
					description = (String) descriptionRef;
				} else {
					ByteString bytes = (ByteString) descriptionRef;
					description = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.description = description;
					}
				}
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
				obj.result = protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg = msg;
				obj.deviceId = protoData.deviceId;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private static ITalkNetBaseStruct.BaseMessage parseDeviceExitGroupRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceExitGroupRsp obj = new ITalkNetBaseStruct.DeviceExitGroupRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					UserProtos.GroupExitMsg  protoData=UserProtos.GroupExitMsg.parseFrom(data);
					obj.result =protoData.result;//1 成功 0 失败
					Object msgRef = protoData.msg;
					String msg;
					if (msgRef instanceof String) {
						msg = (String) msgRef;
					} else {
						ByteString bytes = (ByteString) msgRef;
						msg = bytes.toStringUtf8();
						if (bytes.isValidUtf8()) {
							protoData.msg = msg;
						}
					}
					obj.msg =msg;
					obj.groupId =protoData.groupId;
					obj.deviceId =protoData.deviceId;
					obj.groupType =protoData.groupType;

					LogUtil.log("italk","=====parsDeviceGroupExitRsp result:"+obj.result+" msg="+obj.msg+" groupid="+obj.groupId+" deviceid="+obj.deviceId+" grouptype="+obj.groupType);
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private static ITalkNetBaseStruct.BaseMessage parseDeviceGroupJoinRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.GroupJoinRsp obj = new ITalkNetBaseStruct.GroupJoinRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				UserProtos.GroupJoinMsg protoData = UserProtos.GroupJoinMsg.parseFrom(data);
				obj.result=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg=msg;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Device items and fee points are filled independently; either list may stay empty.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDeviceItemListRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.ContactItemListRsp obj = new ITalkNetBaseStruct.ContactItemListRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.DeviceItemListMsg protoData=ItalkProtos.DeviceItemListMsg.parseFrom(data);
				if(protoData!=null){
					if(protoData.itemCount()>0){
						for(ItalkProtos.DeviceItemMsg item:protoData.items){
							DeviceItem obj_item=new DeviceItem();
							obj_item.deviceId=item.deviceId;
							Object nameRef = item.name;
							String name;
							if (nameRef instanceof String) {
								name = (String) nameRef;
							} else {
								ByteString bytes = (ByteString) nameRef;
								name = bytes.toStringUtf8();
								if (bytes.isValidUtf8()) {
									item.name = name;
								}
							}
							obj_item.name=name;
							obj_item.status=item.status;
							obj_item.type=item.type;
							Object aliasRef = item.alias;
							String alias;
							if (aliasRef instanceof String) {
								alias = (String) aliasRef;
							} else {
								ByteString bytes = (ByteString) aliasRef;
								alias = bytes.toStringUtf8();
								if (bytes.isValidUtf8()) {
									item.alias = alias;
								}
							}
							obj_item.alias=alias;
							Object iconRef = item.icon;
							String icon;
							if (iconRef instanceof String) {
								icon = (String) iconRef;
							} else {
								ByteString bytes = (ByteString) iconRef;
								icon = bytes.toStringUtf8();
								if (bytes.isValidUtf8()) {
									item.icon = icon;
								}
							}
							obj_item.icon=icon;
							obj_item.extra=item.extra;
							obj.items.add(obj_item);
						}
					}
					if(protoData.feeCount()>0){
						for(ItalkProtos.FeeMsg item:protoData.fees){
							FeePoint point=new FeePoint();
							point.fee=item.fee;
							point.pointId=item.pointId;
							point.pointType=item.pointType;
							Object addressRef = item.address;
							String address;
							if (addressRef instanceof String) {
								address = (String) addressRef;
							} else {
								ByteString bytes = (ByteString) addressRef;
								address = bytes.toStringUtf8();
								if (bytes.isValidUtf8()) {
									item.address = address;
								}
							}
							point.address=address;
							point.status=item.status;
							obj.fees.add(point);
						}
					}
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	
	private static ITalkNetBaseStruct.BaseMessage parseDeviceChargeRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceSettingInfo obj = new ITalkNetBaseStruct.DeviceSettingInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.DeviceChargeMsg protoData=ItalkProtos.DeviceChargeMsg.parseFrom(data);
				obj.settingName=protoData.settingName;
				Object valueRef = protoData.settingValue;
				String value;
				if (valueRef instanceof String) {
					value = (String) valueRef;
				} else {
					ByteString bytes = (ByteString) valueRef;
					value = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.settingValue = value;
					}
				}
				obj.settingValue=value;
				obj.settingExtra=protoData.settingExtra;
				Object deviceIdRef = protoData.deviceId;
				String deviceId;
				if (deviceIdRef instanceof String) {
					deviceId = (String) deviceIdRef;
				} else {
					ByteString bytes = (ByteString) deviceIdRef;
					deviceId = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.deviceId = deviceId;
					}
				}
				obj.deviceId=deviceId;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseDeviceSetupOperRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceSetupRspInfo obj = new ITalkNetBaseStruct.DeviceSetupRspInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.SetupOperMsg protoData=ItalkProtos.SetupOperMsg.parseFrom(data);
				obj.result=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg=msg;
				obj.deviceId=protoData.deviceId;
				obj.setupType=protoData.setupType;
				obj.setupValue=protoData.setupValue;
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
				obj.deviceId=protoData.deviceId;
				obj.setupType=protoData.setupType;
				obj.setupValue=protoData.setupValue;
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
					obj.renewFlag=protoData.renewFlag;
					obj.deviceId=protoData.deviceId;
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
					obj.userId=protoData.userId;
					obj.online=protoData.online;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	private static ITalkNetBaseStruct.BaseMessage parseDeviceFlashSetupRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceFlashSetupInfo obj = new ITalkNetBaseStruct.DeviceFlashSetupInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					ItalkProtos.FlashSetupMsg protoData=ItalkProtos.FlashSetupMsg.parseFrom(data);
					obj.deviceId=protoData.deviceId;
					Object nameRef = protoData.name;
					String name;
					if (nameRef instanceof String) {
						name = (String) nameRef;
					} else {
						ByteString bytes = (ByteString) nameRef;
						name = bytes.toStringUtf8();
						if (bytes.isValidUtf8()) {
							protoData.name = name;
						}
					}
					obj.name=name;
					obj.flashMode=protoData.flashMode;
					obj.flashValue=protoData.flashValue;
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
					obj.deviceId=protoData.deviceId;
					obj.flashMode=protoData.flashMode;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	private static ITalkNetBaseStruct.BaseMessage parseSearchNearUserRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.ContactListRsp obj = new ITalkNetBaseStruct.ContactListRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				UserProtos.UserSearchMsg protoData=UserProtos.UserSearchMsg.parseFrom(data);

				// friends receives the reply's result code, not a friend list.
				obj.friends=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg=msg;

				int cnt=protoData.userCount();
				LogUtil.log("italk", "parsSearchNearUserRsp count= "+cnt);
				if(cnt>0){
					for(FriendProtos.FriendItem item:protoData.users){
						ChatFriend obj_item=new ChatFriend();
						obj_item.setUserId(item.userId);
						obj_item.setNicName(item.getNickname());
						obj_item.setMarkName(item.getMarkName());
						obj_item.setPhoneNumber(item.getPhone());
						obj_item.setDeviceType(item.type);
						obj_item.setIconUrl(item.getIconUrl());
						obj.contacts.add(obj_item);
					}
					
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	private static ITalkNetBaseStruct.BaseMessage parseUploadHeadImgRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.ModifyNameInfo obj = new ITalkNetBaseStruct.ModifyNameInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;

		try {
			if (msglen > 0) {
				UserProtos.ModifyNameMsg  protoData=UserProtos.ModifyNameMsg.parseFrom(data);
				obj.userId=protoData.userId;
				Object oldNameRef = protoData.oldName;
				String oldName;
				if (oldNameRef instanceof String) {
					oldName = (String) oldNameRef;
				} else {
					ByteString bytes = (ByteString) oldNameRef;
					oldName = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.oldName = oldName;
					}
				}
				obj.oldName=oldName;
				Object newNameRef = protoData.newName;
				String newName;
				if (newNameRef instanceof String) {
					newName = (String) newNameRef;
				} else {
					ByteString bytes = (ByteString) newNameRef;
					newName = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.newName = newName;
					}
				}
				obj.newName=newName;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * opType 0 and 1 carry a full rail with coordinates; other types fill only railId. A missing
	 * latitude or longitude becomes 0. Coordinates are stored as sent, while parseRailListRsp
	 * converts them with LbsGps.convert.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseRailOperRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.RailOperRsp obj = new ITalkNetBaseStruct.RailOperRsp();
		obj.code = 0;
		obj.opName = devid;
		LogUtil.log("italk", "parsRailOperRsp begin:"+data.length);

		try {
			if (data.length > 0) {
				ItalkProtos.RailOperMsg protoData = ItalkProtos.RailOperMsg.parseFrom(data);
				obj.result=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg=msg;
				obj.opType=protoData.opType;
				obj.deviceId=protoData.deviceId;
				if(protoData.hasRailItem()){
					ItalkProtos.RailItem item=protoData.railItem;
					LogUtil.log("italk", "parsRailOperRsp 11111 opertype:"+obj.opType);
					if(item!=null){
						RailData obj_item=new RailData();
						obj_item.railId=String.valueOf(item.id);
						if(obj.opType==0 || obj.opType == 1){
							LogUtil.log("italk", "parsRailOperRsp 11111111");
							obj_item.deviceId=protoData.deviceId;
							LogUtil.log("italk", "parsRailOperRsp 222");
							obj_item.siteName=item.getName();
							LogUtil.log("italk", "parsRailOperRsp 3333");
							obj_item.adminId=UserSession.getInstance().userId;
							LogUtil.log("italk", "parsRailOperRsp 444:"+item.getLatitude());
							// Double.parseDouble throws NumberFormatException for a non-numeric
							// string, and this method catches only protobuf errors.
							obj_item.latitude=Double.parseDouble(item.hasLatitude() ? item.getLatitude() : "0");
							
							LogUtil.log("italk", "parsRailOperRsp 555:"+item.getLongitude());
							obj_item.longitude=Double.parseDouble(item.hasLongitude() ? item.getLongitude() : "0");
							LogUtil.log("italk", "parsRailOperRsp 666");
							obj_item.radius=String.valueOf(item.type);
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
	 * Every rail point is converted to LbsGps.COORD_TYPE before it is stored. Latitude and
	 * longitude must be present and numeric here; there is no default.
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
					obj.result=protoData.result;
					obj.total=protoData.total;
					for(ItalkProtos.RailItem item:protoData.rails){
						RailData obj_item=new RailData();
						obj_item.railId=String.valueOf(item.id);
						obj_item.siteName=item.getName();
						obj_item.adminId=UserSession.getInstance().userId;
						obj_item.deviceId=obj.result;
						LatLng loc = LbsGps.convert(new LatLng(Double.parseDouble(item.getLatitude()), Double.parseDouble(item.getLongitude())),
								LbsGps.COORD_TYPE);
						obj_item.latitude=loc.latitude;
						obj_item.longitude=loc.longitude;
						obj_item.radius=String.valueOf(item.type);
						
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
	 * Besides returning the result, this marks the connection as logged out.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseUserReloginRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.IdOnlyRsp obj = new ITalkNetBaseStruct.IdOnlyRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				LoginProtos.ReloginMsg protoData=LoginProtos.ReloginMsg.parseFrom(data);
				obj.id=protoData.result;
				ConnectionState.getInstance().loggedIn=false;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseDevicePathRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.LbsGpsListRsp obj = new ITalkNetBaseStruct.LbsGpsListRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.DevicePathMsg protoData=ItalkProtos.DevicePathMsg.parseFrom(data);
				obj.result=protoData.result;
				for (ItalkProtos.LocationPoint point : protoData.points) {
					// Each point's time is rendered through DateUtil.formatTime with the given
					// pattern.
					LbsGps gps = new LbsGps(Double.valueOf(point.lat), Double.valueOf(point.lng),
								String.valueOf(point.precision), DateUtil
										.formatTime(String.valueOf(point.time),
												"yyyy-MM-dd HH:mm:ss"), point.type);
					obj.positions.add(gps);
				}
				
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Members of a group already known to ChatManager are copied into the new object, so a
	 * refreshed list keeps them.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseDeviceGroupListRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.GroupListRsp obj = new ITalkNetBaseStruct.GroupListRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					ItalkProtos.DeviceGroupListMsg  protoData=ItalkProtos.DeviceGroupListMsg.parseFrom(data);
					obj.result = protoData.result;//1 成功 0 失败
					
					LogUtil.log("italk","parseDeiveGroupListPackage:"+protoData.groupCount());
					if(protoData.groupCount()>0){
						for(GroupProtos.GroupItem item:protoData.groups){
							ChatGroup obj_item=new ChatGroup();
							obj_item.setGrounpId(item.groupId);
							obj_item.setGroupType(item.groupType);
							obj_item.setMarkName(item.getName());
							obj_item.setNicName(item.getName());
							obj_item.setGroupMasterId(item.masterId);
							obj_item.setEndTime(item.endTime);
							obj_item.setEndFlag(item.endFlag);
							ChatGroup temp_obj = ChatManager.getInstance().findGroupById(item.groupId);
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
		ITalkNetBaseStruct.ResetMasterInfo obj = new ITalkNetBaseStruct.ResetMasterInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;

		try {
			if (msglen > 0) {
				ItalkProtos.ResetMasterMsg protoData=ItalkProtos.ResetMasterMsg.parseFrom(data);
				obj.deviceId=protoData.deviceId;
				Object masterNameRef = protoData.masterName;
				String masterName;
				if (masterNameRef instanceof String) {
					masterName = (String) masterNameRef;
				} else {
					ByteString bytes = (ByteString) masterNameRef;
					masterName = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.masterName = masterName;
					}
				}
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
				obj.groupId=protoData.groupId;
				Object groupNameRef = protoData.groupName;
				String groupName;
				if (groupNameRef instanceof String) {
					groupName = (String) groupNameRef;
				} else {
					ByteString bytes = (ByteString) groupNameRef;
					groupName = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.groupName = groupName;
					}
				}
				obj.groupName=groupName;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}

	
	/**
	 * The timetable JSON is an array of days. Each day has "morning" and "afternoon" arrays of
	 * objects with a "lesson" key. getJSONArray throws when either key is missing, which abandons
	 * the whole list and leaves courses unset. count is always 0, and courses is set only for a
	 * non-empty array.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseTimetableListRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.TimetableListRsp obj = new ITalkNetBaseStruct.TimetableListRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.TimetableRsp protoData=ItalkProtos.TimetableRsp.parseFrom(data);
				obj.result=protoData.result;
				obj.count=0;
				Object jsonRef = protoData.timetableJson;
				String json;
				if (jsonRef instanceof String) {
					json = (String) jsonRef;
				} else {
					ByteString bytes = (ByteString) jsonRef;
					json = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.timetableJson = json;
					}
				}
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
	
	private static ITalkNetBaseStruct.BaseMessage parseUpdateDayTimetableRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DayTimetableInfo obj = new ITalkNetBaseStruct.DayTimetableInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				ItalkProtos.DayTimetable protoData=ItalkProtos.DayTimetable.parseFrom(data);
				obj.deviceId=protoData.deviceId;
				Object timetableRef = protoData.timetable;
				String timetable;
				if (timetableRef instanceof String) {
					timetable = (String) timetableRef;
				} else {
					ByteString bytes = (ByteString) timetableRef;
					timetable = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.timetable = timetable;
					}
				}
				obj.timetable=timetable;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}


	/**
	 * Decodes a voice chunk from a binary packet. Codes 1 to 3 are a live stream: the chunk is
	 * played when the chat screen is on top and merged into pendingMessages. Any other positive
	 * code is only merged. In both cases null is returned, so parseSocketPackage broadcasts
	 * nothing. Code 0 or below gives a finished voice message, which is returned and broadcast.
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

		// A positive group id marks a group chat (0). Zero or negative marks a one-to-one chat
		// (1). The value is used only in the voice data string built below.
		int chattype = groupId > 0 ? 0 : 1;
		int msgType = ChatMsg.MSG_TYPE_VOICE;

		msgObj.msg.setMsgType(msgType);

		String time = reader.readString((short) 13);
		msgObj.msg.setTime(time);
		byte[] cacheBuffer = reader.readBytes(4);
		// the first two bytes hold the length of the voice data
		int bytesLength = ByteUtil.dataLength(cacheBuffer);
		// The stored length must fit in the bytes after the two-byte prefix. Example: a 322-byte
		// buffer with a length of 320 copies bytes 2 through 321. A length of 321 is rejected and
		// the whole packet is dropped.
		if (cacheBuffer == null || bytesLength < 0 || bytesLength > cacheBuffer.length - 2) {
			LogUtil.log("italk", "parseRecvSpeakPackage invalid data length " + bytesLength);
			return null;
		}
		ByteBuffer data = ByteBuffer.allocate(bytesLength);
		data.put(cacheBuffer, 2, bytesLength);
		byte[] cache = data.array();
		msgObj.msg.setTmpData(cache);
		int tmpCode = reader.readShort((short) 5);
		msgObj.msg.setTmpDataCode(tmpCode);
		// Monitor mode is set for exactly the codes that take the live-play branch below.
		msgObj.msg.setMonitor(tmpCode > 0 && tmpCode < 4);
		LogUtil.log("italk",
				"parseRecvSpeakPackage_userid_code:" + userId + " " + tmpCode);
		if (tmpCode > 0) {
			if (tmpCode < 4) {
				ChatFriend friend = ChatManager.getInstance().findFriendByUserId(userId);
				if (friend != null) {
					msgObj.msg.setGrounpId(friend.getHomeGrounpId());
				}
				
				Context context = FWApplication.getAppContext();
				Intent intent = new Intent();
				intent.setPackage(context.getPackageName());
				intent.setAction("MSG_RECONNECT_BUF");
				intent.putExtra("code", tmpCode);
				// sid carries the session id from before this chunk plays; playRealSound below may
				// replace it.
				intent.putExtra("sid", sessionId);
				context.sendBroadcast(intent);

				ActivityTracker.getInstance();
				Activity activity = ActivityTracker.getCurrentActivity();
				// Audio plays only while ChatActivity is the top activity. Otherwise the chunk is
				// still stored in pendingMessages but not heard.
				if (activity != null && activity instanceof ChatActivity) {
					if (cache != null && cache.length > 0) {
						// The returned id is kept and passed back with the next chunk, so
						// consecutive chunks continue the same playback session.
						sessionId = AEEJNIBridge.playRealSound(sessionId, cache,
								0, cache.length, playMode);
						totalPlayedBytes += cache.length;
					} else {
						AEEJNIBridge.stopRealSound(sessionId);
					}
				}
				// Code 3 ends the stream, so playback stops even right after the last chunk was
				// queued.
				if (tmpCode == 3) {
					AEEJNIBridge.stopRealSound(sessionId);
				}

			}
			// One pending entry is kept per sender. A later chunk from the same user replaces the
			// data and code of the earlier entry instead of adding a second one.
			Iterator<Map.Entry<Integer, ChatMsg>> iterator = pendingMessages
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, ChatMsg> entry = iterator.next();
				if (entry.getKey().intValue() == userId) {
					ChatMsg chatMsg = entry.getValue();
					chatMsg.setTmpData(cache);
					chatMsg.setTmpDataCode(tmpCode);
					chatMsg.check();
					// Re-put under the same key; ConcurrentHashMap allows this while its entries
					// are being iterated.
					pendingMessages.put(entry.getKey(), chatMsg);
					// Flushing is posted, not run inline, so dispatch happens on mainHandler's
					// thread.
					mainHandler.post(flushTask);
					return null;
				}
			}

			pendingMessages.put(msgObj.msg.getUserId(), msgObj.msg);
			mainHandler.post(flushTask);
			return null;
		}

		// Only codes of 0 or below reach here. The current time in milliseconds makes each built
		// voice data string distinct per receipt.
		String buffer = UriUtils.encodeVoiceData(cache,
				Long.toString(System.currentTimeMillis()), userId, chattype,
				msgType);
		msgObj.msg.setData(buffer);
		return msgObj;

	}

	/**
	 * Keyed by sender user id. Written by parseRecvSpeakPackage and drained by FlushTask.
	 */
	private static ConcurrentHashMap<Integer, ChatMsg> pendingMessages = new ConcurrentHashMap<Integer, ChatMsg>();
	/**
	 * Created when the class is loaded, so it binds to the Looper of the thread that first touches
	 * SocketPacketParser. That thread must have a Looper, or construction throws.
	 */
	private static Handler mainHandler = new Handler();
	private static FlushTask flushTask = new FlushTask();

	/**
	 * Drains pendingMessages. An entry is sent to uiHandler and removed once it is complete: code
	 * 0, or code 3 or 6 with non-empty data. Entries with other codes stay until a later chunk
	 * from the same user completes them.
	 */
	public final static class FlushTask implements Runnable {

		@Override
		public final void run() {
			// Locks the single shared flushTask instance, so overlapping runs cannot dispatch the
			// same entry twice.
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
						SocketPacketParser.dispatchBundle(bundle);
						// ConcurrentHashMap iterators support remove, so the entry is dropped
						// without disturbing concurrent puts.
						iterator.remove();
					}
				}
			}
		}

	}

	/**
	 * Handle returned by AEEJNIBridge.playRealSound; 0 before the first live chunk.
	 */
	static int sessionId = 0;
	/**
	 * Running total of bytes handed to live playback; it only ever grows.
	 */
	static int totalPlayedBytes = 0;
	static int playMode = 0;

	/**
	 * The location source is chosen in the order wifi, gps, lbs. type becomes 0 for wifi, the gps
	 * object's own "type" for gps (0 if absent), 2 for lbs, and 3 when no source is present; in
	 * that case coordinates stay 0.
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
			// throw NumberFormatException, which this method does not catch.
			obj.location = new LbsGps(Double.valueOf(lat), Double.valueOf(lng), precision, time, type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private static ITalkNetBaseStruct.BaseMessage parseAddFriendRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.AddFriendRsp obj = new ITalkNetBaseStruct.AddFriendRsp();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.AddFriendMsg protoData=UserProtos.AddFriendMsg.parseFrom(data);
				obj.result=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg=msg;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}

	private static ITalkNetBaseStruct.BaseMessage parseAgreeAddFriendRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.AgreeFriendInfo obj = new ITalkNetBaseStruct.AgreeFriendInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.FriendInfoMsg protoData=UserProtos.FriendInfoMsg.parseFrom(data);
				obj.userId=protoData.userId;
				Object nicknameRef = protoData.nickname;
				String nickname;
				if (nicknameRef instanceof String) {
					nickname = (String) nicknameRef;
				} else {
					ByteString bytes = (ByteString) nicknameRef;
					nickname = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.nickname = nickname;
					}
				}
				obj.nickname=nickname;
				obj.type=protoData.type;
				obj.status=protoData.status;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseDeviceInfoRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceInfoRsp obj = new ITalkNetBaseStruct.DeviceInfoRsp();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;

		try {
			if (msglen > 0) {
				ItalkProtos.DeviceInfoMsg protoData=ItalkProtos.DeviceInfoMsg.parseFrom(data);
				obj.result=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg=msg;
				ItalkProtos.DeviceInfoDetail detail=protoData.info;
				if(detail!=null){
					obj.userid=detail.userId;
					obj.birthday=detail.birthday;
					obj.grade=detail.grade;
					obj.height=detail.height;
					obj.weight=detail.weight;
					Object nicknameRef = detail.nickname;
					String nickname;
					if (nicknameRef instanceof String) {
						nickname = (String) nicknameRef;
					} else {
						ByteString bytes = (ByteString) nicknameRef;
						nickname = bytes.toStringUtf8();
						if (bytes.isValidUtf8()) {
							detail.nickname = nickname;
						}
					}
					obj.nickname=nickname;
					obj.sexy=detail.sexy;
					Object extraRef = detail.extra;
					String extra;
					if (extraRef instanceof String) {
						extra = (String) extraRef;
					} else {
						ByteString bytes = (ByteString) extraRef;
						extra = bytes.toStringUtf8();
						if (bytes.isValidUtf8()) {
							detail.extra = extra;
						}
					}
					obj.extra=extra;
					obj.status=detail.status;
					obj.flags=detail.flags;
				}
				
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseUpdateDeviceInfoRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DeviceStatusRsp obj = new ITalkNetBaseStruct.DeviceStatusRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.GroupCountMsg protoData=ItalkProtos.GroupCountMsg.parseFrom(data);
				obj.result=protoData.result;
				obj.groupCount=protoData.groupCount();
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * deviceId and the group list are filled only when result is 2. Other results carry only
	 * result and groupCount.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseBindDeviceRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.BindDeviceRsp obj = new ITalkNetBaseStruct.BindDeviceRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
				ItalkProtos.GroupCountMsg protoData=ItalkProtos.GroupCountMsg.parseFrom(data);
				obj.result=protoData.result;
				obj.groupCount=protoData.groupCount();
				if(protoData.result==2){
					obj.deviceId=protoData.deviceId;
					for(GroupProtos.GroupItem item:protoData.groups){
						ChatGroup group = new ChatGroup();
						group.setGrounpId(item.groupId);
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
	 * result is stored as deviceId and msg as bindCode; receivers read them under those names.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseBindCheckRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.BindInfo obj = new ITalkNetBaseStruct.BindInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				ItalkProtos.BindCheckMsg protoData=ItalkProtos.BindCheckMsg.parseFrom(data);
				obj.deviceId=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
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
				obj.deviceId=protoData.deviceId;
				Object qrcodeRef = protoData.qrcode;
				String qrcode;
				if (qrcodeRef instanceof String) {
					qrcode = (String) qrcodeRef;
				} else {
					ByteString bytes = (ByteString) qrcodeRef;
					qrcode = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.qrcode = qrcode;
					}
				}
				obj.qrcode=qrcode;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseNoDisturbListRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.NoDisturbListRsp obj = new ITalkNetBaseStruct.NoDisturbListRsp();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				ItalkProtos.NoDisturbListMsg protoData=(ItalkProtos.NoDisturbListMsg.parseFrom(data));
				obj.result = protoData.result;
				int listcounts = protoData.infoCount();
				List<NoDisturbInfo> sources = new ArrayList<NoDisturbInfo>();
				LogUtil.log("italk", "parsNoDisturbListRsp:"+listcounts);
				if (listcounts > 0) {
					for (ItalkProtos.NoDisturbItem info : protoData.infos) {
						NoDisturbInfo temp = new NoDisturbInfo();
						temp.setSeqid(info.seqId);
						temp.setOpen(info.open);
						temp.setBeginhour(info.beginHour);
						temp.setBeginminute(info.beginMinute);
						temp.setEndhour(info.endHour);
						temp.setEndminute(info.endMinute);
						temp.setWeek(info.week);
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
	private static ITalkNetBaseStruct.BaseMessage parseNoDisturbOperRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.NoDisturbSetInfo obj = new ITalkNetBaseStruct.NoDisturbSetInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				ItalkProtos.NoDisturbSetMsg protoData=ItalkProtos.NoDisturbSetMsg.parseFrom(data);
				obj.result=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg=msg;
				obj.userId=protoData.userId;
				ItalkProtos.NoDisturbItem item=protoData.info;
				if(item!=null){
					NoDisturbInfo noDisturb=new NoDisturbInfo();
					noDisturb.setSeqid(item.seqId);
					noDisturb.setOpen(item.open);
					noDisturb.setBeginhour(item.beginHour);
					noDisturb.setBeginminute(item.beginMinute);
					noDisturb.setEndhour(item.endHour);
					noDisturb.setEndminute(item.endMinute);
					noDisturb.setWeek(item.week);
					obj.info=noDisturb;
				}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Dispatches on item.msgType: 0 is a friend verification, 1 a group message, 2 a renewal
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
					List<MessageProtos.MessageItem> list= protoData.messages;
					LogUtil.log("italk", "parseAppFriendRecv size:"+list.size());
					for(MessageProtos.MessageItem item:list){

						LogUtil.log("italk", "parseAppFriendRecv Msgtype:"+item.msgType+" msgid:"+item.msgId);
						if(item.msgType == 0){
							MessageProtos.FriendVerifyMsg verify_msg= MessageProtos.FriendVerifyMsg.parseFrom(item.content);
							if(verify_msg!=null && verify_msg.friend!=null){
								FriendVerification verification=new FriendVerification();
								verification.setMsgId(item.msgId);
								verification.setUserId(UserSession.getInstance().userId);
								verification.setFriendId(verify_msg.friend.userId);
								verification.setNicname(verify_msg.friend.getNickname());
								verification.setIconUrl(verify_msg.friend.getIconUrl());
								Object verifyRef = verify_msg.verifyMessage;
								String verifyMessage;
								if (verifyRef instanceof String) {
									verifyMessage = (String) verifyRef;
								} else {
									ByteString bytes = (ByteString) verifyRef;
									verifyMessage = bytes.toStringUtf8();
									if (bytes.isValidUtf8()) {
										verify_msg.verifyMessage = verifyMessage;
									}
								}
								verification.setVerificationMsg(verifyMessage);
								obj.verifications.add(verification);
							}
						}else if(item.msgType == 1){
							GroupProtos.GroupMessageMsg gmsg = GroupProtos.GroupMessageMsg.parseFrom(item.content);
							if(gmsg!=null){
								ITalkNetBaseStruct.MessageInfo  temp=new ITalkNetBaseStruct.MessageInfo();
								temp.msgId=gmsg.msgId;
								if(gmsg.hasGroup()){
									// Group item fields are mapped across names: masterId to toId,
									// groupType to msgType, endTime to sendTime, endFlag to
									// status. parseGroupMsgRsp uses the same mapping.
									GroupProtos.GroupItem groupItem= gmsg.group;
									temp.fromName=groupItem.getName();
									temp.fromId=groupItem.groupId;
									temp.toId = groupItem.masterId;
									temp.msgType=groupItem.groupType;
									temp.sendTime=groupItem.endTime;
									temp.status=groupItem.endFlag;
								}
								temp.content=gmsg.getContent();
								temp.flag=gmsg.flag;
								temp.extra=gmsg.extra;
								temp.count=gmsg.count;
								obj.messages.add(temp);
							}
						}else if(item.msgType == 2){
							MessageProtos.RenewNoticeMsg renew = MessageProtos.RenewNoticeMsg.parseFrom(item.content);
							if(renew!=null){
								LogUtil.log("italk", "parseAppFriendRecv obj_renewmsg:"+renew.getTitle());

								ITalkNetBaseStruct.ChatMsgHolder msgObj = new ITalkNetBaseStruct.ChatMsgHolder();
								msgObj.msg.setMsgComeFrom(ChatMsg.MSG_TYPE_RENEW);
								msgObj.msg.setUserId(0);
								msgObj.msg.setGrounpId(0);
								msgObj.msg.setSysTitle(renew.getTitle());
								Object descRef = renew.desc;
								String desc;
								if (descRef instanceof String) {
									desc = (String) descRef;
								} else {
									ByteString bytes = (ByteString) descRef;
									desc = bytes.toStringUtf8();
									if (bytes.isValidUtf8()) {
										renew.desc = desc;
									}
								}
								msgObj.msg.setDesc(desc);
								msgObj.msg.setMsgType(ChatMsg.MSG_TYPE_RENEW);
								Object dataRef = renew.data;
								String renewData;
								if (dataRef instanceof String) {
									renewData = (String) dataRef;
								} else {
									ByteString bytes = (ByteString) dataRef;
									renewData = bytes.toStringUtf8();
									if (bytes.isValidUtf8()) {
										renew.data = renewData;
									}
								}
								msgObj.msg.setData(renewData);
								Object timeRef = renew.time;
								String time;
								if (timeRef instanceof String) {
									time = (String) timeRef;
								} else {
									ByteString bytes = (ByteString) timeRef;
									time = bytes.toStringUtf8();
									if (bytes.isValidUtf8()) {
										renew.time = time;
									}
								}
								msgObj.msg.setTime(DateUtil.formatTime(time,"yyyyMMddHHmmss"));
								msgObj.msg.setDeviceUserid(renew.deviceUserId);
								obj.chats.add(msgObj);
							}
						}else if(item.msgType == 3){

							if (item.content != null) {
								int bufLen = item.content.size();
								LogUtil.log("italk", "parseAppFriendRecv 3 bufLen:"+bufLen);
								if (bufLen > 0) {
									ByteBuffer bufTemp = ByteBuffer
											.allocate(bufLen);
									bufTemp.put(item.content.toByteArray());
								
									int capacity = bufTemp.capacity();
									if (capacity > 0) {
										// parseSocketPackage sets position and limit itself, so
										// the position that put leaves at the end does not matter.
										// The embedded packet is broadcast on its own and is not
										// added to obj.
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
				obj.groupId=protoData.groupId;
				Object groupNameRef = protoData.groupName;
				String groupName;
				if (groupNameRef instanceof String) {
					groupName = (String) groupNameRef;
				} else {
					ByteString bytes = (ByteString) groupNameRef;
					groupName = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.groupName = groupName;
					}
				}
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
				obj.result=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg=msg;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * version and endFlag are always 0 for a newly created group.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseCreateGroupRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.CreateGroupRsp obj = new ITalkNetBaseStruct.CreateGroupRsp();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.CreateGroupMsg protoData=UserProtos.CreateGroupMsg.parseFrom(data);
				obj.result=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg=msg;
				obj.version=0;
				obj.groupId=protoData.groupId;
				obj.endTime=protoData.endTime;
				obj.endFlag=0;
				LogUtil.log("italk", "parseCreateGroupPackage groupid: " + protoData.groupId + " endtime:" + protoData.endTime);
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseMsgFriendRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.FriendMsgRsp obj = new ITalkNetBaseStruct.FriendMsgRsp();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				obj.result = FriendProtos.SendResultMsg.parseFrom(data).result;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseDelGroupMemberRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.DelGroupMemberRsp obj = new ITalkNetBaseStruct.DelGroupMemberRsp();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.DelGroupMemberMsg protoData=UserProtos.DelGroupMemberMsg.parseFrom(data);
				obj.result=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg=msg;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseExitGroupRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.ExitGroupRsp obj = new ITalkNetBaseStruct.ExitGroupRsp();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				UserProtos.ExitGroupMsg protoData=UserProtos.ExitGroupMsg.parseFrom(data);
				obj.result=protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg=msg;
				for(Integer item:protoData.memberIds){
					obj.memberIds.add(item);
				}
				obj.groupId=protoData.groupId;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	/**
	 * Same field mapping as message type 1 in parseMessageListRsp, plus the member ids.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseGroupMsgRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.MessageInfo obj = new ITalkNetBaseStruct.MessageInfo();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					GroupProtos.GroupMessageMsg gmsg=GroupProtos.GroupMessageMsg.parseFrom(data);
					
					obj.msgId=gmsg.msgId;
					if(gmsg.hasGroup()){
						GroupProtos.GroupItem groupItem= gmsg.group;
						obj.fromName=groupItem.getName();
						obj.fromId=groupItem.groupId;
						obj.toId = groupItem.masterId;
						obj.msgType=groupItem.groupType;
						obj.sendTime=groupItem.endTime;
						obj.status=groupItem.endFlag;
					}
					obj.content=gmsg.getContent();
					obj.flag=gmsg.flag;
					obj.extra=gmsg.extra;
					obj.count=gmsg.count;
					for(Integer item:gmsg.memberIds){
						obj.memberIds.add(item);
					}
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseDelFriendRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.FriendNoteInfo obj = new ITalkNetBaseStruct.FriendNoteInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				UserProtos.UserNoteMsg protoData = UserProtos.UserNoteMsg.parseFrom(data);
				obj.userId = protoData.userId;
				Object noteRef = protoData.note;
				String note;
				if (noteRef instanceof String) {
					note = (String) noteRef;
				} else {
					ByteString bytes = (ByteString) noteRef;
					note = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.note = note;
					}
				}
				obj.note=note;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	private static ITalkNetBaseStruct.BaseMessage parseAddGroupMemberRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.UserInfo obj = new ITalkNetBaseStruct.UserInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {
				
				UserProtos.UserNickMsg protoData=UserProtos.UserNickMsg.parseFrom(data);
				obj.userId=protoData.userId;
				Object nicknameRef = protoData.nickname;
				String nickname;
				if (nicknameRef instanceof String) {
					nickname = (String) nicknameRef;
				} else {
					ByteString bytes = (ByteString) nicknameRef;
					nickname = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.nickname = nickname;
					}
				}
				obj.nickname=nickname;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	private static ITalkNetBaseStruct.BaseMessage parseGroupMemberRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.GroupMemberListRsp obj = new ITalkNetBaseStruct.GroupMemberListRsp();
		obj.code = 0;
		obj.opName = devid;
		try {
			if (data.length > 0) {
				UserProtos.GroupMembersMsg protoData = UserProtos.GroupMembersMsg.parseFrom(data);
				obj.result = protoData.result;
				Object msgRef = protoData.msg;
				String msg;
				if (msgRef instanceof String) {
					msg = (String) msgRef;
				} else {
					ByteString bytes = (ByteString) msgRef;
					msg = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.msg = msg;
					}
				}
				obj.msg = msg;
				obj.groupId = protoData.groupId;
				obj.pageIndex = protoData.pageIndex;
				// memberCount is taken from the reply's own member count.
				obj.memberCount = protoData.memberCount();
				List<FriendProtos.FriendItem> list = protoData.members;
				LogUtil.log("italk", "parseGroupMemberRsp friendList = "+obj.memberCount);
				for (FriendProtos.FriendItem item : list) {
					ChatFriend friend = new ChatFriend();
					LogUtil.log("italk", "parseGroupMemberRsp friend id = "+item.userId+" nickname:"+item.getNickname()+" NoteName:"+item.type);
					friend.setUserId(item.userId);
					friend.setNicName(item.getNickname());
					friend.setMarkName(item.getMarkName());
					friend.setIconUrl(item.getIconUrl());
					friend.setGrounpId(item.groupId);
					friend.setHomeGrounpId(item.homeGroupId);
					friend.setDeviceType(item.type);
					friend.setPhoneNumber(item.getPhone());
					friend.setBindUserid(item.bindUserId);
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
				 obj.userId=protoData.userId;
				 Object noteRef = protoData.note;
				 String note;
				 if (noteRef instanceof String) {
					 note = (String) noteRef;
				 } else {
					 ByteString bytes = (ByteString) noteRef;
					 note = bytes.toStringUtf8();
					 if (bytes.isValidUtf8()) {
						 protoData.note = note;
					 }
				 }
				 obj.note=note;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
        
        return obj;
    }
	private static ITalkNetBaseStruct.BaseMessage parseUpdateFriendRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.SessionInfo obj = new ITalkNetBaseStruct.SessionInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		
		try {
			if (msglen > 0) {
				UserProtos.SessionMsg protoData=UserProtos.SessionMsg.parseFrom(data);
				obj.userId=protoData.userId;
				Object tokenRef = protoData.token;
				String token;
				if (tokenRef instanceof String) {
					token = (String) tokenRef;
				} else {
					ByteString bytes = (ByteString) tokenRef;
					token = bytes.toStringUtf8();
					if (bytes.isValidUtf8()) {
						protoData.token = token;
					}
				}
				obj.token=token;
			}
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	/**
	 * Friends and groups are filled only when result is 1. version and flags are reused to hold
	 * the friend count and the group count.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseContactsRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.ContactsRsp obj = new ITalkNetBaseStruct.ContactsRsp();
		obj.code = 0;
		obj.opName = devid;

		try {
			if (data.length > 0) {
					UserProtos.ContactsMsg contactMsg = UserProtos.ContactsMsg.parseFrom(data);
					
					if (contactMsg != null) {
						obj.result=contactMsg.result;
						Object msgRef = contactMsg.msg;
						String msg;
						if (msgRef instanceof String) {
							msg = (String) msgRef;
						} else {
							ByteString bytes = (ByteString) msgRef;
							msg = bytes.toStringUtf8();
							if (bytes.isValidUtf8()) {
								contactMsg.msg = msg;
							}
						}
						obj.msg=msg;
						obj.userId=contactMsg.userId;
						if(contactMsg.result==1){
							List<FriendProtos.FriendItem> friends = contactMsg.friends;
							List<GroupProtos.GroupItem> groups = contactMsg.groups;
							obj.version = contactMsg.friendCount();
							obj.flags = contactMsg.groupCount();
							LogUtil.log("italk", "parseContactsRsp =" + obj.version+" "+obj.flags);
						
							if(obj.version>0){
								for(FriendProtos.FriendItem item:friends){
									ChatFriend friend = new ChatFriend();
									LogUtil.log("italk", "=====parseContactsRsp NicName:"+item.getNickname()+", getGroupid:"+item.groupId+", getAdmingroupid:"+item.adminGroupId);
									friend.setUserId(item.userId);
									friend.setNicName(item.getNickname());
									friend.setMarkName(item.getMarkName());
									friend.setIconUrl(item.getIconUrl());
									friend.setGrounpId(item.groupId);
									friend.setHomeGrounpId(item.adminGroupId);
									friend.setDeviceType(item.type );
									friend.setPhoneNumber(item.getPhone());
									friend.setBindUserid(item.bindUserId);
									friend.setBindType(item.bindType);
									obj.friends.add(friend);
								}
								
							}
							if(obj.flags>0){
								for(GroupProtos.GroupItem item:groups){
									ChatGroup group = new ChatGroup();
									group.setGrounpId(item.groupId);
									group.setGroupType(item.groupType);
									group.setMarkName(item.getName());
									group.setGroupMasterId(item.masterId);
									group.setVersion(0);
									group.setEndTime(item.endTime);
									group.setEndFlag(item.endFlag);
									LogUtil.log("italk", "parseContactsRsp getGroupid ="  + item.groupId);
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
	 * User fields are filled only when detail is present with a positive user id. Otherwise only
	 * msg and result are set.
	 */
	private static ITalkNetBaseStruct.BaseMessage parseSearchUserRsp(byte[] data, String devid) {
		ITalkNetBaseStruct.NickInfo obj = new ITalkNetBaseStruct.NickInfo();
		obj.code = 0;
		obj.opName = devid;
		int msglen = data.length;
		try {
			if (msglen > 0) {

				UserProtos.UserDetailMsg protoData=UserProtos.UserDetailMsg.parseFrom(data);
				if(protoData!=null){
					Object msgRef = protoData.msg;
					String msg;
					if (msgRef instanceof String) {
						msg = (String) msgRef;
					} else {
						ByteString bytes = (ByteString) msgRef;
						msg = bytes.toStringUtf8();
						if (bytes.isValidUtf8()) {
							protoData.msg = msg;
						}
					}
					obj.msg=msg;
					obj.result=protoData.result;
					if(protoData.hasDetail()){
						FriendProtos.FriendItem item=protoData.detail;
						if(item.hasUserId() && item.userId>0){
							obj.userId=item.userId;
							obj.nickname=item.getNickname();
							obj.iconUrl=item.getIconUrl();
							obj.type=item.type;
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
