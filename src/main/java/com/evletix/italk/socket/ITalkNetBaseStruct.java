package com.evletix.italk.socket;

import com.litesuits.http.request.param.HttpParamModel;
import com.evletix.italk.data.Course;
import com.evletix.italk.data.DeviceItem;
import com.evletix.italk.data.FeePoint;
import com.evletix.italk.data.LbsGps;
import com.evletix.italk.data.RailData;
import com.evletix.italk.data.api.NoDisturbInfo;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatMsg;
import com.evletix.italk.talk.FriendVerification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Namespace for the message types sent over the socket. It holds only nested classes and has no
 * state of its own.
 */
public final class ITalkNetBaseStruct {

    /**
     * This is not a BaseMessage, so it has neither code nor opName. It goes through the
     * HttpParamModel interface rather than the socket types below.
     */
    public static class ApplicantMessage implements HttpParamModel {
        public String phoneNum;
        public String phonename;
        public String pinyin;
    }

    /**
     * Common base for every socket message. code stays -1 and opName stays empty unless a subclass
     * or the code filling the message sets them, so -1 means neither did. Because the type is
     * Serializable, any field type a subclass adds, such as ChatMsg or RailData, must also be
     * serializable for Java serialization to succeed.
     */
    public static class BaseMessage implements Serializable   {
        /**
         * Requests set this to 0, ChatMsgNotify sets 0x01 and ErrorRsp sets 14. Other replies keep
         * -1 unless it is assigned after construction.
         */
        public int code = -1;
        /**
         * Requests name their operation with a string of the form "italk.req_...". Replies and
         * notifications leave it empty.
         */
        public String opName="";
    }

    public final static class ChatMsgNotify extends BaseMessage {
        public ChatMsgNotify() {
            // 0x01 sets this notification apart from requests, which all use code 0.
            code = 0x01;
        }
        public ChatMsg msg;
    }

    //发送消息应答
    public final static class SendMsgRsp extends BaseMessage {
        public int result;
        public int msgId;
        public String msg;

        @Override
        public final String toString() {
            return "SendMsgRecv{" +
                    "result=" + result +
                    ", msgid=" + msgId +
                    ", msg='" + msg + '\'' +
                    '}';
        }
    }

    //消息
    public final static class ChatMsgHolder extends BaseMessage {
        /**
         * msg is created eagerly, so a new holder never has a null msg and its fields can be
         * filled in place.
         */
        public ChatMsg msg = new ChatMsg();
    }

    //在线状态请求
    public final static class PresenceReq extends BaseMessage {
        /**
         * This request has no payload beyond code 0 and the operation name.
         */
        public PresenceReq() {
            code = 0;
            opName="italk.req_presence";
        }
    }

    //联系人在线状态信息
    public final static class PresenceInfo extends BaseMessage {
        public int userId;
        public String status;
        public int lastTime;
    }

    //群在线状态请求
    public final static class PresenceGroupReq extends BaseMessage {
        public PresenceGroupReq() {
            code = 0;
            opName="italk.req_presence_group";
        }
        public int userId;
        public int groupId;
    }

    //联系人
    public final static class ContactItem extends BaseMessage {
        public int userId;
        public String name;
    }

    //客户端请求
    public final static class ContactsReq extends BaseMessage {
        public ContactsReq() {
            code = 0;
            opName="italk.req_contacts";
        }
        public int userId;
        public int version;
    }

    //用户更新请求
    public final static class UpdateUserReq extends BaseMessage {
        public UpdateUserReq() {
            code = 0;
            opName="italk.req_updateuser";
        }
        public int userId;
        public String nickname;
    }

    //服务端应答
    public final static class ContactsRsp extends BaseMessage {
        public int result;
        public String msg;      //提示信息
        public int userId;
        public int version;
        public int flags;
        /**
         * Both lists start empty rather than null, so a reply with no friends or groups can be
         * iterated without a null check.
         */
        public ArrayList<ChatFriend> friends = new ArrayList<ChatFriend>();
        public ArrayList<ChatGroup> groups = new ArrayList<ChatGroup>();
    }

