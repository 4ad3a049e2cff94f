/*
 * Edits one of three names: a group's name, a friend's mark name, or, outside group mode, a text
 * field sent with a group id. `onCreate` reads its inputs from the intent extras or from saved
 * state, fills the text field and wires up the clear icon and the complete button. The button
 * sends one of two socket requests and shows a progress dialog. `onReceive` waits for one of three
 * reply kinds. On success it updates the local database or caches, then `finishWithNewName`
 * updates the in-memory contact lists, re-sorts them and returns the name with `RESULT_OK`. A
 * failed reply of those kinds hides the dialog and shows a toast.
 */
package com.evletix.italk.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evletix.italk.util.ContactCache;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatDatabase;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendList;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.view.EditTextCallback;
import com.evletix.italk.view.LengthLimitWatcher;
import com.evletix.italk.view.InputFilterWatcher;
import com.elnolin.italk.R;

import java.util.Collections;

/**
 * 备注修改页面
 * 
 * @ClassName EditMarkNameActivity
 * 
 */
public class EditMarkNameActivity extends BaseActivity implements
		SocketListener {

	EditText nameEdit = null;
	private Button completeButton = null;
	private Integer watchUserId;

	private String name;
	/**
	 * Set when `ACTION_DOWN` lands on the clear icon and reset on every `ACTION_UP`. The text is
	 * cleared only when both the press and the release hit the icon.
	 */
	boolean clearPressed = false;
	int groupId;
	/**
	 * Owner of the contact list being edited; 0 when absent. `finishWithNewName` compares it with
	 * the session user to choose which lists to update, and it is saved across recreation.
	 */
	int userId = 0;
	ChatFriend friend = null;
	/**
	 * True only when the bundle holds a `"group"` key. It selects the title, the request sent and
	 * the key used to save `friend`.
	 */
	boolean isGroup = false;
	private boolean isHome = false;
	/**
	 * When 1, the field is filled from the `"name"` extra instead of the friend's current mark
	 * name.
	 */
	private int result;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_group_name_setting;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// intent extras take precedence over the saved state
		Bundle bundle = extras != null ? extras : savedInstanceState;
		// `onSaveInstanceState` writes `friend` under this same key, so a recreated activity comes
		// back in the same mode.
		if (bundle.containsKey("group")) {
			isGroup = true;
			friend = (ChatFriend) bundle.getSerializable("group");
		} else {
			isGroup = false;
			friend = (ChatFriend) bundle.getSerializable("friend");
		}
		if (bundle.containsKey("groupid")) {
			groupId = bundle.getInt("groupid");
		}
		if (bundle.containsKey("name")) {
			name = bundle.getString("name");
		}
		if (bundle.containsKey("result")) {
			result = bundle.getInt("result");
		}

		if (bundle.containsKey("ishome")) {
			isHome = bundle.getBoolean("ishome");
		}

		userId = bundle.getInt("user_id");
		watchUserId = bundle.getInt("watch_userid");

		if (isGroup) {
			setTitleBar(R.string.title_edit_group_name);
		} else {
			if (isHome) {
				setTitleBar(R.string.title_edit_home_group_name);
			} else {
				setTitleBar(R.string.title_edit_mark_name);
			}
		}

		nameEdit = (EditText) findViewById(R.id.et_group_name);
		completeButton = (Button) findViewById(R.id.bt_complete);

		// Example: `result` 1 and name "Tom" put "Tom" in the field with the cursor at position 3.
		if (result == 1) {
			nameEdit.setText(name);

			if (!TextUtils.isEmpty(name)) {
				nameEdit.setSelection(name.length());
			}
		} else {
			// Here `friend` must be non-null.
			nameEdit.setText(friend.getMarkName());
			if (!TextUtils.isEmpty(friend.getMarkName())) {
				nameEdit.setSelection(friend.getMarkName().length());
			}
		}
		int nick_name_limit = getResources().getInteger(
				R.integer.nick_name_limit);
		// The chained watchers cap input length at the `nick_name_limit` resource value.
		nameEdit.addTextChangedListener(new LengthLimitWatcher(nameEdit,
				new EditTextCallback(nameEdit,
						new InputFilterWatcher(nameEdit, null, 255)),
				nick_name_limit));

		nameEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// a tap on the right-hand drawable clears the text
				final Drawable drawable = nameEdit.getCompoundDrawables()[2];
				if (drawable != null) {
					if (event.getX() > nameEdit.getWidth()
							- nameEdit.getPaddingRight()
							- drawable.getIntrinsicWidth()) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							clearPressed = true;
						} else if (event.getAction() == MotionEvent.ACTION_UP
								&& clearPressed) {
							nameEdit.setText("");
						}
					}

					if (event.getAction() == MotionEvent.ACTION_UP) {
						clearPressed = false;
					}
				}
				// Returning false lets the `EditText` still handle the touch, such as cursor
				// placement and opening the keyboard.
				return false;
			}
		});

		completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatManager chatManager = ChatManager.getInstance();
				boolean success = false;
				// In group mode an unchanged or empty name is rejected with a toast before
				// sending. The other branch sends the text as it is, even when it is empty.
				if (isGroup) {
					if(nameEdit.getText().toString().equals(friend.getMarkName())) {
						showToast(Integer.valueOf(R.string.remark_same));
						return;
					}
					if(TextUtils.isEmpty(nameEdit.getText().toString())) {
						showToast(Integer.valueOf(R.string.name_null));
						return;
					}
					success = SocketSender.sendNamedValue(userId, friend.getGrounpId(),
							nameEdit.getText().toString());
				} else {
					int sessionUserId = UserSession.getInstance().userId;
					success = SocketSender.sendStringField(
							sessionUserId, groupId,
							sessionUserId, nameEdit.getText()
									.toString());
				}

				// The dialog appears only after a successful send; `onReceive` hides it.
				if (success) {
					showProgressDialog(true);
				}
			}
		});

		nameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i("addTextChangedListener", "count=" + count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		SocketManager.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SocketManager.getInstance().removeListener(this);
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg) {
		// Each success path sets `id` to 1. For `rsp_updatefriend`, any other `userId` value is
		// copied into `id`, which leads to the failure branch.
		int id = -1;
		if (msg.code == 0) {
			if (msg.opName.equals("italk.rsp_updatefriend")) {
				ITalkNetBaseStruct.SessionInfo data = (ITalkNetBaseStruct.SessionInfo) msg;
				if (data.userId == 1) {
					ChatManager chatManager = ChatManager.getInstance();
					int ownerId = userId;
					int friendId = friend.getUserId();
					String markName = nameEdit.getText().toString();
					// store the new mark name of this friend
					ChatDatabase chatDatabase = chatManager.dbManager.dbHelper;
					ContentValues values = new ContentValues();
					values.put("mark_name", markName);
					String[] args = {Integer.toString(ownerId), Integer.toString(friendId)};
					chatDatabase.db.update("twacthfriendsmsg", values,
							"user_id=? and friend_id=?", args);
					id = 1;
				} else {
					id = data.userId;
				}
			}
			if (msg.opName.equals("italk.rsp_updategroupname")) {
				ITalkNetBaseStruct.GroupNameInfo data = (ITalkNetBaseStruct.GroupNameInfo) msg;
				if (data.groupId == 1) {
					ChatManager.getInstance().updateFriendNicName(-1,
							friend.getGrounpId(), nameEdit.getText().toString());
					id = 1;
				}
			}
			if (msg.opName.equals("italk.rsp_update_membernotename")) {
				ITalkNetBaseStruct.MemberNoteInfo data = (ITalkNetBaseStruct.MemberNoteInfo) msg;
				if (data.userId == 1) {
					ChatManager chatManager = ChatManager.getInstance();
					chatManager
							.updateGroupMemberName(groupId, UserSession.getInstance()
									.userId.intValue(), nameEdit.getText().toString());
					id = 1;
				}
			}
		}
		switch (id) {
		case 1:
			finishWithNewName();
			break;
		default:
			// The failure toast is shown only for the three reply kinds handled above, so
			// unrelated socket traffic leaves the dialog alone.
			if ("italk.rsp_updatefriend".equals(msg.opName)
					|| "italk.rsp_updategroupname".equals(msg.opName)
					|| "italk.rsp_update_membernotename".equals(msg.opName)) {
				hideProgressDialog();
				showToast(R.string.operation_fail);
			}
			break;
		}
	}

	/**
	 * Applies the new name to the passed `friend` and to the matching entry in the right contact
	 * list. That list is the session user's `ChatManager` lists or another user's `FriendList`.
	 * The changed list is re-sorted with `friendComparator` so its order stays right, then the
	 * name is returned under `"new name"`.
	 */
	private void finishWithNewName() {
		hideProgressDialog();
		showToast(Integer.valueOf(R.string.change_success));
		if (friend != null) {
			friend.setMarkName(nameEdit.getText().toString());
			ChatManager chatManager = ChatManager.getInstance();
			if (userId == UserSession.getInstance().userId.intValue()) {

				// A positive group id marks a group entry; otherwise the entry is looked up as a
				// friend by user id.
				if (friend.getGrounpId() > 0) {
					ChatFriend f = chatManager.findGroupById(friend
							.getGrounpId());
					if (f != null) {
						ContactCache.update(f);
						f.setMarkName(nameEdit.getText().toString());
						chatManager.sortGroups();
					}
				} else {
					ChatFriend f = chatManager.findFriendByUserId(friend
							.getUserId());
					if (f != null) {
						f.setMarkName(nameEdit.getText().toString());
						ContactCache.update(f);
						// Device type 0 puts the friend in `appFriends`; any other type puts it in
						// `deviceFriends`, and only that list is re-sorted.
						if (f.getDeviceType() == 0) {
							Collections.sort(
									chatManager.appFriends,
									chatManager.friendComparator);
						} else {
							Collections.sort(
									chatManager.deviceFriends,
									chatManager.friendComparator);
						}
					}
				}
			} else {
				// The list belongs to another user. If it is not loaded, only the passed `friend`
				// and the result are updated.
				FriendList list = FriendManager.getInstance().getFriendList(userId);
				if (list != null) {
					if (friend.getGrounpId() > 0) {
						ChatFriend f = list.findGroupById(friend.getGrounpId());
						if (f != null) {
							f.setMarkName(nameEdit.getText().toString());
							ContactCache.update(f);
							Collections.sort(list.groups,
									chatManager.friendComparator);
						}
					} else {
						ChatFriend f = list.findFriendByUserId(friend.getUserId());
						if (f != null) {
							f.setMarkName(nameEdit.getText().toString());
							ContactCache.update(f);
							if (f.getDeviceType() == 0) {
								Collections.sort(list.appFriends,
										chatManager.friendComparator);
							} else {
								Collections.sort(list.deviceFriends,
										chatManager.friendComparator);
							}
						}
					}
				}
			}
		}
		Intent intent = new Intent();
		intent.putExtra("new name", nameEdit.getText().toString());
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only `friend` and `user_id` are written here. On recreation the other fields take their
		// defaults unless the intent still carries them.
		if (isGroup) {
			outState.putSerializable("group", friend);
		} else {
			outState.putSerializable("friend", friend);
		}
		outState.putInt("user_id", userId);
	}
}
