/*
 * Lets the user reset a password by phone number, SMS verification code and a new password typed
 * twice. The get-code button sends a code request, and on a positive result starts a 60-second
 * countdown that CountdownHandler runs on the shared countdownSeconds field. The modify button
 * checks the fields in order, encodes the password and posts a protobuf reset request.
 * ResetPasswordListener handles the reply and, on success, stores the account and encoded password
 * in UserSession and closes the screen. The request in flight is kept in pendingRequest, and it
 * and any queued countdown messages are cancelled in onDestroy.
 */
package com.evletix.italk.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import proto.ItalkProtos;

import com.google.protobuf.InvalidProtocolBufferException;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.BytesRequest;
import com.litesuits.http.request.content.ByteArrayBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.italk.net.HttpExecutor;
import com.evletix.italk.http.LoginApi;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.PasswordEncoder;
import com.evletix.italk.util.PhoneValidator;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.view.InputFilterWatcher;
import com.elnolin.italk.R;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener
{
  private static final String       TAG              = ModifyPasswordActivity.class.getName();

  private EditText                  phoneField;
  private EditText                  verifyCodeField;
  private EditText                  passwordField;
  private EditText                  confirmPasswordField;
  private Button                    getCodeButton;
  private Button                    modifyButton;
  /**
   * The handler is built while the activity is constructed, so it posts to that thread's looper,
   * and it holds the activity only weakly so queued ticks do not keep a finished activity alive.
   */
  private CountdownHandler          countdownHandler = new CountdownHandler(this);
  /**
   * Seconds left on the get-code button, read and decremented by CountdownHandler on each tick;
   * set to 60 when a code request succeeds.
   */
  private int                       countdownSeconds;

  /** 缓存的请求 */
  private BytesRequest              pendingRequest;

  @Override
  protected int getLayoutId()
  {
    return R.layout.activity_modify_password;
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.btn_get_verify_code:
        try
        {
          String number = phoneField.getText().toString();
          // A non-empty but invalid number is turned into null, so the single emptiness check
          // below rejects both cases and no request is sent.
          if (!TextUtils.isEmpty(number) && !PhoneValidator.isValid(number))
          {
            number = null;
          }
          if (TextUtils.isEmpty(number))
          {
            LogUtil.debug(TAG, "getVerifyCode(): number is invalid or empty");
          }
          else
          {
            LoginApi.requestVerifyCode(number, 1, new HttpListener<byte[]>()
            {
              @Override
              public final void onEnd(Response<byte[]> response)
              {
                // onEnd runs after both success and failure, so the progress dialog is hidden
                // whatever the outcome.
                hideProgressDialog();
                super.onEnd(response);
              }

              @Override
              public final void onFailure(HttpException e, Response<byte[]> response)
              {
                showToast(R.string.get_code_fail);
                hideProgressDialog();
                // Drops any pending countdown tick before re-enabling the button, so an older
                // countdown cannot overwrite the reset label.
                countdownHandler.removeMessages(0);
                getCodeButton.setText(getResources().getString(R.string.get_verify_code_again));
                getCodeButton.setEnabled(true);
                super.onFailure(e, response);
              }

              @Override
              public final void onStart(AbstractRequest<byte[]> abstractRequest)
              {
                showProgressDialog();
                super.onStart(abstractRequest);
              }

              @Override
              public final void onSuccess(byte[] outData, Response<byte[]> response)
              {
                // An empty body is not parsed, so nothing is shown and the button state is left as
                // it was.
                if (outData.length > 0)
                {
                  try
                  {
                    hideProgressDialog();
                    ItalkProtos.VerifyCodeResponse respObj = ItalkProtos.VerifyCodeResponse.parseFrom(outData);
                    if (respObj != null && respObj.getResult() > 0)
                    {
                      showToast(R.string.get_code_success);
                      // The first tick is queued and countdownSeconds is set to 60 just after, so
                      // the first label shown reads "(60)".
                      countdownHandler.sendEmptyMessage(0);
                      getCodeButton.setEnabled(false);
                      countdownSeconds = 60;
                    }
                    else
                    {
                      // Failure text is chosen in order: debug builds show result and msg, for
                      // example "[result=0, msg=null]"; otherwise msg is appended only if
                      // non-empty; otherwise the plain failure string is shown.
                      Integer result = null;
                      String msg = null;
                      if (respObj != null)
                      {
                        result = respObj.getResult();
                        msg = respObj.getMsg();
                      }
                      if (AppConfig.isDebug())
                      {
                        showToast(null, getResources().getString(R.string.get_code_fail) + "[result=" + result + ", msg=" + msg + "]");
                      }
                      else if (!StringUtil.isEmpty(msg))
                      {
                        showToast(null, getResources().getString(R.string.get_code_fail) + "[" + msg + "]");
                      }
                      else
                      {
                        showToast(R.string.get_code_fail);
                      }
                      countdownHandler.removeMessages(0);
                      getCodeButton.setText(getResources().getString(R.string.get_verify_code_again));
                      getCodeButton.setEnabled(true);
                    }
                  }
                  catch (InvalidProtocolBufferException e)
                  {
                    // A body that is not a valid VerifyCodeResponse only shows the failure toast,
                    // and the button is not reset here.
                    e.printStackTrace();
                    showToast(R.string.get_code_fail);
                  }
                }
                super.onSuccess(outData, response);
              }
            });
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        break;
      case R.id.btn_modify_password:
        {
          // Fields are checked top to bottom and each failure sets an error on its own field and
          // breaks out of the switch, so only the first invalid field is flagged and no request is
          // sent.
          String number = phoneField.getText().toString();
          if (!PhoneValidator.isValid(number))
          {
            String alerMsg = getResources().getString(R.string.phone_tip);
            phoneField.setError(Html.fromHtml("<font color='red'>" + alerMsg + "</font>"));
            break;
          }

          String verifyCode = verifyCodeField.getText().toString();
          if (TextUtils.isEmpty(verifyCode))
          {
            String alerMsg = getResources().getString(R.string.code_tip);
            verifyCodeField.setError(Html.fromHtml("<font color='red'>" + alerMsg + "</font>"));
            break;
          }
          String password = passwordField.getText().toString();
          if(TextUtils.isEmpty(password))
          {
            String alerMsg = getResources().getString(R.string.psd_tip);
            passwordField.setError(Html.fromHtml("<font color='red'>" + alerMsg + "</font>"));
            break;
          }else
          {
            // Accepts 6 to 16 characters drawn only from letters, digits and the symbols @ ! # $ %
            // ^ & * . ~; anything else, for example a space, fails the match.
            boolean matches = Pattern.matches("^[\\@A-Za-z0-9\\!\\#\\$\\%\\^\\&\\*\\.\\~]{6,16}$",password);
            if(!matches)
            {
              String alerMsg = getResources().getString(R.string.character_tip);
              passwordField.setError(Html.fromHtml("<font color='red'>" + alerMsg + "</font>"));
              break;
            }
          }

          String  passwordSure = confirmPasswordField.getText().toString();
          // Compares the raw passwords before encoding, so the confirm field must match exactly,
          // case included.
          if (!password.equals(passwordSure))
          {
            String alerMsg = getResources().getString(R.string.password_err);
            confirmPasswordField.setError(Html.fromHtml("<font color='red'>" + alerMsg + "</font>"));
            break;
          }

          LogUtil.debug(TAG, "modifyPassword(): number=" + number);
          try
          {
            // 取消未完成的请求
            if (pendingRequest != null)
            {
              // Cancelling first leaves only the newest reset request pending when the button is
              // tapped again.
              pendingRequest.cancel();
            }
            
            // 编码密码
            String passwordAfterEncode = PasswordEncoder.encode(password);
            // The listener receives the encoded password, so that encoded form, not the typed
            // text, is what ends up in UserSession.
            ResetPasswordListener listener = new ResetPasswordListener(number, passwordAfterEncode);
            ItalkProtos.ResetPasswordRequest requestObj = ItalkProtos.ResetPasswordRequest.newBuilder().setPhone(number).setPassword(passwordAfterEncode)
                .setVerifyCode(verifyCode).build();
            // The operation name goes in the headers, while phone, encoded password and code
            // travel in the protobuf body.
            LinkedHashMap<String, String> headers = LoginApi.buildHeaders("italk.req_resetpasswd");
            BytesRequest request = new BytesRequest("http://" + AppConfig.serverHost + ":8001/italkapp/login").setMethod(HttpMethods.Post)
                .setHeaders(headers).setHttpBody(new ByteArrayBody(requestObj.toByteArray())).setHttpListener(listener);
            HttpExecutor.getInstance().executeAsync(request);
            // Kept so that a later tap or onDestroy can cancel it.
            pendingRequest = request;
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setTitleBar(R.string.modify_password);

    phoneField = (EditText) findViewById(R.id.et_number);
    verifyCodeField = (EditText) findViewById(R.id.et_verify_code);
    getCodeButton = (Button) findViewById(R.id.btn_get_verify_code);
    passwordField = (EditText) findViewById(R.id.et_password);
    passwordField.addTextChangedListener(new InputFilterWatcher(passwordField, null, 7));
    confirmPasswordField = (EditText) findViewById(R.id.et_password2);
    confirmPasswordField.addTextChangedListener(new InputFilterWatcher(confirmPasswordField, null, 7));
    modifyButton = (Button) findViewById(R.id.btn_modify_password);

    getCodeButton.setOnClickListener(this);
    modifyButton.setOnClickListener(this);
    
    // A number passed by the caller is prefilled with the cursor placed at its end.
    String number = getIntent().getStringExtra("number");
    if (!TextUtils.isEmpty(number))
    {
      phoneField.setText(number);
      phoneField.setSelection(number.length());
    }
    phoneField.requestFocus();
  }

  @Override
  protected void onDestroy()
  {
    // Cancelling the request and removing queued ticks stops callbacks and countdown updates from
    // reaching a destroyed activity.
    if (pendingRequest != null)
    {
      pendingRequest.cancel();
    }
    countdownHandler.removeMessages(0);
    super.onDestroy();
  }

  @Override
  protected boolean onProgressDialogKey(DialogInterface dialog, int keyCode, KeyEvent event)
  {
    // Back only dismisses the progress dialog and consumes the key; other keys go to the base
    // handling.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      dialog.dismiss();
      return true;
    }
    else
    {
      return super.onProgressDialogKey(dialog, keyCode, event);
    }
  }

  @Override
  public void onStart()
  {
    ModifyPasswordActivity.super.onStart();
  }

  @Override
  public void onStop()
  {
    ModifyPasswordActivity.super.onStop();
  }

  /**
   * 获取验证码按钮的倒计时.
   */
  static final class CountdownHandler extends Handler
  {
    /**
     * Weak reference to the activity; a tick that arrives after the activity is collected does
     * nothing.
     */
    WeakReference<ModifyPasswordActivity> activityRef;

    CountdownHandler(ModifyPasswordActivity activity)
    {
      activityRef = new WeakReference<ModifyPasswordActivity>(activity);
    }

    @Override
    public final void handleMessage(Message msg)
    {
      // Each tick shows the current count, then either reschedules itself one second later and
      // decrements, or at zero restores the plain label and enables the button. From 60 the labels
      // run (60) down to (1); the tick that reads 0 briefly sets "(0)", then overwrites it with
      // the plain label.
      ModifyPasswordActivity activity = activityRef.get();
      switch (msg.what)
      {
        case 0:
          if (activity != null)
          {
            String text = activity.getResources().getString(R.string.get_verify_code_again) + "(" + activity.countdownSeconds + ")";
            activity.getCodeButton.setText(text);
            if (activity.countdownSeconds > 0)
            {
              activity.countdownHandler.sendEmptyMessageDelayed(0, 1000l);
              activity.countdownSeconds--;
            }
            else
            {
              activity.getCodeButton.setText(activity.getResources().getString(R.string.get_verify_code_again));
              activity.getCodeButton.setEnabled(true);
            }
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * 重置密码回调.
   */
  private final class ResetPasswordListener extends HttpListener<byte[]>
  {
    /**
     * Values captured when the request is built, so a success stores exactly what was sent even if
     * the fields are edited later.
     */
    private String  phoneNumber;
    private String  password;

    public ResetPasswordListener(String phoneNumber, String password)
    {
      this.phoneNumber = phoneNumber;
      this.password = password;
    }

    @Override
    public final void onEnd(Response<byte[]> response)
    {
      hideProgressDialog();
      super.onEnd(response);
    }

    @Override
    public final void onFailure(HttpException e, Response<byte[]> response)
    {
      LogUtil.debug(TAG, "modify password_fail fail");
      showToast(R.string.modify_password_fail);
      super.onFailure(e, response);
    }

    @Override
    public final void onStart(AbstractRequest<byte[]> abstractRequest)
    {
      showProgressDialog();
      super.onStart(abstractRequest);
    }

    @Override
    public final void onSuccess(byte[] outData, Response<byte[]> response)
    {
      // An empty body skips parsing, so no message is shown and the screen stays open; the dialog
      // is still hidden by onEnd.
      if (outData.length > 0)
      {
        try
        {
          ItalkProtos.ResetPasswordResponse respObj = ItalkProtos.ResetPasswordResponse.parseFrom(outData);
          if (respObj != null && respObj.getResult() > 0)
          {
            // 修改后的密码纪录下来
            UserSession session = UserSession.getInstance();
            // Only a positive result reaches this point, so the session is updated only for a
            // reset the server reported as done.
            session.account = phoneNumber;
            session.password = password;
            showToast(R.string.reset_psd);
            // Closing the screen here means the fields are not cleared or reused after a
            // successful reset.
            finish();
          }
          else
          {
            Integer result = null;
            String msg = null;
            if (respObj != null)
            {
              result = respObj.getResult();
              msg = respObj.getMsg();
            }
            // Same message choice as for the code request: debug shows result and msg, release
            // shows msg if present, otherwise the plain string.
            if (AppConfig.isDebug())
            {
              showToast(null, getResources().getString(R.string.modify_password_fail) + "[result=" + result + ", msg=" + msg + "]");
            }
            else if (!StringUtil.isEmpty(msg))
            {
              showToast(null, getResources().getString(R.string.modify_password_fail) + "[" + msg + "]");
            }
            else
            {
              showToast(R.string.modify_password_fail);
            }
            LogUtil.debug(TAG, "modify password fail");
          }
        }
        catch (InvalidProtocolBufferException e)
        {
          e.printStackTrace();
          showToast(R.string.modify_password_fail);
        }
      }
      super.onSuccess(outData, response);
    }
  }
}
