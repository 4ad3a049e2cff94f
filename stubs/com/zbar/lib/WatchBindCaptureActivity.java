// Stand-in for the code scanner screen (com.zbar.lib): the camera is a device that can't be had here, so the text the camera would have read from a QR code is typed in.
package com.zbar.lib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.elnolin.italk.R;
import com.evletix.italk.activity.BaseActivity;
import com.evletix.italk.activity.NearFriendActivity;
import com.evletix.italk.activity.WatchBindManualActivity;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A scanned QR code ends in "italk##" and a user number (an app user's code, or a watch's code
 * shown by its family). The "method" extra says what the scan is for: none binds the watch
 * (req_bind_device: bound at once, or the request goes to its admin), "searchfriend" asks the
 * user to be friends (req_addfriend), "addgroup" adds the user to the current group
 * (req_addgroupmember). Binding can also go to the manual screen (watch number and verify code)
 * or to the list of watches nearby.
 */
public class WatchBindCaptureActivity extends BaseActivity implements SocketListener {
	private String method;
	private EditText resultInput;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_bind_capture;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.scan_qrcode);
		method = getIntent().getStringExtra("method");
		resultInput = (EditText) findViewById(R.id.et_scan_result);
		findViewById(R.id.btn_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onScanned(resultInput.getText().toString().trim());
			}
		});
		View manual = findViewById(R.id.btn_manual);
		manual.setVisibility(method == null ? View.VISIBLE : View.GONE);
		manual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WatchBindCaptureActivity.this, WatchBindManualActivity.class));
				finish();
			}
		});
		View near = findViewById(R.id.btn_near);
		near.setVisibility(manual.getVisibility());
		near.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the watches near the phone, each asked to be bound by its phone number
				startActivity(new Intent(WatchBindCaptureActivity.this, NearFriendActivity.class).putExtra("searchtype", 1));
				finish();
			}
		});
		SocketManager.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		SocketManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	/** The user number at the end of a code, or 0. */
	static int userIdOf(String content) {
		String id = content.substring(content.lastIndexOf("##") + 2);
		return id.matches("\\d{1,9}") ? Integer.parseInt(id) : 0;
	}

	void onScanned(String content) {
		int id = userIdOf(content);
		UserSession session = UserSession.getInstance();
		int me = session.userId;
		if (id == 0) {
			showToast(R.string.scan_invalid);
			return;
		}
		boolean sent;
		if ("searchfriend".equals(method)) {
			if (id == me) {
				showToast(R.string.add_tip);
				return;
			}
			String hello = StringUtil.isEmpty(session.nickname) ? session.account : session.nickname;
			sent = SocketSender.sendUserInfo(me, id, hello, session.nickname, session.account);
		} else if ("addgroup".equals(method)) {
			ChatGroup group = ChatManager.getInstance().currentGroup;
			List<Integer> ids = new ArrayList<Integer>();
			ids.add(id);
			sent = group != null && SocketSender.sendIdList(me, group.getGrounpId(), ids);
		} else {
			sent = SocketSender.sendRegister(me, String.valueOf(id), 1);
		}
		if (sent) {
			showProgressDialog();
		}
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
		if (message.code != 0) {
			return;
		}
		if (message.opName.equals("italk.rsp_bind_device")) {
			hideProgressDialog();
			ITalkNetBaseStruct.GroupCreateInfo rsp = (ITalkNetBaseStruct.GroupCreateInfo) message;
			if (rsp.groupId == 2) {
				// bound at once: the watch list and contacts take it in
				WatchManager.getInstance().addWatch(new WatchInfoRsp(rsp.deviceId));
				int me = UserSession.getInstance().userId;
				SocketSender.sendPairValue(me, ChatManager.getInstance().getUnreadTotal(me));
				showToast(R.string.bind_success);
				finish();
			} else if (rsp.groupId == 1) {
				showToast(R.string.bind_info_send);
				finish();
			} else {
				showToast(R.string.bind_fail);
			}
		}
		if (message.opName.equals("italk.rsp_addfriend")) {
			hideProgressDialog();
			ITalkNetBaseStruct.ContactItem rsp = (ITalkNetBaseStruct.ContactItem) message;
			if (rsp.userId == 1) {
				showToast(R.string.add_friend_sent);
				finish();
			} else {
				showToast(rsp.name);
			}
		}
		if (message.opName.equals("italk.rsp_addgroupmember")) {
			hideProgressDialog();
			if (((ITalkNetBaseStruct.UserInfo) message).userId == 1) {
				showToast(R.string.add_member_success);
				finish();
			}
		}
	}
}
