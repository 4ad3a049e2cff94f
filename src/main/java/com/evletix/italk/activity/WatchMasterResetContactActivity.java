/*
 * Shows the members of a watch's home group whose device type is 0, and opens a profile screen for
 * the member the user taps. onCreate reads the watch user id from the intent and registers this
 * activity as a socket listener. It then sends a member request for the home group and shows a
 * progress dialog. onReceive handles the replies: a matching member list replaces the contents of
 * contacts, which is sorted and redrawn through ContactAdapter. An exit-group reply removes the
 * watch from the local managers, starts LocationService and closes the screen; the listener added
 * in onCreate is removed again in onDestroy.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.util.DensityUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.service.LocationService;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.view.ImageOptions;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Watch device contact reset Activity
 */
public class WatchMasterResetContactActivity extends BaseActivity implements SocketListener {

    private static final String TAG = WatchMasterResetContactActivity.class
            .getName();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_watch_master;
    }

    private TextView tvDesc;

    private ListView contactList;

    /**
     * Backing list for both the adapter and the item click handler; onReceive refills this same
     * instance, so list positions and adapter positions stay aligned.
     */
    ArrayList<ChatFriend> contacts = new ArrayList<ChatFriend>();

    /**
     * Filled from the "watch_userid" extra, which gives 0 when the extra is absent; if there is no
     * intent at all it stays null and onCreate skips loading data.
     */
    Integer watchUserId; // This Watch User ID
    Context context;
    private ContactAdapter adapter;

    /**
     * Asks again for the home group's member list; the reply arrives later through onReceive, and
     * nothing is sent when the watch is not cached or its home group id is not positive.
     */
    private void refreshHomeGroup() {
        ChatManager chatManager = ChatManager.getInstance();

        // Refresh member list
        WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
        if (watchInfo != null && watchInfo.getHomeGroupId() > 0) {
            SocketSender.sendPairZero(UserSession.getInstance().userId, watchInfo.getHomeGroupId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 获取传递过来的数据
        Intent intent = getIntent();
       if(intent != null){
            watchUserId = intent.getIntExtra("watch_userid", 0);
           LogUtil.log(TAG, "mWatchUserId" + watchUserId);
        }

        this.context = this;

        // Registered before any request is sent so the member reply cannot arrive unheard;
        // onDestroy removes it.
        SocketManager.getInstance().addListener(this);

        // 设置标题栏
        View buttomBarLayout = setTitleBar(R.string.watch_master).addRightView(
                R.layout.layout_btn_icon);
        ImageButton buttomBtn = (ImageButton) buttomBarLayout
                .findViewById(R.id.btn_icon);
        buttomBtn.setImageResource(R.drawable.ic_watch_mbind);
        // Opens the bind screen with the watch's home group id and user id; a tap does nothing
        // while the watch info is not cached in WatchManager.
        buttomBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
                if (watchInfo != null) {

                    Intent intent = new Intent(WatchMasterResetContactActivity.this, WatchBindToContactActivity.class);
                    intent.putExtra("group_id", watchInfo.getHomeGroupId());
                    intent.putExtra("watch_userid", watchInfo.getUserId());
                    startActivity(intent);
                }
            }
        });

        contactList = (ListView) findViewById(R.id.contact_list);
        contactList.setDivider(getResources().getDrawable(R.drawable.list_divider));
        contactList.setDividerHeight(DensityUtil.dpToPx(this, 1.0F));
        contactList.setHeaderDividersEnabled(false);
        contactList.setFooterDividersEnabled(false);

        contactList.setVerticalScrollBarEnabled(false);


        adapter = new ContactAdapter();
        contactList.setAdapter(adapter);
        // The target screen depends on who was tapped. The current user goes to account settings.
        // A user known to FriendManager, or failing that to ChatManager, goes to
        // FriendDetailActivity with send_msg set. Anyone else goes to StrangerDetailActivity with
        // the ChatFriend object itself. The position indexes contacts directly because this code
        // adds no header views to the list.
        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatFriend friend = contacts.get(position);
                Intent intent = new Intent();
                int curUserId = UserSession.getInstance().userId.intValue();
                FriendManager friendManager = FriendManager.getInstance();
                if (curUserId == friend.getUserId()) {
                    intent.setClass(context, AccountSettingsActivity.class);
                } else if (friendManager.getFriend(friend.getUserId()) != null) {
                    intent.setClass(context, FriendDetailActivity.class);
                    intent.putExtra("user_id", UserSession.getInstance().userId.intValue());
                    intent.putExtra("friend_id", friend.getUserId());
                    intent.putExtra("send_msg", true);
                } else {
                    intent.putExtra("user_id", curUserId);
                    intent.putExtra("friend_id", friend.getUserId());
                    if (ChatManager.getInstance().findFriendByUserId(friend.getUserId()) != null) {
                        intent.putExtra("send_msg", true);
                        intent.setClass(context, FriendDetailActivity.class);
                    } else {
                        intent.putExtra("user_id", curUserId);
                        intent.putExtra("friend", friend);
                        intent.setClass(context, StrangerDetailActivity.class);
                    }
                }
              startActivity(intent);
            }
        });

        tvDesc = (TextView) findViewById(R.id.tv_desc);

        //加载数据
        if (watchUserId != null) {
            Integer userId = UserSession.getInstance().userId;

            WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
            if (watchInfo != null && watchInfo.getHomeGroupId() > 0) {
                int groupId = watchInfo.getHomeGroupId();
                LogUtil.log("italk", "==loadData== groupId:" + groupId);
                if (tvDesc != null) {
                    String name = watchInfo.getShowName();
                    // The master_tips string is formatted with the watch's display name and
                    // rendered as HTML, so markup in the resource shows as styled text.
                    String tip = String.format(
                            getString(R.string.master_tips), name);
                    tvDesc.setText(Html.fromHtml(tip));
                }

                // loadData
                boolean sent = SocketSender.sendPairZero(userId.intValue(),
                        groupId);
                if (sent)
                    showProgressDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        SocketManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg) {
        // Only messages with code 0 are handled; each branch below casts the message to the reply
        // type named by opName.
        if (msg.code == 0) {
            if (msg.opName.equals("italk.rsp_groupmember")) {
                ITalkNetBaseStruct.GroupMemberListRsp rsp = (ITalkNetBaseStruct.GroupMemberListRsp) msg;
                // The dialog is hidden for every member reply, including replies that fail the
                // check below and leave the list unchanged.
                hideProgressDialog();

                WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);

                // A reply is applied only when result is 1, the watch is still cached and
                // pageIndex equals this watch's home group id, so member lists for other groups
                // are ignored.
                if (rsp != null && rsp.result == 1 && watchInfo != null
                        && rsp.pageIndex == watchInfo.getHomeGroupId()) {

                    // Members with a nonzero device type are dropped; for example, members with
                    // device types 0, 1 and 0 give two rows.
                    List<ChatFriend> tempList = new ArrayList<ChatFriend>();
                    Iterator<ChatFriend> I = rsp.members.iterator();
                    while (I.hasNext()) {
                        ChatFriend friend = I.next();
                        if (friend.getDeviceType() == 0)
                            tempList.add(friend);
                    }
                    contacts.clear();
                    contacts.addAll(tempList);
                    // A new ChatFriend instance serves as the comparator that sets the row order,
                    // and the adapter is then told to redraw.
                    Collections.sort(contacts, new ChatFriend());
                    adapter.notifyDataSetChanged();
                }
            }

            // When the exit reply's groupId is 1, the watch is removed from every local store in
            // turn. It is dropped as a friend from FriendManager and as an app friend from
            // ChatManager, then from WatchManager. LocationService is told about it, its chat data
            // is cleared and WatchManager state is saved.
            if (msg.opName.equals("italk.rsp_exitgroup")) {
                ITalkNetBaseStruct.ExitGroupRsp rsp = (ITalkNetBaseStruct.ExitGroupRsp) msg;
                hideProgressDialog();
                if (rsp != null && rsp.groupId == 1) {
                    refreshHomeGroup();

                    WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
                    if (watchInfo != null) {
                        // This local shadows the field, so from here watchUserId means the id in
                        // the cached watch info, while this.watchUserId below still means the id
                        // taken from the intent.
                        Integer watchUserId = watchInfo.getUserId();

                        // Delete watch device and watch device friendship
                        FriendManager friendManager = FriendManager.getInstance();
                        friendManager.removeFriend(watchUserId);

                        ChatFriend friend = ChatManager.getInstance().findFriendByUserId(
                                watchUserId);
                        if (friend != null) {
                            ChatManager.getInstance().removeAppFriend(friend);
                        }
                        WatchManager.getInstance().removeWatch(watchUserId);

                        // The service is started only for a non-null, nonzero id; mode 4 is passed
                        // through as it stands.
                        if (watchUserId != null && !watchUserId.equals(0)) {
                            Intent serviceIntent = new Intent(
                                    getApplicationContext(),
                                    LocationService.class);
                            serviceIntent.putExtra("mode", 4);
                            serviceIntent.putExtra("watchUserId", this.watchUserId);
                            getApplicationContext().startService(serviceIntent);
                        }

                        ChatManager.getInstance().clearUserData(watchUserId);

                        // The selected watch id is read and written back unchanged before
                        // WatchManager persists its state with save.
                        Integer selectedWatchId = WatchManager.getInstance().getSelectedWatchId();
                        WatchManager.getInstance().setSelectedWatchId(selectedWatchId);
                        WatchManager.getInstance().save();
                    }

                    // The screen closes after any exit reply with groupId 1, even when the watch
                    // info was no longer cached.
                    this.finish();
                }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Reads the outer contacts list directly, so notifyDataSetChanged is enough to show a refill.
     */
    private final class ContactAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return contacts == null ? 0 : contacts.size();
        }

        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, since rows have no stable ids of their own.
            return position;
        }

        /**
         * A new holder inflates its own row. A recycled view already carries its holder in the
         * tag, which the holder constructor set, so every field is rebound for the new position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ContactViewHolder holder = null;
            if (convertView == null) {
                holder = new ContactViewHolder();
            } else {
                holder = (ContactViewHolder) convertView.getTag();
            }

            holder.friend = contacts.get(position);
            if (!StringUtil.isEmpty(holder.friend.getIconUrl())) {
                ImageLoader.getInstance().displayImage(holder.friend.getIconUrl(),
                        holder.icon, ImageOptions.getDisplayOptions());
            } else {
                holder.icon.setImageResource(R.drawable.default_head);
            }

            // The current user's row gets red text and the fixed label "自己" in place of the
            // display name; every other row shows the display name in black.
            int userId = UserSession.getInstance().userId.intValue();
            if (holder.friend.getUserId() == userId) {
                holder.nameText.setTextColor(getResources().getColor(
                        R.color.red2));
                holder.nameText.setText("自己");
            } else {
                holder.nameText.setText(holder.friend.getShowName());
                holder.nameText.setTextColor(getResources().getColor(
                        R.color.black));
            }

            // 手机号码
            if (holder.phoneText != null) {
                holder.phoneText.setText(holder.friend.getPhoneNumber());
            }
            // When a view is recycled, the returned root is the same view as convertView.
            return holder.root;
        }
    }

    /**
     * Each holder inflates one device_master_item row with no parent and tags it with itself,
     * which is how getView finds the holder again on reuse.
     */
    private final class ContactViewHolder {
        View root;
        ChatFriend friend;
        ImageView icon;
        TextView nameText;
        TextView phoneText;

        public ContactViewHolder() {
            root = View.inflate(WatchMasterResetContactActivity.this,
                    R.layout.device_master_item, null);
            root.setTag(this);
            icon = (ImageView) root.findViewById(R.id.iv_icon);
            nameText = (TextView) root.findViewById(R.id.tv_mark_name);
            phoneText = (TextView) root.findViewById(R.id.tv_mark_phone);
        }
    }
}
