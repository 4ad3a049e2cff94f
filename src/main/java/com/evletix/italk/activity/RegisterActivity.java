/*
 * Runs the phone-number sign-up screen: it sends a request for a verification code, then checks
 * the form and posts a protobuf registration request to the server. A click on the code button
 * starts a request through LoginApi, and its start callback begins a once-a-second countdown on
 * the button, driven by ActivityHandler through the shared countdown field. A click on the
 * register button checks each field in turn, stopping at the first bad one, then sends the request
 * with a RegisterCallback. On success, the callback stores the account in UserSession and closes
 * the screen. onDestroy cancels both requests and the pending countdown ticks.
 */
package com.evletix.italk.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.BytesRequest;
import com.litesuits.http.request.content.ByteArrayBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import proto.ItalkProtos;
import com.evletix.italk.net.HttpExecutor;
import com.evletix.italk.http.LoginApi;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.ActivityTracker;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.PasswordEncoder;
import com.evletix.italk.util.PhoneValidator;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.view.LengthLimitWatcher;
import com.evletix.italk.view.InputFilterWatcher;
import com.elnolin.italk.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag passed to LogUtil for every log line written by this screen and its callback.
     */
    private static final String logTag = RegisterActivity.class.getName();
    private EditText numberInput;
    private EditText verifyCodeInput;
    private EditText nicknameInput;
    private EditText passwordInput;
    private EditText passwordConfirmInput;
    private Button registerButton;
    /**
     * Package-private so ActivityHandler can update its label and enabled state from the countdown
     * ticks.
     */
    Button getCodeButton;
    /**
     * Seconds left before a new code may be requested; set to 60 when a code request starts and
     * lowered by one on each handler tick.
     */
    int countdown;
    /**
     * Held so onDestroy can cancel a code request still in flight.
     */
    private BytesRequest codeRequest;
    /**
     * Held so a second register click can cancel the earlier request, and so onDestroy can cancel
     * it.
     */
    private BytesRequest registerRequest;
    /**
     * Message 0 on this handler drives the countdown; the handler holds the activity only weakly.
     */
    ActivityHandler handler = new ActivityHandler(this);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_register;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Asks the server to send a verification code to the typed number; the whole branch is
            // wrapped so any exception is only printed.
            case R.id.btn_get_verify_code: {
                try {
                    String number = numberInput.getText().toString();
                    // An empty or invalid number shows a hint and is nulled, so the request below
                    // is skipped.
                    if (TextUtils.isEmpty(number) || !PhoneValidator.isValid(number)) {
                        this.showToast(R.string.phone_tip);
                        number = null;
                    }
                    if (!TextUtils.isEmpty(number)) {
                        // The second argument is passed as 0 for this sign-up flow, and the
                        // returned request is kept for cancelling.
                        codeRequest = LoginApi.requestVerifyCode(number, 0, new HttpListener<byte[]>() {

                            @Override
                            public final void onStart(AbstractRequest<byte[]> request) {
                                // Starts the button countdown; message 0 then schedules itself
                                // each second until countdown reaches 0.
                                handler.sendEmptyMessage(0);
                                getCodeButton.setEnabled(false);
                                // 需要60秒后才可以重新发送
                                countdown = 60;
                                super.onStart(request);
                            }


                            @Override
                            public final void onSuccess(byte[] resultData, Response<byte[]> response) {
                                // An empty body is ignored, so no toast appears and the countdown
                                // keeps running.
                                if (resultData.length > 0) {
                                    try {
                                        ItalkProtos.VerifyCodeResponse verifyCodeResponse = ItalkProtos.VerifyCodeResponse.parseFrom(resultData);
                                        // A result of zero or less counts as failure; failure
                                        // stops the ticks and re-enables the button at once, so
                                        // the user can retry without waiting out the 60 seconds.
                                        if (verifyCodeResponse == null || verifyCodeResponse.getResult() <= 0) {
                                            Integer result = null;
                                            String msg = null;
                                            if (verifyCodeResponse != null) {
                                                result = verifyCodeResponse.getResult();
                                                msg = verifyCodeResponse.getMsg();
                                            }
                                            // Debug builds show the raw result and message; other
                                            // builds show the server message only when it is not
                                            // empty, else the plain failure text.
                                            if (AppConfig.isDebug()) {
                                                showToast(null, getResources().getString(R.string.get_code_fail) + "[result=" + result + ", msg=" + msg + "]");
                                            } else if (!StringUtil.isEmpty(msg)) {
                                                showToast(null, getResources().getString(R.string.get_code_fail) + "["+msg+"]" );
                                            } else {
                                                showToast(R.string.get_code_fail);
                                            }
                                            handler.removeMessages(0);
                                            getCodeButton.setText(R.string.get_verify_code_again);
                                            getCodeButton.setEnabled(true);
                                        } else {
                                            showToast(R.string.get_code_success);
                                        }
                                    } catch (InvalidProtocolBufferException e1) {
                                        e1.printStackTrace();
                                        showToast(R.string.get_code_fail);
                                        handler.removeMessages(0);
                                        getCodeButton.setText(R.string.get_verify_code_again);
                                        getCodeButton.setEnabled(true);
                                    }
                                }
                                super.onSuccess(resultData, response);
                            }

                            @Override
                            public final void onFailure(HttpException e, Response<byte[]> response) {
                                // A network or HTTP error undoes the countdown in the same way as
                                // a failed result.
                                showToast(R.string.get_code_fail);
                                handler.removeMessages(0);
                                getCodeButton.setText(R.string.get_verify_code_again);
                                getCodeButton.setEnabled(true);
                                super.onFailure(e, response);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            // Each check below marks the first failing field with a red error and returns, so at
            // most one error is shown per click.
            case R.id.btn_register: {
                // 检查电话号码的输入
                String number = numberInput.getText().toString();
                if (!PhoneValidator.isValid(number)) {
                    String tips = getResources().getString(R.string.phone_tip);
                    numberInput.setError(Html.fromHtml("<font color='red'>" + tips + "</font>"));
                    return;
                }

                // 验证码输入
                String verifyCode = verifyCodeInput.getText().toString();
                if (TextUtils.isEmpty(verifyCode)) {
                    String tips = getResources().getString(R.string.code_tip);
                    verifyCodeInput.setError(Html.fromHtml("<font color='red'>" + tips + "</font>"));
                    return;
                }

                String nickname = nicknameInput.getText().toString();
                if (TextUtils.isEmpty(nickname)) {
                    String tips = getResources().getString(R.string.nickname_null_tip);
                    nicknameInput.setError(Html.fromHtml("<font color='red'>" + tips + "</font>"));
                    return;
                } else {
                    // Line breaks and tabs are stripped after the empty check, so "Tom\n" is sent
                    // as "Tom".
                    nickname = nickname.replace("\n", "").replace("\r", "").replace("\t", "");
                }

                String password = passwordInput.getText().toString();
                // 密码输入
                if (TextUtils.isEmpty(password)) {
                    String tips = getResources().getString(R.string.psd_tip);
                    passwordInput.setError(Html.fromHtml("<font color='red'>" + tips + "</font>"));
                    return;
                }
                // Accepts 6 to 16 characters drawn from letters, digits and @ ! # $ % ^ & * . ~;
                // for example "abc12" fails on length, "abc 123" fails on the space, and "abc123"
                // passes.
                String mPsdFromat = "^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,16}$";
                if (!Pattern.matches(mPsdFromat, password)) {
                    String tips = getResources().getString(R.string.character_tip);
                    passwordInput.setError(Html.fromHtml("<font color='red'>" + tips + "</font>"));
                    return;
                }

                // 重复密码输入
                if (!password.equals(passwordConfirmInput.getText().toString())) {
                    String tips = getResources().getString(R.string.password_err);
                    passwordConfirmInput.setError(Html.fromHtml("<font color='red'>" + tips + "</font>"));
                    return;
                }

                LogUtil.log(logTag, "register(): number=" + number);
                // 发送请求
                try {
                    // Cancels any register request still running, so only the latest click's
                    // callback can act.
                    if (registerRequest != null) {
                        registerRequest.cancel();
                    }
                    // The password is encoded once; the same encoded value goes into the request
                    // body and, on success, into UserSession through the callback.
                    String passwordEncoded = PasswordEncoder.encode(password);
                    RegisterCallback callback = new RegisterCallback(nickname, number, passwordEncoded);

                    // The local builder has the same name as the field; the field is set through
                    // this.registerRequest further down.
                    ItalkProtos.RegisterRequest.Builder registerRequest = ItalkProtos.RegisterRequest.newBuilder()
                            .setPhoneNumber(number)
                            .setNickname(nickname)
                            .setPassword(passwordEncoded)
                            .setVerifyCode(verifyCode)
                            .setType(0)
                            .setOsVersion(Build.VERSION.RELEASE);

                    ItalkProtos.RegisterRequest registerProto = registerRequest.build();
                    // 提交
                    LinkedHashMap headers = LoginApi.buildHeaders("italk.req_phoneregister");
                    BytesRequest registerReq;
                    // Registration posts to the login path on port 8001 of the configured host,
                    // and the body is the serialized RegisterRequest.
                    registerReq = new BytesRequest("http://" + AppConfig.serverHost + ":8001/app/login");
                    registerReq.setMethod(HttpMethods.Post);
                    registerReq.setHeaders(headers);
                    registerReq.setHttpBody(new ByteArrayBody(registerProto.toByteArray()));
                    registerReq.setHttpListener(callback);
                    HttpExecutor.getInstance().executeAsync(registerReq);
                    // Stored only after executeAsync returns, so an exception thrown while
                    // building the request leaves the earlier reference in place.
                    this.registerRequest = registerReq;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Carries the submitted nickname, number and encoded password, so a successful reply can save
     * them without reading the form again.
     */
    private final class RegisterCallback extends HttpListener<byte[]> {

        private String phoneNumber;
        private String password;
        private String nickname;

        public RegisterCallback(String nickname, String phoneNumber, String password) {
            this.phoneNumber = phoneNumber;
            this.password = password;
            this.nickname = nickname;
        }


        @Override
        public final void onStart(AbstractRequest<byte[]> res) {
            // The progress dialog shown here is hidden in onEnd, and also in onSuccess.
            showProgressDialog();
            super.onStart(res);
        }


        @Override
        public final void onSuccess(byte[] resultData, Response<byte[]> response) {
            hideProgressDialog();
            if (resultData.length > 0) {
                try {
                    ItalkProtos.RegisterResponse registerResponse = ItalkProtos.RegisterResponse.parseFrom(resultData);
                    // A result greater than zero means success; the session is saved before
                    // finish() so later screens can read the new account.
                    if (registerResponse != null
                            && registerResponse.getResult() > 0) { // 注册成功
                        // 保存到session中
                        UserSession session = UserSession.getInstance();
                        session.account = phoneNumber;
                        session.password = password;
                        session.nickname = nickname;
                        session.save();
                        showToast(R.string.register_success);
                        finish();
                    } else {
                        Integer result = null;
                        String msg = null;
                        if (registerResponse != null) {
                            result = registerResponse.getResult();
                            msg = registerResponse.getMsg();
                        }
                        // Error reporting follows the same debug, message and plain order as the
                        // code request.
                        if (AppConfig.isDebug()) {
                            showToast(null, getResources().getString(R.string.register_fail) + "[result=" + result + ", msg=" + msg + "]");
                        } else if (!StringUtil.isEmpty(msg)) {
                            showToast(null, getResources().getString(R.string.register_fail) + "["+msg+"]");
                        } else {
                            showToast(R.string.register_fail);
                        }
                        LogUtil.log(logTag, "register fail");
                    }
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                    LogUtil.log(logTag, "register fail");
                    showToast(R.string.register_fail);
                }
            }
            super.onSuccess(resultData, response);
        }

        @Override
        public final void onFailure(HttpException e, Response<byte[]> response) {
            LogUtil.log(logTag, "register fail");
            showToast(R.string.register_fail);
            // In debug builds a failed request still opens MainActivity with CLEAR_TOP and then
            // finishes every tracked activity.
            if (AppConfig.isDebug()) {
                Intent i = new Intent(RegisterActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                ActivityTracker.finishAll();
            }
            super.onFailure(e, response);
        }

        @Override
        public final void onEnd(Response<byte[]> httpResponse) {
            // Hides the dialog on the path that ends through this method, whether the request
            // succeeded or failed.
            hideProgressDialog();
            super.onEnd(httpResponse);
        }
    }

    /**
     * Static, and holding the activity only through a WeakReference, so the delayed countdown
     * messages do not keep a closed screen alive.
     */
    static final class ActivityHandler extends Handler {

        WeakReference<RegisterActivity> activityRef;

        ActivityHandler(RegisterActivity activity) {
            super();
            this.activityRef = new WeakReference<RegisterActivity>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {
            // When the activity has been collected the tick does nothing and schedules no further
            // message, so the countdown ends there.
            RegisterActivity activity = activityRef.get();
            switch (msg.what) {
                case 0: {
                    if (activity != null) {
                        // 更新按钮提示
                        String title = activity.getResources().getString(R.string.get_verify_code_again);
                        // The label shows the current count before it is lowered, so a countdown
                        // set to 60 displays 60 down to 0 over about 60 seconds.
                        activity.getCodeButton.setText(title + "(" + activity.countdown + ")");
                        if (activity.countdown > 0) {
                            // 1000ms = 1s后再次更新
                            activity.handler.sendEmptyMessageDelayed(0, 1000);
                            // The next tick is queued before the decrement, but it runs a second
                            // later, so it reads the lowered value.
                            activity.countdown--;
                        } else {
                            // At 0 the number is dropped from the label and the button is enabled
                            // again.
                            activity.getCodeButton.setText(R.string.get_verify_code_again);
                            activity.getCodeButton.setEnabled(true);
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBar(R.string.register);
        // 手机号码输入
        this.numberInput = (EditText) this.findViewById(R.id.et_number);
        // 验证码输入
        this.verifyCodeInput = (EditText) this.findViewById(R.id.et_verify_code);
        // 获取验证码
        this.getCodeButton = (Button) this.findViewById(R.id.btn_get_verify_code);

        // 昵称
        this.nicknameInput = (EditText) this.findViewById(R.id.et_nickname);
        // The nickname is limited to the nick_name_limit integer resource and filtered by
        // InputFilterWatcher with the setting 255.
        nicknameInput.addTextChangedListener(new LengthLimitWatcher(nicknameInput, new InputFilterWatcher(nicknameInput, null, 255), getResources().getInteger(R.integer.nick_name_limit)));

        // 密码输入
        this.passwordInput = (EditText) this.findViewById(R.id.et_password);
        // Both password fields use the same filter setting, so the two entries are filtered alike
        // and can be compared directly.
        passwordInput.addTextChangedListener(new InputFilterWatcher(passwordInput, null, 7));

        this.passwordConfirmInput = (EditText) this.findViewById(R.id.et_password2);
        passwordConfirmInput.addTextChangedListener(new InputFilterWatcher(passwordConfirmInput, null, 7));
        // 注册按钮
        this.registerButton = (Button) this.findViewById(R.id.btn_register);

        // 设置按钮事件
        this.getCodeButton.setOnClickListener(this);
        // Both buttons go to onClick, which tells them apart by view id.
        this.registerButton.setOnClickListener(this);
        // 默认定位号码上
        this.numberInput.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Cancels any request still running and removes the pending countdown tick, so no callback
        // or tick works on the destroyed screen.
        if (registerRequest != null) {
            registerRequest.cancel();
        }
        if (codeRequest != null) {
            codeRequest.cancel();
        }
        handler.removeMessages(0);
        super.onDestroy();
    }
}
