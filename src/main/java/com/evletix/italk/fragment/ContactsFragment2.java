/*
 * Contacts screen that lists chat groups and friends from ChatManager in a pinned-header
 * expandable list. Its header row adds friends, invites group members, opens verifications (with a
 * badge) and opens search. onCreateView builds the views once, seeds groups and registers for
 * socket messages, which onDestroyView unregisters. onVisible and several socket responses rebuild
 * groups in place from ChatManager and notify the adapter. The verification badge is recomputed on
 * first start, on becoming visible, and when a message list arrives with verifications.
 */
package com.evletix.italk.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.jauker.widget.BadgeView;
import com.evletix.italk.activity.AddFriendsActivity;
import com.evletix.italk.activity.AddGroupMemberActivity;
import com.evletix.italk.activity.AddrSearchActivity;
import com.evletix.italk.activity.ChatActivity;
import com.evletix.italk.activity.FriendDetailActivity;
import com.evletix.italk.activity.MainActivity;
import com.evletix.italk.activity.VerificationActivity;
import com.evletix.italk.adapter.ContactListAdapter;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.util.ActivityTracker;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.view.PinnedHeaderExpandableListView;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 基于exlistview的通讯录
 */
public final class ContactsFragment2 extends BaseFragment implements SocketListener {

    private View rootView;
    /**
     * 分组标题
     */
    private String[] groupTitles = new String[2];

    /**
     * ExpandableListView控件
     */
    private PinnedHeaderExpandableListView expandableListView;

    /**
     * 自定义适配器
     */
    private ContactListAdapter adapter;

    /**
     * Holds two sublists in the order of groupTitles: index 0 is ChatManager's group list itself
     * and index 1 is a copy of appFriends. It is cleared and refilled in place, keeping the
     * instance handed to ContactListAdapter.
     */
    List<List<ChatFriend>> groups;
    private BadgeView badgeView;

    Context context;
    private View headerView;
    private LayoutInflater inflater;

    /**
     * Set from the session on each child click and sent as user_id to FriendDetailActivity.
     */
    Integer currentUserId;

    /**
     * Separate from the private dispatchStart in BaseFragment, this one only refreshes the
     * verification badge. Counts above 99 show the text 99+, so 150 shows 99+ while 7 shows 7.
     */
    private void dispatchStart() {

        int userId = UserSession.getInstance().userId;

        int count = ChatManager.getInstance().countUnpassedVerifications(userId);
        if(count > 99) {
            badgeView.setText("99+");
        } else {
            badgeView.setBadgeCount(count);
        }
    }

    /**
     * BaseFragment calls this from its second dispatchStart onward, that is after both onStart and
     * the first visible hint, or on a later onStart.
     */
    @Override
    protected void onFirstStart() {
        dispatchStart();
        super.onFirstStart();
    }

