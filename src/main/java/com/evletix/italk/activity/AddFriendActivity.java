/*
 * Searches for a user by typed number and sends that user a friend request over the socket
 * connection. As text is typed, the title bar's right button switches between closing the screen
 * and starting a search. searchUser sends the query; onReceive turns a search response into a
 * ChatFriend at the top of the friends list, which SearchResultAdapter displays. A row's add
 * button opens a popup whose confirm sends the request on behalf of targetUserId, and an add
 * response dismisses it. The socket listener is registered in onCreate and removed in onDestroy,
 * so responses are handled only while this activity exists.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.util.ContactCache;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.LengthLimitWatcher;
import com.evletix.italk.view.InputFilterWatcher;
import com.evletix.italk.view.RoundImageView;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.List;

public class AddFriendActivity extends BaseActivity implements SocketListener {

	/**
	 * Read from the "user_id" extra with a default of 0; searchUser uses it only when positive, to
	 * check the input against that watch's mobile number.
	 */
	int userIdFromIntent;

	private ListView resultList = null;

	EditText searchInput = null;

	List<ChatFriend> friends = null;

	SearchResultAdapter adapter = null;

	/**
	 * Id the friend request is sent on behalf of; set by loadUserId and saved under "user_id"
	 * across recreation. Zero makes the confirm handler send nothing.
	 */
	int targetUserId = 0;

	EditText verifyInput = null;

	private View dialogView = null;

	TextView cancelButton = null;

	PopupWindow popupWindow = null;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_app;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			userIdFromIntent = intent.getIntExtra("user_id", 0);
		}

		TitleBar bar = setTitleBar().setSearchMode(true);

		searchInput = (EditText) bar.getSearchView().findViewById(R.id.edit_search);
		searchInput.setHint(R.string.input_friend_phone);
		searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		searchInput.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
		// This watcher uses cancelButton, which is assigned further down; that works because it
		// runs only after the text changes, and onCreate has assigned the button by then.
		searchInput.addTextChangedListener(new LengthLimitWatcher(searchInput, new InputFilterWatcher(searchInput,
				new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Empty input: the button cancels; otherwise it starts the search
						if (TextUtils.isEmpty(searchInput.getText())) {
							cancelButton.setText(getResources().getString(R.string.cancel));
							cancelButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									finish();
								}
							});
						} else {
							cancelButton.setText(getResources().getString(R.string.tv_search));
							cancelButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									searchUser();
								}
							});
						}
					}
				}, 1), getResources().getInteger(R.integer.phone_number_limit) + 1));

		// Starts as a cancel button; from here on, afterTextChanged swaps its label and listener
		// as the input empties or fills.
		cancelButton = (TextView) bar.addRightView(R.layout.layout_btn_text).findViewById(R.id.btn_text);
		cancelButton.setText(getResources().getString(R.string.cancel));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		resultList = (ListView) findViewById(R.id.listview_soft);
		friends = new ArrayList<ChatFriend>();
		adapter = new SearchResultAdapter();
		resultList.setAdapter(adapter);

		// targetUserId must be set before any search or add dialog reads it.
		loadUserId(savedInstanceState);

		// A search starts only on key release, so one Enter press sends one request; returning
		// false lets the EditText still handle the key.
		searchInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						searchUser();
					}
				}
				return false;
			}
		});

		SocketManager.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SocketManager.getInstance().removeListener(this);
	}

	/**
	 * Intent extras take priority over the saved bundle. A missing "user_id" key, or no bundle at
	 * all, falls back to the session user's id. Any exception, for example from a null intent,
	 * leaves targetUserId at 0.
	 */
	private void loadUserId(Bundle savedInstanceState) {
		try {
			Bundle args = getIntent().getExtras();
			if (args == null) {
				args = savedInstanceState;
			}
			if (args != null) {
				targetUserId = args.getInt("user_id", UserSession.getInstance().userId);
			} else {
				targetUserId = UserSession.getInstance().userId;
			}
		} catch (Exception e) {
			targetUserId = 0;
		}
	}

	/**
	 * Empty input only shows a tip. Otherwise old results are cleared first, the input is checked
	 * against the user's own account or id, and the raw text is sent. The progress dialog appears
	 * only if sendClientCmd reports success; results arrive later in onReceive.
	 */
	private void searchUser() {
		String value = searchInput.getText().toString();
		if (TextUtils.isEmpty(value)) {
			showToast(R.string.number_null_tip);

		} else {
			friends.clear();
			adapter.notifyDataSetChanged();
			int userId = UserSession.getInstance().userId;

			boolean sucess = false;
			// Input longer than a watch id is treated as a phone number
			if (value.length() > getResources().getInteger(R.integer.watch_id_limit)) {
				// Entering the session's own account is refused; with a positive userIdFromIntent,
				// entering that watch's mobile shows the already-a-friend tip instead.
				if (value.equals(UserSession.getInstance().account)) {
					showToast(R.string.add_tip);
					return;
				} else if (userIdFromIntent > 0
						&& value.equals(WatchManager.getInstance().getWatchInfo(userIdFromIntent).getWatchMobile())) {
					showToast(R.string.had_friend);
					return;
				}
				sucess = SocketSender.sendClientCmd(userId, value);
			} else {
				// For example, with a watch_id_limit of 8, the input "123456" takes this branch,
				// becomes 123456 and is refused only when it equals targetUserId.
				int phoneNum = Integer.valueOf(value);
				// A shorter value is parsed as an id and compared with targetUserId, so adding
				// oneself is refused; another id is searched for.
				if (targetUserId == phoneNum) {
					showToast(R.string.add_tip);
					return;
				}
				sucess = SocketSender.sendClientCmd(userId, value);
			}
			if (sucess) {
				showProgressDialog();
			}
		}
	}

	/**
	 * Builds a full-screen popup prefilled with an introduction naming targetUserId's nickname.
	 * The name comes from the session when targetUserId is the session user, and otherwise from
	 * the matching entry in ChatManager's deviceFriends. Any exception while building it means no
	 * popup is shown.
	 */
	private void showAddDialog(final ChatFriend friend) {
		try {
			dialogView = getLayoutInflater().inflate(R.layout.dialog_add_contact, null);
			verifyInput = (EditText) dialogView.findViewById(R.id.valitate);
			verifyInput.addTextChangedListener(new LengthLimitWatcher(verifyInput, null,
					getResources().getInteger(R.integer.verify_message_limit)));

			// Nickname of the user the request is sent for
			String nicname = null;
			if (targetUserId != UserSession.getInstance().userId) {
				for (ChatFriend friend1 : ChatManager.getInstance().deviceFriends) {
					if (friend1.getUserId() == targetUserId) {
						nicname = friend1.getNicName().trim();
						break;
					}
				}
			} else {
				nicname = UserSession.getInstance().nickname;
			}
			verifyInput.setText(getResources().getString(R.string.i_am) + nicname);

			// The true argument makes the popup focusable, so the verification field can take
			// keyboard input; outside touches do not close it.
			popupWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT, true);
			popupWindow.setOutsideTouchable(false);
			dialogView.setFocusableInTouchMode(true);
			dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					popupWindow.dismiss();
				}
			});
			dialogView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int userId = UserSession.getInstance().userId;
					boolean sucess = false;
					String verify_message = verifyInput.getText().toString();
					// A request is sent for the session user or a watch, whenever a target id is
					// known. Otherwise the popup just closes.
					if (targetUserId != 0) {

						// If this id is already a friend, a tip is shown, the popup closes and
						// nothing is sent.
						if (ChatManager.getInstance().findFriendByUserId(friend.getUserId()) != null) {
							showToast(R.string.had_friend);
							popupWindow.dismiss();
							return;
						}

						// Both nicknames pass through ContactCache.toPinyin before being sent with
						// the verification message.
						String userNick = ContactCache.toPinyin(UserSession.getInstance().nickname);
						String chatFriendNick = ContactCache.toPinyin(friend.getNicName());
						sucess = SocketSender.sendUserInfo(targetUserId, friend.getUserId(), verify_message, userNick,
								chatFriendNick);

					}
					// The popup closes whether or not sending succeeded; the success toast comes
					// later, from the rsp_addfriend response.
					if (sucess) {
						showProgressDialog(true);
					}
					popupWindow.dismiss();
				}
			});

			if (popupWindow != null && !popupWindow.isShowing()) {
				popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				popupWindow.setFocusable(true);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onReceive(Context context, final ITalkNetBaseStruct.BaseMessage dataSet) {
		// Only messages with code 0 are handled, and opName picks the subclass to cast to. Each
		// matching response hides the progress dialog before its result is checked, so a failed
		// result still clears the spinner.
		if (dataSet.code == 0) {

			if (dataSet.opName.equals("italk.rsp_searchuser")) {
				ITalkNetBaseStruct.UserDetailInfo info = (ITalkNetBaseStruct.UserDetailInfo) dataSet;
				hideProgressDialog();
				// A hit is kept only when userId is 1 and age is positive. Fields map as phone to
				// nickname, sexy to device type, age to user id and email to icon URL. Inserting
				// at index 0 lists the newest hit first.
				if (info.userId == 1 && info.age > 0) {
					ChatFriend friend = new ChatFriend();
					friend.setNicName(info.phone);
					friend.setDeviceType(info.sexy);
					friend.setUserId(info.age);
					friend.setIconUrl(info.email);
					friends.add(0, friend);
					adapter.notifyDataSetChanged();
				}
			}

			if (dataSet.opName.equals("italk.rsp_addfriend")) {
				ITalkNetBaseStruct.ContactItem item = (ITalkNetBaseStruct.ContactItem) dataSet;
				hideProgressDialog();

				// A userId of 1 marks success here: the popup closes and the verified toast
				// appears.
				if (item.userId == 1) {
					popupWindow.dismiss();
					showToast(R.string.verify_success);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Intent extras still take priority over this restored bundle inside loadUserId.
		loadUserId(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// loadUserId reads this back when the activity is recreated without intent extras.
		outState.putInt("user_id", targetUserId);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Reads the activity's friends list directly, so each change to that list needs
	 * notifyDataSetChanged, as searchUser and onReceive do.
	 */
	public final class SearchResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids shift whenever onReceive inserts an entry at
			// index 0.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ChatFriend friend = friends.get(position);

			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.friend_search_result_item,
						null);
			}

			RoundImageView friendIcon = (RoundImageView) convertView.findViewById(R.id.friend_icon);
			ImageLoader.getInstance().displayImage(friend.getIconUrl(), friendIcon, ImageOptions.getDisplayOptions());
			TextView nicnameView = (TextView) convertView.findViewById(R.id.nicname);
			nicnameView.setText(friend.getNicName());
			TextView button = (TextView) convertView.findViewById(R.id.btn_add);
			// Types 0, 1, 4 and 5 each put an icon right of the name. Any other type clears it,
			// which also removes a drawable left over from a recycled row.
			if (friend.getDeviceType() == 0) {
				nicnameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_phone4, 0);
			} else if (friend.getDeviceType() == 1) {
				nicnameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_watch4, 0);
			} else if (friend.getDeviceType() == 4) { // mtk
				nicnameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_mtk, 0);
			} else if (friend.getDeviceType() == 5) {
				nicnameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_toy, 0);
			} else {
				nicnameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}

			// The listener is replaced on every bind, so a recycled row opens the dialog for its
			// current friend.
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showAddDialog(friend);
				}
			});
			return convertView;
		}
	}

}
