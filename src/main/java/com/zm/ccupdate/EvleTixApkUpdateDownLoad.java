/*
 * Downloads an APK through the system DownloadManager into a folder under external storage and
 * installs it once the download finishes. execute first checks that the system download provider
 * is enabled. If it is, execute cancels any earlier download whose id was saved in preferences,
 * enqueues a new request, stores the new id under APK_DOWNLOAD_ID and registers a
 * CompleteReceiver. The receiver compares each completion broadcast with the saved id, unregisters
 * itself, checks the result through queryDownloadStatus, and on success clears the saved id and
 * calls install. If the provider is disabled, a dialog offers to open its settings page instead.
 */
package com.zm.ccupdate;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

public class EvleTixApkUpdateDownLoad {
    
    /**
     * Folder under the external storage root. execute builds the download destination from it and
     * the receiver builds the install path from it, so both must use the same name.
     */
    public static final String DOWNLOAD_FOLDER_NAME = "zupdate";
    /**
     * Preferences key for the id of the current download. The receiver acts only on a broadcast
     * whose id equals the value stored here.
     */
    public static final String APK_DOWNLOAD_ID = "apkDownloadId";

    private Context context;
    private String url;
    private String notificationTitle;
    private String notificationDescription;
    private String apkName;

    private DownloadManager downloadManager;
    /**
     * Created and registered lazily in execute and set back to null in onReceive after the
     * matching download completes, so a non-null value means a receiver is registered.
     */
    private CompleteReceiver completeReceiver;
    
