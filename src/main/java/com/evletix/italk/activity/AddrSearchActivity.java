/*
 * Searches the contact book by display name. search rebuilds two parallel lists from ChatManager's
 * groups and app friends on every call, the adapter shows the names, and a tap hands the matching
 * entry to open.
 */
package com.evletix.italk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendManager;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 通讯录搜索：按显示名在群组和好友里找；点一项和通讯录页一样打开群聊或好友详情
 */
public class AddrSearchActivity extends CommonSearchActivity {
	/**
	 * Kept parallel to names: names.get(i) is the display name of found.get(i), so a list position
	 * picks the entry to open.
	 */
	private final List<ChatFriend> found = new ArrayList<ChatFriend>();
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				open(found.get(position));
			}
		});
	}

	@Override
	protected Object search(String key) {
		found.clear();
		names.clear();
		String text = key.trim();
		if (text.length() > 0) {
			ChatManager chat = ChatManager.getInstance();
			// Groups are scanned before app friends, so matching groups are listed first. The test
			// is a case-sensitive substring match, and an entry present in both lists would be
			// shown twice.
			for (List<ChatFriend> list : Arrays.asList(chat.groups, chat.appFriends)) {
				for (ChatFriend friend : list) {
					if (friend.getShowName().contains(text)) {
						found.add(friend);
						names.add(friend.getShowName());
					}
				}
			}
		}
		adapter.notifyDataSetChanged();
		// A blank key leaves both lists empty, and an empty result is returned as null rather than
		// as an empty list.
		return found.isEmpty() ? null : found;
	}

	private void open(ChatFriend friend) {
		Intent intent;
		// A group entry is recognised by user id -1, a positive group id and device type 0, and it
		// opens the group chat.
		if (friend.getUserId() == -1 && friend.getGrounpId() > 0 && friend.getDeviceType() == 0) {
			intent = new Intent(this, ChatActivity.class);
			intent.putExtra("user_id", friend.getUserId());
			intent.putExtra("group_id", friend.getGrounpId());
			intent.putExtra("device_type", friend.getDeviceType());
		} else {
			// Any other entry opens its detail page as the logged-in user. Device type 1 is sent
			// only when the id is a known friend and also has watch info, otherwise 0.
			boolean watch = FriendManager.getInstance().getFriend(friend.getUserId()) != null
					&& WatchManager.getInstance().getWatchInfo(friend.getUserId()) != null;
			intent = new Intent(this, FriendDetailActivity.class);
			intent.putExtra("user_id", UserSession.getInstance().userId);
			intent.putExtra("friend_id", friend.getUserId());
			intent.putExtra("send_msg", true);
			intent.putExtra("device_type", watch ? 1 : 0);
		}
		startActivity(intent);
	}
}