    //客户端请求
    public final static class AddFriendReq extends BaseMessage {
        public AddFriendReq() {
            code = 0;
            opName="italk.req_addfriend";
        }

        public int userId;
        public int friendId;        //对方id
        public String phone;        //对方手机号
        public String nickname;     //昵称
        public String remark;       //备注
        public String message;      //留言
    }

    //心跳请求
    public final static class HeartReq extends BaseMessage {
        /**
         * The heartbeat carries only code 0 and its operation name; it has no fields of its own.
         */
        public HeartReq() {
            code = 0;
            opName="italk.req_heart";
        }

    }

    //同意加好友请求
    public final static class AgreeAddFriendReq extends  BaseMessage {
        public AgreeAddFriendReq() {
            code = 0;
            opName="italk.req_agreeaddfriend";
        }

        public int userId;
        public int friendId;
        public int result;
    }

    public final static class SearchUserReq extends  BaseMessage {
        public SearchUserReq() {
            code = 0;
            opName="italk.req_searchuser";
        }
        public int userId;
        public int searchType;
        public String keyword;
    }

    public final static class UserDetailInfo extends  BaseMessage {
        public int userId;
        public String nickname;
        public String phone;
        public String email;
        public int sexy;
        public int age;
    }

    public final static class MessageListReq extends  BaseMessage {
        public MessageListReq() {
            code = 0;
            opName="italk.req_messagelist";
        }

        public int userId;
    }

    //同步数据
    public final static class SyncDataRsp  extends  BaseMessage {

        public ArrayList<FriendVerification>  verifications;
        public ArrayList<MessageInfo>   messages;
        public ArrayList<ChatMsgHolder>   chats;

        /**
         * All three lists start empty, so a sync with nothing of one kind leaves that list empty
         * rather than null.
         */
        public SyncDataRsp() {
            verifications = new ArrayList<FriendVerification>();
            messages = new ArrayList<MessageInfo> ();
            chats = new ArrayList<ChatMsgHolder>();
        }
    }
    public final static class FriendInfoItem extends BaseMessage {
        public int userId;
        public String nickname;
        public int status;
        public int type;
    }

    public final static class ChatIdRsp  extends  BaseMessage {
        public int id;
    }

    //删除好友请求
    public final static class DelFriendReq extends  BaseMessage {
        public DelFriendReq() {
            code = 0;
            opName="italk.req_delfriend";
        }

        public int userId;
        public int friendId;
    }

    //好友备注信息
    public final static class FriendNoteInfo extends BaseMessage {
        public int userId;
        public String note;
    }
    //修改好友请求信息
    public final static class UpdateFriendReq extends BaseMessage {
        public UpdateFriendReq() {
            code = 0;
            opName="italk.req_updatefriend";
        }

        public int userId;
        public int friendId;
        public String note;
    }

    public final static class SessionInfo extends  BaseMessage {
        public int userId;
        public String token;
    }

    //用户名消息
    public final static class UserInfoItem extends  BaseMessage{
        public int userId;
        public String name;
        public String note;
    }
    //创建群
    public final static class CreateGroupReq extends  BaseMessage{
        public CreateGroupReq() {
            code = 0;
            opName="italk.req_creategroup";
        }
        public int userId;
        public String groupName;
        public int groupType;
        /**
         * memberIds is not created here and stays null until the caller assigns a list.
         */
        public List<Integer> memberIds;
        public int maxMembers;
        public boolean isPublic;
    }

    public final static class UserInfo extends BaseMessage
    {
        public int userId;
        public String nickname;
    }

    //添加群成员请求
    public final static class AddGroupMemberReq extends  BaseMessage{
        public AddGroupMemberReq() {
            code = 0;
            opName="italk.req_addgroupmember";
        }

        public int userId;
        /**
         * As in CreateGroupReq, memberIds starts null and must be assigned before use.
         */
        public List<Integer> memberIds;
        public int groupId;
    }

