/*
 * Binds a watch over HTTP using a phone number the user enters, together with the verify code and
 * watch id passed in. The click handler validates the number, bind sends the request, and bound
 * records the watch and hands over to first-time watch settings. Before that hand-off it also
 * closes the manual bind screen through its static instance if that screen is still open.
 */
package com.evletix.italk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.data.api.BaseRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.net.HttpApi;
import com.evletix.italk.net.HttpResponseListener;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.util.PhoneValidator;
import com.evletix.italk.util.StringUtil;
import com.elnolin.italk.R;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.response.Response;

/**
 * 服务器还没有手表号码时（手动绑定查不到号码），输入手表里手机卡的号码后绑定；
 * 绑定成功后关掉手动绑定页，进入手表资料的首次设置
 */
public class WatchBindInputNumberActivity extends BaseActivity {
	private EditText phoneInput;
	private int watchUserId;
	private int verifyCode;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_bind_input_number;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.bind_watch);
		watchUserId = getIntent().getIntExtra("watch_userid", 0);
		verifyCode = getIntent().getIntExtra("verify_code", 0);
		phoneInput = (EditText) findViewById(R.id.et_watch_phone);
		findViewById(R.id.btn_bind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phone = phoneInput.getText().toString().trim();
				// Checks emptiness before format, so each case gets its own message.
				if (StringUtil.isEmpty(phone)) {
					showToast(R.string.watch_phone_null);
				} else if (!PhoneValidator.isValid(phone)) {
					showToast(R.string.watchphone_err);
				} else {
					bind(phone);
				}
			}
		});
	}

	private void bind(String phone) {
		showProgressDialog();
		UserSession session = UserSession.getInstance();
		HttpApi.bindWatch(session.account, session.userId, watchUserId, phone, verifyCode, new HttpResponseListener() {
			@Override
			public void onSuccess(Object t, Response response) {
				hideProgressDialog();
				BaseRsp rsp = (BaseRsp) t;
				// A null parsed body means the reply could not be read.
				if (rsp == null) {
					showToast(R.string.parse_fail);
				} else if (rsp.getResult() > 0) {
					bound();
				} else if (!StringUtil.isEmpty(rsp.getErrMsg())) {
					showToast(null, getResources().getString(R.string.bind_fail) + "[" + rsp.getErrMsg() + "]");
				} else {
					showToast(R.string.bind_fail);
				}
				// The listener's own handling runs after this screen has reacted.
				super.onSuccess(t, response);
			}

			@Override
			public void onFailure(HttpException e, Response response) {
				hideProgressDialog();
				showToast(R.string.bind_fail);
				super.onFailure(e, response);
			}
		});
	}

	private void bound() {
		showToast(R.string.bind_success);
		WatchManager.getInstance().addWatch(new WatchInfoRsp(watchUserId));
		int userId = UserSession.getInstance().userId;
		// Sends the user's total unread count for the logged-in account along with the pairing.
		SocketSender.sendPairValue(userId, ChatManager.getInstance().getUnreadTotal(userId));
		// Closing the manual bind screen here keeps it from reappearing when the settings screen
		// is left.
		if (WatchBindManualActivity.instance != null) {
			WatchBindManualActivity.instance.finish();
		}
		Intent intent = new Intent(this, WatchSettingsBeginActivity.class);
		intent.putExtra("watch_userid", watchUserId);
		startActivity(intent);
		finish();
	}
}
