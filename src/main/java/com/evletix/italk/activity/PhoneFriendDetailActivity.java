/*
 * Shows one number-only entry from a watch's phone book, read-only, and lets the user delete it.
 * The entry is removed from the local table, a delete is sent to the server, and the watch's
 * friend list is marked as changed.
 */
package com.evletix.italk.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.DbManager;
import com.elnolin.italk.R;

/**
 * 手表号码本里一个联系人（只有号码，没有账号）的详情：备注名和号码，可从号码本删除
 */
public class PhoneFriendDetailActivity extends BaseActivity {
	private int watchUserId;
	private String number;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_friend_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.phone_friend);
		// This screen reads the watch id from the "watch_id" extra.
		watchUserId = getIntent().getIntExtra("watch_id", 0);
		number = getIntent().getStringExtra("friend_number");
		// 与新建联系人页同一布局：第一行备注名，第二行号码
		((TextView) findViewById(R.id.noctice_nicname)).setText(R.string.markname_);
		((TextView) findViewById(R.id.markname)).setText(R.string.long_number_);
		showValue(R.id.tv_mark_name, getIntent().getStringExtra("friend_name"));
		showValue(R.id.et_markname, number);
		findViewById(R.id.tv_phone_number).setEnabled(false);
		findViewById(R.id.send_message).setVisibility(View.GONE);
		findViewById(R.id.send_call).setVisibility(View.GONE);
		findViewById(R.id.delete_friend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				delete();
			}
		});
	}

	private void showValue(int viewId, String value) {
		TextView view = (TextView) findViewById(viewId);
		view.setText(value);
		// Disabled so the reused input fields cannot be edited.
		view.setEnabled(false);
	}

	private void delete() {
		// The row is matched on both the watch user id and the number, so the same number under
		// another watch is not touched.
		DbManager.getInstance(this).phoneFriendDao.database.delete("twatchphonefriends",
				"user_id=? and telephone_number=?", new String[] { Integer.toString(watchUserId), number });
		SocketSender.sendDelWatchFriend(UserSession.getInstance().userId, watchUserId, number);
		// Listeners are notified after both the local delete and the send, then the screen closes.
		ChatManager.getInstance().notifyFriendsChanged(watchUserId);
		finish();
	}
}
