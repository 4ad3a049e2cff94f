/*
 * Shows a non-friend's avatar, name and id, and sends a friend request from the viewing identity.
 * onCreate loads the ChatFriend passed in, and addFriend checks the target before sending.
 * onReceive reports the server's add-friend reply, listening on SocketManager from onCreate until
 * onDestroy.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.util.ContactCache;
import com.evletix.italk.view.ImageOptions;
import com.elnolin.italk.R;

/**
 * 非好友（群成员、消息发送者）的资料：头像、昵称、号码，可申请加为好友。
 * 额外参数 friend 为该用户，user_id 为以谁的身份查看
 */
public class StrangerDetailActivity extends BaseActivity implements SocketListener {
	private ChatFriend friend;
	private int userId;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_stranger_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.contact_detail);
		friend = (ChatFriend) getIntent().getSerializableExtra("friend");
		// Falls back to the logged-in user's id when no viewing identity is given.
		userId = getIntent().getIntExtra("user_id", UserSession.getInstance().userId);
		// Without a friend the screen closes before the socket listener is added.
		if (friend == null) {
			finish();
			return;
		}
		ImageLoader.getInstance().displayImage(friend.getIconUrl(), (ImageView) findViewById(R.id.friend_icon),
				ImageOptions.getDisplayOptions());
		((TextView) findViewById(R.id.nicname)).setText(friend.getShowName());
		((TextView) findViewById(R.id.tv_userid)).setText(getString(R.string.deviceno) + friend.getUserId());
		findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addFriend();
			}
		});
		SocketManager.getInstance().addListener(this);
	}

	private void addFriend() {
		UserSession session = UserSession.getInstance();
		// Adding yourself is refused with the add_tip message.
		if (friend.getUserId() == session.userId) {
			showToast(R.string.add_tip);
		} else if (ChatManager.getInstance().findFriendByUserId(friend.getUserId()) != null) {
			showToast(R.string.had_friend);
		} else if (SocketSender.sendUserInfo(userId, friend.getUserId(), getString(R.string.i_am) + session.nickname,
				ContactCache.toPinyin(session.nickname), ContactCache.toPinyin(friend.getNicName()))) {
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
		// Every successful add-friend reply is reported here. A userId of 1 means the request went
		// through, and any other value shows the reply's name text.
		if (msg.code == 0 && msg.opName.equals("italk.rsp_addfriend")) {
			hideProgressDialog();
			ITalkNetBaseStruct.ContactItem item = (ITalkNetBaseStruct.ContactItem) msg;
			if (item.userId == 1) {
				showToast(R.string.verify_success);
			} else {
				showToast(item.name);
			}
		}
	}
}