    //好友验证信息
    public final static class FriendVerifyInfo extends  BaseMessage {
        public int userId;
        public int fromId;
        public int toId;
        public int status;
        public int time;
        public String message;
    }
    //群成员请求
    public final static class GroupMemberReq  extends  BaseMessage {
        public GroupMemberReq() {
            code = 0;
            opName="italk.req_groupmember";
        }

        public int userId;
        public int groupId;
        public int pageIndex;
    }

    public final static class UpdateGroupNameReq  extends  BaseMessage {
        public UpdateGroupNameReq() {
            code = 0;
            opName="italk.req_updategroupname";
        }

        public int userId;
        public int groupId;
        public String groupName;
    }
    public final static class GroupNameInfo  extends  BaseMessage {
        public int groupId;
        public String groupName;
    }
    //删除群成员请求
    public final static class DelGroupMemberReq extends  BaseMessage {
        public DelGroupMemberReq() {
            code = 0;
            opName="italk.req_delgroupmember";
        }

        public int userId;
        public int groupId;
        public int memberId;
    }

    public final static class DelGroupMemberInfo  extends  BaseMessage {
        public int memberId;
        public String memberName;
    }
    //退出群请求
    public final static class ExitGroupReq extends  BaseMessage {
        public ExitGroupReq() {
            code = 0;
            opName="italk.req_exitgroup";
        }

        public int userId;
        public int groupId;
    }


    //群成员信息
    public final static class  GroupMemberIdsInfo  extends  BaseMessage {
        public int groupId;
        public String groupName;
        /**
         * count is a separate field and is not tied to memberIds.size().
         */
        public int count;
        public List<Integer> memberIds;
        public GroupMemberIdsInfo() {
            // The list starts empty, so a message without member ids never exposes null here.
            memberIds = new ArrayList<Integer>();
        }
    }

    public final static class  MessageInfo extends BaseMessage {
        public int msgId;
        public String fromName;
        public int fromId;
        public int toId;
        public int msgType;
        public int sendTime;
        public int status;
        public String content;
        public com.evletix.italk.talk.ChatMsg chatMsg;
        public int flag;
        public int extra;
        public int count;
        public List<Integer> memberIds;
        public MessageInfo() {
            // memberIds starts empty, so code that reads it on a message without members gets an
            // empty list, not null.
            memberIds = new ArrayList<Integer>();
        }
    }

    public final static class  GroupMemberListRsp  extends BaseMessage{
        public int result;
        public String msg;
        public int groupId;
        public int memberCount;
        public int pageIndex;
        public int version;
        public ArrayList<ChatFriend> members;
        public GroupMemberListRsp() {
            // members starts empty. memberCount is a separate field and is not tied to
            // members.size().
            members = new ArrayList<ChatFriend>();
        }
    }

    public final static class   NickInfo extends BaseMessage {
        public int userId;
        public String nickname;
    }

    public final static class FriendListRsp extends BaseMessage {
        public int result;
        public String msg;
        public List<ChatFriend> friends;
        public FriendListRsp(){
            // friends starts empty, so an empty reply can be iterated without a null check.
            friends = new ArrayList<ChatFriend>();
        }
    }

    public final static class MemberNoteInfo  extends  BaseMessage {
        public int userId;
        public String note;
    }
    //修改群内名
    public final static class UpdateMemberNoteReq  extends  BaseMessage {
        public UpdateMemberNoteReq() {
            code = 0;
            opName="italk.req_update_membernotename";
        }

        public int userId;
        public int groupId;
        public int memberId;
        public String note;
    }


    public final static class BindCheckReq extends BaseMessage {
        public BindCheckReq() {
            code = 0;
            opName="italk.req_bind_check";
        }

        public int userId;
        public int deviceId;
        public int bindType;
        public int bindValue;
    }
    public final static class BindInfo extends  BaseMessage {
        public int deviceId;
        public String bindCode;
    }

    public final static class GroupCreateInfo extends  BaseMessage {
        public int groupId;
        public String groupName;
        public int memberCount;
        public int deviceId;
        public List<ChatGroup> groups;

        public GroupCreateInfo() {
            // groups starts empty, so an info with no groups can be iterated directly.
            groups = new ArrayList<ChatGroup>();
        }
    }

