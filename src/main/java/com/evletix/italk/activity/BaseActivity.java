/*
 * Base activity that builds a custom title bar when a subclass returns a positive layout id, and
 * registers the activity with ActivityTracker until onDestroy unregisters it. It owns several
 * full-screen PopupWindow dialogs (confirm, relogin, reconnect, sync failure), a loading dialog
 * and two list pickers. Each show method builds its window through the matching init method, then
 * displays it either at once or through popupHandler after a short delay; boolean flags keep the
 * relogin and reconnect dialogs from being shown twice. It also leads the user through the
 * record-audio permission with a dialog, a runtime request and the app settings screen, and
 * forwards lifecycle events to the analytics and push SDKs when AppConfig enables them.
 */
package com.evletix.italk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.evletix.italk.util.ActivityTracker;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.ToastUtil;
import com.evletix.italk.receiver.ReLoginReceiver;
import com.evletix.italk.view.LoadingDialog;
import com.evletix.italk.view.RootLayout;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.util.List;

public class BaseActivity extends FragmentActivity {
	/**
	 * Created only in onCreate when getLayoutId() is positive; otherwise every TitleBar-returning
	 * setTitleBar overload skips its work and returns null.
	 */
	private TitleBar mTitleBar;

	/**
	 * Set only by initRootLayout; the RootLayout-returning setters check it for null and return it
	 * unchanged either way.
	 */
	private RootLayout mRootLayout;

	/**
	 * Shared by the confirm dialog (initDialog) and the relogin dialog (initNetErrorDialog), so
	 * building either one dismisses and replaces whatever this holds.
	 */
	protected PopupWindow dialog;

	/**
	 * Reconnect popup; hideNetConnectDialog clears it back to null.
	 */
	protected PopupWindow dialogReconnet;

	/**
	 * Displayed by popupHandler message 2, and only when it is non-null and not already showing.
	 */
	protected PopupWindow dialogSystemPermissionAsk;

	/**
	 * Built once by initSyncFailDialog together with syncFailView and reused afterwards; later
	 * calls only rewrite its two texts.
	 */
	private PopupWindow syncFailDialog;

	private View syncFailView;

	/**
	 * Created lazily by the first showProgressDialog call and then reused.
	 */
	private LoadingDialog mProgressDialog;

	private Dialog selectDialog;

	private Dialog groupSelectDialog;

	/**
	 * Set only after popupHandler has really displayed the relogin dialog; showNetErrorDialog
	 * returns early while it is true, and hideDialog and onActivityResult clear it.
	 */
	private boolean reloginIsShowing = false;

	/**
	 * Same guard for the reconnect popup, set by handler message 1 and cleared by
	 * hideNetConnectDialog.
	 */
	private boolean reConnectIsShowing = false;

	private boolean systemPermissionAskIsShowing = false;

	private static final int REQ_CODE_PERMISSION = 321;
	/**
	 * Only the first entry is checked by checkSelfPermission and onActivityResult, while
	 * requestPermissions asks for the whole array.
	 */
	private String[] permissions = new String[]{
			Manifest.permission.RECORD_AUDIO
	};

	private AlertDialog dialogrGoToAppSettting;
	/**
	 * onActivityResult rechecks the permission only for results carrying this code.
	 */
	private static final int REQUEST_SETTINGS = 123;

