/*
 * Adds a friend from the phone's contacts in two socket round trips. A tap sends a user search for
 * the number. On the search reply, onReceive either rejects the match or sends a friend request.
 * The add-friend reply ends the flow. searching marks that a lookup is in progress, and replies
 * that arrive while it is null are ignored.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.util.ContactCache;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机通讯录加好友：列出通讯录里的号码，点一个就按号码查这个用户，查到即发好友申请
 */
public class PhoneContactsActivity extends BaseActivity implements SocketListener {
	private final List<Map<String, String>> contacts = new ArrayList<Map<String, String>>();
	/** 正在查的号码 */
	private String searching;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_common_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.add_friend);
		// Reads the name and number of every phone entry, sorted by display name.
		Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER },
				null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Map<String, String> contact = new HashMap<String, String>();
				contact.put("name", cursor.getString(0));
				// Everything but digits is removed, so "+86 138-0013-8000" becomes
				// "8613800138000". The own-account check and the search both use this form.
				contact.put("number", cursor.getString(1).replaceAll("[^0-9]", ""));
				contacts.add(contact);
			}
			cursor.close();
		}
		ListView listView = (ListView) findViewById(R.id.tv_content);
		listView.setEmptyView(findViewById(R.id.no_data));
		listView.setAdapter(new SimpleAdapter(this, contacts, android.R.layout.simple_list_item_2,
				new String[] { "name", "number" }, new int[] { android.R.id.text1, android.R.id.text2 }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				search(contacts.get(position).get("number"));
			}
		});
		SocketManager.getInstance().addListener(this);
	}

	private void search(String number) {
		// The user's own number is refused before anything is sent.
		if (number.equals(UserSession.getInstance().account)) {
			showToast(R.string.add_tip);
		} else if (SocketSender.sendClientCmd(UserSession.getInstance().userId, number)) {
			// Set only after the search request is sent, so replies that arrive earlier are
			// ignored.
			searching = number;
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
		if (msg.code != 0 || searching == null) {
			return;
		}
		if (msg.opName.equals("italk.rsp_searchuser")) {
			hideProgressDialog();
			ITalkNetBaseStruct.UserDetailInfo info = (ITalkNetBaseStruct.UserDetailInfo) msg;
			UserSession session = UserSession.getInstance();
			// The reply's userId field must be 1 and its age field positive. The age value is then
			// used as the found user's id for the friend check and the request.
			if (info.userId != 1 || info.age <= 0) {
				searching = null;
				showToast(R.string.contact_not_registered);
			} else if (ChatManager.getInstance().findFriendByUserId(info.age) != null) {
				searching = null;
				showToast(R.string.had_friend);
			} else if (SocketSender.sendUserInfo(session.userId, info.age, getString(R.string.i_am) + session.nickname,
					ContactCache.toPinyin(session.nickname), ContactCache.toPinyin(info.phone))) {
				// searching stays set here, so the following add-friend reply is still handled.
				showProgressDialog(true);
			}
		} else if (msg.opName.equals("italk.rsp_addfriend")) {
			hideProgressDialog();
			searching = null;
			ITalkNetBaseStruct.ContactItem item = (ITalkNetBaseStruct.ContactItem) msg;
			// A userId of 1 means success. Otherwise the reply's name text is shown as the
			// message.
			if (item.userId == 1) {
				showToast(R.string.verify_success);
			} else {
				showToast(item.name);
			}
		}
	}
}
