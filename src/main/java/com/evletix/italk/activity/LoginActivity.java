/*
 * Runs the phone-number login screen. A tap on the login button checks the number and password
 * format, encodes the password and starts one request through LoginApi, with a LoginCallback that
 * saves the session and opens MainActivity when the response code is positive. The single
 * loginRequest field holds the request in flight, so a new tap or onDestroy cancels it first.
 * Typing a valid number loads that number's saved head image from its own preference store. On
 * first window focus, a version-check result passed in the intent extra "data" may trigger an
 * install, an update dialog or a download.
 */
package com.evletix.italk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.BytesRequest;
import com.litesuits.http.response.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.FWApplication;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.api.CheckVersionRsp;
import com.evletix.italk.http.LoginApi;
import com.evletix.italk.socket.ConnectionState;
import com.evletix.italk.util.ActivityTracker;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.AppUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.utils.NetworkUtil;
import com.evletix.italk.util.PasswordEncoder;
import com.evletix.italk.util.PhoneValidator;
import com.evletix.italk.util.PreferenceHelper;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.utils.VersionUpdateDialog;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.InputFilterWatcher;
import com.elnolin.italk.R;

import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

import protocol.Messages.LoginResponse;

/**
 * Handles clicks on the login, register and forget-password views itself, so each view is routed
 * by id in onClick.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final String LOG_TAG = LoginActivity.class.getName();

    EditText numberInput;
    ImageView headImage;

    private EditText passwordInput;
    /**
     * Holds the request in flight, or null before the first login attempt; only one is kept at a
     * time.
     */
    private BytesRequest loginRequest;

    /**
     * Stays true until the window first gains focus, so the version-check handling runs at most
     * once per instance.
     */
    private boolean firstFocus = true;

    /**
     * Passes the typed number on only when it is valid, so the next screen gets no "number" extra
     * for empty or malformed input.
     */
    private void startActivityWithNumber(final Class classType) {
        Intent i = new Intent(this, classType);
        String number = numberInput.getText().toString();
        if (!TextUtils.isEmpty(number) && PhoneValidator.isValid(number)) {
            i.putExtra("number", number);
        }
        startActivity(i);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.btn_login:
            String number = numberInput.getText().toString();
            // Each failed check sets an error on the field at fault and returns before any request
            // is made; the number is checked before the password.
            if (!PhoneValidator.isValid(number)) {
                String tip = this.getResources().getString(R.string.phone_tip);
                numberInput.setError(Html.fromHtml("<font color='red'>" + tip + "</font>"));
                return;
            } else {
                String password = passwordInput.getText().toString();
                if (TextUtils.isEmpty(password)) {
                    String tip = this.getResources().getString(R.string.password_tip);
                    passwordInput.setError(Html.fromHtml("<font color='red'>" + tip + "</font>"));
                    return;
                } else {
                    // Accepts 6 to 16 characters drawn only from letters, digits and the listed
                    // symbols, so "abc12" (five characters) or any password with a space is
                    // rejected.
                    if (Pattern.matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,16}$", password) == false) {
                        String tip = this.getResources().getString(R.string.psdErr_tip);
                        passwordInput
                                .setError(Html.fromHtml("<font color='red'>" + tip + "</font>"));
                        return;
                    }
                }
                Log.i(LOG_TAG, "login(): number=" + number);
                try {
                    // Cancels the earlier request so repeated taps leave only the newest callback
                    // active.
                    if (loginRequest != null) {
                        loginRequest.cancel();
                    }
                    // The callback gets the encoded form, not the typed text, so that is what
                    // later goes into the session.
                    String psdEncode = PasswordEncoder.encode(password);
                    loginRequest =
                            LoginApi.login(number, psdEncode,
                                    AppUtil.getAppVersion(LoginActivity.this), new LoginCallback(number,
                                            psdEncode));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            break;

        case R.id.tv_register:
            startActivityWithNumber(RegisterActivity.class);
            break;

        case R.id.tv_forget_password:
            startActivityWithNumber(ModifyPasswordActivity.class);
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.i("TAG", "LoginActivity Create");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        headImage = (ImageView) findViewById(R.id.iv_head);
        numberInput = (EditText) findViewById(R.id.et_number);
        passwordInput = (EditText) findViewById(R.id.et_password);
        // Watches the password field with the shared input filter as the user types.
        passwordInput.addTextChangedListener(new InputFilterWatcher(passwordInput, null, 7));
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.tv_forget_password).setOnClickListener(this);
        findViewById(R.id.tv_register).setOnClickListener(this);

        // Shows the stored head image of the typed number
        numberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String number = numberInput.getText().toString();
                // Looks up the image only for a valid number; the store is named "u" plus the
                // trimmed number, so each account has its own "headurl" entry, and a null url is
                // passed straight to the image loader.
                if (PhoneValidator.isValid(number)) {
                    PreferenceHelper helper =
                            PreferenceHelper.getInstance(LoginActivity.this, "u"
                                    + number.trim());
                    String headUrl = helper.getString("headurl", null);
                    ImageLoader.getInstance().displayImage(headUrl, headImage, ImageOptions.getDisplayOptions());

                }

            }
        });

        // Prefills the last session account only if its trimmed length is at most 11, and puts the
        // cursor at its end; setting the text also fires the watcher above, which loads the head
        // image.
        String phoneNumber = UserSession.getInstance().account;
        if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.trim().length() <= 11) {
            numberInput.setText(phoneNumber);
            numberInput.setSelection(phoneNumber.length());
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels a request still in flight so its callback does not touch a destroyed activity.
        if (loginRequest != null) {
            loginRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected boolean onProgressDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // The back key only closes the progress dialog; it does not cancel loginRequest, so a late
        // response is still handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            return true;
        }
        return super.onProgressDialogKey(dialog, keyCode, event);
    }

    /**
     * Inner class so it can reach the activity's dialog, toast and navigation helpers; it keeps
     * the number and encoded password of its own attempt.
     */
    private final class LoginCallback extends HttpListener<byte[]> {

        private String phoneNumber;

        private String password;

        public LoginCallback(final String phoneNumber, final String password) {
            this.phoneNumber = phoneNumber;
            this.password = password;
        }

        @Override
        public void onEnd(final Response<byte[]> httpResponse) {
            // Hides the progress dialog opened in onStart.
            hideProgressDialog();
            super.onEnd(httpResponse);
        }

        @Override
        public void onFailure(final HttpException e, final Response<byte[]> response) {
            Log.i(LOG_TAG, "login fail");
            hideProgressDialog();
            showToast(R.string.login_fail);
            if (AppConfig.isDebug()) {
                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.setAction("huawei.intent.action.HSM_PROTECTED_APPS");
                startActivity(i);
                ActivityTracker.getInstance();
                ActivityTracker.finishAll();

            }
            super.onFailure(e, response);
        }

        @Override
        public void onStart(final AbstractRequest<byte[]> request) {
            showProgressDialog(true);
            super.onStart(request);
        }

        @Override
        public void onSuccess(final byte[] t, final Response<byte[]> response) {
            // An empty body is neither parsed nor reported; control goes straight to the
            // superclass call at the end.
            byte[] body = (byte[]) t;
            if (body.length > 0) {
                LoginResponse rsp = null;
                try {
                    rsp = LoginResponse.parseFrom(body);
                    // A positive code means success; zero, a negative code or an unparsable body
                    // is treated as a failed login.
                    if (rsp != null && rsp.getCode() > 0) {
                        UserSession session = UserSession.getInstance();
                        session.account = phoneNumber;
                        session.password = password;
                        // Account and encoded password are set before update(rsp) and save(), so
                        // the saved session holds both along with the response data.
                        session.update(rsp).save();
                        LogUtil.log("italk", "login onSuccess");
                        // Marks the connection state as logged in before MainActivity starts.
                        ConnectionState.getInstance().loggedIn = true;
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        // Starts MainActivity and then finishes every tracked activity, this one
                        // included, so back cannot return to the login screen.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.setAction("huawei.intent.action.HSM_PROTECTED_APPS");
                        startActivity(i);
                        ActivityTracker.getInstance();
                        ActivityTracker.finishAll();
                    } else {
                        hideProgressDialog();
                        String msg = null;
                        // Stays null when rsp is null, so the debug toast can print "code=null".
                        Integer code = null;
                        if (rsp != null) {
                            code = rsp.getCode();
                            msg = rsp.getMsg();
                        }
                        // Debug builds show both code and message; otherwise the server message is
                        // added only when non-empty, else just the plain failure text.
                        if (true == AppConfig.isDebug()) {
                            showToast(null, getResources().getString(R.string.login_fail)
                                    + "[code=" + code + ", msg=" + msg + "]");
                        } else {

                            if (!StringUtil.isEmpty(msg)) {
                                showToast(null, getResources().getString(R.string.login_fail) + "["
                                        + msg + "]");
                            } else {
                                showToast(R.string.login_fail);
                            }

                        }

                        Log.i(LOG_TAG, "login fail");
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    showToast(R.string.login_fail);
                }
            }

            super.onSuccess(body, response);
        }
    }

    /** Called when the window focus changes. */
    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        // Clears the flag at once, so later focus changes skip this block even when the intent has
        // no data.
        if (hasFocus && firstFocus) {
            firstFocus = false;
            Intent intent = getIntent();
            if (intent != null) {
                // Expects a CheckVersionRsp under "data"; a missing extra or a null result means
                // no version handling.
                CheckVersionRsp data = (CheckVersionRsp) intent.getSerializableExtra("data");
                if (data != null && data.getResult() != null) {
                    VersionUpdateDialog checkVersion = new VersionUpdateDialog(this);
                    if (data != null && data.getResult() != null) {
                        // A result of 0 does nothing, 1 and 2 have their own branches below, and
                        // any other value is ignored.
                        if (!data.getResult().equals(0)) {
                            if (data.getResult().equals(1)) {
                                // For result 1 an already downloaded apk is installed with false;
                                // otherwise a mobile connection gets a dialog whose tips end with
                                // the data-use text, and Wi-Fi starts the download directly.
                                if (checkVersion.isApkDownloaded(data.getVersion())) {
                                    checkVersion.installApk(false);
                                } else if (NetworkUtil.isMobileConnected(FWApplication.getInstance())) {
                                    checkVersion.showUpdateDialog(data.getUpdateTips()
                                            + checkVersion.context.getText(R.string.maybe_cosume_flow),
                                            false, R.string.ok, checkVersion.createUpdateListener(data, false),
                                            R.string.no_update);
                                } else if (NetworkUtil.isWifiConnected(FWApplication.getInstance())) {
                                    checkVersion.download(data, true, false);
                                }
                            } else if (data.getResult().equals(2)) {
                                // For result 2 the same steps pass true instead of false, and the
                                // dialog is shown whatever the network type.
                                if (checkVersion.isApkDownloaded(data.getVersion())) {
                                    checkVersion.installApk(true);
                                } else {
                                    checkVersion.showUpdateDialog(data.getUpdateTips(), true, R.string.ok,
                                            checkVersion.createUpdateListener(data, true), R.string.no_update);
                                }
                            }
                        }
                    } else {
                        Log.e(VersionUpdateDialog.TAG, String.valueOf(data));
                    }
                }

            }
        }
    }
}