    public final static class BindDeviceReq  extends BaseMessage {
        public BindDeviceReq() {
            code = 0;
            opName="italk.req_bind_device";
        }

        public int userId;
        /**
         * deviceId is a String here, while the other device requests use an int. A numeric id must
         * be converted before it is set.
         */
        public String deviceId;
        public String bindCode;
        public String deviceName;
        public int deviceType;
        public long packageId;
    }

    public final static class DeviceInfoReq  extends BaseMessage {
        public DeviceInfoReq() {
            code = 0;
            opName="italk.req_deviceinfo";
        }

        public int userId;
        public int deviceId;
    }

    public final static class DeviceQrcodeInfo extends  BaseMessage {
        public int deviceId;
        public String qrcode;
    }
    public final static class DeviceQrcodeReq extends BaseMessage {
        public DeviceQrcodeReq() {
            code = 0;
            opName="italk.req_device_qrcode";
        }

        public int userId;
        public int deviceId;
    }



    public final static class GetDeviceInfoRsp extends BaseMessage {
        public int result;
        public String msg;
        public int userid;
        public String nickname;
        public int sexy;
        public int birthday;
        public int grade;
        public int height;
        public int weight;
        public String extra;
        public int status;
        public int  flags;
        @Override
        public final String toString() {
            return "GetDeviceInfoRsp{" +
                    "result=" + result +
                    ", msg='" + msg + '\'' +
                    ", userid=" + userid +
                    ", nickname='" + nickname + '\'' +
                    ", sexy=" + sexy +
                    ", birthday=" + birthday +
                    ", grade=" + grade +
                    ", height=" + height +
                    ", weight=" + weight +
                    '}';
        }
    }

    public final static class UpdateDeviceInfoReq extends BaseMessage {
        public UpdateDeviceInfoReq() {
            code = 0;
            opName="italk.req_update_deviceinfo";
        }

        /**
         * Both appUserId and userId are carried. toString prints the second one under the key
         * userid.
         */
        public int appUserId;
        public int userId;
        public String nickname;
        public int sexy;
        public int birthday;
        public int grade;
        public int height;
        public int weight;
        public long packageId;
        public int state;
        public String masterPhoneOne = "";
        public String masterPhoneTwo = "";
        public String masterPhoneThree = "";
        @Override
        public final String toString() {
            return "UpdateDeviceInfoReq{" +
                    "appUserId=" + appUserId +
                    ", userid=" + userId +
                    ", nickname='" + nickname + '\'' +
                    ", sexy=" + sexy +
                    ", birthday=" + birthday +
                    ", grade=" + grade +
                    ", height=" + height +
                    ", weight=" + weight +
                    '}';
        }
    }

    public final static class DeviceRenewFlagReq  extends BaseMessage {
        public DeviceRenewFlagReq() {
            code = 0;
            opName="italk.req_device_renewflag";
        }

        public int userId;
        public int deviceId;
    }

    public final static class DeviceRenewInfo  extends BaseMessage {
        public int deviceId;
        public int  renewFlag;

    }
    public final static class OnlineReq  extends BaseMessage {
        public OnlineReq() {
            code = 0;
            opName="italk.req_online";
        }


        public int userId;
        public int deviceId;
    }
    public final static class OnlineFlagRsp extends BaseMessage {
        public boolean online;
        public int userId;
    }

    //免打扰列表请求
    public final static class NoDisturbListReq extends BaseMessage {
        public NoDisturbListReq() {
            code = 0;
            opName="italk.req_nodisturb_list";
        }

        public int userId;
        public int deviceId;
    }

    public final static class NoDisturbListRsp extends BaseMessage {
        public int result;
        /**
         * Unlike most list replies here, infos is never created in this class. It is null until
         * assigned, so readers must check it before iterating.
         */
        public List<NoDisturbInfo> infos;
    }

    //免打扰操作请求
    public final static class NoDisturbOperReq extends BaseMessage {
        public NoDisturbOperReq() {
            code = 0;
            opName="italk.req_nodisturb_oper";
        }

