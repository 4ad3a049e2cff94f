/*
 * Shows one contact's avatar, nickname, phone or device number and editable remark name, and
 * offers send-message or clear-history, delete and call actions depending on whose list the
 * contact is in and where the screen was opened from. onCreate reads send_msg, user_id and
 * friend_id from the launch intent or saved state, resolves the contact from ChatManager, its
 * database or FriendManager, sets button visibility, and wires click handlers that send requests
 * through SocketSender. Replies arrive in onReceive, which is registered with SocketManager at the
 * end of onCreate and removed in onDestroy. A successful remark update patches the cached contact
 * lists, re-sorts them and returns the new name as the activity result.
 */
package com.evletix.italk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.ActivityTracker;
import com.evletix.italk.util.ContactCache;
import com.evletix.italk.util.PhoneValidator;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendList;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.view.EditTextCallback;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.LengthLimitWatcher;
import com.evletix.italk.view.RoundImageView;
import com.elnolin.italk.R;

import java.util.Collections;

public class FriendDetailActivity extends BaseActivity implements SocketListener {

    private RoundImageView friendIcon = null;
    private TextView saveText = null;
    private EditText nickNameView = null;
    /**
     * Contact being shown; stays null when no lookup matches, and then none of the click handlers
     * in onCreate are attached.
     */
    ChatFriend friend = null;
    EditText phoneNumberView = null;
    EditText markNameEdit = null;
    private View markNameLayout;
    private Button sendMessageButton = null;// 发送信息及删除聊天记录

    private Button sendCallButton = null;// 打电话
    private Button deleteFriendButton = null;// 删除好友

    private TextView noticePhoneNumber;// 好友电话或设备编号

    /**
     * True makes the first button open a chat; false turns it into a red clear-chat-history button
     * and hides the delete button.
     */
    boolean sendMsgFlag = false;
    /**
     * Owner of the list the contact belongs to; compared with the session user id to choose own or
     * other user's list, and passed as the first argument of every socket request sent here.
     */
    int userId = 0;
    /**
     * Set to true only in onCreate when the list owner differs from the session user; it decides
     * which buttons stay visible once membership is known.
     */
    private boolean isOtherUser = false;

    /**
     * Starts false and is set in onCreate when the friend's user id has a FriendManager list or
     * WatchManager info.
     */
    private boolean inFriendList = false;

    // 备注修改是否针对群组
    boolean isGroupMode = false;

