/*
 * Edits the user's own nickname. save validates the text and sends it, and onReceive waits for the
 * update reply. Only when the server answers with result 1 is the new name written into
 * UserSession and saved. The activity listens on the shared SocketManager from onCreate until
 * onDestroy.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.view.LengthLimitWatcher;
import com.elnolin.italk.R;

/**
 * 修改自己的昵称：发 req_updateuser，服务器确认后记入会话
 */
public class AlterNicknameActivity extends BaseActivity implements SocketListener {
	private EditText nicknameInput;
	/**
	 * Set only after a send succeeds, so onReceive ignores update replies that this screen did not
	 * ask for.
	 */
	private String newNickname;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_alter_nickname;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView saveText = (TextView) setTitleBar(R.string.nick_name).addRightView(R.layout.layout_btn_text)
				.findViewById(R.id.btn_text);
		saveText.setText(R.string.save);
		nicknameInput = (EditText) findViewById(R.id.et_nickname);
		// Caps the input at the nick_name_limit integer resource.
		nicknameInput.addTextChangedListener(new LengthLimitWatcher(nicknameInput, null,
				getResources().getInteger(R.integer.nick_name_limit)));
		String nickname = UserSession.getInstance().nickname;
		if (!TextUtils.isEmpty(nickname)) {
			nicknameInput.setText(nickname);
			// Puts the cursor after the current name so the user can type straight on.
			nicknameInput.setSelection(nickname.length());
		}
		saveText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		SocketManager.getInstance().addListener(this);
	}

	private void save() {
		String nickname = nicknameInput.getText().toString().trim();
		if (TextUtils.isEmpty(nickname)) {
			showToast(R.string.nickname_null_tip);
		} else if (nickname.equals(UserSession.getInstance().nickname)) {
			finish();
		} else if (SocketSender.sendStringValue(UserSession.getInstance().userId, nickname)) {
			newNickname = nickname;
			showProgressDialog(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SocketManager.getInstance().removeListener(this);
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg) {
		// Replies with a non-zero code, other operations, or no pending name are skipped.
		if (msg.code == 0 && msg.opName.equals("italk.rsp_updateuser") && newNickname != null) {
			hideProgressDialog();
			ITalkNetBaseStruct.UpdateUserRsp rsp = (ITalkNetBaseStruct.UpdateUserRsp) msg;
			if (rsp.result == 1) {
				UserSession.getInstance().nickname = newNickname;
				UserSession.getInstance().save();
				showToast(R.string.change_success);
				finish();
			} else {
				showToast(R.string.operation_fail);
			}
		}
	}
}