    @Override
    protected void onVisible() {
        ChatManager chatManager;
        // adapter and the badge are null until the first onCreateView. Before that, nothing is
        // refreshed.
        if (adapter != null) {
            // Same rebuild as in onReceive: group 0 takes ChatManager's group list by reference,
            // and group 1 gets a fresh copy of appFriends.
            groups.clear();
            chatManager = ChatManager.getInstance();
            List<ChatFriend> chatFriendList = new ArrayList<>();
            chatFriendList.addAll(chatManager.appFriends);
            groups.add(chatManager.groups);
            groups.add(chatFriendList);
            adapter.notifyDataSetChanged();
            dispatchStart();
        }


        super.onVisible();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {// fragment就绪时调用
        this.inflater = inflater;
        // The view tree is built once and kept in rootView. Later calls reuse it, set the title
        // bar and register the listener again.
        if (rootView == null) {

            context = getActivity();
            rootView = inflater.inflate(R.layout.fragment_addr, null);

            headerView = this.inflater.inflate(R.layout.list_header_addr,null);

            // The badge is attached to the verification icon inside the list header.
            badgeView = new BadgeView(context);
            badgeView.setBadgeGravity(Gravity.TOP | Gravity.RIGHT);
            View target = headerView.findViewById(R.id.iv_verify);
            badgeView.setTargetView(target);

            // 添加好友
            headerView.findViewById(R.id.ll_new_friend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(context, AddFriendsActivity.class);
                    startActivity(intent);
                }
            });

            // 邀请群成员
            headerView.findViewById(R.id.ll_gruop).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(context, AddGroupMemberActivity.class);
                    intent.putExtra("group_id", -1);
                    intent.putExtra("group_type", -1);
                    startActivity(intent);
                }
            });


            // 跳转验证消息页面
            headerView.findViewById(R.id.ll_verify).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, VerificationActivity.class);
                    startActivity(intent);
                }
            });

            // 点击搜索
            headerView.findViewById(R.id.ll_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setClass(context, AddrSearchActivity.class);
                    startActivity(intent);
                }
            });

            expandableListView = (PinnedHeaderExpandableListView) rootView.findViewById(R.id.explistview);
            expandableListView.setChildDivider(getResources().getDrawable(R.drawable.divider_line));
            expandableListView.setDivider(getResources().getDrawable(R.drawable.divider_line));
            expandableListView.setCacheColorHint(Color.WHITE);
            // Added as a non-selectable header before setAdapter. Child clicks report group and
            // child indexes rather than flat positions, so they index groups directly.
            expandableListView.addHeaderView(headerView, null, false);

            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // A child index outside the current sublist is rejected, and the click is not
                    // consumed.
                    if (childPosition < 0 || childPosition >= groups.get(groupPosition).size()) {
                        return false;
                    }

                    ChatFriend friend = groups.get(groupPosition).get(childPosition);
                    if(friend == null) {
                        return false;
                    }
                    // A row with userId -1, a positive group id and device type 0 is treated as a
                    // group and opens ChatActivity with those three values. Any other row opens
                    // FriendDetailActivity.
                    if(friend.getUserId() == -1 && friend.getGrounpId() > 0 && friend.getDeviceType() == 0) {
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("user_id", friend.getUserId());
                        intent.putExtra("group_id", friend.getGrounpId());
                        intent.putExtra("device_type", friend.getDeviceType());
                        startActivity(intent);
                    } else {
                        FriendManager fm = FriendManager.getInstance();
                        WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(friend.getUserId());

                        // device_type is 1 only when FriendManager knows the friend and
                        // WatchManager holds watch info for that id; otherwise it is 0. The other
                        // extras are the same in both branches.
                        if (fm.getFriend(friend.getUserId()) != null && watchInfo != null) {
                            Intent intent = new Intent(context, FriendDetailActivity.class);
                            currentUserId = UserSession.getInstance().userId;
                            intent.putExtra("user_id", currentUserId);
                            intent.putExtra("friend_id", friend.getUserId());
                            intent.putExtra("send_msg", true);
                            intent.putExtra("device_type", 1);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(context, FriendDetailActivity.class);
                            currentUserId = UserSession.getInstance().userId;
                            intent.putExtra("user_id", currentUserId);
                            intent.putExtra("friend_id", friend.getUserId());
                            intent.putExtra("send_msg", true);
                            intent.putExtra("device_type", 0);
                            startActivity(intent);
                        }
                    }
                    // Every branch returns false, so the click is never reported as consumed.
                    return false;
                }
            });

            ChatManager chatManager = ChatManager.getInstance();
            groups = new ArrayList<>();
            List<ChatFriend> chatFriendList = new ArrayList<>();
            chatFriendList.addAll(chatManager.appFriends);
            groups.add(chatManager.groups);
            groups.add(chatFriendList);

            // Titles are indexed to match groups: 0 for chat groups and 1 for phone friends.
            groupTitles[1] = getResources().getString(R.string.phone_friend);
            groupTitles[0] = getResources().getString(R.string.groups);

            // Inflated with the list as layout parent but not attached, then handed to the list as
            // its pinned header.
            View groupView = this.inflater.inflate(R.layout.group_head,expandableListView,false);
            expandableListView.setHeaderView(groupView);

            adapter = new ContactListAdapter(groups, groupTitles, context, expandableListView);
            expandableListView.setAdapter(adapter);
            // Each group's adapter state is set together with its list call: 1 with collapsed for
            // group 0, and 0 with expanded for group 1.
            for (int i = 0, count = groupTitles.length; i < count; i++) {
                if(i == 0) {
                    adapter.setGroupState(i, 1);
                    expandableListView.collapseGroup(i);
                } else {
                    adapter.setGroupState(i, 0);
                    expandableListView.expandGroup(i);
                }

            }
        }

        // A cached rootView may still be attached to an earlier container, so it is detached
        // first. A View cannot have two parents.
        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }
        TitleBar titleBar = new TitleBar(getActivity(), rootView);
        titleBar.setBackVisible(false).setTitle(R.string.main_tab_contacts);

        // Registered on every onCreateView and removed in onDestroyView, so socket messages reach
        // this fragment only while a view exists.
        SocketManager.getInstance().addListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        SocketManager.getInstance().removeListener(this);

        super.onDestroyView();
    }


    @Override
    public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage response) {
        // Only responses with code 0 are handled, and each branch is selected by opName.
        if(response.code == 0) {
            if (response.opName.equals("italk.rsp_contacts")) {
                ITalkNetBaseStruct.ContactsRsp contactsRsp = (ITalkNetBaseStruct.ContactsRsp)response;
                // A result of 0 returns at once, which also skips the remaining opName checks.
                if(contactsRsp.result == 0){
                    return;
                }
                ActivityTracker.getInstance();
                Activity currentActivity = ActivityTracker.getCurrentActivity();
                // The lists are rebuilt only while MainActivity is the current activity and the
                // view exists. Otherwise they keep their old rows until the next onVisible.
                if(!(currentActivity instanceof MainActivity) || adapter == null) {
                    return;
                }
                ChatManager chatManager;
                groups.clear();
                chatManager = ChatManager.getInstance();
                List<ChatFriend> chatFriendList = new ArrayList<>();
                chatFriendList.addAll(chatManager.appFriends);
                groups.add(chatManager.groups);
                groups.add(chatFriendList);

                adapter.notifyDataSetChanged();
            }

            if(response.opName.equals("italk.rsp_messagelist")) {
                ITalkNetBaseStruct.SyncDataRsp syncDataRsp = (ITalkNetBaseStruct.SyncDataRsp)response;
                // New verifications refresh this page's badge first. MainActivity's unread badges
                // are then refreshed only when it is the current activity.
                if(syncDataRsp.verifications.size() > 0) {
                    dispatchStart();
                    ActivityTracker.getInstance();
                    Activity currentActivity = ActivityTracker.getCurrentActivity();
                    if(currentActivity == null) {
                        return;
                    }
                    if(!(currentActivity instanceof MainActivity)) {
                        return;
                    }
                    // 刷新主页面上的角标
                    ((MainActivity)currentActivity).updateUnreadBadges();

                }
            }

            if(response.opName.equals("italk.rsp_groupmember")) {
                // Redraws the existing rows without rebuilding groups.
                adapter.notifyDataSetChanged();
            }
            if (response.opName.equals("italk.rsp_group_msg")) {
                ITalkNetBaseStruct.MessageInfo messageInfo = (ITalkNetBaseStruct.MessageInfo) response;
                int userId = UserSession.getInstance().userId;
                LogUtil.log("italk", "rsp_group_msg userid = " + messageInfo.msgId + " type=" + messageInfo.flag + ", grouptype" + messageInfo.toId);
                // Flag 1 is ignored. Flag 4 rebuilds the lists like a contacts response, and flags
                // 8 and 9 drop the group named by fromId from appFriends before rebuilding. Other
                // flags do nothing.
                if(messageInfo.flag != 1) {
                    if(messageInfo.flag == 4) {
                        ActivityTracker.getInstance();
                        Activity currentActivity = ActivityTracker.getCurrentActivity();
                        if(!(currentActivity instanceof MainActivity) || adapter == null) {
                            return;
                        }
                        ChatManager chatManager;
                        groups.clear();
                        chatManager = ChatManager.getInstance();
                        List<ChatFriend> chatFriendList = new ArrayList<>();
                        chatFriendList.addAll(chatManager.appFriends);
                        groups.add(chatManager.groups);
                        groups.add(chatFriendList);

                        adapter.notifyDataSetChanged();

                        return;
                    } else if ((messageInfo.flag == 8 || messageInfo.flag == 9) && adapter != null) {
                        // fromId is looked up as a group id. If no group matches, the lists are
                        // still rebuilt.
                        ChatGroup group = ChatManager.getInstance().findGroupById(messageInfo.fromId);
                        if(group != null) {
                            ChatManager.getInstance().removeAppFriend(group);
                        }

                        groups.clear();
                        ChatManager chatManager = ChatManager.getInstance();
                        List<ChatFriend> chatFriendList = new ArrayList<>();
                        chatFriendList.addAll(chatManager.appFriends);
                        groups.add(chatManager.groups);
                        groups.add(chatFriendList);

                        adapter.notifyDataSetChanged();
                        return;
                    }

                }
            }
        }
    }
}