    /**
     * 获取按屏幕密度放大后的padding，屏幕适配用的
     */
    private int getPaddingPx() {
        // Converts 10 dp to pixels with rounding: density 2.0 gives 10*2+0.5 = 20.5, cast to 20;
        // density 1.75 gives 18. Without resources it falls back to 10 raw pixels.
        Resources r = getResources();
        if (r != null) {
            float px = 10;
            float scale = r.getDisplayMetrics().density;
            return (int) (px * scale + 0.5f);
        }
        return 10;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_friend_detail;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result, whatever the requestCode, copies the "new name" extra into both the
        // remark field and the friend object, so friend must already be resolved.
        if (RESULT_OK == resultCode) {
            markNameEdit.setText(data.getExtras().getString("new name"));
            friend.setMarkName(data.getExtras().getString("new name"));
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Saved state is only consulted when the intent carries no extras; if the intent has any
        // extras, the saved values are ignored.
        if (bundle == null) {
            bundle = savedInstanceState;
        }

        if (bundle != null) {
            if (bundle.containsKey("send_msg")) {
                sendMsgFlag = bundle.getBoolean("send_msg");
            }
        }

        View saveLayout = setTitleBar(R.string.contact_detail).addRightView(R.layout.layout_btn_text);
        saveText = (TextView) saveLayout.findViewById(R.id.btn_text);
        saveText.setText(getResources().getString(R.string.save));
        friendIcon = (RoundImageView) findViewById(R.id.friend_icon);
        nickNameView = (EditText) findViewById(R.id.tv_mark_name);
        nickNameView.setFocusable(false);
        markNameLayout = findViewById(R.id.markname_layout);
        markNameEdit = (EditText) findViewById(R.id.et_markname);
        phoneNumberView = (EditText) findViewById(R.id.tv_phone_number);
        phoneNumberView.setFocusable(false);
        sendMessageButton = (Button) findViewById(R.id.send_message);// 发送信息
        deleteFriendButton = (Button) findViewById(R.id.delete_friend);// 删除好友
        sendCallButton = (Button) findViewById(R.id.send_call);// 打电话
        noticePhoneNumber = (TextView) findViewById(R.id.tv_notice_phone_number);

        // 如果从群聊会话界面到来，设置发信息，不可删除好友
        if (ChatActivity.instance != null && ChatActivity.instance.groupId > 0 && ChatActivity.instance.userId == -1) {
            // An open chat with a positive groupId and userId -1 is a group chat, so the screen is
            // forced into send-message mode without delete or call.
            sendMsgFlag = true;
            deleteFriendButton.setVisibility(View.GONE);
            sendCallButton.setVisibility(View.GONE);
        }

        // Runs before the friend_id branch below, so visibility chosen there and in the membership
        // check overrides what is set here.
        if (sendMsgFlag) {
            sendMessageButton.setText(R.string.send_message);
        } else {
            sendMessageButton.setText(R.string.clean_chat_record);
            sendMessageButton.setBackgroundResource(R.drawable.btn_red_selector);
            // Re-applies vertical padding after the background swap, using the density-scaled
            // value from getPaddingPx.
            int padding = getPaddingPx();
            sendMessageButton.setPadding(0, padding, 0, padding);
            deleteFriendButton.setVisibility(View.GONE);
        }
        if (bundle != null && bundle.containsKey("friend_id")) {
            int _userId = bundle.getInt("user_id");
            int _friendId = bundle.getInt("friend_id");
            userId = _userId;
            // Viewing one's own entry: all actions are hidden and the field is labelled as
            // telephone. friend is not assigned in this branch, so it stays null.
            if (userId == _friendId) {
                sendMessageButton.setVisibility(View.GONE);
                deleteFriendButton.setVisibility(View.GONE);
                sendCallButton.setVisibility(View.GONE);
                noticePhoneNumber.setText(R.string.telephone);
                saveLayout.setVisibility(View.VISIBLE);
            } else {
                // Own list: the in-memory contact is tried first, then the database copy, queried
                // with -1 as its second argument.
                if (userId == UserSession.getInstance().userId) {
                    isOtherUser = false;
                    friend = ChatManager.getInstance().findFriendByUserId(_friendId);
                    if (friend == null) {
                        friend = ChatManager.getInstance().dbManager.getFriend(_friendId, -1);
                    }

                } else {
                    // 非自己的好友
                    sendMessageButton.setVisibility(View.GONE);
                    sendCallButton.setVisibility(View.GONE);
                    markNameLayout.setVisibility(View.GONE);
                    isOtherUser = true;
                    noticePhoneNumber.setText(R.string.deviceno);
                    saveLayout.setVisibility(View.GONE);
                    if (_friendId == 0 && FriendManager.getInstance().getFriendList(userId) != null
                            && !TextUtils.isEmpty(phoneNumberView.getText())) {
                        friend = FriendManager.getInstance().getFriendList(userId)
                                .findFriendByPhone(phoneNumberView.getText().toString());
                    }
                    // The final value of friend comes from the owner's entry in friendLists looked
                    // up by friend id; it is null when that owner has no list or the id is not in
                    // it.
                    FriendManager friendManager = FriendManager.getInstance();
                    friend = !friendManager.friendLists.containsKey(userId) ? null
                            : friendManager.friendLists.get(userId).findFriendByUserId(_friendId);

                }
            }
        } else {
            // Without friend_id the screen shows ChatManager's current friend and treats it as
            // part of the session user's own list.
            friend = ChatManager.getInstance().currentFriend;
            userId = UserSession.getInstance().userId;
        }

        // 判断是否在好友列表
        if (!inFriendList) {
            // Membership holds when FriendManager has a list keyed by the friend's user id or
            // WatchManager has watch info for that id.
            FriendManager friendManager = FriendManager.getInstance();
            if (friend != null) {
                FriendList userFriendList = friendManager.getFriendList(friend.getUserId());
                if (userFriendList != null
                        || WatchManager.getInstance().getWatchInfo(Integer.valueOf(friend.getUserId())) != null) { // 好友在列表中
                    inFriendList = true;
                }
            }
        }

        // 是否好友
        if (inFriendList) {
            // 不是别人的好友，自己的好友
            if (!isOtherUser) {
                deleteFriendButton.setVisibility(View.GONE);
                sendCallButton.setVisibility(View.GONE);
                markNameLayout.setVisibility(View.GONE);
                noticePhoneNumber.setText(R.string.deviceno);
                saveLayout.setVisibility(View.GONE);
            } else {
                deleteFriendButton.setVisibility(View.VISIBLE);
            }
        } else {
            // A contact outside the list still gets a delete button when no chat screen is open.
            if (ChatActivity.instance == null) {
                deleteFriendButton.setVisibility(View.VISIBLE);
            }
        }

        if (friend != null) {
            nickNameView.setText(friend.getNicName());
            ImageLoader.getInstance().displayImage(friend.getIconUrl(), friendIcon, ImageOptions.getDisplayOptions());
            phoneNumberView.setText(friend.getPhoneNumber());
            // Both branches set black text; only an existing remark is filled in, with the cursor
            // placed after its last character.
            if (friend.getMarkName() == null) {

                ColorStateList stateList = getResources().getColorStateList(
                        R.color.black);
                if (stateList != null) {
                    markNameEdit.setTextColor(stateList);
                }
            } else {
                ColorStateList stateList = getResources().getColorStateList(
                        R.color.black);
                if (stateList != null) {
                    markNameEdit.setTextColor(stateList);
                }
                markNameEdit.setText(friend.getMarkName());
                markNameEdit.setSelection(friend.getMarkName().length());
            }
        }

        // Every handler below reads friend, which is why they are attached only when a contact was
        // resolved.
        if (friend != null) {
            sendMessageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (sendMsgFlag) {
                        // 发送信息

                        if (ChatActivity.instance != null) {
                            // Closing the open chat and every tracked GroupDetailActivity lets the
                            // new chat screen replace them instead of stacking on top.
                            ChatActivity.instance.finish();

                            ActivityTracker tracker = ActivityTracker.getInstance();
                            for (Activity activity : tracker.activities) {
                                if (activity.getClass().equals(GroupDetailActivity.class)) {
                                    tracker.remove(activity);
                                    activity.finish();
                                }
                            }
                        }

                        // 跳转到聊天
                        Intent intent = new Intent();

                        // A contact unknown to ChatManager is passed whole under "friend"; a known
                        // one is passed as user_id and group_id for the chat screen to look up.
                        if (ChatManager.getInstance().findFriendByUserId(friend.getUserId()) == null) {
                            intent.putExtra("friend", friend); // 传递朋友

                        } else {
                            intent.putExtra("user_id", friend.getUserId());
                            intent.putExtra("group_id", friend.getGrounpId());
                        }

                        intent.setClass(getApplicationContext(),
                                ChatActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        // 清空聊天记录
                        showDialog(new View.OnClickListener() {
                            public void onClick(View v) {
                                // 清空好友聊天记录
                                ChatManager.getInstance().deleteFriendChat(friend);
                                if (ChatActivity.instance != null) {
                                    ChatActivity.instance.clearMessages();
                                }
                                hideDialog();
                                showToast(R.string.clean_success);
                            }

                        }, getResources().getString(R.string.delete_and) + friend.getShowName()
                                + getResources().getString(R.string.record));

                    }
                }

            });

            deleteFriendButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // 删除好友
                    showDialog(new View.OnClickListener() {
                        public void onClick(View v) {
                            hideDialog();
                            // The spinner appears only when the request is sent; the reply arrives
                            // in onReceive as italk.rsp_delfriend, which hides it.
                            if (SocketSender.sendReversedPair(userId,
                                    friend.getUserId())) {
                                showProgressDialog(true);
                            }

                        }

                    }, getResources().getString(R.string.delete_friend));
                }

            });

            sendCallButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // 打电话
                    showDialog(new View.OnClickListener() {
                        public void onClick(View v) {
                            hideDialog();
                            // The number comes from the read-only field filled from the friend;
                            // empty input and input PhoneValidator rejects each get their own
                            // toast, and only a valid number starts ACTION_CALL with a tel: URI.
                            String phoneNumber = phoneNumberView.getText().toString();

                            if (TextUtils.isEmpty(phoneNumber)) {
                                showToast(R.string.watch_phone_null);
                            } else if (!PhoneValidator.isValid(phoneNumber)) {
                                // 验证手机号码格式
                                showToast(R.string.watchphone_err);
                            } else {
                                // 拨打电话
                                Uri uri = Uri.parse("tel:" + phoneNumber);
                                Intent it = new Intent(Intent.ACTION_CALL, uri);
                                startActivity(it);
                            }
                        }

                    }, getResources().getString(R.string.send_call_dialog));
                }

            });

            // Caps the remark at the length given by the nick_name_limit integer resource.
            markNameEdit.addTextChangedListener(new LengthLimitWatcher(
                    markNameEdit, new EditTextCallback(markNameEdit, null), getResources()
                            .getInteger(R.integer.nick_name_limit)));

            saveText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ChatManager chatManager = ChatManager.getInstance();
                    String contect = markNameEdit.getText().toString();
                    // 输入的备注名和原备注名相同且原备注名不为空
                    if (contect.equals(friend.getMarkName()) && !(TextUtils.isEmpty(friend.getMarkName()))) {
                        showToast(R.string.remark_same);
                    } else {
                        // 输入的备注名为空
                        if (TextUtils.isEmpty(contect)) {
                            // 输入的备注名为空
                            contect = "";
                        }
                        // 修改备注后，通知服务端
                        boolean isSuccess;
                        // isGroupMode is false by default, which sends the update keyed by the
                        // friend's user id; group mode keys it by the friend's group id instead.
                        if (isGroupMode) {
                            isSuccess = SocketSender.sendNamedValue(userId, friend.getGrounpId(), contect);
                        } else {
                            int key = UserSession.getInstance().userId;
                            isSuccess = SocketSender.sendNameUpdate(userId, friend.getUserId(), contect);

                        }
                        // The spinner stays until onReceive handles italk.rsp_updatefriend.
                        if (isSuccess) {
                            showProgressDialog(true);
                        }

                    }
                }

            });

            // Only logs the number of characters inserted per change; the length limit is enforced
            // by the watcher added above.
            markNameEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    Log.i("addTextChangedListener", "count=" + count);

                }

                @Override
                public void afterTextChanged(Editable s) {

                }

            });
        }

        // Registered last, so replies reach this screen only after all handlers are in place.
        SocketManager.getInstance().addListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops replies from reaching this instance after it is destroyed.
        SocketManager.getInstance().removeListener(this);
    }

    @Override
    public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage result) {
        // Stays -1 unless a remark update reply arrives; only 1 triggers the cache update and
        // finish below.
        int code = -1;
        // Replies whose code is non-zero are ignored here, including leaving any spinner shown.
        if (result.code == 0) {
            if (result.opName.equals("italk.rsp_delfriend")) {
                hideProgressDialog();
                ITalkNetBaseStruct.FriendNoteInfo cmd = (ITalkNetBaseStruct.FriendNoteInfo) result; // 获取到cmd数据
                // A userId of 1 in the reply is treated as success: the contact is removed from
                // ChatManager and both this screen and any open chat close; other values only hide
                // the spinner.
                if (cmd.userId == 1) {
                    showToast(R.string.delete_success);
                    ChatManager.getInstance().removeAppFriend(friend);
                    FriendDetailActivity.this.finish();
                    if (ChatActivity.instance != null) {
                        ChatActivity.instance.finish();
                    }
                }
            }
            if (result.opName.equals("italk.rsp_updatefriend")) {
                ITalkNetBaseStruct.SessionInfo sessionInfo = (ITalkNetBaseStruct.SessionInfo) result;
                // A userId of 1 marks success and copies the remark into ChatManager's nickname
                // with group id -1; any other value shows a failure toast and becomes code, for
                // example 0 gives code 0 and skips the cache update.
                if (sessionInfo.userId == 1) {
                    if (friend != null) {
                        ChatManager.getInstance().updateFriendNicName(
                                friend.getUserId(), -1,
                                markNameEdit.getText().toString());
                    }
                    code = 1;
                } else {
                    hideProgressDialog();
                    showToast(R.string.operation_fail);
                    code = sessionInfo.userId;
                }
            }
        }
        if (code == 1) {
            hideProgressDialog();
            showToast(R.string.change_success);
            // Applies the new remark to the shown contact, then to the copies held in the lists
            // below.
            friend.setMarkName(markNameEdit.getText().toString());
            ChatManager chatManager = ChatManager.getInstance();
            if (userId == UserSession.getInstance().userId) {
                // 是自己好友
                if (friend.getGrounpId() > 0) {
                    ChatFriend groupFriend = chatManager.findGroupById(friend.getGrounpId());
                    if (groupFriend != null) {
                        ContactCache.update(groupFriend);
                        groupFriend.setMarkName(markNameEdit.getText().toString());
                        chatManager.sortGroups();
                    }
                } else {
                    if (friend != null) {
                        ChatFriend singleGroups = chatManager.findFriendByUserId(friend.getUserId());
                        if (singleGroups != null) {
                            singleGroups.setMarkName(markNameEdit.getText().toString());
                            ContactCache.update(singleGroups);

                            // Device type 0 puts the contact in appFriends, any other value in
                            // deviceFriends; only that list is re-sorted so its order follows the
                            // new name.
                            if (singleGroups.getDeviceType() == 0) {
                                Collections.sort(chatManager.appFriends, chatManager.friendComparator);
                            } else {
                                Collections.sort(chatManager.deviceFriends, chatManager.friendComparator);
                            }
                        }
                    }
                }
            } else {
                // 是别人好友
                FriendList friendList = FriendManager.getInstance().getFriendList(userId);
                if (friend != null && friendList != null) {
                    if (friend.getGrounpId() > 0) {
                        ChatFriend groupFriend = friendList.findGroupById(friend.getGrounpId());
                        if (groupFriend != null) {
                            groupFriend.setMarkName(markNameEdit.getText().toString());
                            ContactCache.update(groupFriend);
                            Collections.sort(friendList.groups, chatManager.friendComparator);
                        }
                    } else {
                        ChatFriend singleGroups = friendList.findFriendByUserId(friend.getUserId());
                        if (singleGroups != null) {
                            singleGroups.setMarkName(markNameEdit.getText().toString());
                            ContactCache.update(singleGroups);
                            if (singleGroups.getDeviceType() == 0) {
                                Collections.sort(friendList.appFriends, chatManager.friendComparator);
                            } else {
                                Collections.sort(friendList.deviceFriends, chatManager.friendComparator);
                            }
                        }
                    }
                }
            }

            Intent intent = new Intent();
            // Uses the same "new name" key that onActivityResult reads, so a caller of this screen
            // receives the new remark.
            intent.putExtra("new name", markNameEdit.getText().toString());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the keys onCreate reads back; friend_id is stored only when a contact was
        // resolved, so otherwise a restore falls to the branch using ChatManager's current friend.
        outState.putBoolean("send_msg", sendMsgFlag);
        if (friend != null) {
            outState.putInt("friend_id", friend.getUserId());
        }
        outState.putInt("user_id", userId);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

}
