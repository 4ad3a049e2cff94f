/*
 * Binds a watch to the signed-in user from a watch id and verification code typed by hand. On a
 * bind tap, onClick checks both fields, parses them as integers and posts a JSON request that
 * looks up the watch's phone number. WatchPhoneListener receives the reply. If the watch has no
 * phone, it forwards both values to WatchBindInputNumberActivity. Otherwise it calls
 * HttpApi.bindWatch, and on success registers the watch, sends the unread total over the socket
 * and finishes. The parsed values sit in fields because the asynchronous callbacks read them
 * later.
 */
package com.evletix.italk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.italk.net.HttpApi;
import com.evletix.italk.net.HttpExecutor;
import com.evletix.italk.net.HttpResponseListener;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.data.WatchPhoneRsp;
import com.evletix.italk.data.request.JsonBody;
import com.evletix.italk.data.request.JsonRequest;
import com.evletix.italk.data.request.RequestParams;
import com.evletix.italk.data.api.BaseRsp;
import com.evletix.italk.data.api.WatchBindAppReq;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatManager;
import com.elnolin.italk.R;

/**
 * 
 * @Description： <Description> 手动绑定
 */
public class WatchBindManualActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this object, so
	 * destroying an older copy never clears a newer one.
	 */
	public static WatchBindManualActivity instance = null;

	private Button bindButton;
	private EditText watchUserIdInput;
	private EditText verifyCodeInput;

	/**
	 * Filled by the latest successful parse in onClick and read later by the response callbacks,
	 * so a second tap before a reply arrives replaces the values that reply will use.
	 */
	Integer watchUserId = null;
	private Integer verifyCode = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_bind_manual;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = WatchBindManualActivity.this;
		setTitleBar(R.string.bind_watch);
		bindButton = (Button) findViewById(R.id.btn_bind);
		watchUserIdInput = (EditText) findViewById(R.id.et_watch_userid);
		verifyCodeInput = (EditText) findViewById(R.id.et_verify_code);
		// Both input rows are forced visible, because this screen always needs the watch id and
		// the code.
		findViewById(R.id.ll_watchid).setVisibility(View.VISIBLE);
		findViewById(R.id.ll_verifyCode).setVisibility(View.VISIBLE);
		bindButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bind:
			String watchId = watchUserIdInput.getText().toString();
			// An empty field shows a red error on that field and sends nothing; the watch id is
			// checked before the code.
			if (StringUtil.isEmpty(watchId)) {
				watchUserIdInput.setError(Html.fromHtml("<font color='red'>" + getResources().getString(R.string.watch_num_null) + "</font>"));
				return;
			}
			String code = verifyCodeInput.getText().toString();
			if (StringUtil.isEmpty(code)) {
				verifyCodeInput.setError(Html.fromHtml("<font color='red'>" + getResources().getString(R.string.verify_null) + "</font>"));
				return;
			}
			// Input that is not numeric or does not fit an int, such as "12a", shows bind_fail and
			// sends no request.
			try {
				watchUserId = Integer.valueOf(watchId);
				verifyCode = Integer.valueOf(code);
			} catch (NumberFormatException e) {
				showToast(R.string.bind_fail);
				return;
			}

			String account = UserSession.getInstance().account;
			Integer userId = UserSession.getInstance().userId;
			// The lookup body carries the session account, user id, token and watch id but not the
			// verification code; the code is only sent later through bindWatch.
			WatchBindAppReq req = new WatchBindAppReq(account, userId, UserSession.getInstance().token, watchUserId);
			WatchPhoneListener listener = new WatchPhoneListener();
			JsonRequest<WatchPhoneRsp> request = new JsonRequest<WatchPhoneRsp>("http://" + com.evletix.italk.util.AppConfig.serverHost + ":9039/dev_manage/second/get_watch_phone", WatchPhoneRsp.class).setMethod(HttpMethods.Post).setHeaders(RequestParams.createHeaders())
					.setHttpBody(new JsonBody(req)).setHttpListener(listener);
			HttpExecutor.getInstance().executeAsync(request);
			break;
		default:
			break;
		}
	}

	/**
	 * Handles the phone lookup reply and chooses between asking for a number and binding directly.
	 */
	private final class WatchPhoneListener extends HttpResponseListener {

		@Override
		public final void onSuccess(final Object res, Response response) {
			final WatchPhoneRsp rsp = (WatchPhoneRsp) res;
			if (rsp != null) {
				// Result 1 continues, and result 0 shows the server's message; any other result
				// gives no feedback.
				if (rsp.getResult() == 1) {
					String watchPhone = rsp.getWatch_mobile();
					if (watchPhone == null || watchPhone.equals("")) {
						watchPhone = null;
					}
					// After the empty-to-null step, a null value or the literal string "NULL"
					// means the watch has no number. The user is then sent to enter one, carrying
					// the id and code as extras.
					if (watchPhone == null || watchPhone.equals("NULL") || watchPhone.equals("")) {
						Intent mainIntent = new Intent(WatchBindManualActivity.this, WatchBindInputNumberActivity.class);
						mainIntent.putExtra("watch_userid", watchUserId);
						mainIntent.putExtra("verify_code", verifyCode);
						startActivity(mainIntent);
					} else {
						// The dialog is shown here and again in onStart; onEnd hides it whether
						// the bind succeeded or failed.
						showProgressDialog();
						// The phone argument is null because this branch runs only when the watch
						// already has a number.
						HttpApi.bindWatch(UserSession.getInstance().account, UserSession.getInstance().userId, watchUserId, null, verifyCode, new HttpResponseListener() {

							@Override
							public final void onStart(AbstractRequest request) {
								showProgressDialog();
								super.onStart(request);
							}

							@Override
							public final void onEnd(Response response) {
								hideProgressDialog();
								super.onEnd(response);
							}

							@Override
							public final void onSuccess(Object t, Response response) {
								BaseRsp obj = (BaseRsp) t;
								if (obj != null) {
									// Any positive result counts as bound. The watch is added
									// locally, the user's unread chat total is sent with the user
									// id, and the screen closes.
									if (obj.getResult() > 0) {
										showToast(R.string.bind_success);
										WatchManager.getInstance().addWatch(new WatchInfoRsp(watchUserId));
										int userId = UserSession.getInstance().userId;
										int unread = ChatManager.getInstance().getUnreadTotal(userId);
										SocketSender.sendPairValue(userId, unread);
										finish();
									} else {
										// A non-empty server message is appended in brackets, e.g.
										// "<bind_fail text>[<message>]"; otherwise only the plain
										// failure text is shown.
										if (!StringUtil.isEmpty(obj.getErrMsg())) {
											showToast(null, getResources().getString(R.string.bind_fail) + "[" + obj.getErrMsg() + "]");
										} else {
											showToast(R.string.bind_fail);
										}

									}
								} else {
									showToast(R.string.parse_fail);
								}
								super.onSuccess(obj, response);
							}

							@Override
							public void onFailure(HttpException e, Response response) {
								showToast(R.string.bind_fail);
								super.onFailure(e, response);
							}
						});
					}
				} else if (rsp.getResult() == 0) {
					showToast(null, rsp.getErrMsg());
				}
			}
			// The base handler runs on every path, including a null response or an unknown result.
			super.onSuccess(res, response);
		}

		@Override
		public final void onFailure(HttpException e, Response response) {
			showToast(R.string.get_watchphone_fail);
			super.onFailure(e, response);
		}

		@Override
		public final void onEnd(Response response) {
			super.onEnd(response);
		}

	}

	@Override
	protected void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}
}
