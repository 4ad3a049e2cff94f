/*
 * Lets the user fill in a watch wearer's profile (name, head image, sex, birthday, grade, height
 * and weight) and sends it to the server over the socket. The form is prefilled from the cached
 * WatchInfoRsp for watchUserId. The spinners and the date dialog write their choices into text
 * views as digit strings, which WatchSettingsBeginDoneListener parses and sends. A new head image
 * goes from camera (request 4) or gallery (request 0) through the system crop (request 1), then is
 * scaled and uploaded. Replies reach onReceive while the activity is registered with
 * SocketManager, from the end of onCreate until onDestroy.
 */
package com.evletix.italk.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.ContactCache;
import com.evletix.italk.util.ImageUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.MimeTypeUtils;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.util.UriUtils;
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
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 名称 修改手表设置相关
 */
public class WatchSettingsBeginActivity extends com.evletix.italk.activity.BaseActivity implements SocketListener, View.OnClickListener {

    public static final String
            TAG = WatchSettingsBeginActivity.class.getSimpleName();

    /**
     * Last position chosen in the grade spinner; only the grade listener sets it.
     */
    int gradeIndex = 0;

    /**
     * Stay true until each spinner's first selection callback, which disables the selected item
     * view and clears its flag.
     */
    boolean sexInitialSelect = true;
    boolean gradeInitialSelect = true;
    /**
     * Item views last reported by the sex and grade spinner listeners.
     */
    TextView selectedSexView;
    TextView selectedGradeView;

    /**
     * Name shown for the watch: the friend's mark name when set, else the watch name. It is
     * refreshed after a rename or after the server accepts a nickname change.
     */
    private String markName;
    /**
     * User id of the watch being edited; 0 when the start intent has no id. It is saved and
     * restored when the activity is recreated.
     */
    Integer watchUserId = 0;

    /**
     * Cached profile for watchUserId from WatchManager; when null, the prefill and the head upload
     * are both skipped.
     */
    WatchInfoRsp watchInfo;

    /**
     * Set when a friend list exists for the watch but no chat friend does, right after the pair
     * request is sent.
     */
    private boolean needsSync = false;

    private ImageView headImage;

    private TextView skipButton;

    private RelativeLayout sexLayout; // sex
    private Spinner sexSpinner;

    private RelativeLayout birthdayLayout; // birthday

    private RelativeLayout gradeLayout; // garde
    private Spinner gradeSpinner;

    /**
     * Scaled head bitmap from the last upload; it is shown in headImage only once the server
     * confirms the upload.
     */
    private Bitmap headBitmap = null;
    EditText nameEdit;
    /**
     * Hold the chosen sex, birthday and grade as digit strings that the done listener parses with
     * Integer.valueOf. Sex and grade are spinner positions; birthday is yyyyMMdd.
     */
    TextView sexText;
    TextView birthdayText;
    TextView gradeText;
    EditText heightEdit;
    EditText weightEdit;
    /**
     * Target file for the camera capture. It is kept in the saved state because the activity can
     * be recreated while the camera runs.
     */
    private String photoPath;
    /**
     * File the crop activity writes its result to; the request 1 branch reads it back.
     */
    private Uri cropOutputUri;
    /**
     * Birthday picked in the date dialog, with a 1-based month.
     */
    private int year;
    private int month;
    private int dayOfMonth;

