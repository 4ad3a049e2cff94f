/*
 * Drives an app update from the given Activity: showUpdateDialog prompts, createUpdateListener
 * builds the OK action that starts a non-silent download, download hands the URL to
 * EvleTixApkUpdateDownLoad, and isApkDownloaded with installApk reuse a package already in the
 * download folder. isApkDownloaded must run before installApk, since it sets the apkFile field
 * that installApk reads. With force set, declining the prompt, starting a download or a successful
 * install closes all activities through ActivityTracker.finishAll.
 */
package com.evletix.italk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.Toast;

import com.evletix.italk.data.api.CheckVersionRsp;
import com.evletix.italk.util.ActivityTracker;
import com.evletix.italk.util.AppConfig;
import com.elnolin.italk.R;
import com.zm.ccupdate.EvleTixApkUpdateDownLoad;

import java.io.File;

/**
 * 新版本的提示、安装包下载和安装。下载交给系统下载管理器，下完自动安装（EvleTixApkUpdateDownLoad）
 */
public class VersionUpdateDialog {
	public static final String TAG = "VersionUpdate";
	public final Activity context;
	/** isApkDownloaded 找到的安装包 */
	private File apkFile;

	public VersionUpdateDialog(Activity context) {
		this.context = context;
	}

	/**
	 * 下载目录里有没有本应用这个版本的安装包，按包名和包里的版本名认
	 */
	public boolean isApkDownloaded(String version) {
		// Cleared first so a failed search never leaves an earlier match for installApk; the first
		// matching file wins, and files that are not readable packages give null info and are
		// skipped.
		apkFile = null;
		File[] files = Environment.getExternalStoragePublicDirectory(EvleTixApkUpdateDownLoad.DOWNLOAD_FOLDER_NAME)
				.listFiles();
		if (files != null && version != null) {
			for (File file : files) {
				PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getPath(), 0);
				if (info != null && version.equals(info.versionName)
						&& context.getPackageName().equals(info.packageName)) {
					apkFile = file;
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 安装 isApkDownloaded 找到的包；强制更新时旧版不能再用，关掉所有界面
	 */
	public void installApk(boolean force) {
		// Activities are finished only when a package was found, install reported true and the
		// update is forced.
		if (apkFile != null && EvleTixApkUpdateDownLoad.install(context, apkFile.getPath()) && force) {
			ActivityTracker.finishAll();
		}
	}

	/**
	 * 强制更新的提示不能取消，点取消即退出
	 */
	public void showUpdateDialog(String message, final boolean force, int okText,
			DialogInterface.OnClickListener okListener, int cancelText) {
		// setCancelable(!force) stops back presses and outside taps from closing a forced prompt,
		// so its buttons are the only way out.
		new AlertDialog.Builder(context).setTitle(R.string.check_update).setMessage(message).setCancelable(!force)
				.setPositiveButton(okText, okListener)
				.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (force) {
							ActivityTracker.finishAll();
						}
					}
				}).show();
	}

	public DialogInterface.OnClickListener createUpdateListener(final CheckVersionRsp data, final boolean force) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				download(data, false, force);
			}
		};
	}

	/**
	 * 下载新版安装包。设置了仅在 WiFi 下下载而现在不是 WiFi 时不下；silent 时不提示开始下载；
	 * 强制更新开始下载后关掉所有界面，装好新版再用
	 */
	public void download(CheckVersionRsp data, boolean silent, boolean force) {
		// Returns with a toast before any download when the Wi-Fi-only setting is on and Wi-Fi is
		// not the connected active network.
		if (AppConfig.isOnlyWifi() && !NetworkUtil.isWifiConnected(context)) {
			Toast.makeText(context, R.string.only_wifi_can_download, Toast.LENGTH_SHORT).show();
			return;
		}
		// The application context is passed so the download does not depend on this activity,
		// which a forced update finishes right after.
		new EvleTixApkUpdateDownLoad(context.getApplicationContext(), data.getUrl(),
				context.getString(R.string.app_name), data.getUpdateTips()).execute();
		if (!silent) {
			Toast.makeText(context, R.string.update_downloading, Toast.LENGTH_SHORT).show();
		}
		if (force) {
			ActivityTracker.finishAll();
		}
	}
}