	/**
	 * 设置头布局
	 * */
	private void initRootLayout() {
		mRootLayout = new RootLayout(this);
		// When the tracker's current activity is a HelpActivity, the back click goes to its
		// handleBack; otherwise onBack finishes this activity.
		mRootLayout.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getInstance is called before the static accessor, and its return value is
				// discarded.
				ActivityTracker.getInstance();
				Activity topActivity = ActivityTracker.getCurrentActivity();
				if (topActivity != null && topActivity instanceof HelpActivity) {
					((HelpActivity) topActivity).handleBack();
				} else {
					onBack();
				}
			}
		});
		mRootLayout.titleBarView.setVisibility(View.GONE);
	}
	/**
	 * 设置标题
	 * */
	private void initTitleBar() {
		mTitleBar = new TitleBar(this);
		// Same back routing as the root layout; the left view starts hidden.
		mTitleBar.setLeftOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityTracker.getInstance();
				Activity topActivity = ActivityTracker.getCurrentActivity();

				if (topActivity != null && topActivity instanceof HelpActivity) {
					((HelpActivity) topActivity).handleBack();
				} else {
					onBack();
				}
			}
		});
		mTitleBar.leftView.setVisibility(View.GONE);
	}



	/**
	 * 子类返回布局资源ID，大于0时才设置内容和标题栏
	 * */
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int layoutId = getLayoutId();
		if (layoutId > 0) {
			// FEATURE_CUSTOM_TITLE must be requested before setContentView and setFeatureInt
			// called after it; Android throws if a window feature is requested once content has
			// been added, so these three calls must stay in this order.
			requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
			setContentView(layoutId);
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
			getWindow().setBackgroundDrawableResource(R.color.whitesmoke);
			initTitleBar();
		}
		ActivityTracker.getInstance();
		// Registration makes this activity visible to ActivityTracker.getCurrentActivity, which
		// the back buttons consult.
		ActivityTracker.register(this);

        // 友盟推送，增加打开的统计
		if (AppConfig.analyticsEnabled) {
			PushAgent.getInstance(this).onAppStart();
		}
	}


	public RootLayout setTitleBar(String title, String leftText, String rightText) {
		if (mRootLayout != null) {
			// Passes -1 for both icon arguments; the icon overloads below pass real ids in those
			// slots instead.
			mRootLayout.configure(title, leftText, rightText, -1, -1);
			mRootLayout.refresh();
		}
		return mRootLayout;
	}


	protected TitleBar setTitleBar(String title ) {
		if (mTitleBar != null) {
			mTitleBar.setTitle(title);
			mTitleBar.refresh();
		}
		return mTitleBar;
	}

	public RootLayout setTitleBar(String title, String rightText ) {
		if (mRootLayout != null) {
			mRootLayout.configure(title, null, rightText, -1, -1);
			mRootLayout.refresh();
		}
		return mRootLayout;
	}

	protected RootLayout setTitleBar(String title, int rightIcon ) {
		if (mRootLayout != null) {
			mRootLayout.configure(title, null, null,-1, rightIcon);
			mRootLayout.refresh();
		}
		return mRootLayout;
	}

	public RootLayout setTitleBar(String title, int leftIcon, int rightIcon ) {
		if (mRootLayout != null) {
			mRootLayout.configure(title, null, null,leftIcon, rightIcon);
			mRootLayout.refresh();
		}
		return mRootLayout;
	}

	protected TitleBar setTitleBar() {
		return setTitleBar(0);
	}

	/**
	 * A titleId of 0 or less keeps the current title and only refreshes, which is what the
	 * no-argument overload relies on by passing 0.
	 */
	public TitleBar setTitleBar(int titleId) {
		if (mTitleBar != null) {
			if (titleId > 0) {
				mTitleBar.setTitle(Integer.valueOf(titleId));
			}
			mTitleBar.refresh();
		}
		return mTitleBar;
	}

	protected TitleBar setTitleBar(int titleId, int rightIcon) {
		if (mTitleBar != null) {
			// rightIcon is applied only together with a positive titleId, so (0, icon) changes
			// neither.
			if (titleId > 0) {
				mTitleBar.setTitle(Integer.valueOf(titleId));
				mTitleBar.setRightIcon(Integer.valueOf(rightIcon).intValue());
			}
			mTitleBar.refresh();
		}
		return mTitleBar;
	}

	public RootLayout setTitleBarWithBack(String title ) {
		if (mRootLayout != null) {
			mRootLayout.setTitleBarWithBack(title);
			mRootLayout.refresh();
		}
		return mRootLayout;
	}

    protected RootLayout setRootLayoutTitleBar(String title ) {
		if (mRootLayout != null) {
			mRootLayout.setTitleBar(title);
			mRootLayout.refresh();
		}
		return mRootLayout;
	}

	/**
	 * Default back action for both header back buttons; subclasses may override it.
	 */
	public void onBack() {
		finish();
	}

	/**
	 * 检查权限
	 * */
	public void checkSelfPermission() {
		// If record audio is missing, the explanation dialog's positive button starts the runtime
		// request and its negative button finishes the activity.
		int checkSelfPermission = ContextCompat.checkSelfPermission(this, permissions[0]);
		if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
			// 缺少权限，进行权限申请
			showDialogTipUserRequestPermission();
		}
	}

	/**
	 * 提示用户开启权限
	 */
	private void showDialogTipUserRequestPermission() {

		// Not cancelable, so the user must choose; declining closes the screen, because the
		// message says talk cannot work without recording.
		new AlertDialog.Builder(this)
				.setTitle("录音权限不可用")
				.setMessage("语音聊天，需要获取录音权限；\n否则，您将无法正常使用对讲功能")
				.setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startRequestPermission();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).show();
	}

	/**
	 * 跳转到权限设置界面
	 */
	private void goToAppSetting() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package" URI scheme points the settings screen at this app's own details page; the
		// result comes back to onActivityResult with REQUEST_SETTINGS.
		Uri uri = Uri.fromParts("package",getPackageName(), null);
		intent.setData(uri);
		startActivityForResult(intent, REQUEST_SETTINGS);
	}

	/**
	 * 提示用户去应用设置界面手动开启权限
	 */
	public void showDialogTipUserGoToAppSettting() {

		// Unlike the first prompt, declining here only dismisses and leaves the activity open.
		new AlertDialog.Builder(this)
				.setTitle("录音权限不可用")
				.setMessage("请在-应用设置-权限-中，允许云对讲使用录音权限")
				.setPositiveButton("立即开启", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						goToAppSetting();
						dialog.dismiss();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setCancelable(false).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_SETTINGS) {
			// Runtime permissions exist from API 23, so below that the result is ignored; on newer
			// devices a still-missing permission re-shows the settings prompt, repeating until it
			// is granted or the user cancels.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				int checkSelfPermission = ContextCompat.checkSelfPermission(this, permissions[0]);
				if (checkSelfPermission != PackageManager.PERMISSION_GRANTED) {
					// 仍缺少权限，提示去设置界面开启
					showDialogTipUserGoToAppSettting();
				}else{
					// When granted, the shared dialog is dismissed and the relogin flag reset
					// before the success toast.
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						reloginIsShowing = false;
					}
					Toast.makeText(this, "权限获取成功", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * The system reports the outcome through onRequestPermissionsResult using REQ_CODE_PERMISSION.
	 */
	private void startRequestPermission() {
		/**把申请权限的回调交由系统处理*/
		ActivityCompat.requestPermissions(this, permissions, REQ_CODE_PERMISSION);
	}

	@Override
	protected void onDestroy() {
		// hideProgressDialog returns at once whenever isFinishing() is true, the usual case during
		// onDestroy, so the explicit dismiss below is what closes the loading dialog before its
		// window goes away.
		hideProgressDialog();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		ActivityTracker.getInstance();
		ActivityTracker.unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		LogUtil.log("italk", "BaseActivity onStart");
		super.onStart();
		// 友盟推送，清除当前Activity对应的推送通知栏消息
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with id 102 each time any screen derived from this class
		// becomes visible.
		notificationManager.cancel(102);
	}

	/**
	 * Hook consulted only by non-persistent loading dialogs: returning true consumes the key
	 * before the default back handling runs.
	 */
	protected boolean onProgressDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return false;
	}

	public void hideSyncFailDialog() {
		if (syncFailDialog != null) {
			// Focus is dropped before dismissing, mirroring how show sets it after display.
			syncFailDialog.setFocusable(false);
			syncFailDialog.dismiss();
		}
	}
	public void initSyncFailDialog(int msg1, int msg2) {
		// msg1 and msg2 are string resource ids passed to setText(int); the first call inflates
		// the view, builds the popup and wires OK to hide it.
		if (syncFailView != null && syncFailDialog != null) {
			TextView syncFailTitle = (TextView) syncFailView.findViewById(R.id.tv_title);
			TextView syncFailMain = (TextView) syncFailView.findViewById(R.id.tv_main);
			syncFailTitle.setText(msg1);
			syncFailMain.setText(msg2);
		} else {
			syncFailView = LayoutInflater.from(this).inflate(R.layout.dialog_sync_fail, null);
			// MATCH_PARENT in both directions makes the popup cover the screen, and the final true
			// makes it focusable so it receives key events.
			syncFailDialog = new PopupWindow(syncFailView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			syncFailDialog.setOutsideTouchable(false);
			syncFailDialog.setFocusable(true);

			TextView syncFailTitle = (TextView) syncFailView.findViewById(R.id.tv_title);
			TextView syncFailMain = (TextView) syncFailView.findViewById(R.id.tv_main);
			syncFailTitle.setText(msg1);
			syncFailMain.setText(msg2);
			View syncFailOkButton = syncFailView.findViewById(R.id.btn_ok);
			syncFailOkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (syncFailDialog != null && syncFailDialog.isShowing()) {
						hideSyncFailDialog();
					}
				}
			});
		}
	}

	public void showSyncFailDialog(int msg1, int msg2) {
		// Does nothing while finishing; any exception while building or showing is caught and
		// ignored, so the dialog simply does not appear.
		if (isFinishing())
			return;
		try{
			initSyncFailDialog(msg1, msg2);
			// An already visible dialog is left as is, its texts already updated by the init call.
			if (!syncFailDialog.isShowing()) {
				syncFailDialog.setAnimationStyle(R.style.dialog_anim);
				syncFailDialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				syncFailDialog.setFocusable(true);
			}
		}
		catch(Exception e){

		}
	}

	/**
	 * 设置progress对话框
	 * */
	public void initProgressDialog(final boolean persistent) {
		// Each call creates a new LoadingDialog and replaces the field.
		mProgressDialog = LoadingDialog.create(this);
		if (persistent) {
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// For persistent dialogs the listener consumes no key and leaves them to the
				// dialog's default handling; otherwise the subclass hook runs first, then Back
				// dismisses and is consumed.
				if (!persistent) {
					if (onProgressDialogKey(dialog, keyCode, event)) {
						return true;
					}
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dialog.dismiss();
						return true;
					}
				}
				return false;
			}
		});

	}

	public void hideDialog() {
		// The field and relogin flag are cleared only when the dialog is showing, so a dialog
		// built but not yet displayed stays referenced.
		if (dialog != null && dialog.isShowing()) {
			dialog.setFocusable(false);
			dialog.dismiss();
			dialog = null;
			reloginIsShowing = false;
		}
	}

	public void hideNetConnectDialog() {
		LogUtil.log("italk", " ===reConnect hideNetConnectDialog1111===");
		// Unlike hideDialog this acts even when the popup is not showing, so a popup queued for
		// handler message 1 is dropped and the handler's null check skips it.
		if (dialogReconnet != null ) {
			LogUtil.log("italk", " ===reConnect hideNetConnectDialog===");
			dialogReconnet.setFocusable(false);
			dialogReconnet.dismiss();
			dialogReconnet = null;
			reConnectIsShowing = false;
		}
	}

	public void hideSelectDialog() {
		if (selectDialog != null && selectDialog.isShowing()) {
			selectDialog.dismiss();
		}
	}

	/**
	 * 初始化带确认和取消按钮的提示对话框
	 * */
	public void initDialog(View.OnClickListener listener, String msg) {
		// The cancel button closes the dialog, but OK runs only the caller's listener, which must
		// call hideDialog itself if the dialog should close.
		if (dialog != null) {
			hideDialog();
		}
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_back, null);
		dialog = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		dialog.setOutsideTouchable(false);
		dialogView.setFocusableInTouchMode(true);
		TextView dialogTextView = ((TextView) dialogView.findViewById(R.id.tv_dialog));
		dialogTextView.setText(msg);
		View dialogCancelButton = dialogView.findViewById(R.id.btn_cancel);
		dialogCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
			}
		});

		View dialogOkButton = dialogView.findViewById(R.id.btn_ok);
		dialogOkButton.setOnClickListener(listener);
	}

	/**
	 * 设置重新连接的对话框
	 * */
	public void initNetConnectDialog(int msgId) {
		// No buttons are wired, so this popup closes only through hideNetConnectDialog, for
		// example from onResume when the network is available.
		if (dialogReconnet != null) {
			hideNetConnectDialog();
		}

		View dialogView = getLayoutInflater().inflate(R.layout.dialog_reconnect, null);
		dialogReconnet = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		dialogReconnet.setOutsideTouchable(false);
		dialogView.setFocusableInTouchMode(true);
		TextView dialogTextView = ((TextView) dialogView.findViewById(R.id.tv_dialog));
		dialogTextView.setText(msgId);
	}

	/**
	 * 设置重新登录的dialog
	 * */
	public void initNetErrorDialog(int msgId) {
		// Single-button variant sharing the dialog field: cancel is hidden, and OK closes the
		// dialog before starting a relogin.
		if (dialog != null) {
			hideDialog();
		}
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_back, null);
		dialog = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		dialog.setOutsideTouchable(false);
		dialogView.setFocusableInTouchMode(true);
		TextView dialogTextView = ((TextView) dialogView.findViewById(R.id.tv_dialog));
		dialogTextView.setText(msgId);
		View dialogCancelButton = dialogView.findViewById(R.id.btn_cancel);
		dialogCancelButton.setVisibility(View.GONE);
		View dialogOkButton = dialogView.findViewById(R.id.btn_ok);
		dialogOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideDialog();
				// 用户点击时再次登录
				ReLoginReceiver.relogin();
			}
		});
	}

	public void showProgressDialog() {
		// Defaults to a persistent dialog that outside touches cannot cancel.
		showProgressDialog(true);
	}

	public void showProgressDialog(boolean persisten) {
		if (isFinishing())
			return;

		// Only the first call builds the dialog, so its key listener keeps that first call's
		// persistent value, while outside-touch cancelling is updated on every call.
		if (mProgressDialog == null && !isFinishing()) {
			initProgressDialog(persisten);
		}

		if (mProgressDialog != null) {
			mProgressDialog.setCanceledOnTouchOutside(!persisten);
			if (mProgressDialog != null && !mProgressDialog.isShowing()) {
				mProgressDialog.show();
				mProgressDialog.setContentView(R.layout.dialog_progress_view);
			}
		}
	}

	public void hideProgressDialog() {
		// Skipped while finishing; onDestroy dismisses the dialog directly for that case.
		if (isFinishing())
			return;

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	public void showDialog(View.OnClickListener listener, String msg) {
		// Shows the confirm dialog at once rather than through popupHandler, and never sets
		// reloginIsShowing.
		if (isFinishing())
			return;

		try {
			initDialog(listener, msg);
			if (dialog != null && !dialog.isShowing()) {
				dialog.setAnimationStyle(R.style.dialog_anim);
				dialog.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				dialog.setFocusable(true);
			}
		} catch (Exception e) {

		}

	}

	public void showNetConnectDialog(int msgId) {
		if (isFinishing())
			return;
		// The flag becomes true only when the handler shows the popup, so two calls within 200 ms
		// both pass; the second replaces the popup, both messages find the same new one, and the
		// isShowing check shows it once.
		if(reConnectIsShowing) {
			return;
		}
		initNetConnectDialog(msgId);
		if (dialogReconnet != null && !dialogReconnet.isShowing()) {
			popupHandler.sendEmptyMessageDelayed(1, 200);
		}
	}

	public void dismissNetConnectDialog() {
		hideNetConnectDialog();
	}

	public void showNetErrorDialog(int msgId) {
		if (isFinishing())
			return;
		// Same pattern for the relogin dialog with a 100 ms delay through message 0.
		if(reloginIsShowing) {
			return;
		}
		initNetErrorDialog(msgId);
		if (dialog != null && !dialog.isShowing()) {
			popupHandler.sendEmptyMessageDelayed(0, 100);
		}
	}

	/**
	 * 接受需要show dialog 的信息
	 * */
	private Handler popupHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 0:
					if (dialog != null && !dialog.isShowing()) {
						try {
							dialog.showAtLocation(getWindow().getDecorView(),Gravity.CENTER , 0, 0);
							dialog.setFocusable(true);
							reloginIsShowing = true;
						}catch (Exception e) {

						}
					}
					break;
				case 1:
					if (dialogReconnet != null && !dialogReconnet.isShowing()) {
						try {
							dialogReconnet.showAtLocation(getWindow().getDecorView(),Gravity.CENTER , 0, 0);
							dialogReconnet.setFocusable(true);
							reConnectIsShowing = true;
						} catch (Exception e) {

						}
					}
					break;
				case 2:
					if (dialogSystemPermissionAsk != null && !dialogSystemPermissionAsk.isShowing()) {
						try {
							dialogSystemPermissionAsk.showAtLocation(getWindow().getDecorView(),Gravity.CENTER , 0, 0);
							dialogSystemPermissionAsk.setFocusable(true);
							systemPermissionAskIsShowing = true;
						} catch (Exception e) {

						}
					}
					break;
			}
		}
	};

	public void showSelectDialog(View.OnClickListener listener) {
		// One listener receives clicks from all three options and must tell them apart by view.
		// Each call creates a new dialog without dismissing the previous one.
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_picture_select, null);
		View imageDetail = dialogView.findViewById(R.id.tv_image_detail);
		imageDetail.setOnClickListener(listener);
		View photo = dialogView.findViewById(R.id.tv_photo);
		photo.setOnClickListener(listener);
		View picture = dialogView.findViewById(R.id.tv_picture);
		picture.setOnClickListener(listener);
		selectDialog = new AlertDialog.Builder(this).create();
		selectDialog.show();
		// AlertDialog installs its own content when first shown, so the custom view is set after
		// show to avoid being replaced.
		selectDialog.setContentView(dialogView);
	}

	public void hideGroupSelectDialog() {
		if (groupSelectDialog != null && groupSelectDialog.isShowing()) {
			groupSelectDialog.dismiss();
		}
	}

	public void showGroupSelectDialog(AdapterView.OnItemClickListener listener, String[] groupStr) {
		View dialogView = getLayoutInflater().inflate(R.layout.dialog_group_select, null);
		final ListView groupList = (ListView) dialogView.findViewById(R.id.group_list);
		groupList.setOnItemClickListener(listener);

		// Positions reported to the item listener index directly into groupStr.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(BaseActivity.this, android.R.layout.simple_expandable_list_item_1, groupStr);
		groupList.setAdapter(adapter);
		groupSelectDialog = new AlertDialog.Builder(this).create();
		groupSelectDialog.show();
		groupSelectDialog.setContentView(dialogView);
	}

	public void showToast(Integer msgId) {
		// The overloads without a suffix do not check isFinishing.
		ToastUtil.show(getApplicationContext(), msgId);
	}

	public void showToast(Integer msgId, int duration) {
		showToast(msgId, null, duration);
	}

	public void showToast(String msg) {
		ToastUtil.show(getApplicationContext(), msg);
	}

	public void showToast(Integer msgId, String suffix) {
		if (isFinishing())
			return;

		// Passes 0, the value of Toast.LENGTH_SHORT.
		showToast(msgId, suffix, 0);
	}

	public void showToast(Integer msgId, String suffix, int duration) {
		if (isFinishing())
			return;

		ToastUtil.show(getApplicationContext(), msgId, suffix, duration);
	}

	public void openSettingActivity() {
		// Opens the system list of installed apps, not this app's details page as goToAppSetting
		// does.
		Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
		startActivity(intent);

	}

	@Override
	protected void onResume() {
		LogUtil.log("italk", "BaseActivity onResume");
		// 友盟统计
		if (AppConfig.analyticsEnabled) {
			// The runtime subclass's simple name is the page name, so each screen is counted
			// separately.
			MobclickAgent.onPageStart(this.getClass().getSimpleName()); //统计页面
			MobclickAgent.onResume(this);               //统计时长
		}

		// Returning with a network closes a stale reconnect popup and the shared dialog, whichever
		// of relogin or confirm it currently holds.
		if (AppConfig.isNetworkAvailable()) {
			this.dismissNetConnectDialog();
			this.hideDialog();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		LogUtil.log("italk", "BaseActivity onPause");
		// 友盟统计
		if (AppConfig.analyticsEnabled) {
			// Page end is reported before the pause, mirroring the start-then-resume order in
			// onResume.
			MobclickAgent.onPageEnd(this.getClass().getSimpleName());  // 保证 onPageEnd 在onPause 之前调用
			MobclickAgent.onPause(this);
		}
		super.onPause();
	}

	public boolean isAppOnForeground() {
		// Returns a list of application processes that are running on the device
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		// getRunningAppProcesses may return null, which is treated as not in the foreground.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		// Only the process whose name equals the package name counts, and only at
		// IMPORTANCE_FOREGROUND; processes with other names are ignored.
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
					appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

}