    /**
     * Stores the picked date and shows it as eight digits. DatePicker months are 0-based, so the
     * third month arrives as monthOfYear 2 and is stored as 3; with day 7 the text ends in "0307".
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            WatchSettingsBeginActivity.this.year = year;
            WatchSettingsBeginActivity.this.month = monthOfYear + 1;
            WatchSettingsBeginActivity.this.dayOfMonth = dayOfMonth;
            // year and dayOfMonth here are the callback parameters, while month is the field set
            // just above.
            birthdayText.setText(String.format("%04d%02d%02d",year,month,dayOfMonth));
        }
    };

    /**
     * Handles the three choices of the head image dialog; each choice closes the dialog
     * afterwards.
     */
    private View.OnClickListener selectDialogListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                //手机拍照上传
                case R.id.tv_photo:
                    Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File photoDir = new File(AppConfig.PHOTO_DIR);
                    if(!photoDir.exists()) {
                        photoDir.mkdirs();
                    }
                    // The timestamped name (yyyyMMdd_HHmmss.jpg) gives each capture its own file
                    // in PHOTO_DIR.
                    photoPath = AppConfig.PHOTO_DIR + DateFormat.format("yyyyMMdd_HHmmss", Calendar
                            .getInstance(Locale.CHINA)) + ".jpg";
                    // The camera writes the full image to this file, so the request 4 branch reads
                    // photoPath rather than the returned intent.
                    getImageByCamera.putExtra(
                            MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(photoPath)));

                    // Request code 4 sends the result to the camera branch of onActivityResult.
                    startActivityForResult(getImageByCamera, 4);
                    hideSelectDialog();
                    break;
                //手机图库获取
                case R.id.tv_picture:
                    try {
                        Intent getImage = new Intent(Intent.ACTION_PICK, null);
                        getImage.setType("image/*");
                        // Request code 0 sends the chosen image to the gallery branch.
                        startActivityForResult(getImage, 0);
                    } catch (ActivityNotFoundException e) {
                        // Shown when no app can handle ACTION_PICK for images.
                        showToast(R.string.find_no_photo);
                    }
                    hideSelectDialog();
                    break;
                case R.id.tv_image_detail:
                    Intent imagePagerIntent = new Intent(WatchSettingsBeginActivity.this, ImagePagerActivity.class);
                    ArrayList<String> list = new ArrayList<>();
                    // The viewer opens only when the cached profile has a head URL; it gets a
                    // one-item list starting at index 0.
                    if (watchInfo != null && !StringUtil.isEmpty(watchInfo.getHeadUrl())) {
                        list.add(watchInfo.getHeadUrl());
                        imagePagerIntent.putExtra("image_urls", list);
                        imagePagerIntent.putExtra("image_index", 0);
                        startActivity(imagePagerIntent);
                    } else {
                        showToast(R.string.no_head_image);
                    }
                    hideSelectDialog();
                    break;
            }
        }
    };

    /**
     * Reads the watch id and the photo path from a saved state bundle. A null bundle (first launch)
     * keeps the current values.
     */
    private void initData(Bundle bundle){
        // onCreate calls this before reading the start intent, so the intent then replaces a
        // restored watch id. Only photoPath keeps its restored value there.
        if (bundle != null) {
            watchUserId = bundle.getInt("watch_userid");
            photoPath = bundle.getString("photo_path");
        }
        LogUtil.debug(TAG, "initData():watch_userid=" + watchUserId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        LogUtil.debug(TAG, "onRestoreInstanceState():watch_userid=" + watchUserId);
        initData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.debug(TAG, "onSaveInstanceState():watch_userid=" + watchUserId);
        // These keys match the ones read in initData.
        outState.putInt("watch_userid", watchUserId);
        outState.putString("photo_path", photoPath);
        super.onSaveInstanceState(outState);
    }




    /**
     * Builds the form and prefills it from the cached profile, then wires the listeners and
     * registers for socket messages.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard closed when the form first appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // 获取传进来参数
        initData(savedInstanceState);

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Replaces any restored id and falls back to 0 when the extra is absent; the profile
            // lookup uses the resulting id.
            watchUserId = startIntent.getIntExtra("watch_userid", 0);
            watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
        }

        TitleBar titleBar = setTitleBar(R.string.account_setting);
        titleBar.setBackVisible(false);

        // The skip button sits in a custom title bar view, because the back button is hidden.
        View leftBtn = titleBar.addCustomView(R.layout.layout_btn_text);
        skipButton = (TextView) leftBtn.findViewById(R.id.btn_text);
        skipButton.setText(R.string.skip);
        skipButton.setOnClickListener(new WatchSettingsBeginSkipListener(this));

        findViewById(R.id.btn_done).setOnClickListener(new WatchSettingsBeginDoneListener(this));

        headImage = (ImageView) findViewById(R.id.iv_head);
        headImage.setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.et_name);
        int userNameLimit = this.getResources().getInteger(R.integer.nick_name_limit);
        // Caps the nickname at the nick_name_limit integer resource.
        nameEdit.addTextChangedListener(new LengthLimitWatcher(nameEdit, new EditTextCallback(nameEdit, null), userNameLimit));
        sexText = (TextView) findViewById(R.id.tv_sex);
        heightEdit = (EditText) findViewById(R.id.et_height);
        weightEdit = (EditText) findViewById(R.id.et_weight);

        // Prefers the chat friend's mark name; otherwise falls back to the name WatchManager has
        // for the watch.
        ChatFriend recipient = ChatManager.getInstance().findFriendByUserId(watchUserId);
        if (recipient != null && !StringUtil.isEmpty(recipient.getMarkName())) {
            markName = recipient.getMarkName();
        } else {
            markName = WatchManager.getInstance().getWatchName(watchUserId);
        }

        birthdayText = (TextView) findViewById(R.id.tv_birthday);
        gradeText = (TextView) findViewById(R.id.tv_grade);

        gradeSpinner = (Spinner) findViewById(R.id.spinner2);

        gradeLayout = (RelativeLayout) findViewById(R.id.ll_grade);
        gradeLayout.setOnClickListener(this);
        birthdayLayout = (RelativeLayout) findViewById(R.id.ll_birthday);
        birthdayLayout.setOnClickListener(this);
        sexSpinner = (Spinner) findViewById(R.id.spinner);
        sexLayout = (RelativeLayout) findViewById(R.id.ll_sex);
        sexLayout.setOnClickListener(this);
        if (watchInfo != null) {
            if (!StringUtil.isEmpty(watchInfo.getHeadUrl())) {
                ImageLoader.getInstance().displayImage(watchInfo.getHeadUrl(), headImage, ImageOptions.getDisplayOptions());
            }

            // 如果本条好友记录有昵称,设置.
            if (!StringUtil.isEmpty(watchInfo.getName())) {
                // Filled only when a raw name exists, but the field shows getShowName; the cursor
                // is moved to the end of the text.
                nameEdit.setText(watchInfo.getShowName());
                nameEdit.setSelection(nameEdit.getText().length());
            }
            if (watchInfo != null) {
                Integer sex = watchInfo.getSex();
                // Only sex 0 or 1 is shown; the digit goes to sexText and the same number is used
                // as the spinner position.
                if (sex != null
                        && (sex == 0 || sex == 1)) {
                    sexText.setText(watchInfo.getSex() + "");
                    sexSpinner.setSelection(watchInfo.getSex());
                }
                if (watchInfo.getStature() != null) {
                    heightEdit.setText(watchInfo.getStature()+ "");
                    heightEdit.setSelection(heightEdit.getText().length());
                }
                if (watchInfo.getWeight() != null) {
                    weightEdit.setText(watchInfo.getWeight()+ "");
                    weightEdit.setSelection(weightEdit.getText().length());
                }
                if (watchInfo.getBirthday() != null) {
                    birthdayText.setText(watchInfo.getBirthday() + "");
                }
                // The stored grade number is used directly as the grade spinner position, and its
                // digits go to gradeText.
                if (watchInfo.getGrade() != null) {
                    gradeText.setText(watchInfo.getGrade() + "");
                    gradeSpinner.setSelection(watchInfo.getGrade());
                }
            }
        }

        // When a friend list exists for the watch but no chat friend is known, a pair request is
        // sent with the user's total unread count. The progress dialog shows only if the send
        // reported success.
        FriendList friendList = FriendManager.getInstance().getFriendList(watchUserId);
        ChatFriend localRecipient = ChatManager.getInstance().findFriendByUserId(watchUserId);
        if (friendList != null && localRecipient == null) {
            Integer sessionId = UserSession.getInstance().userId;
            int uncount = ChatManager.getInstance().getUnreadTotal(sessionId);
            boolean flag = SocketSender.sendPairValue(sessionId, uncount);
            if (flag) {
                showProgressDialog();
            }
            needsSync = true;
        }

        // 性别下拉列表选项
        sexSpinner
                .setOnItemSelectedListener(new WatchSettingsBeginSexListener(this));

        // Attached after the prefill; each listener writes the selected position into its text
        // view as digits.
        gradeSpinner.setOnItemSelectedListener(new WatchSettingsBeginGradeListener(this));
        // Registered here and removed in onDestroy, so onReceive gets messages only between the
        // two.
        SocketManager.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SocketManager.getInstance().removeListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_watch_settings_add;
    }

    /**
     * Handles only messages with code 0, and only two replies: the device info update and the head
     * upload. Both treat a userId of 1 as success.
     */
    @Override
    public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
        if (message.code == 0) {
            if (message.opName.equals("italk.rsp_update_deviceinfo")) {
                ITalkNetBaseStruct.NickInfo info = (ITalkNetBaseStruct.NickInfo) message;
                // Here userId carries the result flag; on failure, nickname holds the text shown
                // in the toast.
                if (info.userId == 1) {
                    showToast(R.string.set_watch_success);
                    LogUtil.debug(TAG, "设置手表信息成功！");
                    ChatManager manager = ChatManager.getInstance();
                    ChatFriend recipient = manager.findFriendByUserId(watchUserId);
                    if (recipient != null) {
                        String newNickName = nameEdit.getText().toString();
                        String oldNickName = recipient.getNicName();
                        // A changed nickname updates the chat friend. If the friend had no mark
                        // name, the old name first becomes its mark name and the lists are
                        // re-sorted. Then the new nickname is stored, the friend record is removed
                        // and markName is refreshed.
                        if (newNickName != null && oldNickName != null && !newNickName.equals(oldNickName)) {
                            // 修改前，如果没有设置markName，把修改前的name作为他的备注。
                            if (recipient.getMarkName() == null
                                    || recipient.getMarkName().length() == 0) {
                                ContactCache.useNameAsMarkName(recipient);
                                manager.sortAllLists();
                            }
                            recipient.setNicName(nameEdit.getText().toString());
                            manager.removeFriendRecord(recipient);
                            markName = recipient.getShowName();
                        }
                    }
                    // The screen closes after every success reply, whether or not the name
                    // changed.
                    finish();
                } else {
                    Toast.makeText(this, info.nickname, Toast.LENGTH_SHORT)
                            .show();
                }
            }
            // 上传头像,返回的url路径
            if (message.opName.equals("italk.rsp_upload_headimg")) {
                // Dismisses the progress dialog shown when the upload was sent, on both success
                // and failure.
                hideProgressDialog();
                ITalkNetBaseStruct.ModifyNameInfo modifyMarkNameInfo = (ITalkNetBaseStruct.ModifyNameInfo) message;
                if (modifyMarkNameInfo != null
                        && modifyMarkNameInfo.userId == 1) {
                    // In this reply, newName carries the uploaded head image URL, which is stored
                    // on the cached profile.
                    String headUrl = modifyMarkNameInfo.newName;
                    watchInfo.setHeadUrl(headUrl);
                    // The bitmap sent in the upload is displayed now that the server has accepted
                    // it.
                    headImage.setImageBitmap(headBitmap);
                    showToast(R.string.upload_success);

                } else {
                    showToast(R.string.parse_fail);
                }
            }

        }

    }

    /**
     * Chains the picture steps by request code. Gallery (0) and camera (4) both lead to
     * cropPicture, whose result comes back as 1 and is uploaded; code 3 stores a new mark name.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0) {// 图库
            if (Activity.RESULT_OK == resultCode && data != null) {
                Uri uri = data.getData();
                // Turns the content URI into a file path for the crop intent; an empty path ends
                // the flow with a toast.
                final String url = UriUtils.getPath(this, uri);
                if (StringUtil.isEmpty(url)) {
                    showToast(R.string.find_no_file);
                } else {
                    cropPicture(url);
                }
            }
        } else if (1 == requestCode) {// 裁剪图片
            if (Activity.RESULT_OK == resultCode) {
                try {
                    // Reads back the file the crop activity wrote at cropOutputUri; the finally
                    // block closes the stream even if decoding fails.
                    InputStream cropStream = getContentResolver()
                            .openInputStream(cropOutputUri);
                    Bitmap cropPic;
                    try {
                        cropPic = BitmapFactory.decodeStream(cropStream);
                    } finally {
                        try {
                            cropStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Without a cached profile nothing is uploaded, since the upload uses the
                    // profile's user id.
                    if (watchInfo != null) {
                        Bitmap bitMapResult = ImageUtil.scaleBitmap(cropPic); // 缩放
                        if (bitMapResult == null) {
                            showToast(R.string.picture_parse_err);
                        } else {
                            Integer sessionId = UserSession.getInstance().userId;
                            // Kept so that onReceive can display it when the upload is confirmed.
                            headBitmap = bitMapResult;
                            boolean flag = SocketSender.uploadAvatar(sessionId,  watchInfo.getUserId(),bitMapResult);
                            // The progress dialog shows only when the socket send succeeded.
                            if (flag) {
                                showProgressDialog();
                            }
                        }
                    }
                    // The decoded crop bitmap is recycled after scaling, while headBitmap keeps
                    // the scaled result.
                    if (cropPic != null) {
                        cropPic.recycle();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        } else if (3 == requestCode) {//修改好友名称
            if (Activity.RESULT_OK == resultCode) {
                // The rename screen returns the new mark name under the key "new name". It is
                // written to the chat friend and to the cached profile, then WatchManager saves.
                markName = data.getExtras().getString("new name");
                ChatManager manager = ChatManager.getInstance();
                manager.findFriendByUserId(Integer.valueOf(watchUserId)).setMarkName(markName);
                WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
                if (watchInfo != null) {
                    watchInfo.setMarkName(markName);
                }
                WatchManager.getInstance().save();
            }
        } else if (4 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The capture is stored in photoPath, so an unmounted external storage ends the
                // flow here and also skips the super call below.
                if (!Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    showToast(R.string.invalidSD);
                    return;
                }
                cropPicture(photoPath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 裁剪图片
     */
    private void cropPicture(String url) {
        // Asks the system crop activity for a square 150 by 150 JPEG written to small.jpg in the
        // external storage root. The result returns as request code 1 and is read from
        // cropOutputUri; a missing crop activity gives a toast.
        try {
            Intent intent = new Intent();
            // 调用系统的裁剪功能
            intent.setAction("com.android.camera.action.CROP");

            String mimeType = MimeTypeUtils.getMimeType(new File(url));
            intent.setDataAndType(Uri.fromFile(new File(url)),
                    mimeType);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 150);
            intent.putExtra("outputY", 150);
            intent.putExtra("scale", true);
            intent.putExtra("scaleUpIfNeeded", true);

            // 图片存在哪个地方
            String path = Environment.getExternalStorageDirectory()
                    .getPath();
            // Every crop reuses this one fixed file, so each result overwrites the previous one.
            cropOutputUri = Uri.parse("file:///" + path
                    + "/small.jpg");
            intent.putExtra("output", cropOutputUri);
            intent.putExtra("outputFormat",
                    Bitmap.CompressFormat.JPEG.toString());

            startActivityForResult(intent, 1);
        } catch (ActivityNotFoundException e) {
            showToast(R.string.picture_cut_err);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_head:
                showSelectDialog(selectDialogListener);
                break;
            case R.id.ll_birthday:
                // DatePickerDialog takes a 0-based month, as Calendar.MONTH returns, so the dialog
                // opens on today's date with no adjustment.
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = calendar.get(Calendar.MONTH);
                int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, dateSetListener, year, month, dayOfMonth);
                datePickerDialog.show();
                break;
            case R.id.ll_sex:
                // Tapping the row opens the spinner's dropdown, as if the spinner itself had been
                // tapped.
                sexSpinner.performClick();
                break;
            case R.id.ll_grade:
                gradeSpinner.performClick();
                break;

        }

    }




}