        public int userId;
        public int deviceId;
        public int operType;
        public NoDisturbInfo info;
    }

    public final static class NoDisturbSetInfo extends BaseMessage {
        public int result;
        public String msg;
        /**
         * The operation the reply answers: 0 add, 1 modify, 2 delete.
         */
        public int userId;
        /**
         * info is not created here and may be null on a reply that carries none.
         */
        public NoDisturbInfo info;
    }

    //围栏列表请求
    public final static class RailListReq extends BaseMessage {
        public RailListReq() {
            code = 0;
            opName="italk.req_device_fence";
        }

        public int userId;
        public int deviceId;
    }

    public final static class DeviceFenceListRsp extends BaseMessage {
        /**
         * The watch the fences belong to.
         */
        public int result;
        public int total;
        public boolean hasMore;
        /**
         * fences starts empty, so a reply with no fences yields an empty list.
         */
        public ArrayList<RailData> fences = new ArrayList<RailData>();
    }

    //围栏操作请求
    public final static class RailOperReq extends BaseMessage {
        public RailOperReq() {
            code = 0;
            opName="italk.req_device_fence_oper";
        }

        public int userId;
        public int deviceId;
        public int operType;
        /**
         * railInfo is created with the request, so the caller can set its fields directly without
         * a null check.
         */
        public RailData railInfo = new RailData();
    }

    public final static class RailOperRsp extends BaseMessage {
        public int result;
        public String msg;
        public int deviceId;
        public int operType;
        /**
         * railInfo starts null. toString still works in that case and prints "null" for it.
         */
        public RailData railInfo;

        @Override
        public final String toString() {
            return "RailOperRsp{" +
                    "result=" + result +
                    ", msg='" + msg + '\'' +
                    ", deviceId=" + deviceId +
                    ", opertype=" + operType +
                    ", railInfo=" + railInfo +
                    '}';
        }
    }

    public final static class GetLocationRsp extends BaseMessage {

        public int watchId;
        public int userId;
        public LbsGps gps;
        /**
         * gps.toString() is called directly, so gps must be set before this object is logged or a
         * NullPointerException is thrown. RailOperRsp, by contrast, puts its railInfo through
         * string concatenation, which prints "null" instead.
         */
        @Override
        public final String toString() {
            return "GetLocationRsp{" +
                    "watchid=" + watchId +
                    ", userid=" + userId +
                    ", gps=" + gps.toString() +
                    '}';
        }
    }

    public final static class ContactInfo extends BaseMessage {
        public int userId;
        public String name;
        public int type;
    }

    public final static class ErrorRsp extends  BaseMessage {
        public ErrorRsp() {
            // Every ErrorRsp carries code 14 from construction, without the reader having to
            // assign it. opName is not set and stays empty.
            this.code = 14;
        }
        public int userId;
        public int result;
        /**
         * This is a short, unlike the int result, so values outside -32768..32767 cannot be held.
         */
        public short errorCode;
    }
    //设备相关
    public final static class GetPowerRsp extends BaseMessage {
        public int watchId;
        public int userId;
        public int power;
        @Override
        public final String toString() {
            return "GetPowerRsp{" +
                    "watchid=" + watchId +
                    ", userid=" + userId +
                    ", power=" + power +
                    '}';
        }
    }
    public final static class DeviceChargeExtReq extends  BaseMessage {
        public DeviceChargeExtReq() {
            this.code = 0;
            this.opName= "italk.req_devicecharge_ext";
        }
        public int userId;
        public int deviceId;
        public int chargeType;
        public int chargeValue;
    }

    public final static class DeviceSettingInfo extends  BaseMessage {
        public int result;
        public String msg;
        public int deviceId;
        public String settingName;
        public String settingValue;
        public String settingExtra;
    }

    public final static class DeviceItemListReq extends  BaseMessage {
        public DeviceItemListReq() {
            this.code = 0;
            this.opName= "italk.req_deviceitem_list";
        }
        public int userId;
        public int deviceId;
    }

