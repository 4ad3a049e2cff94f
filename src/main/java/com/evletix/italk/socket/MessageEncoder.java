/*
 * Turns outgoing BaseMessage objects into byte frames for a Netty channel. encode switches on the
 * message's code. Code 1 hands a ChatMsgNotify to PacketUtil.makeSendMsgPackage, and code 14 fills
 * a fixed 21-byte CmdPacket. Code 0 compares opName against a run of op-name strings, copies
 * fields from the matching subclass into a protobuf builder and frames the result. Every code-0
 * frame has the same layout: PacketUtil.encodeLength of the total, the op-name bytes,
 * ByteUtil.toBytes(0), then the serialized request, in a buffer sized 8 + name length + body
 * length + 1. Presence and heartbeat frames also read the UserSession singleton at encode time, so
 * their content depends on that state.
 */
package com.evletix.italk.socket;

import android.os.Build;
import android.util.Log;

import com.google.protobuf.ByteString;
import com.evletix.italk.FWApplication;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct.*;
import com.evletix.italk.util.AppUtil;
import com.evletix.italk.util.ByteUtil;
import com.evletix.italk.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Because the type parameter is Object, MessageToByteEncoder's type matcher accepts every outbound
 * object. Every write on the pipeline therefore reaches encode, including objects that are not
 * BaseMessage; those take the logging branch at the end.
 */
public final class MessageEncoder extends MessageToByteEncoder<Object>
{

