/*
 * Asks the update service whether a newer build exists and reacts in the UI. init posts the app
 * id, the key and the local version code and name as JSON to the check_version endpoint on port
 * 9000 of AppConfig.serverHost, without blocking. The success callback hands the parsed reply to
 * offer. offer either stays quiet, shows a toast, installs a package that is already downloaded,
 * or opens the update dialog. The manual flag decides whether the quiet outcomes (already up to
 * date, request failed) are shown to the user.
 */
package com.zm.ccupdate;

import android.app.Activity;
import android.widget.Toast;

import com.evletix.italk.data.api.CheckVersionRsp;
import com.evletix.italk.data.request.JsonBody;
import com.evletix.italk.data.request.JsonRequest;
import com.evletix.italk.data.request.RequestParams;
import com.evletix.italk.net.HttpExecutor;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.AppUtil;
import com.evletix.italk.utils.VersionUpdateDialog;
import com.elnolin.italk.R;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;

import java.util.LinkedHashMap;

/**
 * 应用更新检查：把本应用的版本报给更新服务，有新版时提示下载，已下载的直接安装。
 * 结果 0 不需更新，1 有新版，2 须强制更新
 */
public class EvleTixUpdateHelper {
    private final Activity activity;

    private EvleTixUpdateHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call builds a new helper bound to the given activity; nothing is shared between calls.
     */
    public static EvleTixUpdateHelper getInstance(Activity activity) {
        return new EvleTixUpdateHelper(activity);
    }

    /**
     * @param autoCheck 立即检查
     * @param manual    用户手动检查：没有新版或检查失败时也提示
     */
    public void init(int appId, String appKey, boolean autoCheck, final boolean manual) {
        // With autoCheck false, init returns at once and sends nothing.
        if (!autoCheck) {
            return;
        }
        // LinkedHashMap keeps insertion order, so the JSON fields go out in the order they are put
        // here.
        LinkedHashMap<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("appid", appId);
        body.put("appkey", appKey);
        body.put("version_code", AppUtil.getVersionCode(activity));
        body.put("version_name", AppUtil.getVersionName(activity));
        JsonRequest<CheckVersionRsp> request = new JsonRequest<CheckVersionRsp>(
                "http://" + AppConfig.serverHost + ":9000/app_manage/check_version", CheckVersionRsp.class)
                .setMethod(HttpMethods.Post).setHeaders(RequestParams.createHeaders()).setHttpBody(new JsonBody(body))
                .setHttpListener(new HttpListener<CheckVersionRsp>() {
                    @Override
                    public void onSuccess(CheckVersionRsp data, Response<CheckVersionRsp> response) {
                        offer(data, manual);
                    }

                    @Override
                    public void onFailure(HttpException e, Response<CheckVersionRsp> response) {
                        if (manual) {
                            Toast.makeText(activity, R.string.check_update_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        HttpExecutor.getInstance().executeAsync(request);
    }

    private void offer(CheckVersionRsp data, boolean manual) {
        // The reply arrives asynchronously; if the activity is already finishing, no toast or
        // dialog is attached to it.
        if (activity.isFinishing()) {
            return;
        }
        // A null reply, a null result and 0 all count as "no update".
        if (data == null || data.getResult() == null || data.getResult() == 0) {
            if (manual) {
                Toast.makeText(activity, R.string.is_newest, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // Only result 2 forces the update; any other non-zero value, such as 1, offers an optional
        // one.
        boolean force = data.getResult() == 2;
        VersionUpdateDialog dialog = new VersionUpdateDialog(activity);
        // When the package for the reply's version is already downloaded, the dialog is skipped
        // and installation starts directly.
        if (dialog.isApkDownloaded(data.getVersion())) {
            dialog.installApk(force);
        } else {
            dialog.showUpdateDialog(data.getUpdateTips(), force, R.string.ok, dialog.createUpdateListener(data, force),
                    R.string.no_update);
        }
    }
}
