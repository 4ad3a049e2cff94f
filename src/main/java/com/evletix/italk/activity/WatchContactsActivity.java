package com.evletix.italk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.fragment.ContactsFragment;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatManager;
import com.elnolin.italk.R;

/**
 * 
 * @Description： <Description> 手表好友圈子列表查看
 */
public class WatchContactsActivity extends BaseActivity {
	private static final String TAG = WatchContactsActivity.class.getName();
	private Integer watchUserId;

	private void initData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			watchUserId = savedInstanceState.getInt("watch_userid");
		}

		LogUtil.debug(TAG, "initData():" + "watch_userid=" + watchUserId);

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_contacts;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData(savedInstanceState);
		Intent mainIntent = getIntent();
		if (mainIntent != null) {
			this.watchUserId = mainIntent.getIntExtra("watch_userid", 0);
		} else {
			this.watchUserId = 0;
		}
		setTitleBar(R.string.watch_master);
		if (!isFinishing()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ContactsFragment fragment = new ContactsFragment();
			fragment.watchUserId = this.watchUserId;
			int userId = watchUserId.intValue();
			int unread = ChatManager.getInstance().getUnreadTotal(userId);
			SocketSender.sendWatchFriendList(UserSession.getInstance().userId.intValue(), userId, unread);
			ft.replace(android.R.id.content, fragment);
			ft.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogUtil.debug(TAG, "onSaveInstanceState():" + "watch_userid=" + watchUserId);
		outState.putInt("watch_userid", watchUserId);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		LogUtil.debug(TAG, "onRestoreInstanceState():" + "watch_userid=" + watchUserId);
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
}
