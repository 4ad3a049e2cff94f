/*
 * Implements the detail screen of one chat group: a grid of its members plus an invite cell, the
 * group name, the end time and the user's own name in the group, a nickname toggle, and actions to
 * remove members, clear the history and quit or dissolve the group. initData picks the group and
 * viewing user, either from extras or saved ids or from ChatManager's current group and the
 * session user. Taps send requests through SocketSender, and onReceive later applies the replies
 * to ChatManager, the group object and the grid. The deleteMode flag is shared by the click
 * handlers, the touch handler and the adapter, and each change to it is followed by a grid
 * refresh.
 */
package com.evletix.italk.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.a.a.ChoiceDialog;
import com.a.a.OnChoiceListener;
import com.leaking.slideswitch.ToggleButton;
import com.leaking.slideswitch.ToggleButton.OnToggleChanged;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.util.DateUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.service.LocationService;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.NoScrollGridView;
import com.evletix.italk.view.RoundImageView;
import com.elnolin.italk.R;

/**
 * The activity registers itself with SocketManager, so the same object sends group requests and
 * handles the replies; group and userId must be set by initData before any view or listener reads
 * them.
 */
public class GroupDetailActivity extends BaseActivity implements SocketListener {
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult; groupNameRequest
     * is used by the own-name row, and its result updates ownerNameText, not the group name.
     */
    static int markNameRequest = 0;
    static int groupNameRequest = 1;
    private View showNicnameLayout;
    private View editOwnerNameLayout;
    private TextView ownerNameText;
    private ToggleButton nicknameToggle;
    private NoScrollGridView membersGrid = null;
    private View editNameLayout = null;
    private View deleteMemberLayout = null;
    private TextView groupNameText = null;
    /**
     * The group on screen; initData resolves it and every handler and the adapter read it, so the
     * code treats it as non-null from onCreate on.
     */
    ChatGroup group = null;
    GroupMemberAdapter adapter = null;
    private View quitButton = null;
    private View deleteHistoryLayout = null;
    /**
     * True while the grid shows delete buttons; the delete row flips it, and taps on the name row,
     * the quit dialog, the history row or empty screen space clear it.
     */
    boolean deleteMode = false;
    /**
     * The user whose view of the group is shown: the id from the extras, or the session user when
     * opened from the current group; it decides who may rename, who sees the delete row and which
     * screen a member tap opens.
     */
    int userId = 0;
    /**
     * Member chosen for removal; it stays -1 until a member is picked and is read again when the
     * delete reply arrives, because that handler removes this id locally.
     */
    int deleteUserId = -1;
    TextView deleteMemberText = null;
    /**
     * The current user's name within this group; onStart fills it and the own-name editor receives
     * it, and it stays null if that user is not found in the group.
     */
    String myShowName;

    private ChoiceDialog dialog = null;

    Context context;
    private TextView endTimeText;
    private Integer watchUserId;