    /**
     * Netty calls encode once per accepted write, with an out buffer it has allocated. Whatever is
     * written to out goes on down the pipeline. An exception thrown here, such as a
     * ClassCastException or NumberFormatException from a branch below, is wrapped by
     * MessageToByteEncoder in an EncoderException and fails that write's promise. If out is left
     * empty, Netty forwards an empty buffer in place of the message.
     */
    @Override
    protected final void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out)
    {
        // A null msg fails this instanceof test, so it takes the logging branch rather than
        // throwing.
        if (msg instanceof BaseMessage) {
            BaseMessage baseMessage = (BaseMessage)msg;
            // data stays null unless one branch below builds a frame. The check before writing
            // relies on that: an unknown code or an unmatched opName leaves data null and sends no
            // bytes.
            byte[] data = null;
            // Logged for every BaseMessage before dispatch, including ones that end up producing
            // no bytes. The log shows which code and opName were attempted even when the switch
            // falls through.
            LogUtil.log("italk", "makeSocketPackage cmdid=" + baseMessage.code + " msgName=" + baseMessage.opName);
            // Only codes 1, 0 and 14 build anything; every other value reaches default. For code 0
            // the code value alone does not choose the request type; the opName string does.
            switch(baseMessage.code){
                // Code 1 casts to ChatMsgNotify. Any other BaseMessage subclass carrying code 1
                // throws ClassCastException out of encode.
                case 1:
                    ChatMsgNotify sendMsg = (ChatMsgNotify) baseMessage;
                    // Framing for chat messages is left entirely to PacketUtil; this encoder only
                    // copies the bytes it returns.
                    data = PacketUtil.makeSendMsgPackage(sendMsg);
                    break;
                // opName must be non-null here, because every test below calls equals on it and a
                // null throws NullPointerException. The tests are separate ifs, not an else chain,
                // so all of them run. The op-name strings are all distinct, so at most one branch
                // sets data. With no match, data stays null.
                case 0:
                    // protobuf requests, chosen by op name
                    if (baseMessage.opName.equals("italk.req_presence")){
                        // Presence and heartbeat read the user id from UserSession rather than
                        // from the message. Only opName is used from the message and no subclass
                        // cast is made.
                        int myreqid = UserSession.getInstance().userId;
                        // The protobuf builder rejects null for string fields, so a null
                        // sessionKey throws NullPointerException from setSession. The presence
                        // frame can only be built after the session key has been set.
                        String session = UserSession.getInstance().sessionKey;
                        // Status is fixed at 0, and the OS version is the running Android release
                        // string, taken from Build.VERSION.RELEASE at the moment of encoding.
                        proto.PresenceProto.PresenceRequest userpresence = proto.PresenceProto.PresenceRequest.newBuilder().setUserId(myreqid).setSession(session).setStatus(0).setOsVersion(Build.VERSION.RELEASE).build();
                        // The size comes from the same getBytes call that is later written, so the
                        // two agree. On Android getBytes uses UTF-8, and this ASCII name is 18
                        // bytes. If the serialized request were 20 bytes, alllen would be 8 + 18 +
                        // 20 + 1 = 47. toByteArray is called twice on the same immutable built
                        // message, and both calls give the same length.
                        int alllen = 8 +"italk.req_presence".getBytes().length +userpresence.toByteArray().length + 1;
                        // ByteBuffer.allocate zero-fills the buffer and fixes its capacity at
                        // alllen. Writing past that capacity throws BufferOverflowException, so
                        // alllen must cover every put below.
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        // The length value placed first is the whole frame's size, counting this
                        // length field, the name and the trailer constant, not only the protobuf
                        // body.
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put("italk.req_presence".getBytes());
                        // The 8 + 1 in alllen has to equal the combined size of what encodeLength
                        // and ByteUtil.toBytes(0) put. If they put more, a later put overflows and
                        // throws. If they put less, the unfilled tail of the array stays zero and
                        // is still sent.
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(userpresence.toByteArray());
                        // array() returns the whole backing array regardless of the buffer's
                        // position, so the frame is exactly alllen bytes long. No flip is needed.
                        data = newBuffer.array();


                    }
                    // The heartbeat follows the same layout, with a 15-byte name. For a 4-byte
                    // body the total would be 8 + 15 + 4 + 1 = 28.
                    if (baseMessage.opName.equals("italk.req_heart")){
                        int myreqid = UserSession.getInstance().userId;
                        // Only the user id is sent. It comes from UserSession, not from the
                        // message, so the heartbeat carries whoever is current in that singleton
                        // when the write is encoded.
                        proto.HeartProto.HeartRequest userpresence = proto.HeartProto.HeartRequest.newBuilder().setUserId(myreqid).build();
                        int alllen = 8 +"italk.req_heart".getBytes().length +userpresence.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put("italk.req_heart".getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(userpresence.toByteArray());
                        data = newBuffer.array();


                    }

                    // Unlike presence and heartbeat, the contacts request takes the user id and
                    // version from the ContactsReq itself. A message with this opName that is not
                    // a ContactsReq throws ClassCastException.
                    if (baseMessage.opName.equals("italk.req_contacts")){
                        ContactsReq Message = (ContactsReq)baseMessage;
                        int myreqid = Message.userId;
                        int version = Message.version;
                        // Both fields are plain ints copied straight across. The version value is
                        // sent exactly as the caller set it, with no check.
                        proto.UserProto.ContactsRequest contactsVersion =  proto.UserProto.ContactsRequest.newBuilder()
                                .setReqId(myreqid)
                                .setVersion(version)
                                .build();
                        int alllen = 8 + "italk.req_contacts".getBytes().length +contactsVersion.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put("italk.req_contacts".getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(contactsVersion.toByteArray());
                        data = newBuffer.array();


                    }
                    // The search request casts to SearchUserReq. keyword must be non-null, because
                    // setSearchName rejects null.
                    if (baseMessage.opName.equals("italk.req_searchuser")){

                        SearchUserReq Message = (SearchUserReq)baseMessage;
                        String opname = Message.opName;
                        int myreqid = Message.userId;
                        String searchname = Message.keyword;

                        proto.UserProto.SearchUserRequest searchMyinfoMessage =  proto.UserProto.SearchUserRequest.newBuilder()
                                .setReqId(myreqid)
                                .setSearchName(searchname)
                                .build();
                        // From here on, branches measure and write the opName taken from the
                        // message rather than a literal. Since equals has just matched, the bytes
                        // are identical: 20 bytes for this name. A 10-byte body gives 8 + 20 + 10
                        // + 1 = 39.
                        int alllen = 8 + opname.getBytes().length +searchMyinfoMessage.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(searchMyinfoMessage.toByteArray());
                        data = newBuffer.array();
                    }

                    // The add-friend request sends the requester, the target user and a free-text
                    // validate message. message must be non-null, or setValidateInfo throws
                    // NullPointerException.
                    if (baseMessage.opName.equals("italk.req_addfriend")){

                        AddFriendReq Message = (AddFriendReq)baseMessage;
                        String opname = Message.opName;
                        int myreqid = Message.userId;
                        int destuserid = Message.friendId;
                        String validateinfo = Message.message;

                        // userId becomes reqId and friendId becomes destUserId. The builder calls
                        // can be reordered freely, because protobuf serializes fields by field
                        // number, not by the order of the set calls.
                        proto.UserProto.AddFriendRequest addFriendMessage =  proto.UserProto.AddFriendRequest.newBuilder()
                                .setReqId(myreqid)
                                .setDestUserId(destuserid)
                                .setValidateInfo(validateinfo)
                                .build();
                        int alllen = 8 + opname.getBytes().length +addFriendMessage.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(addFriendMessage.toByteArray());
                        data = newBuffer.array();
                    }

                    // Agreeing to a friend request sends only the two ids, with no text, so this
                    // branch has no null-string precondition.
                    if (baseMessage.opName.equals("italk.req_agreeaddfriend")){
                        AgreeAddFriendReq Message = (AgreeAddFriendReq)baseMessage;
                        String opname = Message.opName;
                        int myreqid = Message.userId;
                        int destuserid = Message.friendId;

                        proto.UserProto.AgreeAddFriendRequest agreeaddfriendMessage =  proto.UserProto.AgreeAddFriendRequest.newBuilder()
                                .setReqId(myreqid)
                                .setDestUserId(destuserid)
                                .build();
                        int alllen = 8 + opname.getBytes().length +agreeaddfriendMessage.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(agreeaddfriendMessage.toByteArray());
                        data = newBuffer.array();

                    }

                    // The delete-friend request sets destUserId before reqId. The wire bytes are
                    // the same as in the other order, since the serialized field order is fixed by
                    // the message definition.
                    if (baseMessage.opName.equals("italk.req_delfriend")){

                        DelFriendReq Message = (DelFriendReq)baseMessage;
                        String opname = Message.opName;
                        int myreqid = Message.userId;
                        int destuserid = Message.friendId;

                        proto.UserProto.DelFriendRequest delFriendMessage =  proto.UserProto.DelFriendRequest.newBuilder()
                                .setDestUserId(destuserid)
                                .setReqId(myreqid)
                                .build();
                        int alllen = 8 + opname.getBytes().length +delFriendMessage.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(delFriendMessage.toByteArray());
                        data = newBuffer.array();
                    }

                    // note is sent as the friend's note name and must be non-null. An empty string
                    // is accepted and sent as is.
                    if (baseMessage.opName.equals("italk.req_updatefriend")){

                        UpdateFriendReq Message = (UpdateFriendReq)baseMessage;
                        String opname = Message.opName;
                        int myreqid = Message.userId;
                        int destuserid = Message.friendId;
                        String notename = Message.note;

                        proto.UserProto.UpdateFriendRequest UpdateFriendMessage =  proto.UserProto.UpdateFriendRequest.newBuilder()
                                .setDestUserId(destuserid)
                                .setReqId(myreqid)
                                .setNoteName(notename)
                                .build();
                        int alllen = 8 + opname.getBytes().length +UpdateFriendMessage.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(UpdateFriendMessage.toByteArray());
                        data = newBuffer.array();
                    }

                    // The create-group request copies six values. Two of them are converted on the
                    // way: isPublic and maxMembers.
                    if (baseMessage.opName.equals("italk.req_creategroup")){

                        CreateGroupReq Message = (CreateGroupReq)baseMessage;
                        String opname = Message.opName;
                        int myreqid = Message.userId;
                        String groupname = Message.groupName;
                        int groupType = Message.groupType;
                        // The member list is handed to addAllMemberIds. A null list or a null
                        // element in it throws NullPointerException from the builder, and an empty
                        // list sends no member ids.
                        List<Integer> memberids = Message.memberIds;
                        // The boolean goes over the wire as an int in the groupHead field: true
                        // sends 1, false sends 0.
                        int groupHead = Message.isPublic ? 1 : 0;
                        // maxMembers is sent unchanged in the field named majorType.
                        int majorType = Message.maxMembers;

                        proto.UserProto.CreateGroupRequest CreateGroupMessage =  proto.UserProto.CreateGroupRequest.newBuilder()
                                .setReqId(myreqid)
                                .setGroupType(groupType)
                                .setGroupName(groupname)
                                .addAllMemberIds(memberids)
                                .setMajorType(majorType)
                                .setGroupHead(groupHead)
                                .build();
                        int alllen = 8 + opname.getBytes().length +CreateGroupMessage.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(CreateGroupMessage.toByteArray());
                        data = newBuffer.array();
                    }

                    // Adding members needs the target group id and the id list. The same null
                    // rules as for group creation apply to memberIds.
                    if (baseMessage.opName.equals("italk.req_addgroupmember")){

                        AddGroupMemberReq Message = (AddGroupMemberReq)baseMessage;
                        String opname = Message.opName;
                        int myreqid = Message.userId;
                        List<Integer> memberids = Message.memberIds;
                        int groupid = Message.groupId;

                        proto.UserProto.AddGroupMemberRequest AddGroupMemberMessage =  proto.UserProto.AddGroupMemberRequest.newBuilder()
                                .setReqId(myreqid)
                                .setGroupId(groupid)
                                .addAllMemberIds(memberids)
                                .build();
                        int alllen = 8 + opname.getBytes().length +AddGroupMemberMessage.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(AddGroupMemberMessage.toByteArray());
                        data = newBuffer.array();
                    }

                    // Only the nickname is updated by this request. It must be non-null for
                    // setNickname.
                    if (baseMessage.opName.equals("italk.req_updateuser")){

                        UpdateUserReq Message = (UpdateUserReq)baseMessage;
                        String opname = Message.opName;
                        int myreqid = Message.userId;
                        String nickname = Message.nickname;

                        proto.UserProto.UpdateUserRequest UpdateMyinfoMessage =  proto.UserProto.UpdateUserRequest.newBuilder()
                                .setReqId(myreqid)
                                .setNickname(nickname)
                                .build();
                        int alllen = 8 + opname.getBytes().length +UpdateMyinfoMessage.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(UpdateMyinfoMessage.toByteArray());
                        data = newBuffer.array();
                    }

                    // The group-member request puts pageIndex into the version field. For example,
                    // pageIndex 2 is sent as version 2, with no other translation.
                    if (baseMessage.opName.equals("italk.req_groupmember")){

                        GroupMemberReq Message = (GroupMemberReq)baseMessage;
                        String opname = Message.opName;
                        int myreqid = Message.userId;
                        int groupid = Message.groupId;
                        int version = Message.pageIndex;

                        proto.UserProto.GroupMemberRequest GetGroupmemberMessage =  proto.UserProto.GroupMemberRequest.newBuilder()
                                .setReqId(myreqid)
                                .setGroupId(groupid)
                                .setVersion(version)
                                .build();
                        int alllen = 8 + opname.getBytes().length +GetGroupmemberMessage.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(GetGroupmemberMessage.toByteArray());
                        data = newBuffer.array();

                    }

                    // Leaving a group sends the group id and the requester. The builder sets
                    // groupId first, which does not change the serialized layout.
                    if (baseMessage.opName.equals("italk.req_exitgroup")){

                        ExitGroupReq Message = (ExitGroupReq)baseMessage;
                        String opname = Message.opName;
                        int groupid = Message.groupId;
                        int myreqid = Message.userId;

                        proto.UserProto.ExitGroupRequest ExitGroupMessage = proto.UserProto.ExitGroupRequest.newBuilder()
                                .setGroupId(groupid)
                                .setReqId(myreqid)
                                .build();
                        int alllen = 8 + opname.getBytes().length +ExitGroupMessage.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(ExitGroupMessage.toByteArray());
                        data = newBuffer.array();
                    }
                    // The removed member's id, memberId, goes into the userId field, while the
                    // acting user goes into reqId. Swapping them would remove the wrong person.
                    if (baseMessage.opName.equals("italk.req_delgroupmember")){

                        DelGroupMemberReq Message = (DelGroupMemberReq)baseMessage;
                        String opname = Message.opName;
                        int myreqid = Message.userId;
                        int groupid = Message.groupId;
                        int userid = Message.memberId;

                        proto.UserProto.DelGroupMemberRequest DelGroupMemberMessage = proto.UserProto.DelGroupMemberRequest.newBuilder()
                                .setReqId(myreqid)
                                .setUserId(userid)
                                .setGroupId(groupid)
                                .build();
                        int alllen = 8 + opname.getBytes().length +DelGroupMemberMessage.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(DelGroupMemberMessage.toByteArray());
                        data = newBuffer.array();
                    }

                    // The cast result and the protobuf request use similar names. The one with the
                    // trailing 1 is the protobuf request that gets serialized.
                    if (baseMessage.opName.equals("italk.req_updategroupname")){

                        UpdateGroupNameReq UpdateGroupnameMessage = (UpdateGroupNameReq)baseMessage;

                        String opname = UpdateGroupnameMessage.opName;
                        int myreqid = UpdateGroupnameMessage.userId;
                        int groupid = UpdateGroupnameMessage.groupId;
                        String groupname = UpdateGroupnameMessage.groupName;

                        proto.UserProto.UpdateGroupNameRequest UpdateGroupnameMessage1 = proto.UserProto.UpdateGroupNameRequest.newBuilder()
                                .setReqId(myreqid)
                                .setGroupId(groupid)
                                .setGroupName(groupname)
                                .build();
                        int alllen = 8 + opname.getBytes().length +UpdateGroupnameMessage1.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(UpdateGroupnameMessage1.toByteArray());
                        data = newBuffer.array();
                    }


                    // Binding a device converts deviceId from text to a long, passes packageId
                    // through unchanged, and maps deviceType to state and deviceName to nickname.
                    if (baseMessage.opName.equals("italk.req_bind_device")){

                        BindDeviceReq BindDeviceMessage = (BindDeviceReq)baseMessage;

                        String opname = BindDeviceMessage.opName;
                        int userid = BindDeviceMessage.userId;
                        // Long.parseLong throws NumberFormatException for null, empty or
                        // non-numeric text, and also for values beyond the long range. That
                        // exception fails the write.
                        long deviceid = Long.parseLong(BindDeviceMessage.deviceId);
                        long packageid = BindDeviceMessage.packageId;
                        int state = BindDeviceMessage.deviceType;
                        String nickname = BindDeviceMessage.deviceName;


                        proto.DeviceProto.BindDeviceRequest BindDeviceMessage1 = proto.DeviceProto.BindDeviceRequest.newBuilder()
                                .setUserId(userid)
                                .setDeviceId(deviceid)
                                .setPackageId(packageid)
                                .setState(state)
                                .setNickname(nickname)
                                .build();
                        int alllen = 8 + opname.getBytes().length +BindDeviceMessage1.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(BindDeviceMessage1.toByteArray());
                        data = newBuffer.array();
                    }


                    // The bind check sends the bind type as deviceType and the bind value as the
                    // string deviceKey, together with the user and device ids.
                    if (baseMessage.opName.equals("italk.req_bind_check")){

                        BindCheckReq BindCheckMessage = (BindCheckReq)baseMessage;

                        String opname = BindCheckMessage.opName;
                        int userid = BindCheckMessage.userId;
                        int devicetype = BindCheckMessage.bindType;
                        // bindValue is turned into text with String.valueOf, because the request's
                        // deviceKey field is a string.
                        String devicekey = String.valueOf(BindCheckMessage.bindValue);
                        long deviceid = BindCheckMessage.deviceId;



                        proto.DeviceProto.BindCheckRequest BindCheckMessage1 = proto.DeviceProto.BindCheckRequest.newBuilder()
                                .setUserId(userid)
                                .setDeviceType(devicetype)
                                .setDeviceKey(devicekey)
                                .setDeviceId(deviceid)
                                .build();
                        int alllen = 8 + opname.getBytes().length +BindCheckMessage1.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(BindCheckMessage1.toByteArray());
                        data = newBuffer.array();
                    }


                    // The QR-code request needs only the user id and the long device id, so
                    // nothing beyond the cast can fail here.
                    if (baseMessage.opName.equals("italk.req_device_qrcode")){

                        DeviceQrcodeReq DeviceQrcodeMessage = (DeviceQrcodeReq)baseMessage;

                        String opname = DeviceQrcodeMessage.opName;
                        int userid = DeviceQrcodeMessage.userId;
                        long deviceid = DeviceQrcodeMessage.deviceId;

                        proto.DeviceProto.DeviceQrcodeRequest DeviceQrcodeMessage1 = proto.DeviceProto.DeviceQrcodeRequest.newBuilder()
                                .setUserId(userid)
                                .setDeviceId(deviceid)
                                .build();
                        int alllen = 8 + opname.getBytes().length + DeviceQrcodeMessage1.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(DeviceQrcodeMessage1.toByteArray());
                        data = newBuffer.array();
                    }

                    // Updating device info builds a nested DeviceInfo first and then wraps it in
                    // the request. Two ids are moved between fields on the way in.
                    if (baseMessage.opName.equals("italk.req_update_deviceinfo")){

                        UpdateDeviceInfoReq UpdateDeviceinfoMessage = (UpdateDeviceInfoReq)baseMessage;

                        String opname = UpdateDeviceinfoMessage.opName;
                        // appUserId becomes the outer request's userId.
                        int userid = UpdateDeviceinfoMessage.appUserId;
                        // The message's userId field is widened to long and becomes the device's
                        // deviceId inside DeviceInfo.
                        long deviceid = UpdateDeviceinfoMessage.userId;
                        long packageid = UpdateDeviceinfoMessage.packageId;
                        int state = UpdateDeviceinfoMessage.state;
                        String nickname = UpdateDeviceinfoMessage.nickname;
                        String masterphoneone = UpdateDeviceinfoMessage.masterPhoneOne;
                        String masterphonetwo = UpdateDeviceinfoMessage.masterPhoneTwo;
                        String masterphonethree = UpdateDeviceinfoMessage.masterPhoneThree;

                        // Every string here must be non-null, including nickname and all three
                        // master phone numbers; any null throws NullPointerException from its
                        // setter. Set an unused phone number to an empty string rather than null.
                        proto.DeviceProto.DeviceInfo deviceInfo = proto.DeviceProto.DeviceInfo.newBuilder()
                                .setDeviceId(deviceid)
                                .setNickname(nickname)
                                .setState(state)
                                .setMasterPhoneOne(masterphoneone)
                                .setMasterPhoneTwo(masterphonetwo)
                                .setMasterPhoneThree(masterphonethree)
                                .setPackageId(packageid)
                                .setSexy(UpdateDeviceinfoMessage.sexy)
                                .setBirthday(UpdateDeviceinfoMessage.birthday)
                                .setGrade(UpdateDeviceinfoMessage.grade)
                                .setHeight(UpdateDeviceinfoMessage.height)
                                .setWeight(UpdateDeviceinfoMessage.weight)
                                .build();

                        // The inner DeviceInfo is embedded whole, so the body length measured
                        // below includes its nested encoding.
                        proto.DeviceProto.UpdateDeviceInfoRequest UpdateDeviceinfoMessage1 = proto.DeviceProto.UpdateDeviceInfoRequest.newBuilder()
                                .setUserId(userid)
                                .setDeviceInfo(deviceInfo)
                                .build();

                        int alllen = 8 + opname.getBytes().length + UpdateDeviceinfoMessage1.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(UpdateDeviceinfoMessage1.toByteArray());
                        data = newBuffer.array();
                    }

                    // Fetching device info sends only the user and device ids, using the same
                    // frame layout.
                    if (baseMessage.opName.equals("italk.req_deviceinfo")){

                        DeviceInfoReq GetDeviceinfoMessage = (DeviceInfoReq)baseMessage;

                        String opname = GetDeviceinfoMessage.opName;
                        int userid = GetDeviceinfoMessage.userId;
                        long deviceid = GetDeviceinfoMessage.deviceId;

                        proto.DeviceProto.DeviceInfoRequest GetDeviceinfoMessage1 = proto.DeviceProto.DeviceInfoRequest.newBuilder()
                                .setUserId(userid)
                                .setDeviceId(deviceid)
                                .build();

                        int alllen = 8 + opname.getBytes().length + GetDeviceinfoMessage1.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(GetDeviceinfoMessage1.toByteArray());
                        data = newBuffer.array();
                    }

                    // The no-disturb list request is keyed by user and device. The response format
                    // is outside this encoder.
                    if (baseMessage.opName.equals("italk.req_nodisturb_list")){

                        NoDisturbListReq NodisturbList = (NoDisturbListReq)baseMessage;

                        String opname = NodisturbList.opName;
                        int userid = NodisturbList.userId;
                        long deviceid = NodisturbList.deviceId;

                        proto.DeviceProto.NodisturbListRequest nodisturb = proto.DeviceProto.NodisturbListRequest.newBuilder()
                                .setUserId(userid)
                                .setDeviceId(deviceid)
                                .build();

                        int alllen = 8 + opname.getBytes().length + nodisturb.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(nodisturb.toByteArray());
                        data = newBuffer.array();
                    }

                    // The no-disturb operation pairs an operType with one period's settings, taken
                    // from the message's info object.
                    if (baseMessage.opName.equals("italk.req_nodisturb_oper")){

                        NoDisturbOperReq NodisturbOper = (NoDisturbOperReq)baseMessage;

                        String opname = NodisturbOper.opName;
                        int myreqid = NodisturbOper.userId;
                        long deviceid = NodisturbOper.deviceId;
                        int operType = NodisturbOper.operType;

                        // info must be non-null, because every field of the period is read through
                        // its getters: the sequence id, the on/off flag, the begin and end hour
                        // and minute, and the week value.
                        proto.DeviceProto.NodisturbInfo disturb = proto.DeviceProto.NodisturbInfo.newBuilder()
                                .setSeqid(NodisturbOper.info.getSeqid())
                                .setOpen(NodisturbOper.info.isOpen())
                                .setBeginHour(NodisturbOper.info.getBeginhour())
                                .setBeginMinute(NodisturbOper.info.getBeginminute())
                                .setEndHour(NodisturbOper.info.getEndhour())
                                .setEndMinute(NodisturbOper.info.getEndminute())
                                .setWeek(NodisturbOper.info.getWeek())
                                .build();


                        // The operation request carries the acting user as reqId, the device, the
                        // operType and the nested period built just above.
                        proto.DeviceProto.NodisturbOperRequest setdisturb = proto.DeviceProto.NodisturbOperRequest.newBuilder()
                                .setReqId(myreqid)
                                .setDeviceId(deviceid)
                                .setOperType(operType)
                                .setNodisturbInfo(disturb)
                                .build();

                        int alllen = 8 + opname.getBytes().length + setdisturb.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(setdisturb.toByteArray());
                        data = newBuffer.array();
                    }

                    // The timetable list is requested per device, with the same two ids as the
                    // no-disturb list.
                    if (baseMessage.opName.equals("italk.req_timetable_list")){

                        TimetableListReq TimetableList = (TimetableListReq)baseMessage;

                        String opname = TimetableList.opName;
                        int userid = TimetableList.userId;
                        long deviceid = TimetableList.deviceId;

                        proto.DeviceProto.TimetableListRequest timetable = proto.DeviceProto.TimetableListRequest.newBuilder()
                                .setUserId(userid)
                                .setDeviceId(deviceid)
                                .build();

                        int alllen = 8 + opname.getBytes().length + timetable.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(timetable.toByteArray());
                        data = newBuffer.array();
                    }

                    // The day timetable update sends the message's timetable object directly as
                    // timetableInfo, without copying its fields one by one. It must be non-null
                    // for the setter.
                    if (baseMessage.opName.equals("italk.req_update_daytimetable")){

                        UpdateDayTimetableReq UpdateDaytimetable = (UpdateDayTimetableReq)baseMessage;

                        String opname = UpdateDaytimetable.opName;
                        int userid = UpdateDaytimetable.userId;
                        long deviceid = UpdateDaytimetable.deviceId;

                        // Because the timetable is set whole, any change to its structure reaches
                        // the wire with no change needed in this branch.
                        proto.DeviceProto.UpdateDayTimetableRequest daytimetableInfo = proto.DeviceProto.UpdateDayTimetableRequest.newBuilder()
                                .setUserId(userid)
                                .setDeviceId(deviceid)
                                .setTimetableInfo(UpdateDaytimetable.timetable)
                                .build();

                        int alllen = 8 + opname.getBytes().length + daytimetableInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(daytimetableInfo.toByteArray());
                        data = newBuffer.array();
                    }

                    // Resetting the device master sends masterId as text in deviceKey, converted
                    // with String.valueOf.
                    if (baseMessage.opName.equals("italk.req_reset_devicemaster")){

                        ResetDeviceMasterReq ResetDeviceMasterMessage = (ResetDeviceMasterReq)baseMessage;

                        String opname = ResetDeviceMasterMessage.opName;
                        int userid = ResetDeviceMasterMessage.userId;
                        long deviceid = ResetDeviceMasterMessage.deviceId;
                        String devicekey = String.valueOf(ResetDeviceMasterMessage.masterId);



                        proto.DeviceProto.ResetDeviceMasterRequest ResetDeviceMasterMessage1 = proto.DeviceProto.ResetDeviceMasterRequest.newBuilder()
                                .setUserId(userid)
                                .setDeviceId(deviceid)
                                .setDeviceKey(devicekey)
                                .build();
                        int alllen = 8 + opname.getBytes().length +ResetDeviceMasterMessage1.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(ResetDeviceMasterMessage1.toByteArray());
                        data = newBuffer.array();
                    }

                    // Resetting the device group uses the same request shape as the master reset.
                    // Here the text in deviceKey is the group id.
                    if (baseMessage.opName.equals("italk.req_reset_devicegroup")){

                        ResetDeviceGroupReq ResetDeviceGroupMessage = (ResetDeviceGroupReq)baseMessage;

                        String opname = ResetDeviceGroupMessage.opName;
                        int userid = ResetDeviceGroupMessage.userId;
                        long deviceId = ResetDeviceGroupMessage.deviceId;
                        String devicekey = String.valueOf(ResetDeviceGroupMessage.groupId);



                        proto.DeviceProto.ResetDeviceGroupRequest ResetDeviceGroupMessage1 = proto.DeviceProto.ResetDeviceGroupRequest.newBuilder()
                                .setUserId(userid)
                                .setDeviceId(deviceId)
                                .setDeviceKey(devicekey)
                                .build();
                        int alllen = 8 + opname.getBytes().length +ResetDeviceGroupMessage1.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(ResetDeviceGroupMessage1.toByteArray());
                        data = newBuffer.array();
                    }

                    // The device group list is requested with just the user and device ids.
                    if (baseMessage.opName.equals("italk.req_devicegrouplist")){

                        DeviceGroupListReq GetDevicegrouplistMessage = (DeviceGroupListReq)baseMessage;

                        String opname = GetDevicegrouplistMessage.opName;
                        int userid = GetDevicegrouplistMessage.userId;
                        long deviceId = GetDevicegrouplistMessage.deviceId;



                        proto.DeviceProto.DeviceGroupListRequest GetDevicegrouplistMessage1 = proto.DeviceProto.DeviceGroupListRequest.newBuilder()
                                .setUserId(userid)
                                .setDeviceId(deviceId)
                                .build();
                        int alllen = 8 + opname.getBytes().length +GetDevicegrouplistMessage1.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(GetDevicegrouplistMessage1.toByteArray());
                        data = newBuffer.array();
                    }

                    // The member note update is a MemberProto request. memberId is widened to long
                    // and sent as deviceId, note goes in nickname, and groupId identifies the
                    // group.
                    if (baseMessage.opName.equals("italk.req_update_membernotename")){

                        UpdateMemberNoteReq SetmembernoteMessage = (UpdateMemberNoteReq)baseMessage;

                        String opname = SetmembernoteMessage.opName;
                        int reqId = SetmembernoteMessage.userId;
                        long deviceId = SetmembernoteMessage.memberId;
                        int groupid = SetmembernoteMessage.groupId;
                        String nickname = SetmembernoteMessage.note;



                        proto.MemberProto.UpdateMemberNoteNameRequest membernote = proto.MemberProto.UpdateMemberNoteNameRequest.newBuilder()
                                .setReqId(reqId)
                                .setDeviceId(deviceId)
                                .setGroupId(groupid)
                                .setNickname(nickname)
                                .build();


                        int alllen = 8 + opname.getBytes().length + membernote.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(membernote.toByteArray());
                        data = newBuffer.array();
                    }


                    // The head-image upload sends raw image bytes inside the protobuf body.
                    if (baseMessage.opName.equals("italk.req_upload_headimg")){

                        UploadHeadImgReq UploadHeadImgMessage = (UploadHeadImgReq)baseMessage;

                        String opname = UploadHeadImgMessage.opName;
                        int reqid = UploadHeadImgMessage.userId;
                        long deviceId = UploadHeadImgMessage.deviceId;
                        // ByteString.copyFrom copies imageData, which must be non-null. The frame
                        // grows with the image: a 50,000-byte image gives a body of at least
                        // 50,000 bytes, and the whole frame is built in one heap buffer.
                        ByteString headimg = ByteString.copyFrom(UploadHeadImgMessage.imageData);

                        proto.UserProto.UploadHeadImgRequest UploadHeadImgMessage1 = proto.UserProto.UploadHeadImgRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .setHeadImg(headimg)
                                .build();
                        int alllen = 8 + opname.getBytes().length + UploadHeadImgMessage1.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(UploadHeadImgMessage1.toByteArray());
                        data = newBuffer.array();
                    }

                    // Listing fences uses the RailListReq subclass with the fence op name. The
                    // user id is sent as reqId.
                    if (baseMessage.opName.equals("italk.req_device_fence")){

                        RailListReq GetDeviceFenceMessage = (RailListReq)baseMessage;

                        String opname = GetDeviceFenceMessage.opName;
                        int reqid = GetDeviceFenceMessage.userId;
                        long deviceId = GetDeviceFenceMessage.deviceId;

                        proto.DeviceProto.DeviceFenceRequest GetDeviceFenceMessage1 = proto.DeviceProto.DeviceFenceRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .build();
                        int alllen = 8 + opname.getBytes().length + GetDeviceFenceMessage1.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(GetDeviceFenceMessage1.toByteArray());
                        data = newBuffer.array();
                    }

                    // The fence operation branches on operType, because only some types carry a
                    // FenceInfo.
                    if (baseMessage.opName.equals("italk.req_device_fence_oper")){

                        RailOperReq DeviceFenceOperMessage = (RailOperReq)baseMessage;

                        String opname = DeviceFenceOperMessage.opName;
                        int reqid = DeviceFenceOperMessage.userId;
                        long deviceId = DeviceFenceOperMessage.deviceId;
                        int operType = DeviceFenceOperMessage.operType;

                        proto.DeviceProto.DeviceFenceOperRequest deviceFenceOperInfo;
                        // For operType 0 the railId on the caller's own railInfo is overwritten
                        // with "0" before it is parsed below, so the passed message is changed by
                        // encoding. railInfo must be non-null for this type.
                        if(operType == 0){
                            DeviceFenceOperMessage.railInfo.railId = "0";
                        }
                        // oper types 3 and 4 carry no fence info
                        if(operType != 3 && operType != 4) {
                            // getRadius is called for the log and again for the comparison, so a
                            // null radius throws NullPointerException at the equals call.
                            LogUtil.log("italk","addRail:"+DeviceFenceOperMessage.railInfo.getRadius());
                            // A radius of exactly "0" is replaced with "1000" on the caller's
                            // railInfo object, so the caller sees the change after the write. For
                            // example, operType 1 with radius "0" sends radius 1000.
                            if(DeviceFenceOperMessage.railInfo.getRadius().equals("0")){
                                DeviceFenceOperMessage.railInfo.radius = "1000";
                            }

                            // railId and radius are held as strings on the message and parsed to
                            // int here. Non-numeric text throws NumberFormatException out of
                            // encode and fails the write. Longitude and latitude go the other way,
                            // through String.valueOf. Status is always 1.
                            proto.DeviceProto.FenceInfo fenceinfo = proto.DeviceProto.FenceInfo.newBuilder()
                                    .setSeqid(Integer.parseInt(DeviceFenceOperMessage.railInfo.railId))
                                    .setName(DeviceFenceOperMessage.railInfo.getRailName())
                                    .setLongitude(String.valueOf(DeviceFenceOperMessage.railInfo.longitude))
                                    .setLatitude(String.valueOf(DeviceFenceOperMessage.railInfo.latitude))
                                    .setRadius(Integer.valueOf(DeviceFenceOperMessage.railInfo.getRadius()).intValue())
                                    .setStatus(1)
                                    .build();
                            // This request carries all four fields, including the fence built from
                            // railInfo.
                            deviceFenceOperInfo = proto.DeviceProto.DeviceFenceOperRequest.newBuilder()
                                    .setReqId(reqid)
                                    .setDeviceId(deviceId)
                                    .setOperType(operType)
                                    .setFenceInfo(fenceinfo)
                                    .build();

                            // Framed like every other code-0 request. Both paths of the fence
                            // operation use the same op name and differ only in the body.
                            int alllen = 8 + opname.getBytes().length + deviceFenceOperInfo.toByteArray().length + 1;
                            ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                            newBuffer.put(PacketUtil.encodeLength(alllen));
                            newBuffer.put(opname.getBytes());
                            newBuffer.put(ByteUtil.toBytes(0));
                            newBuffer.put(deviceFenceOperInfo.toByteArray());
                            data = newBuffer.array();
                        }else {
                            // Types 3 and 4 send only reqId, deviceId and operType. railInfo is
                            // never read on this path and may be null.
                            deviceFenceOperInfo = proto.DeviceProto.DeviceFenceOperRequest.newBuilder()
                                    .setReqId(reqid)
                                    .setDeviceId(deviceId)
                                    .setOperType(operType)
                                    .build();

                            // Without the nested fence, this body is shorter, so alllen is smaller
                            // than for the same ids on the other path.
                            int alllen = 8 + opname.getBytes().length +deviceFenceOperInfo.toByteArray().length + 1;
                            ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                            newBuffer.put(PacketUtil.encodeLength(alllen));
                            newBuffer.put(opname.getBytes());
                            newBuffer.put(ByteUtil.toBytes(0));
                            newBuffer.put(deviceFenceOperInfo.toByteArray());
                            data = newBuffer.array();
                        }
                    }


                    // Searching nearby users sends range as scope, maxCount as size and page as
                    // page, all as longs.
                    if (baseMessage.opName.equals("italk.req_searchnearuser")){

                        SearchNearUserReq SearchNearUser = (SearchNearUserReq)baseMessage;

                        String opname = SearchNearUser.opName;
                        int reqid = SearchNearUser.userId;
                        long deviceId = SearchNearUser.deviceId;
                        long scope = SearchNearUser.range;
                        long page = SearchNearUser.page;
                        long size = SearchNearUser.maxCount;

                        proto.UserProto.SearchNearUserRequest searchNearUser = proto.UserProto.SearchNearUserRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .setScope(scope)
                                .setSize(size)
                                .setPage(page)
                                .build();
                        int alllen = 8 + opname.getBytes().length + searchNearUser.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(searchNearUser.toByteArray());
                        data = newBuffer.array();
                    }


                    // The GPS upload copies three doubles (longitude, latitude and radius)
                    // unchanged into the request.
                    if (baseMessage.opName.equals("italk.req_upload_appgps")){

                        UploadAppGpsReq UploadAppGpsMessage = (UploadAppGpsReq)baseMessage;

                        String opname = UploadAppGpsMessage.opName;
                        int reqid = UploadAppGpsMessage.userId;
                        double longitude = UploadAppGpsMessage.longitude;
                        double latitude = UploadAppGpsMessage.latitude;
                        double radius = UploadAppGpsMessage.radius;

                        proto.UserProto.UploadAppGpsRequest uploadAppGpsInfo = proto.UserProto.UploadAppGpsRequest.newBuilder()
                                .setReqId(reqid)
                                .setLongitude(longitude)
                                .setLatitude(latitude)
                                .setRadius(radius)
                                .build();
                        int alllen = 8 + opname.getBytes().length + uploadAppGpsInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(uploadAppGpsInfo.toByteArray());
                        data = newBuffer.array();
                    }


                    // The flash request sends just the acting user and the device.
                    if (baseMessage.opName.equals("italk.req_device_flash")){

                        DeviceFlashReq DeviceFlashMessage = (DeviceFlashReq)baseMessage;

                        String opname = DeviceFlashMessage.opName;
                        int reqid = DeviceFlashMessage.userId;
                        long deviceId = DeviceFlashMessage.deviceId;

                        proto.DeviceProto.DeviceFlashRequest deviceFlashInfo = proto.DeviceProto.DeviceFlashRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .build();
                        int alllen = 8 + opname.getBytes().length + deviceFlashInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(deviceFlashInfo.toByteArray());
                        data = newBuffer.array();
                    }

                    // flashMode is sent in the flag field, as an int, with no check of its range.
                    if (baseMessage.opName.equals("italk.req_device_flash_setup")){

                        DeviceFlashSetupReq DeviceFlashSetupMessage = (DeviceFlashSetupReq)baseMessage;

                        String opname = DeviceFlashSetupMessage.opName;
                        int reqid = DeviceFlashSetupMessage.userId;
                        long deviceId = DeviceFlashSetupMessage.deviceId;
                        int flag = DeviceFlashSetupMessage.flashMode;

                        proto.DeviceProto.DeviceFlashSetupRequest deviceFlashSetupInfo = proto.DeviceProto.DeviceFlashSetupRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .setFlag(flag)
                                .build();
                        int alllen = 8 + opname.getBytes().length + deviceFlashSetupInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(deviceFlashSetupInfo.toByteArray());
                        data = newBuffer.array();
                    }

                    // The online query is keyed by the acting user and the device, with no other
                    // fields.
                    if (baseMessage.opName.equals("italk.req_online")){

                        OnlineReq OnlineMessage = (OnlineReq)baseMessage;

                        String opname = OnlineMessage.opName;
                        int reqid = OnlineMessage.userId;
                        long deviceId = OnlineMessage.deviceId;

                        proto.DeviceProto.OnlineRequest onlineInfo = proto.DeviceProto.OnlineRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .build();
                        int alllen = 8 + opname.getBytes().length + onlineInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(onlineInfo.toByteArray());
                        data = newBuffer.array();
                    }


                    // The renew-flag request has the same two-id shape as the online and flash
                    // requests.
                    if (baseMessage.opName.equals("italk.req_device_renewflag")){

                        DeviceRenewFlagReq DeviceRenewflagMessage = (DeviceRenewFlagReq)baseMessage;

                        String opname = DeviceRenewflagMessage.opName;
                        int reqid = DeviceRenewflagMessage.userId;
                        long deviceId = DeviceRenewflagMessage.deviceId;

                        proto.DeviceProto.DeviceRenewFlagRequest deviceRenewflagInfo = proto.DeviceProto.DeviceRenewFlagRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .build();
                        int alllen = 8 + opname.getBytes().length + deviceRenewflagInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(deviceRenewflagInfo.toByteArray());
                        data = newBuffer.array();
                    }


                    // The device path request passes startTime and endTime through unchanged as
                    // beginTime and endTime. Their order is not checked here.
                    if (baseMessage.opName.equals("italk.req_device_path")){

                        DevicePathReq GetDevicePathMessage = (DevicePathReq)baseMessage;

                        String opname = GetDevicePathMessage.opName;
                        int reqid = GetDevicePathMessage.userId;
                        long deviceId = GetDevicePathMessage.deviceId;
                        long beginTime = GetDevicePathMessage.startTime;
                        long endTime = GetDevicePathMessage.endTime;

                        proto.DeviceProto.DevicePathRequest getDevicePathInfo = proto.DeviceProto.DevicePathRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .setBeginTime(beginTime)
                                .setEndTime(endTime)
                                .build();
                        int alllen = 8 + opname.getBytes().length + getDevicePathInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(getDevicePathInfo.toByteArray());
                        data = newBuffer.array();
                    }

                    // The device setup request adds a setupType int to the usual two ids.
                    if (baseMessage.opName.equals("italk.req_device_setup")){

                        DeviceSetupReq DeviceSetupMessage = (DeviceSetupReq)baseMessage;

                        String opname = DeviceSetupMessage.opName;
                        int reqid = DeviceSetupMessage.userId;
                        long deviceId = DeviceSetupMessage.deviceId;
                        int setupType = DeviceSetupMessage.setupType;

                        proto.DeviceProto.DeviceSetupRequest deviceSetupInfo = proto.DeviceProto.DeviceSetupRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .setSetupType(setupType)
                                .build();
                        int alllen = 8 + opname.getBytes().length + deviceSetupInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(deviceSetupInfo.toByteArray());
                        data = newBuffer.array();
                    }

                    if (baseMessage.opName.equals("italk.req_device_setup_oper")){

                        DeviceSetupOperReq DeviceSetupOperMessage = (DeviceSetupOperReq)baseMessage;

                        String opname = DeviceSetupOperMessage.opName;
                        int reqid = DeviceSetupOperMessage.userId;
                        long deviceId = DeviceSetupOperMessage.deviceId;
                        int operType = DeviceSetupOperMessage.operType;
                        // operValue is converted to text with String.valueOf for the string field
                        // operContent.
                        String operContent = String.valueOf(DeviceSetupOperMessage.operValue);

                        proto.DeviceProto.DeviceSetupOperRequest deviceSetupOperInfo = proto.DeviceProto.DeviceSetupOperRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .setOperType(operType)
                                .setOperContent(operContent)
                                .build();
                        int alllen = 8 + opname.getBytes().length + deviceSetupOperInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(deviceSetupOperInfo.toByteArray());
                        data = newBuffer.array();
                    }

                    // The device item list also reports the app's version name and a fixed
                    // platform value.
                    if (baseMessage.opName.equals("italk.req_deviceitem_list")){

                        DeviceItemListReq GetDeviceItemListMessage = (DeviceItemListReq)baseMessage;

                        String opname = GetDeviceItemListMessage.opName;
                        int reqid = GetDeviceItemListMessage.userId;
                        long deviceId = GetDeviceItemListMessage.deviceId;

                        // The version name is read from the application context on every encode,
                        // and platform is always 1. AppUtil.getVersionName must return non-null
                        // for setVersionName.
                        proto.DeviceProto.DeviceItemListRequest deviceItemListInfo = proto.DeviceProto.DeviceItemListRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .setVersionName(AppUtil.getVersionName(FWApplication.getAppContext()))
                                .setPlatform(1)
                                .build();
                        int alllen = 8 + opname.getBytes().length + deviceItemListInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(deviceItemListInfo.toByteArray());
                        data = newBuffer.array();
                    }

                    // The charge extension request sends chargeType as text in orgSn and
                    // chargeValue as expId.
                    if (baseMessage.opName.equals("italk.req_devicecharge_ext")){

                        DeviceChargeExtReq DeviceChargeExtMessage = (DeviceChargeExtReq)baseMessage;

                        String opname = DeviceChargeExtMessage.opName;
                        int reqid = DeviceChargeExtMessage.userId;
                        long deviceId = DeviceChargeExtMessage.deviceId;
                        String orgSn = String.valueOf(DeviceChargeExtMessage.chargeType);
                        long expid = DeviceChargeExtMessage.chargeValue;

                        proto.DeviceProto.DeviceChargeExtRequest deviceChargeExtInfo = proto.DeviceProto.DeviceChargeExtRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .setOrgSn(orgSn)
                                .setExpId(expid)
                                .build();
                        int alllen = 8 + opname.getBytes().length + deviceChargeExtInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(deviceChargeExtInfo.toByteArray());
                        data = newBuffer.array();
                    }

                    // Joining a device group is a UserProto request. The message's groupId is sent
                    // as deviceGroupId.
                    if (baseMessage.opName.equals("italk.req_devicegroup_join")){

                        DeviceGroupJoinReq DeviceGroupJoinMessage = (DeviceGroupJoinReq)baseMessage;

                        String opname = DeviceGroupJoinMessage.opName;
                        int reqid = DeviceGroupJoinMessage.userId;
                        long deviceId = DeviceGroupJoinMessage.deviceId;
                        long deviceGroupId = DeviceGroupJoinMessage.groupId;

                        proto.UserProto.DeviceGroupJoinRequest deviceGroupInfo = proto.UserProto.DeviceGroupJoinRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .setDeviceGroupId(deviceGroupId)
                                .build();
                        int alllen = 8 + opname.getBytes().length + deviceGroupInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(deviceGroupInfo.toByteArray());
                        data = newBuffer.array();
                    }

                    // Leaving a device group mirrors the join: the same fields under a different
                    // request type and op name.
                    if (baseMessage.opName.equals("italk.req_device_exitgroup")){

                        DeviceExitGroupReq DeviceExitgroupMessage = (DeviceExitGroupReq)baseMessage;

                        String opname = DeviceExitgroupMessage.opName;
                        int reqid = DeviceExitgroupMessage.userId;
                        long deviceId = DeviceExitgroupMessage.deviceId;
                        long deviceGroupId = DeviceExitgroupMessage.groupId;

                        proto.UserProto.DeviceExitGroupRequest deviceGroupInfo = proto.UserProto.DeviceExitGroupRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .setDeviceGroupId(deviceGroupId)
                                .build();
                        int alllen = 8 + opname.getBytes().length + deviceGroupInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(deviceGroupInfo.toByteArray());
                        data = newBuffer.array();
                    }

                    // The transfer reuses the group-id field for the receiving user. fromUserId
                    // becomes reqId, and toUserId is widened to long and sent as deviceGroupId.
                    if (baseMessage.opName.equals("italk.req_device_transfer")){

                        DeviceTransferReq DeviceTransferMessage = (DeviceTransferReq)baseMessage;

                        String opname = DeviceTransferMessage.opName;
                        int reqid = DeviceTransferMessage.fromUserId;
                        long deviceId = DeviceTransferMessage.deviceId;
                        long deviceGroupId = DeviceTransferMessage.toUserId;

                        proto.DeviceProto.DeviceTransferRequest deviceGroupInfo = proto.DeviceProto.DeviceTransferRequest.newBuilder()
                                .setReqId(reqid)
                                .setDeviceId(deviceId)
                                .setDeviceGroupId(deviceGroupId)
                                .build();
                        int alllen = 8 + opname.getBytes().length + deviceGroupInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(deviceGroupInfo.toByteArray());
                        data = newBuffer.array();
                    }



                    // The message list request carries only the acting user id.
                    if (baseMessage.opName.equals("italk.req_messagelist")){

                        MessageListReq MessagelistMessage = (MessageListReq)baseMessage;

                        String opname = MessagelistMessage.opName;
                        int reqid = MessagelistMessage.userId;

                        proto.MessageProto.MessageListRequest MessagelistMetaInfo = proto.MessageProto.MessageListRequest.newBuilder()
                                .setReqId(reqid)
                                .build();
                        int alllen = 8 + opname.getBytes().length + MessagelistMetaInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(MessagelistMetaInfo.toByteArray());
                        data = newBuffer.array();
                    }


                    // Group presence sends the acting user and a long group id.
                    if (baseMessage.opName.equals("italk.req_presence_group")){

                        PresenceGroupReq req_presence_group = (PresenceGroupReq)baseMessage;

                        String opname = req_presence_group.opName;
                        int reqid = req_presence_group.userId;
                        long groupid = req_presence_group.groupId;


                        proto.UserProto.PresenceGroupRequest presencegroupInfo = proto.UserProto.PresenceGroupRequest.newBuilder()
                                .setReqId(reqid)
                                .setGroupId(groupid)
                                .build();
                        int alllen = 8 + opname.getBytes().length + presencegroupInfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(presencegroupInfo.toByteArray());
                        data = newBuffer.array();
                    }


                    // The shop page request has a single field. The message's pageIndex is the
                    // value sent there, in reqId.
                    if (baseMessage.opName.equals("italk.req_shoppage")){

                        ShopPageReq reqMessage = (ShopPageReq)baseMessage;

                        String opname = reqMessage.opName;
                        int reqid = reqMessage.pageIndex;


                        proto.UserProto.ShopPageRequest shoppageinfo = proto.UserProto.ShopPageRequest.newBuilder()
                                .setReqId(reqid)
                                .build();
                        int alllen = 8 + opname.getBytes().length + shoppageinfo.toByteArray().length + 1;
                        ByteBuffer newBuffer = ByteBuffer.allocate(alllen);
                        newBuffer.put(PacketUtil.encodeLength(alllen));
                        newBuffer.put(opname.getBytes());
                        newBuffer.put(ByteUtil.toBytes(0));
                        newBuffer.put(shoppageinfo.toByteArray());
                        data = newBuffer.array();
                    }

                    // Reached after every opName test for code 0 has run, whether or not one of
                    // them matched.
                    break;
                // Code 14 does not use opName at all. It is dispatched on the code alone and cast
                // to CommandReq, so any other subclass with code 14 throws ClassCastException.
                case 14:

                    // Code 14 is a CmdPacket: the 8-byte head, then three tagged fields.
                    CommandReq Message = (CommandReq) baseMessage;
                    LogUtil.log("italk","makeSendCmdPackage");
                    // Three values are read from the command: userId, watchId and the short cmd.
                    // They are written under tags 0, 2 and 17.
                    int sendingId = Message.userId;
                    int maintenanceMode = Message.watchId;
                    short cmdid = Message.cmd;
                    // Capacity is fixed at 8 + 3 * 2 + 7 = 21 bytes: the head, three tags, two ints
                    // and a short. CmdPacket writes the head with this capacity as the length.
                    ByteBuffer buffer = ByteBuffer.allocate(8 + 3 * 2 + 7);
                    // The CmdPacket is given the message's code, which is always 14 on this path,
                    // together with the buffer it writes into.
                    CmdPacket dataByteBuffer = new CmdPacket(buffer, Message.code);
                    // Both int fields go into CmdPacket under short tags. The tag values, not the
                    // order of these calls, are what identify the fields.
                    dataByteBuffer.putInt((short)0, sendingId);
                    dataByteBuffer.putInt((short) 2, maintenanceMode);
                    dataByteBuffer.putShort((short) 17, cmdid);
                    LogUtil.log("italk","makeSendCmdPackage cmdid = "+cmdid);
                    // The bytes sent are the backing array of the buffer that getBuffer returns,
                    // taken at its full capacity, however much was written into it.
                    data = dataByteBuffer.getBuffer().array();

                    break;
                // Any code other than 0, 1 and 14 is dropped here silently. Only the log line
                // above records that it was attempted.
                default:
                    break;

            }

            // writeBytes copies the array into Netty's out buffer. Skipping the write when data is
            // null is what lets an unmatched message pass through as an empty write rather than a
            // NullPointerException.
            if(data != null)
            out.writeBytes(data);
        }else{
            // Objects that are not a BaseMessage are logged at info level under the encoder's tag
            // and produce no bytes.
            Log.i("MessageEncoder", "类型不对");
        }
    }
}