    public final static class DeviceItemListRsp extends  BaseMessage {
        /**
         * Both lists start empty, so a reply with no items or fee points needs no null check.
         */
        public List<DeviceItem> items = new ArrayList<DeviceItem>();
        public List<FeePoint> feePoints = new ArrayList<FeePoint>();
    }

    public final static class DeviceSetupReq extends  BaseMessage {
        public DeviceSetupReq() {
            this.code = 0;
            this.opName= "italk.req_device_setup";
        }
        public int userId;
        public int deviceId;
        public int setupType;
    }

    public final static class DeviceSetupInfo extends  BaseMessage {
        public int deviceId;
        public int setupType;
        public int setupValue;
    }

    public final static class DeviceSetupOperReq extends  BaseMessage {
        public DeviceSetupOperReq() {
            this.code = 0;
            this.opName= "italk.req_device_setup_oper";
        }

        public int userId;
        public int deviceId;
        public int operType;
        public int operValue;
    }

    public final static class DeviceSetupRspInfo extends  BaseMessage {

        public int result;
        public String msg;
        public int deviceId;
        public int setupType;
        public int setupValue;
    }


    public final static class ShopPageReq extends  BaseMessage {
        public ShopPageReq() {
            this.code = 0;
            this.opName= "italk.req_shoppage";
        }
        /**
         * No userId is sent; the request is identified by its operation name and pageIndex alone.
         */
        public int pageIndex;
    }

    public final static class ShopPageRsp extends  BaseMessage {
        public int result;
        public String msg;
        public String page;
    }

    public final static class DeviceTransferReq  extends BaseMessage {
        public DeviceTransferReq() {
            this.code = 0;
            this.opName= "italk.req_device_transfer";
        }
        public int deviceId;
        /**
         * There is no userId field; the two ends of the transfer are named by fromUserId and
         * toUserId.
         */
        public int fromUserId;
        public int toUserId;
    }

    public final static class DeviceTransferRsp  extends BaseMessage {
        public int result;
        public String msg;
        public int deviceId;
    }


    public final static class DeviceFlashReq extends BaseMessage {
        public DeviceFlashReq() {
            code = 0;
            opName = "italk.req_device_flash";
        }

        public int userId;
        public int deviceId;
    }
    public final static class DeviceFlashInfo extends BaseMessage {
        public int deviceId;
        public int flashMode;
    }

    public final static class DeviceFlashSetupReq extends  BaseMessage {
        public DeviceFlashSetupReq() {
            code = 0;
            opName = "italk.req_device_flash_setup";
        }

        public  int userId;
        public int deviceId;
        public int flashMode;
    }

    public final static class DeviceFlashSetupInfo extends BaseMessage {
        public int deviceId;
        public String name;
        public int flashMode;
        public int flashValue;
    }

    public final static class DevicePathReq extends  BaseMessage {
        public DevicePathReq() {
            code = 0;
            opName = "italk.req_device_path";
        }

        public int userId;
        public int deviceId;
        /**
         * Both bounds are plain ints; nothing here checks that startTime comes before endTime.
         */
        public int startTime;
        public int endTime;
    }

    public final static class ResetDeviceGroupReq  extends  BaseMessage {
        public ResetDeviceGroupReq() {
            code = 0;
            opName= "italk.req_reset_devicegroup";
        }

        public int userId;
        public int deviceId;
        public int groupId;
    }


    public final static class DeviceMasterInfo extends  BaseMessage {
        public int deviceId;
        public String masterName;
    }

    public final static class ResetDeviceMasterReq extends  BaseMessage {
        public ResetDeviceMasterReq() {
            code = 0;
            opName= "italk.req_reset_devicemaster";
        }
        public int userId;
        public int deviceId;
        public int masterId;
    }

    public final static class ResetGroupInfo extends  BaseMessage {
        public int groupId;
        public String groupName;
    }


    public final static class UpdateDayTimetableReq extends  BaseMessage {
        public UpdateDayTimetableReq() {
            code = 0;
            opName = "italk.req_update_daytimetable";
        }
        public int userId;
        public int deviceId;
        public String timetable;
    }
    // daytimetable info
    public final static class DayTimetableInfo extends  BaseMessage {
        public int deviceId;
        public String timetable;
    }