    /**
     * Intent extras take precedence over the bundle passed in, so saved state is used only when
     * the intent carries none, and one of the two must be present. A group_id key looks the group
     * up by id together with the given user id; otherwise ChatManager's current group and the
     * session user are used.
     */
    private void initData(Bundle bundle) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            bundle = extras;
        }
        if (bundle.containsKey("group_id")) {
            int groupId = bundle.getInt("group_id");
            userId = bundle.getInt("user_id");
            group = ChatManager.getInstance().findGroupById(groupId);
            LogUtil.log("italk", "initData endtime:" + group.getEndTime());
        } else {
            group = ChatManager.getInstance().currentGroup;
            userId = UserSession.getInstance().userId;

        }
        // The group is sorted unless its member list exists and is empty.
        if (group.getMembers() == null || group.getMembers().size() != 0) {
            group.sort();
            LogUtil.log("italk", "initData 2 endtime:" + group.getEndTime());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_detail;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The mark name is stored on the group before redrawing, because the label reads
        // getShowName back from the group.
        if (requestCode == markNameRequest && resultCode == RESULT_OK) {
            String newName = data.getStringExtra("new name");
            group.setMarkName(newName);
            groupNameText.setText(group.getShowName());
        }
        // The own-name result only changes the label; myShowName is read again from ChatManager in
        // the next onStart.
        if (requestCode == groupNameRequest && resultCode == RESULT_OK) {
            String newName = data.getStringExtra("new name");
            ownerNameText.setText(newName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        // Must run before the view setup below, because the visibility and label choices all read
        // group.
        initData(savedInstanceState);

        setTitleBar(R.string.title_edit_group_detail);
        quitButton = findViewById(R.id.quit_group);
        membersGrid = (NoScrollGridView) findViewById(R.id.gv_members);
        deleteMemberLayout = findViewById(R.id.rl_del_mem);
        editNameLayout = findViewById(R.id.rl_edit_name);
        groupNameText = (TextView) findViewById(R.id.tv_group_name);
        deleteHistoryLayout = findViewById(R.id.del_history);
        adapter = new GroupMemberAdapter();
        membersGrid.setAdapter(adapter);
        showNicnameLayout = findViewById(R.id.ll_show_nicname);
        editOwnerNameLayout = findViewById(R.id.rl_edit_owner_name);
        ownerNameText = (TextView) findViewById(R.id.tv_group_owner_name);
        nicknameToggle = (ToggleButton) findViewById(R.id.tb_onoff);
        deleteMemberText = (TextView) findViewById(R.id.tv_delmem);
        endTimeText = (TextView) findViewById(R.id.tv_group_endtime);

        // The delete row appears only when the session user is master and also the viewing user.
        // Example: a master who opens the group with another user's id gets the exit_owner_group
        // label but no delete row.
        if (group.getGroupMasterId() == UserSession.getInstance().userId) {
            if (userId == UserSession.getInstance().userId) {
                deleteMemberLayout.setVisibility(View.VISIBLE);
            }
            ((Button) quitButton).setText(getResources().getString(R.string.exit_owner_group));
        } else {
            ((Button) quitButton).setText(getResources().getString(R.string.exit_group));
        }
        // The nickname row is always hidden, but the toggle still mirrors showNicnameType, where 1
        // means on and any other value means off.
        showNicnameLayout.setVisibility(View.GONE);
        if (group.getShowNicnameType() == 1)
            nicknameToggle.toggleOn();
        else
            nicknameToggle.toggleOff();

        // Group type 0 overrides the label chosen above with the dismiss or exit admin wording,
        // again depending on whether the session user is master.
        if (group.getGroupType() == 0) {
            if (group.getGroupMasterId() == UserSession.getInstance().userId) {
                ((Button) quitButton).setText(getResources().getString(R.string.dismiss_admin_group));
            } else {
                ((Button) quitButton).setText(getResources().getString(R.string.exit_admin_group));
            }
        }
        // Sent once per creation with the session user and group id; its return value is ignored,
        // unlike the other SocketSender calls here.
        SocketSender.sendPairZero(UserSession.getInstance().userId, group.getGrounpId());

        deleteMemberLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row label always names the next action: delete_cancel while in delete mode,
                // delete_groups otherwise.
                if (!deleteMode) {
                    deleteMemberText.setText(getResources().getString(R.string.delete_cancel));
                    deleteMode = true;
                    adapter.notifyDataSetChanged();
                } else {
                    deleteMemberText.setText(getResources().getString(R.string.delete_groups));
                    deleteMode = false;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        editNameLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Only a viewing user who is master may open the mark-name editor, and in delete
                // mode the tap only leaves delete mode; anyone else gets the change_group_fail
                // toast.
                if (userId == group.getGroupMasterId()) {
                    if (deleteMode) {
                        deleteMode = false;
                        adapter.notifyDataSetChanged();

                    } else {
                        Intent in = new Intent();
                        in.setClass(GroupDetailActivity.this, EditMarkNameActivity.class);
                        in.putExtra("group", group);
                        in.putExtra("user_id", userId);
                        in.putExtra("result", markNameRequest);
                        startActivityForResult(in, markNameRequest);
                    }
                } else {
                    showToast(R.string.change_group_fail);
                }
            }
        });

        editOwnerNameLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent in = new Intent();
                // in a watch's family group this name is the member's relationship to the child
                in.setClass(GroupDetailActivity.this, group.getGroupType() == 0 ? EditBabyRelationShipActivity.class : EditMarkNameActivity.class);
                // Unlike the mark-name editor, this one receives the group id and the current
                // name, not the group object.
                in.putExtra("groupid", group.getGrounpId());
                in.putExtra("user_id", userId);
                in.putExtra("result", groupNameRequest);
                in.putExtra("name", myShowName);
                startActivityForResult(in, groupNameRequest);
            }
        });

        // Positions 0 to memberCount-1 are members, and position memberCount is the invite cell.
        // Example: with 3 members, position 3 opens WatchBindToContactActivity for type 0 or
        // AddGroupMemberActivity otherwise, carrying the group id and type.
        membersGrid.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
                if (position >= group.getMemberCount()) {
                    Intent intent = new Intent();
                    intent.putExtra("group_id", group.getGrounpId());
                    intent.putExtra("group_type", group.getGroupType());
                    if (group.getGroupType() == 0) {
                        intent.setClass(GroupDetailActivity.this, WatchBindToContactActivity.class);
                    } else {
                        intent.setClass(GroupDetailActivity.this, AddGroupMemberActivity.class);
                    }
                    startActivity(intent);
                } else {
                    final ChatFriend member = group.getMember(position);
                    if (deleteMode) {
                        // Taps on the master in delete mode do nothing, matching the adapter,
                        // which never shows the master's delete button.
                        if (member.getUserId() != group.getGroupMasterId()) {
                            // Kept in a field, not just captured, because the delete reply handled
                            // in onReceive needs the same id.
                            deleteUserId = member.getUserId();
                            String deleteMessage = getResources().getString(
                                    R.string.delete_group_friend);
                            ChoiceDialog alert = new ChoiceDialog(getResources().getString(
                                    R.string.alert_title), deleteMessage, "取消", new String[]{"确定"},
                                    null, context, ChoiceDialog.Style.ALERT, new OnChoiceListener() {
                                public void onChoice(int index) {
                                    if (index == 0) {
                                        // Only choice index 0 acts; any other index leaves the
                                        // dialog open and sends nothing.
                                        int tmUserId = UserSession.getInstance().userId;
                                        hideDialog();
                                        boolean success;
                                        // In type 0 groups, members with a non-zero device type go
                                        // through sendTripleState and all others through
                                        // sendTripleIds. The progress dialog shows only when the
                                        // send returns true, and the delgroupmember reply hides
                                        // it.
                                        if (group.getGroupType() == 0 && member.getDeviceType() != 0) {
                                            success = SocketSender.sendTripleState(tmUserId, deleteUserId, group.getGrounpId());
                                        } else {
                                            success = SocketSender.sendTripleIds(tmUserId, deleteUserId, group.getGrounpId());
                                        }
                                        if (success) {
                                            showProgressDialog(true);
                                        }
                                    }
                                }
                            });
                            if (!alert.isShowing()) {
                                alert.show();
                            }
                        }
                    } else {
                        Intent intent = new Intent();
                        // Picks the detail screen in order. Example with session user 10: viewing
                        // as 10, tapping member 10 opens AccountSettingsActivity, and tapping
                        // member 20 who is in the friend list opens FriendDetailActivity. Viewing
                        // as 30, tapping member 30 opens FriendDetailActivity for the session
                        // user.
                        int tmUserId = UserSession.getInstance().userId;
                        FriendManager friendManager = FriendManager.getInstance();
                        if (tmUserId == userId && tmUserId == member.getUserId()) {
                            intent.setClass(GroupDetailActivity.this, AccountSettingsActivity.class);
                        } else if (tmUserId == userId && friendManager.getFriendList(member.getUserId()) != null) {
                            intent.setClass(GroupDetailActivity.this, FriendDetailActivity.class);
                            intent.putExtra("user_id", (int) UserSession.getInstance().userId);
                            intent.putExtra("friend_id", member.getUserId());
                            intent.putExtra("send_msg", true);
                        } else  if(tmUserId != userId && userId == member.getUserId()) {
                            intent.setClass(GroupDetailActivity.this, FriendDetailActivity.class);
                            intent.putExtra("user_id", (int) UserSession.getInstance().userId);
                            intent.putExtra("friend_id", member.getUserId());
                            intent.putExtra("send_msg", true);
                        } else {
                            // Fallback: a known chat friend opens FriendDetailActivity with the
                            // viewing user's id; a device member who is not a friend gets a toast
                            // and nothing opens; anyone else opens StrangerDetailActivity with the
                            // member object.
                            intent.putExtra("user_id", userId);
                            intent.putExtra("friend_id", member.getUserId());
                            if (ChatManager.getInstance().findFriendByUserId(member.getUserId()) != null) {
                                intent.putExtra("send_msg", true);
                                intent.setClass(GroupDetailActivity.this, FriendDetailActivity.class);
                            } else {
                                if (member == null || member.getDeviceType() != 0) {
                                    showToast("你还没有绑定这个设备");
                                    return;
                                }
                                intent.putExtra("user_id", (int) userId);
                                intent.putExtra("friend", member);
                                intent.setClass(GroupDetailActivity.this, StrangerDetailActivity.class);
                            }
                        }
                        startActivity(intent);
                    }
                }
            }
        });

        quitButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // The warning text is delete_tip by default, delete_group_tip for the master, and
                // delete_group_tip2 for any type 0 group, whoever the master is.
                String deleteMessage = getResources().getString(R.string.delete_tip);
                if(group.getGroupMasterId() == UserSession.getInstance().userId)
                {
                    deleteMessage = getResources().getString(R.string.delete_group_tip);
                }
                if(group.getGroupType()==0)
                {
                    deleteMessage = getResources().getString(R.string.delete_group_tip2);
                }
                ChoiceDialog alert = new ChoiceDialog(getResources().getString(R.string.alert_title), deleteMessage, "取消", new String[]{"确定"}, null, GroupDetailActivity.this, ChoiceDialog.Style.ALERT, new OnChoiceListener() {
                    @Override
                    public void onChoice(int index) {
                        if (index == 0) {
                            // Confirming while in delete mode only leaves delete mode; otherwise
                            // the quit request is sent, and the progress dialog stays until
                            // onReceive hides it on an exit reply.
                            if (deleteMode) {
                                deleteMode = false;
                                adapter.notifyDataSetChanged();
                            } else {
                                if (SocketSender.sendPairStatus(UserSession.getInstance().userId, group.getGrounpId())) {
                                    showProgressDialog(true);
                                }
                            }
                        }
                    }
                });
                if (!alert.isShowing()) {
                    alert.show();
                }

            }
        });

        deleteHistoryLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (deleteMode) {
                    deleteMode = false;
                    adapter.notifyDataSetChanged();
                } else {
                    showDialog(new OnClickListener() {
                        public void onClick(View v) {

                            // Clears the stored messages and, if the chat screen is open, its
                            // in-memory list too, so the two stay in step; hideDialog then closes
                            // the confirm dialog opened by showDialog.
                            ChatManager.getInstance().clearFriendMessages(group);
                            if (ChatActivity.instance != null) {
                                ChatActivity.instance.clearMessages();
                            }
                            hideDialog();
                            showToast(R.string.clean_success);
                        }
                    }, getResources().getString(R.string.delete_ok) + group.getShowName() + getResources().getString(R.string.record));
                }
            }
        });
        nicknameToggle.setOnToggleChanged(new OnToggleChanged() {

            @Override
            public void onToggle(boolean on) {
                // Each branch both saves the type through ChatManager by group id and sets it on
                // the local group, so later reads on this screen see the new value.
                if (on) {
                    ChatManager.getInstance().updateGroupNicnameType(group.getGrounpId(), 1);
                    group.setShowNicnameType(1);
                } else {
                    group.setShowNicnameType(0);
                    ChatManager.getInstance().updateGroupNicnameType(group.getGrounpId(), 0);
                }
            }
        });

        // Registered last, after the views and adapter exist, because onReceive uses them; removal
        // happens only in onDestroy, so replies are still handled while the screen is stopped.
        SocketManager.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SocketManager.getInstance().removeListener(this);
    }

    @Override
    public void onReceive(final Context context, ITalkNetBaseStruct.BaseMessage message) {
        // Only messages with code 0 are handled; each opName check below is a separate if, and a
        // message's opName can match at most one of them.
        if (message.code == 0) {
            if (message.opName.equals("italk.rsp_groupmember")) {
                ITalkNetBaseStruct.GroupMemberListRsp rsp = (ITalkNetBaseStruct.GroupMemberListRsp) message;
                if (rsp.result == 1) {
                    // Here pageIndex carries the group id, so member-list replies for other groups
                    // are ignored.
                    if (rsp.pageIndex == group.getGrounpId()) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            message.opName.equals("italk.rsp_addgroupmember");
            if (message.opName.equals("italk.rsp_delgroupmember")) {
                ITalkNetBaseStruct.DelGroupMemberInfo rsp = (ITalkNetBaseStruct.DelGroupMemberInfo) message;
                // The progress dialog is always hidden, and memberId 1 counts as success. On
                // success deleteUserId is removed from ChatManager and from this group object; if
                // that leaves 0 members, the group is dropped and both this screen and the chat
                // screen close.
                hideProgressDialog();
                if (rsp.memberId == 1) {
                    ChatManager mgr = ChatManager.getInstance();
                    mgr.removeGroupMember(group.getGrounpId(), deleteUserId);
                    group.removeMember(deleteUserId);
                    adapter.notifyDataSetChanged();
                    if (group.getMemberCount() == 0) {
                        mgr.removeGroupById(group.getGrounpId());
                        finish();
                        if (ChatActivity.instance != null) {
                            ChatActivity.instance.finish();
                        }
                    }

                } else {
                    showToast(R.string.delete_fail);
                }
            }
            if("italk.rsp_device_exitgroup".equals(message.opName))
            {
                hideProgressDialog();
            }
            // A groupId of 1 counts as success. finish() only schedules closing, so the loop below
            // still runs afterwards.
            if (message.opName.equals("italk.rsp_exitgroup")) {
                ITalkNetBaseStruct.ExitGroupRsp rsp = (ITalkNetBaseStruct.ExitGroupRsp) message;
                hideProgressDialog();
                if (rsp.groupId == 1) {
                    // These locals shadow the userId field; inside the loop userId is a watch's
                    // user id, not the viewing user.
                    Integer userId=0;
                    Integer deviceUserId=-1;
                    ChatManager.getInstance().removeGroup(group.getGrounpId());
                    if(ChatManager.getInstance().currentGroup!=null)
                    {
                        ChatManager.getInstance().currentGroup.clear();
                    }
                    finish();
                    if(ChatActivity.instance!=null)
                    {
                        ChatActivity.instance.finish();
                    }

                    // For each id in memberIds with known watch info, the code drops that watch's
                    // friend entry, chat, and watch record, sends LocationService mode 4 with the
                    // watch's user id when that id is non-zero, clears its stored data, and sets
                    // the selected watch id to its current value before saving.
                    for(Integer info : rsp.memberIds)
                    {
                        deviceUserId = info;
                        WatchInfoRsp mi = WatchManager.getInstance().getWatchInfo(deviceUserId);
                        LogUtil.log("italk", "EXITGROUP deviceUserId:"+deviceUserId);
                        if(mi != null)
                        {
                            userId=mi.getUserId();
                            FriendManager.getInstance().removeFriend(userId);
                            ChatFriend friend = ChatManager.getInstance().findFriendByUserId(userId);
                            if (friend != null) {
                                ChatManager.getInstance().removeAppFriend(friend);
                                if (group != null){
                                    ChatManager.getInstance().deleteFriendChat(friend);
                                }
                            }

                            WatchManager.getInstance().removeWatch(userId);
                            if(userId!=null&&!userId.equals(0))
                            {
                                Intent sintent = new Intent(getApplicationContext(), LocationService.class);
                                sintent.putExtra("mode",4);
                                sintent.putExtra("watchUserId", userId);
                                getApplicationContext().startService(sintent);
                            }
                            ChatManager.getInstance().clearUserData(userId);
                            Integer currentUserId = WatchManager.getInstance().getSelectedWatchId();

                            WatchManager.getInstance().setSelectedWatchId(currentUserId);
                            WatchManager.getInstance().save();

                        }
                    }
                } else {
                    showToast(R.string.exitgroup_fail);
                }
            }
            if (message.opName.equals("italk.rsp_group_msg")) {
                ITalkNetBaseStruct.MessageInfo msg = (ITalkNetBaseStruct.MessageInfo) message;
                // Only messages whose fromId equals this group's id are handled; flag 8 means the
                // group expired, and any flag not handled below just refreshes the grid.
                if (group.getGrounpId() == (msg.fromId)) {
                    if (msg.flag == 8)//对讲组到期
                    {
                        LogUtil.log("italk", "===============对讲组已到期");

                        ChoiceDialog alert = new ChoiceDialog(getResources().getString(R.string.alert_title), "对讲组已到期", null, new String[]{"确定"}, null, GroupDetailActivity.this.context, ChoiceDialog.Style.ALERT, new OnChoiceListener() {
                            @Override
                            public void onChoice(int index) {
                                if (index == 0) {
                                    finish();
                                    if(ChatActivity.instance!=null)
                                    {
                                        ChatActivity.instance.finish();
                                    }
                                }
                            }
                        });
                        if (!alert.isShowing()) {
                            alert.show();
                        }

                    }
                    else if(msg.flag == 2 && msg.msgId == UserSession.getInstance().userId)
                    {
                        // Flag 2 with msgId equal to the session user means that user was removed
                        // from the group; pressing OK closes this screen and the chat screen.
                        ChoiceDialog alert = new ChoiceDialog(getResources().getString(R.string.alert_title), "你被踢出了该群", null, new String[]{"确定"}, null, GroupDetailActivity.this.context, ChoiceDialog.Style.ALERT, new OnChoiceListener() {
                            @Override
                            public void onChoice(int index) {
                                if (index == 0) {
                                    finish();
                                    if(ChatActivity.instance!=null)
                                    {
                                        ChatActivity.instance.finish();
                                    }
                                }
                            }
                        });
                        if (!alert.isShowing()) {
                            alert.show();
                        }
                    }
                    else if(msg.flag == 9)
                    {
                        // For flag 9, when msgType equals the session user both screens close at
                        // once without a dialog; other users first see the dissolved notice.
                        if(UserSession.getInstance().userId==msg.msgType)
                        {
                            finish();
                            if(ChatActivity.instance!=null)
                            {
                                ChatActivity.instance.finish();
                            }
                        }
                        else{
                            ChoiceDialog alert = new ChoiceDialog(getResources().getString(R.string.alert_title), "对讲组已经解散了！", null, new String[]{"确定"}, null, GroupDetailActivity.this.context, ChoiceDialog.Style.ALERT, new OnChoiceListener() {
                                @Override
                                public void onChoice(int index) {
                                    if (index == 0) {
                                        finish();
                                        if(ChatActivity.instance!=null)
                                        {
                                            ChatActivity.instance.finish();
                                        }
                                    }
                                }
                            });
                            if (!alert.isShowing()) {
                                alert.show();
                            }
                        }
                    }
                    else
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart with the saved bundle; initData looks the group up again and replaces
        // the field, and extras still win over the saved ids.
        initData(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only ids are saved; initData's group_id branch finds the group again by id.
        outState.putInt("group_id", group.getGrounpId());
        outState.putInt("user_id", userId);
    }

    @Override
    public void onStart() {
        // Runs each time the screen becomes visible, so names edited in other screens show up on
        // return.
        groupNameText.setText(group.getShowName());
        String endtime = DateUtil.formatDate(group.getEndTime());
        // An end time of 0 shows the validtime0 text instead of a formatted date, though DateUtil
        // is still called with 0 first.
        if(group.getEndTime() == 0)
        {
            endtime = getResources().getString(R.string.validtime0);
        }
        endTimeText.setText(endtime);
        // Uses a fresh lookup by id so the user's name comes from ChatManager's current copy of
        // the group.
        ChatGroup temporary = ChatManager.getInstance().findGroupById(group.getGrounpId());
        if(temporary != null)
        {
            ChatFriend member = temporary.getMemberByUserId(UserSession.getInstance().userId);
            if(member != null)
            {
                myShowName = member.getShowName();
                ownerNameText.setText(myShowName);
            }
        }
        adapter.notifyDataSetChanged();
        super.onStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // An activity's onTouchEvent receives only touches that no view consumed, so lifting a
        // finger on empty screen space leaves delete mode.
        if (deleteMode && ev.getAction() == MotionEvent.ACTION_UP) {
            deleteMode = false;
            adapter.notifyDataSetChanged();
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Reads group on every call instead of holding its own copy, so notifyDataSetChanged always
     * shows the current members.
     */
    public final class GroupMemberAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One extra cell for invite: 3 members give 4 cells.
            return group.getMemberCount() + 1;
        }

        @Override
        public Object getItem(int location) {
            // Positions past the members return null, which getView uses to draw the invite cell.
            if (location < group.getMemberCount()) {
                return group.getMember(location);
            }
            return null;
        }

        @Override
        public long getItemId(int location) {
            return location;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int position, View convertView, ViewGroup roup) {
            ChatFriend member = (ChatFriend) getItem(position);
            View view = convertView;

            // Recycled views keep their earlier visibility, colors and images, so each branch
            // below resets them.
            if (view == null)
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.group_member, null);

            RoundImageView imageView = (RoundImageView) view.findViewById(R.id.iv_pic);
            TextView textView = (TextView) view.findViewById(R.id.tv_mark_name);

            if (member == null) {
                // In delete mode the invite cell is hidden so it can't be tapped to add members.
                if (deleteMode) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    textView.setText(getResources().getString(R.string.invite));
                    // Cancels any pending image load on a recycled view so a late member avatar
                    // can't replace the invite icon.
                    ImageLoader.getInstance().cancelDisplayTask(imageView);
                    textView.setTextColor(getResources().getColor(R.color.titlebg));
                    Bitmap bitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.add_forbidden);
                    view.findViewById(R.id.bt_del).setVisibility(View.GONE);
                    view.findViewById(R.id.iv_device).setVisibility(View.GONE);
                    imageView.setImageBitmap(bitmap1);
                }
            } else {
                view.setVisibility(View.VISIBLE);
                ChatFriend friend;
                String name = member.getShowName();

                textView.setTextColor(getResources().getColor(R.color.black));
                view.findViewById(R.id.bt_del).setVisibility(View.GONE);
                view.findViewById(R.id.iv_device).setVisibility(View.GONE);
                // The session user viewing their own group sees the session avatar and nickname,
                // replaced by the per-group name when loadFriend finds one.
                if(member.getUserId()==UserSession.getInstance().userId && userId == UserSession.getInstance().userId){
                    ImageLoader.getInstance().displayImage(UserSession.getInstance().headUrl, imageView, ImageOptions.getDisplayOptions());
                    textView.setText(UserSession.getInstance().nickname);
                    friend = ChatManager.getInstance().loadFriend(UserSession.getInstance().userId, group.getGrounpId());
                    if(friend != null)
                    {
                        textView.setText(friend.getShowName());
                    }
                } else if (member.getUserId() == userId) {
                    // The viewing user's cell, when that is not the session user: avatar and name
                    // come from the friend record, and the per-group record loaded for the session
                    // user overrides the name if present.
                    ChatFriend owner = ChatManager.getInstance().findFriendByUserId(userId);
                    ChatFriend groupInfo = ChatManager.getInstance().loadFriend(UserSession.getInstance().userId, group.getGrounpId());
                    ImageLoader.getInstance().displayImage(owner.getIconUrl(), imageView, ImageOptions.getDisplayOptions());
                    textView.setText(owner.getShowName());
                    if (groupInfo != null) {
                        textView.setText(groupInfo.getShowName());
                    }
                } else {
                    ImageLoader.getInstance().displayImage(member.getIconUrl(), imageView, ImageOptions.getDisplayOptions());
                    // For other members, a chat friend's name is preferred over the member's own
                    // show name; device type 1 gets the titlebg color and the device icon.
                    ChatFriend f = ChatManager.getInstance().findFriendByUserId(member.getUserId());
                    if(f!=null)
                    {
                        textView.setText(f.getShowName());
                    }
                        else
                    textView.setText(name);

                    if(member!=null && member.getDeviceType()==1)
                    {
                        textView.setTextColor(getResources().getColor(R.color.titlebg));
                        view.findViewById(R.id.iv_device).setVisibility(View.VISIBLE);
                    }
                    else {
                        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        view.findViewById(R.id.iv_device).setVisibility(View.GONE);
                        textView.setTextColor(getResources().getColor(R.color.black));
                    }
                }
                // Delete button only in delete mode and never for the master, matching the click
                // handler's check.
                if (deleteMode && member.getUserId() != group.getGroupMasterId()) {
                    view.findViewById(R.id.bt_del).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.bt_del).setVisibility(View.GONE);
                }
                // The master's name turns red; this is set last, so it overrides the colors chosen
                // above.
                if (member.getUserId() == group.getGroupMasterId())
                    textView.setTextColor(getResources().getColor(R.color.red));

            }

            return view;
        }
    }


}
