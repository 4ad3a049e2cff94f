/*
 * Shows one watch's profile and runs its unbind and data-transfer flows over the socket layer. The
 * watch id comes from saved state and then from the launch intent. Each onResume asks the server
 * for device info with sendPairAck, and onReceive handles the replies. A device-info reply is
 * merged into WatchManager's cached WatchInfoRsp and redrawn by refreshWatchInfo. Exit-group and
 * unbind replies purge the watch from the friend, chat and watch stores, then close the page. The
 * release-bind button and the end-time row start these requests through dialogs, and the listener
 * registered in onCreate is removed in onDestroy.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.service.LocationService;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.RoundImageView;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.List;

/**
 *手表详情界面<BR>
 */
public class WatchDetailActivity extends BaseActivity implements
        OnClickListener, SocketListener {
    private static final String LOG_TAG = WatchDetailActivity.class.getSimpleName();
    private static int DEFAULT_MODE = 0;
    /**
     * Request code that onActivityResult checks before applying a rename result.
     */
    private static int REQUEST_RENAME = 1;

    private TitleBar titleBar;
    private TextView birthdayText;
    private TextView gradeText;
    private RoundImageView headImage;
    private TextView watchIdText;
    private TextView sexText;
    private TextView nameText;
    private TextView heightText;
    private TextView weightText;
    private TextView endTimeText;
    private TextView deviceChangeText;
    private TextView releaseBindButton;

    /**
     * Last snapshot read from WatchManager by refreshWatchInfo. It stays null until a cached entry
     * exists, and while it is null both onClick branches do nothing.
     */
    private WatchInfoRsp watchInfo;
    private TextView markNameText;

    /**
     * refreshWatchInfo turns its clickability on or off from the bind type; its click listener
     * builds the transfer popup.
     */
    private View endTimeLayout;
    /**
     * Id of the watch shown here and the key for every WatchManager lookup and socket request. It
     * is null only when there is neither an intent nor saved state, and onResume then skips the
     * info request.
     */
    Integer watchUserId;
    View transferDialogView = null;
    PopupWindow transferPopup = null;
    /**
     * Device chosen in the transfer popup. It is set to the first listed candidate when the popup
     * is built, replaced on each radio tap, and read by the send in the warning popup.
     */
    ChatFriend selectedFriend = null;
    /**
     * Count of candidates in the popup being built. It is reset each time the popup opens and
     * checked both before showing it and on confirm.
     */
    int transferableCount = 0;
    View backDialogView;
    PopupWindow backPopup;

    /**
     * Searched by onActivityResult for the current user's entry, so that entry's mark name can be
     * updated.
     */
    private ArrayList<ChatFriend> friends = new ArrayList<ChatFriend>();

    /**
     * Built on the first release-bind tap and reused afterwards, so its choice listener is created
     * only once.
     */
    private com.a.a.ChoiceDialog releaseBindDialog = null;

    /**
     * 刷新手表信息
     */
    private void refreshWatchInfo() {
        // Reads the cache on every call, so values stored by onReceive appear on redraw. A null
        // entry leaves every view untouched.
        watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
        if (watchInfo != null) {
            if (!StringUtil.isEmpty(watchInfo.getHeadUrl())) {
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(watchInfo.getHeadUrl(), headImage,
                        ImageOptions.getDisplayOptions());
            }
            // Battery is written only when this watch is a chat friend. Power 80 on an online
            // watch shows the power label followed by 80%. A missing power value or an offline
            // watch shows the label plus 未知.
            if (ChatManager.getInstance().findFriendByUserId(watchUserId) != null) {
                Integer power = watchInfo.getPower();
                if (power != null && watchInfo.isOnline()) {
                    watchIdText.setText(getResources().getString(R.string.watch_power_) + power + "%");
                } else {
                    watchIdText.setText(getResources().getString(R.string.watch_power_)+"未知");
                }
            }
            if (watchInfo.getSex() != null) {
                String[] sex_array = getResources().getStringArray(
                        R.array.spinner_sex);
                String sex = getResources().getString(R.string.unknow);

                // Codes 0 and 1 pick the first two entries of spinner_sex; any other code keeps
                // the unknown string.
                if (watchInfo.getSex() == 0)
                    sex = sex_array[0];
                else if (watchInfo.getSex() == 1)
                    sex = sex_array[1];
                sexText.setText("性别：" + sex);

                // The nickname line is set only inside this sex check, so a watch without a sex
                // value keeps its old name text. Offline watches get a [离线] suffix.
                if(watchInfo.isOnline()){
                    nameText.setText("昵称：" + watchInfo.getShowName());
                }else{
                    nameText.setText("昵称：" + watchInfo.getShowName()+"[离线]");
                }
            }
            if (watchInfo.getStature() != null) {
                heightText.setText(String.valueOf(watchInfo.getStature()));
            }
            if (watchInfo.getWeight() != null) {
                weightText.setText(String.valueOf(watchInfo.getWeight()));
            }
            if (watchInfo.getBirthday() != null) {
                birthdayText.setText(watchInfo.getBirthday());
            }
            if (watchInfo.getGrade() != null) {
                String[] grade_array = getResources().getStringArray(
                        R.array.spinner_grade);
                // The grade is used directly as the array index, so grade 2 shows the third entry
                // of spinner_grade.
                gradeText.setText(grade_array[watchInfo.getGrade()]);
            }
            if (watchInfo.getEndTime() != null) {
                endTimeText.setText(watchInfo.getEndTime());
            }
            // Bind type 1 relabels the row with the end-time text and makes it unclickable, so the
            // transfer popup can't open. Any other bind type shows the device-change label and
            // re-enables the row.
            if (watchInfo.getBindType() == 1) {
                deviceChangeText.setText(R.string.text_device_endtime);
                endTimeLayout.setClickable(false);
            } else {
                deviceChangeText.setText(R.string.text_device_change);
                endTimeLayout.setClickable(true);
            }
        }
    }

    /**
     * <p>
     * 初始化界面参数<br>
     * </p>
     */
    private void initData(Bundle savedInstanceState) {
        // Restores the id written by onSaveInstanceState under the same key. With no bundle the
        // field keeps its value. Both onCreate and onRestoreInstanceState call this.
        if (savedInstanceState != null) {
            watchUserId = savedInstanceState.getInt("watch_userid");
        }
        LogUtil.debug(LOG_TAG, "initData():watch_userid=" + watchUserId);
    }

    // 用户ID非空且非0时启动定位服务
    private void requestLocation(Integer friendId) {
        if (friendId == null || friendId.equals(0)) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(),
                LocationService.class);
        intent.putExtra("mode", 4);
        // The intent carries the given friendId as the watch user id.
        intent.putExtra("watchUserId", friendId);
        // The exit-group and unbind reply handlers call this for each purged watch, just before
        // the page finishes.
        getApplicationContext().startService(intent);
    }

    /**
     * 我是家庭群的管理员，且群里还有别的家长：先把管理员转给他们
     */
    private boolean mustHandOver(int homeGroupId) {
        int me = UserSession.getInstance().userId;
        ChatGroup home = ChatManager.getInstance().findGroupById(homeGroupId);
        // Returns false when the home group is not cached or the current user is not its master,
        // so in that case the caller sends the unbind directly.
        if (home == null || home.getGroupMasterId() != me) {
            return false;
        }
        // Any member other than the current user with device type 0 forces the hand-over. The
        // master plus one type-0 member returns true; the master plus members of other device
        // types returns false.
        for (ChatFriend member : home.getMembers()) {
            if (member.getUserId() != me && member.getDeviceType() == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * 删除家庭群组
     */
    private void removeFromHomeGroup() {
        ChatManager chatManager = ChatManager.getInstance();

        // Finds the group id through the cached watch entry, so this must run before removeWatch
        // drops that entry. A missing entry or an id of 0 or less removes nothing.
        WatchInfoRsp watchInfoRsp = WatchManager.getInstance().getWatchInfo(watchUserId);
        if (watchInfoRsp != null) {
            if (watchInfoRsp.getHomeGroupId() > 0) {
                chatManager.removeGroup(watchInfoRsp.getHomeGroupId());
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_watch_detail;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //重命名
        if (requestCode == REQUEST_RENAME) {
            // On success the name from the "new name" extra is shown and copied onto the friends
            // entry whose id matches the current user. If no entry matches, only the label
            // changes.
            if (resultCode == RESULT_OK) {
                String newName = data.getStringExtra("new name");
                markNameText.setText(newName);

                int uid = UserSession.getInstance().userId;
                ChatFriend targetUser = null;
                for (ChatFriend friend : friends) {
                    if (friend.getUserId() == uid) {
                        targetUser = friend;
                        break;
                    }
                }
                if (targetUser != null) {
                    targetUser.setMarkName(newName);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.release_bind:
                //弹出对话框
                if (releaseBindDialog == null) {
                    // One cancel label, 取消, and a single option, 确定. The listener below reacts
                    // only to button number 0.
                    releaseBindDialog = new com.a.a.ChoiceDialog(getResources().getString(R.string.alert_title),
                            getResources().getString(R.string.cancel_bind),
                            "取消", new String[]{"确定"}, null,
                            this, com.a.a.ChoiceDialog.Style.ALERT, new com.a.a.OnChoiceListener() {
                        @Override
                        public void onChoice(int btnNo) {
                            // The request uses a fresh WatchManager lookup rather than the field,
                            // and it needs a home group id above 0. Without one, nothing is sent
                            // or started.
                            if (btnNo == 0) {
                                if (watchInfo != null) {
                                    Integer userId = UserSession.getInstance().userId;
                                    WatchInfoRsp watchInfo = WatchManager
                                            .getInstance().getWatchInfo(
                                                    watchUserId);
                                    if (watchInfo != null) {
                                        if (watchInfo.getHomeGroupId() > 0) {
                                            int homeGroupId = watchInfo
                                                    .getHomeGroupId();
                                            if (mustHandOver(homeGroupId)) {
                                                // The admin names the new admin first; the
                                                // rsp_reset_devicemaster reply then leaves the group.
                                                startActivity(new Intent(WatchDetailActivity.this,
                                                        WatchGroupResetContactActivity.class).putExtra("watch_userid", watchUserId));
                                            } else if (SocketSender.sendTripleState(
                                                    userId,
                                                    watchUserId,
                                                    homeGroupId)) {
                                                // Progress is shown only when the send reports true;
                                                // the rsp_device_exitgroup reply hides it.
                                                showProgressDialog();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }

                // The dialog is reused, so a tap while it is already visible does nothing.
                if (!releaseBindDialog.isShowing()) {
                    releaseBindDialog.show();
                }
                break;
            case R.id.btn_text:
                // Settings open only after watch info is loaded, and they receive the id from that
                // info rather than watchUserId.
                if (watchInfo != null) {
                    Intent intent = new Intent(this, WatchSettingsActivity.class);
                    intent.putExtra("watch_userid", watchInfo.getUserId());
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化数据
        initData(savedInstanceState);
        Intent it = getIntent();
        if (it != null) {
            // This runs after initData, so whenever an intent exists its extra wins over any
            // saved value. A missing extra gives 0.
            watchUserId = it.getIntExtra("watch_userid", 0);
            LogUtil.debug(LOG_TAG, "getIntExtra():watch_userid=" + watchUserId);
        }

        titleBar = setTitleBar(R.string.watch_detial);
        // The right-hand title view carries the btn_text id, which is what routes its taps to the
        // settings branch of onClick.
        View rTextLayout = titleBar.addRightView(R.layout.layout_btn_text);
        View rTextBtn = rTextLayout.findViewById(R.id.btn_text);
        rTextBtn.setOnClickListener(this);

        birthdayText = (TextView) findViewById(R.id.tv_birthday);
        gradeText = (TextView) findViewById(R.id.tv_grade);
        headImage = (RoundImageView) findViewById(R.id.iv_head);
        watchIdText = (TextView) findViewById(R.id.tv_watch_id);
        sexText = (TextView) findViewById(R.id.tv_sex);
        nameText = (TextView) findViewById(R.id.tv_watch_name);
        heightText = (TextView) findViewById(R.id.tv_height);
        weightText = (TextView) findViewById(R.id.tv_weight);
        endTimeText = (TextView) findViewById(R.id.tv_endtime);
        deviceChangeText = (TextView) findViewById(R.id.tv_device_change);
        releaseBindButton = (TextView) findViewById(R.id.release_bind);
        releaseBindButton.setOnClickListener(this);
        View view = findViewById(R.id.rl_qrcode);
        // The QR page gets watchUserId as it stands, even if info has not loaded yet.
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchDetailActivity.this, MyQRCodeActivity.class);
                intent.putExtra("watch_userid", watchUserId);
                startActivity(intent);
            }
        });
        endTimeLayout = findViewById(R.id.rl_endtime);
        endTimeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transfer popup is rebuilt on every tap. Any exception is swallowed, so a
                // failure just leaves no popup on screen.
                try {
                    transferDialogView = getLayoutInflater().inflate(R.layout.dialog_device_change, null);
                    transferPopup = new PopupWindow(transferDialogView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
                    transferPopup.setOutsideTouchable(false);
                    transferDialogView.setFocusableInTouchMode(true);

                    transferDialogView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            transferPopup.dismiss();
                        }
                    });

                    RadioGroup rg = (RadioGroup) transferDialogView.findViewById(R.id.rg);
                    // Candidates are the chat manager's device friends, other than this watch,
                    // whose bind type is 0. Each becomes a radio button whose tag and id are its
                    // position, so three matches get ids 0, 1 and 2.
                    List<ChatFriend> friendList = ChatManager.getInstance().deviceFriends;
                    RadioButton rb;
                    int count = 0;
                    transferableCount = 0;
                    for (final ChatFriend friend : friendList) {
                        if (friend.getUserId() != watchUserId && friend.getBindType() == 0) {
                            transferableCount++;
                            rb = new RadioButton(WatchDetailActivity.this);
                            rb.setButtonDrawable(R.drawable.checkbox);
                            rb.setPadding(10, 10, 0, 10);
                            rb.setText(friend.getShowName());
                            rb.setTag(count);
                            rb.setId(count);
                            rb.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectedFriend = friend;
                                }
                            });
                            rg.addView(rb, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                            // The first candidate is checked and preselected, so confirm works
                            // without any tap.
                            if (count == 0) {
                                rb.setChecked(true);
                                selectedFriend = friend;
                            }
                            count++;
                        }
                    }

                    transferDialogView.findViewById(R.id.btn_confirm).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Confirm needs a chosen device and at least one candidate. It then
                            // closes this popup and builds the warning popup in its place.
                            if (selectedFriend == null) {
                                showToast(R.string.tv_change_device_tip);
                                return;
                            } else if (transferableCount == 0) {
                                showToast(R.string.no_device_transfer);
                                return;
                            }
                            transferPopup.dismiss();
                            //弹确认对话框
                            try {
                                backDialogView = getLayoutInflater().inflate(R.layout.dialog_back, null);
                                backPopup = new PopupWindow(backDialogView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
                                backPopup.setOutsideTouchable(false);
                                backDialogView.setFocusableInTouchMode(true);

                                backDialogView.findViewById(R.id.btn_cancel).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (backPopup != null && backPopup.isShowing()) {
                                            backPopup.setFocusable(false);
                                            backPopup.dismiss();
                                        }
                                    }
                                });

                                backDialogView.findViewById(R.id.btn_ok).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Sends the transfer for the current user, this watch and
                                        // the chosen device. The warning popup closes and progress
                                        // appears only on a true result, and the
                                        // rsp_device_transfer reply hides the progress again.
                                        if (SocketSender.sendTripleCode(UserSession.getInstance()
                                                .userId, watchUserId,
                                                selectedFriend.getUserId())) {
                                            if (backPopup != null && backPopup.isShowing()) {
                                                backPopup.setFocusable(false);
                                                backPopup.dismiss();
                                            }
                                            //进度条
                                            showProgressDialog();
                                        }
                                    }
                                });
                                TextView deviceTv = (TextView) backDialogView.findViewById(R.id.tv_dialog);
                                deviceTv.setText("设备流量转移后，该设备将会过期并无法正常使用。是否立即转移？");

                                // The warning popup is shown centered on the decor view and made
                                // focusable after it is shown. Any exception from building it is
                                // swallowed.
                                if (backPopup != null && !backPopup.isShowing()) {
                                    backPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                                    backPopup.setFocusable(true);
                                }
                            } catch (Exception e) {
                            }
                        }
                    });

                    // With no candidates only a toast appears, and the popup is never shown.
                    if (transferableCount == 0) {
                        showToast(R.string.no_device_transfer);
                    } else if (transferPopup != null && !transferPopup.isShowing()) {
                        transferPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                        transferPopup.setFocusable(true);
                    }
                } catch (Exception e) {
                }
            }
        });
        // 注册短连接监听器
        SocketManager.getInstance().addListener(this);
    }

    /**
     * Removes the listener added at the end of onCreate, so replies stop reaching this page once
     * it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 注销短连接监听器
        SocketManager.getInstance().removeListener(this);
    }

    @Override
    public void onReceive(Context context,
                          ITalkNetBaseStruct.BaseMessage msg) {
        LogUtil.debug(LOG_TAG, "onReceive mCmdId:" + msg.code + " mMsgName:"
                + msg.opName);
        // Only replies with code 0 are handled. The checks below are separate ifs on opName, so
        // only the handler whose name matches runs.
        if (msg.code == 0) {// 结果成功
            // 获取手表信息
            if (msg.opName.equals("italk.rsp_deviceinfo")) {
                hideProgressDialog();

                ITalkNetBaseStruct.GetDeviceInfoRsp rsp = (ITalkNetBaseStruct.GetDeviceInfoRsp)msg;
                if (rsp != null) {
                    // Applied only when result is 1 and userid matches this page's watch, so
                    // replies for other watches are ignored. A missing cache entry is created,
                    // filled, added, saved and redrawn.
                    if (rsp.result == 1) {
                        if (watchUserId == rsp.userid) {
                            WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(
                                    watchUserId);
                            if (watchInfo == null) {
                                watchInfo = new WatchInfoRsp(watchUserId);
                            }

                            watchInfo.setMarkName(rsp.nickname);
                            watchInfo.setSex(rsp.sexy);
                            watchInfo.setBirthday(rsp.birthday);
                            watchInfo.setGrade(rsp.grade);
                            watchInfo.setStature(rsp.height);
                            watchInfo.setWeight(rsp.weight);
                            // The reply's extra becomes the end time and its flags become the bind
                            // type, which refreshWatchInfo uses to toggle the transfer row.
                            watchInfo.setEndTime(rsp.extra);
                            watchInfo.setBindType(rsp.flags);
                            LogUtil.debug(LOG_TAG, "onReceive:" + watchInfo.toString());
                            WatchManager.getInstance().addWatch(watchInfo); WatchManager.getInstance().save();

                            refreshWatchInfo();
                        }
                    }
                }
            }

            // 退出群
            if (msg.opName.equals("italk.rsp_exitgroup")) {
                hideProgressDialog();
                ITalkNetBaseStruct.ExitGroupRsp exitGroupRsp = (ITalkNetBaseStruct.ExitGroupRsp) msg;
                if (exitGroupRsp != null) {
                    // Continues only when the reply's groupId equals 1; otherwise the page stays
                    // open.
                    if (exitGroupRsp.groupId == 1) {
                        // Runs before the loop purges watches, so the home group id can still be
                        // read from the watch cache.
                        removeFromHomeGroup();
                        List<Integer> memberList = exitGroupRsp.memberIds;
                        WatchInfoRsp watchInfo;
                        // Each member id that has a cached watch entry is removed from the
                        // friends, the chat friends and the watch store. It also gets a
                        // location-service start and has its chat data cleared. Ids without an
                        // entry are skipped, and the page finishes even if none matched.
                        for (Integer userId : memberList) {
                            watchInfo = WatchManager.getInstance().getWatchInfo(userId);
                            if (watchInfo != null) {
                                userId = watchInfo.getUserId();
                                // 删除关系人
                                FriendManager.getInstance().removeFriend(userId);
                                // 删除群成员
                                ChatFriend chatFriend = ChatManager.getInstance()
                                        .findFriendByUserId(userId);
                                if (chatFriend != null) {
                                    ChatManager.getInstance().removeAppFriend(chatFriend);
                                }
                                // 删除手表信息
                                WatchManager.getInstance().removeWatch(userId);
                                requestLocation(userId);
                                ChatManager.getInstance().clearUserData(userId);

                                // The selected watch id is read and written back as read, then
                                // saved, so the save stores whatever selection WatchManager holds
                                // at this point.
                                Integer defaultUserId = WatchManager.getInstance().getSelectedWatchId();
                                // 保存为默认关注人
                                WatchManager.getInstance().setSelectedWatchId(defaultUserId);
                                WatchManager.getInstance()
                                        .save();
                            }
                        }
                        finish();
                    }
                }
            }

            // 解绑
            if ("italk.rsp_device_exitgroup".equals(msg.opName)) {
                hideProgressDialog();
                ITalkNetBaseStruct.DeviceExitGroupRsp deviceExitGroupRsp = (ITalkNetBaseStruct.DeviceExitGroupRsp) msg;
                if (deviceExitGroupRsp != null) {
                    // Result 1 runs the same purge as the exit-group handler for the single device
                    // and then finishes the page. Any other result shows 解除绑定失败 and the page stays
                    // open.
                    if (deviceExitGroupRsp.result == 1) {
                        // deviceId carries the unbound watch's user id. A value of 0
                        // returns early without finishing the page.
                        Integer userId = deviceExitGroupRsp.deviceId;
                        if (userId == 0)
                            return;
                        // A deviceId with no cached entry skips the purge but still finishes the
                        // page.
                        WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(userId);
                        if (watchInfo != null) {
                            userId = watchInfo.getUserId();
                            // 删除关系人
                            FriendManager.getInstance().removeFriend(userId);
                            // 删除群成员
                            ChatFriend chatFriend = ChatManager.getInstance().findFriendByUserId(
                                    userId);
                            if (chatFriend != null) {
                                ChatManager.getInstance().removeAppFriend(chatFriend);
                            }
                            // 删除手表信息
                            WatchManager.getInstance().removeWatch(userId);
                            requestLocation(userId);
                            ChatManager.getInstance().clearUserData(userId);

                            Integer defaultUserId = WatchManager.getInstance().getSelectedWatchId();
                            // 保存为默认关注人
                            WatchManager.getInstance().setSelectedWatchId(defaultUserId);
                            WatchManager.getInstance().save();
                        }
                        finish();
                    } else {
                        showToast("解除绑定失败");
                    }
                }
            }

            //放弃管理员权限后的回调
            if(msg.opName.equals("italk.rsp_reset_devicemaster")){
                hideProgressDialog();
                ITalkNetBaseStruct.DeviceMasterInfo rsp2 = (ITalkNetBaseStruct.DeviceMasterInfo)msg;
                if(rsp2 != null){
                    // Continues only when deviceId equals 1. The current user then leaves the
                    // watch's home group through sendPairStatus, and no progress dialog is shown
                    // for that send.
                    if(rsp2.deviceId == 1){
                        if(this.watchUserId != null){
                            Integer userId = UserSession.getInstance().userId;
                            WatchInfoRsp watchInfo = WatchManager
                                    .getInstance().getWatchInfo(
                                            this.watchUserId);
                            if (watchInfo != null) {
                                if (watchInfo.getHomeGroupId() > 0) {
                                    int homeGroupId = watchInfo
                                            .getHomeGroupId();
                                    SocketSender.sendPairStatus(userId,
                                            homeGroupId);
                                }
                            }
                        }
                    }
                }
            }

            // 联系人数据初始化完毕
            if (msg.opName.equals("italk.rsp_contacts")) {
                // Redraws once the contacts have loaded, because the power line depends on the
                // friend lookup.
                hideProgressDialog();
                refreshWatchInfo();
            }

            if (msg.opName.equals("italk.rsp_device_transfer")) {
                ITalkNetBaseStruct.DeviceTransferRsp rsp = (ITalkNetBaseStruct.DeviceTransferRsp) msg;
                hideProgressDialog();
                // The reply's msg is shown directly as the toast text.
                showToast(rsp.msg);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Logs the id before initData replaces it from the bundle; the superclass then restores
        // the view state.
        LogUtil.debug(LOG_TAG, "onRestoreInstanceState():watch_userid=" + watchUserId);
        // 初始化数据
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the foreground. Nothing is drawn until the rsp_deviceinfo or
        // rsp_contacts reply arrives, because onCreate does not call refreshWatchInfo. Progress
        // appears only when the send reports true.
        if (watchUserId != null) {
            // 获取手表信息
            if (SocketSender.sendPairAck(UserSession.getInstance().userId,
                    watchUserId)) {
                showProgressDialog();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.debug(LOG_TAG, "onSaveInstanceState():watch_userid=" + watchUserId);
        // Saved under the same key that initData reads back.
        outState.putInt("watch_userid", watchUserId);
        super.onSaveInstanceState(outState);
    }
}