    public final static class TimetableListReq extends  BaseMessage {
        public TimetableListReq() {
            code = 0;
            opName= "italk.req_timetable_list";
        }
        public int userId;
        public int deviceId;
    }

    public final static class TimetableListRsp extends  BaseMessage {
        public int result;
        public int count;
        public ArrayList<Course> courses;
        public TimetableListRsp() {
            // courses starts empty. count is set separately and is not tied to courses.size().
            courses = new ArrayList<Course>();
        }
    }
    // DeviceGroupListReq
    public final static class DeviceGroupListReq extends  BaseMessage {
        public DeviceGroupListReq() {
            code = 0;
            opName = "italk.req_devicegrouplist";
        }
        public int userId;
        public int deviceId;
    }

    public final static class LbsGpsListRsp extends  BaseMessage {
        public int result;
        public ArrayList<LbsGps> positions;
        public LbsGpsListRsp() {
            // positions starts empty, so a reply without points yields an empty list.
            positions = new ArrayList<LbsGps>();
        }
    }

    // device exit group
    public final static class DeviceExitGroupReq extends  BaseMessage {
        public DeviceExitGroupReq() {
            code = 0;
            opName = "italk.req_device_exitgroup";
        }
        public int userId;
        public int deviceId;
        public int groupId;
    }

    public final static class DeviceExitGroupRsp extends  BaseMessage {
        public int result;
        public String msg;
        public int deviceId;
        public int groupId;
        public int userId;
        public int groupType;
    }

    // DeviceGroup list

    public final static class GroupListRsp  extends BaseMessage {
        public int result;
        public ArrayList<ChatGroup> groups;
        public GroupListRsp() {
            // groups starts empty, so a reply without groups yields an empty list.
            groups = new ArrayList<ChatGroup>();
        }
    }
    public final static class DeviceGroupJoinReq  extends  BaseMessage {
        public DeviceGroupJoinReq() {
            code = 0;
            opName= "italk.req_devicegroup_join";
        }
        public int userId;
        public int deviceId;
        public int groupId;
    }

    public final static class DeviceAliasInfo  extends  BaseMessage {
        /**
         * The join result, 1 for success.
         */
        public int deviceId;
        public String msg;
    }

    public final static class IdOnlyRsp  extends BaseMessage {
        public int id;
    }

    public final static class UploadHeadImgReq extends  BaseMessage {
        public UploadHeadImgReq() {
            code = 0;
            opName = "italk.req_upload_headimg";
        }
        public int userId;
        /**
         * imageSize is a separate field. Nothing in this class ties it to imageData.length, so the
         * caller must set both to agree.
         */
        public int imageSize;
        public byte[] imageData;
        /**
         * Whose head image this is: the user's own id or a watch's.
         */
        public int deviceId;
    }
    public final static class ModifyNameInfo extends BaseMessage {
        public int userId;
        public String oldName;
        public String newName;
    }
    public final static class SearchNearUserReq  extends BaseMessage {
        public SearchNearUserReq() {
            code = 0;
            opName= "italk.req_searchnearuser";
        }

        public int userId;
        public double latitude;
        public double longitude;
        public int range;
        public int maxCount;
        public int deviceId;
        public int page;
    }
    public final static class UploadAppGpsReq extends  BaseMessage {
        public UploadAppGpsReq() {
            code = 0;
            opName= "italk.req_upload_appgps";
        }

        public int userId;
        public double latitude;
        public double longitude;
        public int coordType;
        public double radius;
    }

    //手表命令，命令帧 14
    public final static class CommandReq extends BaseMessage {
        public CommandReq() {
            code = 14;
        }
        public int userId;
        public int watchId;
        public short cmd;
    }

    //退群应答
    public final static class ExitGroupRsp extends BaseMessage {
        public int result;
        public String msg;
        public int groupId;
        public List<Integer> memberIds = new ArrayList<Integer>();
    }

    public final static class UpdateUserRsp extends BaseMessage {
        public int result;
        public String msg;
    }
} //ITalkNetBaseStruct