    /**
     * @param context
     * @param url                 下载的APK链接
     * @param notificationTitle   下载通知的标题
     * @param notificationMessage 下载通知栏的描述信息
     */
    public EvleTixApkUpdateDownLoad(Context context, String url, String notificationTitle,
            String notificationMessage) {
        this.context = context;
        this.url = url;
        this.notificationTitle = notificationTitle;
        this.notificationDescription = notificationMessage;
        // The file name comes from the URL. It names the destination file in execute and is used
        // again to rebuild the path handed to install.
        this.apkName = ZUpdateUtils.parseFilename(this.url);
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * 安装
     *
     * @param context
     * @return
     */
    public static boolean install(Context context, String _file) {
        // Returns true only when an install intent was started. A missing, empty or non-regular
        // file gives false.
        boolean mPureInstall = false;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File f = new File(_file);
        // File.length returns 0 for a file that does not exist, so the first test already rejects
        // a missing file.
        if (f.length() > 0 && f.exists() && f.isFile()) {
            if (Build.VERSION.SDK_INT >= 24) {
                Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);
                // 给目标应用一个临时授权
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.parse("file://" + _file),
                        "application/vnd.android.package-archive");
            }
            // NEW_TASK is required because the context passed in need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            mPureInstall = true;
        }
        return mPureInstall;
    }
    
    /**
     * 查询下载状态
     *
     * @param downloadId
     * @return
     */
    @SuppressLint("NewApi")
    public static int queryDownloadStatus(DownloadManager downloadManager, long downloadId) {
        // Stays -1 when no row exists for the id. Otherwise it holds a DownloadManager STATUS_*
        // value such as STATUS_SUCCESSFUL.
        int result = -1;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } finally {
            // Closing in finally releases the cursor even if reading the status column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 开始执行下载
     */
    @SuppressLint("NewApi")
    public void execute() {
        PackageManager packageManager = context.getPackageManager();
        int state =
                packageManager.getApplicationEnabledSetting("com.android.providers.downloads");
        //判断下载管理器是否已经被禁用，state状态值为2（COMPONENT_ENABLED_STATE_DISABLED）
        //3（COMPONENT_ENABLED_STATE_DISABLED_USER）
        //4（COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED）
        //时为被禁用状态
        if (state != 2 && state != 3 && state != 4) {
            //移除之前的下载任务，并清除保存的下载id
            long id = ZUpdatePreferencesUtils.getLong(context, APK_DOWNLOAD_ID);
            // DownloadManager.remove cancels the older download and deletes any file it wrote, so
            // at most one download is tracked at a time.
            if (id != -1) {
                downloadManager.remove(id);
                ZUpdatePreferencesUtils.removeSharedPreferenceByKey(context,
                        APK_DOWNLOAD_ID);
            }
            DownloadManager.Request request =
                    new DownloadManager.Request(Uri.parse(url));
            request.setTitle(notificationTitle);
            request.setDescription(notificationDescription);
            // The download may run over Wi-Fi or mobile data.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            //下载时及下载完成后在通知栏显示
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            //不在系统下载界面中显示
            request.setVisibleInDownloadsUi(false);
            //在外部存储根目录下建立zupdate文件夹存放apk
            File externalPublicDirectory = Environment.getExternalStoragePublicDirectory(DOWNLOAD_FOLDER_NAME);
            // Creates the folder when it is absent, before the destination URI inside it is set.
            if (!externalPublicDirectory.exists() || !externalPublicDirectory.isDirectory()) {
                externalPublicDirectory.mkdirs();
            }
            request.setDestinationUri(Uri.fromFile(new File(externalPublicDirectory, apkName)));
            //设置文件类型
            String extensionFromMimeType = MimeTypeMap.getFileExtensionFromUrl(url);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionFromMimeType);
            request.setMimeType(mimeType);
            //将下载请求放入队列
            id = downloadManager.enqueue(request);
            //保存下载id
            ZUpdatePreferencesUtils.putLong(context, APK_DOWNLOAD_ID, id);
            // The receiver is registered once per instance. A second execute reuses it, and it
            // then reacts only to the id saved most recently.
            if (completeReceiver == null) {
                completeReceiver = new CompleteReceiver();
                context.registerReceiver(completeReceiver,
                        new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        } else {
            // Shown when the download provider is disabled. The context must be able to host a
            // dialog, such as an Activity.
            new AlertDialog.Builder(context)
                    .setTitle("温馨提示")
                    .setMessage("系统下载管理器被禁止，需手动打开")
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Tries the download provider's own details page first and
                                    // falls back to the general application list when no activity
                                    // handles that intent.
                                    try {
                                        //打开下载管理器的应用程序详情界面
                                        Intent intents = new Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intents.setData(Uri.parse("package:com.android.providers.downloads"));
                                        context.startActivity(intents);
                                    } catch (ActivityNotFoundException e) {
                                        //打开应用程序管理界面
                                        Intent intents = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                        context.startActivity(intents);
                                    }
                                }
                            })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }
    }
    
    /**
     * 下载完成后自动安装
     */
    class CompleteReceiver extends BroadcastReceiver {
        /**
         * Broadcasts for ids other than the saved one are ignored, so other downloads do not
         * trigger an install.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //判断是否下载完成的广播
            long completeDownLoadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            //获取下载的文件id
            long saveDownloadId =
                    ZUpdatePreferencesUtils.getLong(context, APK_DOWNLOAD_ID);
            if (completeDownLoadId == saveDownloadId) {
                // Unregisters on the first matching broadcast even when the download failed.
                // Nulling the field lets the next execute register a fresh receiver.
                context.unregisterReceiver(this);
                completeReceiver = null;
                // The saved id is cleared only on success. After a failure the next execute finds
                // it and removes that download first.
                if (queryDownloadStatus(downloadManager, saveDownloadId) == DownloadManager.STATUS_SUCCESSFUL) {
                    //自动安装apk
                    ZUpdatePreferencesUtils.removeSharedPreferenceByKey(context,
                            APK_DOWNLOAD_ID);
                    // The path is rebuilt from the storage root, the folder name and apkName, for
                    // example <root>/zupdate/app.apk.
                    install(context,
                            Environment.getExternalStorageDirectory().getAbsolutePath()
                                    + File.separator + DOWNLOAD_FOLDER_NAME
                                    + File.separator + apkName);
                }
            }
        }
    }
}
