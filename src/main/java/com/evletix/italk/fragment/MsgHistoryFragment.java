/*
 * Lists the chat histories held by ChatManager and keeps them current. The adapter and the click
 * listener read the historyFriends list object captured in onCreateView. New rows therefore appear
 * only if reloadHistory changes that same object rather than replacing it. refresh reloads the
 * list and then asks the adapter to redraw. The fragment stays registered with SocketManager from
 * onCreate to onDestroy.
 */
package com.evletix.italk.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.activity.ChatActivity;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.view.ImageOptions;
import com.elnolin.italk.R;

import java.util.List;

/**
 * 消息页：ChatManager 的会话列表（historyFriends），最近的在前，显示名字、最后一条消息、时间和未读数；
 * 点一项打开它的聊天。回到本页和收到消息（语音、群通知、离线消息）时从数据库重新读取。
 */
public final class MsgHistoryFragment extends BaseFragment implements SocketListener {
	/**
	 * Null until onCreateView runs. refresh checks it because a socket message can arrive before
	 * the view exists.
	 */
	private BaseAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering in onCreate rather than onCreateView lets messages be heard for the
		// fragment's whole life, and onDestroy removes the registration.
		SocketManager.getInstance().addListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = (ListView) inflater.inflate(R.layout.fragment_talk, container, false);
		// Declared final so the anonymous adapter and click listener can read it.
		final List<ChatFriend> histories = ChatManager.getInstance().historyFriends;
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return histories.size();
			}

			@Override
			public Object getItem(int position) {
				return histories.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The item id is just the position, because rows have no stable ids.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the recycled row when the ListView passes one, and inflates a new row
				// only when none exists.
				View row = convertView != null ? convertView
						: LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_history, parent, false);
				ChatFriend history = histories.get(position);
				// 手表的家庭群以手表的名字显示
				ChatFriend watch = ChatManager.getInstance().findFriendByHomeGroupId(history.getGrounpId());
				// A group id above 0 whose home-group watch is found shows the watch's name.
				// Otherwise the history's own name is used, so group 0 always uses
				// history.getShowName().
				String name = history.getGrounpId() > 0 && watch != null ? watch.getShowName() : history.getShowName();
				((TextView) row.findViewById(R.id.tv_nicname)).setText(name);
				((TextView) row.findViewById(R.id.tv_msg)).setText(history.getLastMsg());
				((TextView) row.findViewById(R.id.tv_msg_time)).setText(history.getLastChatTime());
				TextView unread = (TextView) row.findViewById(R.id.tv_unread);
				int count = history.getUnreadMsgCount();
				// Example: 150 unread shows "99+", 7 shows "7", and 0 hides the badge through the
				// next line.
				unread.setText(count > 99 ? "99+" : Integer.toString(count));
				unread.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
				ImageLoader.getInstance().displayImage(history.getIconUrl(), (ImageView) row.findViewById(R.id.friend_icon),
						ImageOptions.getDisplayOptions());
				return row;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads by position from the same list the adapter draws, so the tapped row and
				// the opened chat match.
				ChatFriend history = histories.get(position);
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtra("user_id", history.getUserId());
				intent.putExtra("group_id", history.getGrounpId());
				intent.putExtra("device_type", history.getDeviceType());
				startActivity(intent);
			}
		});
		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onDestroy() {
		SocketManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
		// Refreshes on message code 3 or on either of the two opName replies, and ignores every
		// other message.
		if (message.code == 3 || "italk.rsp_group_msg".equals(message.opName)
				|| "italk.rsp_messagelist".equals(message.opName)) {
			refresh();
		}
	}

	private void refresh() {
		// The reload runs first, so notifyDataSetChanged redraws from the reloaded list.
		ChatManager.getInstance().reloadHistory();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
