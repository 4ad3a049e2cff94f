/*
 * Settings screen for viewing and clearing the file cache, wiping chat history, signing out,
 * opening the about page, starting the update helper and switching the Wi-Fi-only download option.
 * onCreate binds each row to this activity as click listener and shows the current cache size, and
 * onClick dispatches by view id. The destructive actions run only from a confirmation dialog's
 * callback when position 0 is chosen. The Wi-Fi-only toggle writes both the in-memory AppConfig
 * flag and the "isOnlyWifi" preference, which SplashActivity reads back at startup.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dialog.alert.AlertDialog2;
import com.dialog.alert.DialogCallback;
import com.leaking.slideswitch.ToggleButton;
import com.zm.ccupdate.EvleTixUpdateHelper;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.AppUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.PreferenceHelper;
import com.evletix.italk.util.PreferenceUtil;
import com.evletix.italk.util.UriUtils;
import com.evletix.italk.receiver.ReLoginReceiver;
import com.evletix.italk.talk.ChatDatabase;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.DbManager;
import com.evletix.italk.talk.notice.NoticeManager;
import com.elnolin.italk.R;

import java.io.File;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout updateLayout;
	private RelativeLayout cleanCacheLayout;
	private RelativeLayout cleanRecordLayout;
	private RelativeLayout aboutUsLayout;
	private RelativeLayout exitLayout;
	private ToggleButton wifiToggle;
	Context activityContext;
	private TextView cacheSizeView;
	private TextView appVersionView;
	private final int timeout = 1500;

	/* 递归计算目录大小 */
	private long getDirectorySize(String filepath) {
		// Sums the byte length of every regular file below the path, recursing into
		// subdirectories; directory entries themselves add nothing. A path that does not exist or
		// is not a directory makes listFiles return null, giving 0.
		long sizes = 0;
		File dir = new File(filepath);
		File[] files = dir.listFiles();
		if (files == null) {
			return sizes;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				sizes += getDirectorySize(files[i].getAbsolutePath());
			} else {
				sizes += files[i].length();
			}
		}
		return sizes;
	}

	/**
	 * Shows the size as a bare number with no unit: kilobytes while under 1024 KB, otherwise
	 * megabytes, both truncated by integer division. For 5,000,000 bytes, 5000000/1024 = 4882 is
	 * not under 1024, so 5000000/1048576 = 4 is shown.
	 */
	private void updateCacheSize() {
		if (cacheSizeView != null) {
			long cacheSize = getDirectorySize(AppConfig.cachePath);
			if (cacheSize / 1024 < 1024) {
				cacheSizeView.setText(cacheSize / 1024 + "");
			} else {
				cacheSizeView.setText(cacheSize / 1048576 + "");
			}
		}
	}

	/* 递归删除目录下的文件 */
	private void deleteDirectory(String filepath) {
		// Deletes only regular files, recursing into subdirectories but leaving the directories in
		// place, so the tree remains as empty folders; the result of each delete is ignored, and a
		// missing path does nothing.
		File dir = new File(filepath);
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				deleteDirectory(files[i].getAbsolutePath());
			} else {
				files[i].delete();
			}
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_setting;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// 关于我们
		case R.id.rl_about_us:
			if (activityContext != null) {
				Intent intentAb = new Intent(activityContext, AboutActivity.class);
				activityContext.startActivity(intentAb);
			}
			break;

		// 软件更新
		case R.id.rl_update:
			EvleTixUpdateHelper.getInstance(this).init(9602, "YOUR_CHANNEL_ID", true, true);
			break;

		// 清除缓存
		case R.id.rl_clean_cache:

			// The callback treats position 0 as the confirm choice, deletes the files under the
			// cache path and then recomputes the shown size so the row reflects the cleared cache.
			new AlertDialog2(getResources().getString(R.string.alert_title), getResources().getString(R.string.clean_all_data), "",
			        new String[] { "" }, null, this, AlertDialog2.DialogStyle.NORMAL, new DialogCallback() {
				        @Override
				        public void onResult(int pos) {
					        if (pos == 0) { // 确定清除缓存
						        deleteDirectory(AppConfig.cachePath);
						        updateCacheSize();
					        }

				        }
			        }).show();
			break;
		case R.id.rl_clean_record:
			new AlertDialog2(getResources().getString(R.string.alert_title), getResources().getString(R.string.clean_chatRecords_ok), "",
			        new String[] { "" }, null, this, AlertDialog2.DialogStyle.NORMAL, new DialogCallback() {
				        @Override
				        public void onResult(int pos) {
					        if (pos == 0) { // 确定清除聊天记录
						        // The in-memory history and message lists are cleared first, then
						        // every row of the "tsort" and "tchat" tables is deleted (a null
						        // where clause removes all rows), so memory and database agree.
						        ChatManager chatManager = ChatManager.getInstance();
						        chatManager.historyFriends.clear();
						        chatManager.chatMsgs.clear();
						        DbManager dbManager = chatManager.dbManager;
						        dbManager.dbHelper.db.delete("tsort", null, null);
						        ChatDatabase chatDatabase = dbManager.dbHelper;
						        LogUtil.log("italk", "====ChatDbHelper clearChatMsg===");
						        chatDatabase.db.delete("tchat", null, null);
						        // After the tables are emptied, the member flag is set back to 0
						        // for every app friend, device friend and group.
						        for (ChatFriend friend : chatManager.appFriends) {
							        chatManager.updateMemberFlag(friend.getUserId(), friend.getGrounpId(), 0);
						        }

						        for (ChatFriend friend : chatManager.deviceFriends) {
							        chatManager.updateMemberFlag(friend.getUserId(), friend.getGrounpId(), 0);
						        }

						        for (ChatFriend friend : chatManager.groups) {
							        chatManager.updateMemberFlag(friend.getUserId(), friend.getGrounpId(), 0);
						        }

						        // The per-user directory under the cache path is removed as well.
						        String path = AppConfig.cachePath + UserSession.getInstance().userDir;
						        UriUtils.deleteFile(new File(path));
						        hideDialog();
						        Toast.makeText(SettingActivity.this, getResources().getString(R.string.clean_success), Toast.LENGTH_SHORT).show();

					        }

				        }
			        }).show();
			break;

		case R.id.rl_exit:

			new AlertDialog2(getResources().getString(R.string.alert_title), getResources().getString(R.string.account_exit), "",
			        new String[] { "" }, null, this, AlertDialog2.DialogStyle.NORMAL, new DialogCallback() {
				        @Override
				        public void onResult(int pos) {
					        if (pos == 0) { // 退出登陆
						        // Sign-out drops the notice singleton and resets the watch
						        // manager, then blanks token and password and saves the session
						        // before ReLoginReceiver.resetLogin runs. With the password empty,
						        // SplashActivity.checkLoginAndEnter treats the user as not logged
						        // in on the next start and goes to the login screen.
						        NoticeManager.instance = null;
						        WatchManager.getInstance().reset();
						        UserSession.getInstance().token = "";
						        UserSession.getInstance().password = "";
						        UserSession.getInstance().save();
						        ReLoginReceiver.resetLogin();
					        }

				        }
			        }).show();

			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any listener is attached because the about-us click and the toggle callback
		// use it as their context.
		activityContext = this;
		setTitleBar(R.string.setting);
		wifiToggle = (ToggleButton) findViewById(R.id.btn_slide);
		aboutUsLayout = (RelativeLayout) findViewById(R.id.rl_about_us);
		updateLayout = (RelativeLayout) findViewById(R.id.rl_update);
		cleanCacheLayout = (RelativeLayout) findViewById(R.id.rl_clean_cache);
		cleanRecordLayout = (RelativeLayout) findViewById(R.id.rl_clean_record);
		exitLayout = (RelativeLayout) findViewById(R.id.rl_exit);
		cacheSizeView = (TextView) findViewById(R.id.tv_size);
		appVersionView = (TextView) findViewById(R.id.tv_app_ver);

		updateCacheSize();
		aboutUsLayout.setOnClickListener(this);
		updateLayout.setOnClickListener(this);
		cleanCacheLayout.setOnClickListener(this);
		cleanRecordLayout.setOnClickListener(this);
		exitLayout.setOnClickListener(this);

		// The toggle starts from the in-memory flag, which SplashActivity loads from the
		// "isOnlyWifi" preference.
		wifiToggle.setToggle(AppConfig.isOnlyWifi());
		wifiToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {

			// 默认为false 非wifi也可以下载,开启后设置为true
			@Override
			public void onToggle(boolean value) {
				// Each branch updates the runtime flag, shows a toast and persists the same value
				// under "isOnlyWifi", so the choice survives a restart.
				if (value == true) {
					AppConfig.setOnlyWifi(true);
					showToast(R.string.only_wifi_can_download);
					PreferenceHelper sp = PreferenceUtil.getPreferences(activityContext);
					sp.put("isOnlyWifi", true);
				} else {
					AppConfig.setOnlyWifi(false);
					showToast(R.string.close_only_wifi_can_download);
					PreferenceHelper sp = PreferenceUtil.getPreferences(activityContext);
					sp.put("isOnlyWifi", false);
				}

			}
		});

		appVersionView.setText(AppUtil.getAppVersion(this));
	}

}
