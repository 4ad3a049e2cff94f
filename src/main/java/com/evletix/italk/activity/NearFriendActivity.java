/*
 * Lists nearby users or devices returned by the server for the current location and lets the user
 * ask to add each as a contact or bind it. onCreate reads the search type, registers this activity
 * as a socket listener and sends the location request. onReceive fills the list from the search
 * reply, closes the add dialog on an add reply, and marks the chosen row on a bind reply. In the
 * adapter, each row's Add button either opens a verification-message popup (search type 0) or
 * records the row and sends a bind request. userId is kept across recreation through the saved
 * instance state.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.ContactCache;
import com.evletix.italk.socket.ITalkNetBaseStruct.BaseMessage;
import com.evletix.italk.socket.ITalkNetBaseStruct.ContactItem;
import com.evletix.italk.socket.ITalkNetBaseStruct.FriendListRsp;
import com.evletix.italk.socket.ITalkNetBaseStruct.GroupCreateInfo;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.LengthLimitWatcher;
import com.evletix.italk.view.RoundImageView;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.List;

public class NearFriendActivity extends BaseActivity implements
		SocketListener {

	private ListView listView = null;
	/**
	 * Rows shown by the adapter; replaced only when a search reply succeeds with at least one
	 * friend.
	 */
	private List<SearchResult> results = new ArrayList<SearchResult>();
	private ResultAdapter adapter = null;

	/**
	 * User on whose behalf add requests are made; set by loadUserId, and 0 only if loading threw.
	 */
	int userId = 0;

	EditText messageInput = null;
	private View dialogView = null;
	private TextView titleView = null;
	PopupWindow popupWindow = null;

	/**
	 * 0 searches nearby people; any other value searches nearby devices and makes Add send a bind
	 * request instead.
	 */
	private int searchType = 0;
	/** The row whose watch was last asked to be bound. */
	private SearchResult binding = null;

	/**
	 * Intent extras win over the given bundle. The session user is used when neither exists or
	 * "user_id" is absent. For example, extras without "user_id" give the session userId even if
	 * the saved bundle holds another value.
	 */
	private void loadUserId(Bundle bundle) {
		try {
			Bundle bundle2 = getIntent().getExtras();

			if (bundle2 != null)
				bundle = bundle2;

			if (bundle != null) {
				userId = bundle.getInt(
						"user_id",
						UserSession.getInstance().userId);
			} else {
				userId = UserSession.getInstance().userId;
			}

		} catch (Exception e) {
			this.userId = 0;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_search_friend;
	}

	/**
	 * The adapter is attached before any reply can arrive. The progress dialog is shown only when
	 * the send reports success.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (null != intent && intent.getExtras() != null) {
			if (intent.getExtras().containsKey("searchtype")) {
				searchType = intent.getIntExtra("searchtype", 0);
			}
		}

		if (searchType == 0) {
			setTitleBar(R.string.near_friend);
		} else {
			setTitleBar(R.string.near_device);
		}

		listView = (ListView) findViewById(R.id.listview);
		adapter = new ResultAdapter();
		listView.setAdapter(adapter);

		loadUserId(savedInstanceState);

		// Registering before sending lets the reply to the request below reach onReceive.
		SocketManager.getInstance().addListener(this);
		// send location
		if (SocketSender.sendLocationRange(
				UserSession.getInstance().userId,
				Double.parseDouble(UserSession.getInstance().latitude),
				Double.parseDouble(UserSession.getInstance().longitude),
				searchType)) {
			showProgressDialog();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the listener stops replies from reaching an activity that is gone.
		SocketManager.getInstance().removeListener(this);
	}

	@Override
	public void onReceive(Context context, BaseMessage basemessage) {
		// Only replies with code 0 are handled; each handled branch hides the progress dialog.
		if (0 == basemessage.code) {
			String opname = basemessage.opName;
			if (opname.equals("italk.rsp_searchnearuser")) {
				FriendListRsp searchrsp = (FriendListRsp) basemessage;
				hideProgressDialog();
				// A failed or empty reply leaves the current rows untouched.
				if (searchrsp.result == 1 && searchrsp.friends.size() > 0) {
					results.clear();
					SearchResult searchResult = null;
					for (ChatFriend info : searchrsp.friends) {
						searchResult = new SearchResult();
						// Only the listed fields are copied into a new ChatFriend, which is what
						// each row holds.
						ChatFriend friendNoRef = new ChatFriend();
						friendNoRef.setNicName(info.getNicName());
						friendNoRef.setDeviceType(info.getDeviceType());
						friendNoRef.setUserId(info.getUserId());
						friendNoRef.setIconUrl(info.getIconUrl());
						friendNoRef.setPhoneNumber(info.getPhoneNumber());
						searchResult.friend = friendNoRef;

						ChatFriend _f = ChatManager.getInstance()
								.findFriendByUserId(friendNoRef.getUserId());
						// Users already in the friend list are skipped, so 5 received with 2 known
						// friends gives 3 rows.
						if (_f == null) {
							results.add(searchResult);
						}

					}
					adapter.notifyDataSetChanged();
				}
			}
			if (opname.equals("italk.rsp_addfriend")) {
				ContactItem contactItem = (ContactItem) basemessage;
				hideProgressDialog();
				// The reply's userId field is read as a status: 1 closes the add dialog and shows
				// the success toast.
				if (contactItem.userId == 1) {
					popupWindow.dismiss();
					showToast(R.string.verify_success);
				}
			}

			if (opname.equals("italk.rsp_bind_device")) {
				hideProgressDialog();
				GroupCreateInfo group = (GroupCreateInfo) basemessage;
				// groupId 1 shows a fixed message; any other value shows groupName as the toast
				// text.
				if (1 == group.groupId) {
					showToast(R.string.bind_info_send);
				} else {
					showToast(group.groupName);
				}
				// 1: asked of the admin, 2: bound at once; the row asked for shows it
				if (group.groupId != 0 && binding != null) {
					binding.added = true;
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * One row: the friend's copied details plus a flag that turns its button into a disabled
	 * "added" label.
	 */
	final class SearchResult {
		public ChatFriend friend;
		public boolean added;
	}

	/**
	 * Reads results directly; item ids are list positions.
	 */
	public final class ResultAdapter extends BaseAdapter {

		@Override
		public final int getCount() {
			return results.size();
		}

		@Override
		public final Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			final SearchResult searchResult = results.get(position);

			// Recycled views keep the previous row's state, so both branches below set the text
			// and the enabled state.
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.friend_search_result_item, null);
			}

			RoundImageView icon = (RoundImageView) convertView
					.findViewById(R.id.friend_icon);
			ImageLoader.getInstance().displayImage(searchResult.friend.getIconUrl(),
					icon,
					ImageOptions.getDisplayOptions());
			TextView nicname = (TextView) convertView
					.findViewById(R.id.nicname);
			nicname.setText(searchResult.friend.getNicName());
			TextView btnAdd = (TextView) convertView.findViewById(R.id.btn_add);

			if (searchResult.added) {
				btnAdd.setText(R.string.added);
				btnAdd.setEnabled(false);
			} else {
				btnAdd.setEnabled(true);
				btnAdd.setText(R.string.add);
			}

			// The listener is set again on every bind so it captures this row's searchResult.
			btnAdd.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					if (searchType == 0) {
						try {
							dialogView = getLayoutInflater().inflate(
									R.layout.dialog_add_contact, null);
							messageInput = (EditText) dialogView
									.findViewById(R.id.valitate);
							messageInput.addTextChangedListener(new LengthLimitWatcher(messageInput, null,
									getResources().getInteger(R.integer.verify_message_limit)));
							String nowName = null;
							// When acting for another user, the name comes from the matching
							// device friend; otherwise it is the session nickname.
							if (userId != UserSession.getInstance().userId) {
								for (ChatFriend f : ChatManager.getInstance().deviceFriends) {
									if (f.getUserId() == userId) {
										nowName = f.getNicName() == null ? null : f.getNicName().trim();
										break;
									}
								}
							} else {
								nowName = UserSession.getInstance().nickname;
							}
							// 申请好友信息加上自己的昵称
							String text = getResources().getString(R.string.i_am)
									+ nowName;
							messageInput.setText(text);
							// The popup fills the screen and takes focus, so the Cancel or Confirm
							// buttons close it.
							popupWindow = new PopupWindow(dialogView,
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT, true);
							popupWindow.setOutsideTouchable(false);
							dialogView.setFocusableInTouchMode(true);

							dialogView.findViewById(R.id.btn_cancel)
									.setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													popupWindow.dismiss();
												}
											});
							dialogView.findViewById(R.id.btn_confirm)
									.setOnClickListener(
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													boolean result = false;
													int nowId = UserSession.getInstance().userId;
													String validate = messageInput.getText()
															.toString();
													// A request is sent only when userId is the session
													// user; otherwise result stays false and the popup
													// just closes.
													if (nowId == userId) {
														// An already known friend gets a toast and no
														// request.
														if (ChatManager.getInstance()
																.findFriendByUserId(
																		searchResult.friend
																				.getUserId()) != null) {
															showToast(R.string.had_friend);
															// 关闭popUpWindow
															popupWindow.dismiss();
															return;
														}
														// Both nicknames go through ContactCache.toPinyin
														// before being sent with the request.
														String now_nicname = ContactCache.toPinyin(
																UserSession.getInstance().nickname);
														String other_nicname = ContactCache.toPinyin(
																searchResult.friend.getNicName());
														result = SocketSender.sendUserInfo(userId,
																searchResult.friend.getUserId(),
																validate,
																now_nicname,
																other_nicname);
													}

													// Progress is shown only if the request was sent;
													// the add reply hides it.
													if (result) {
														showProgressDialog(true);
													}
													popupWindow.dismiss();
												}
											});
							if (popupWindow != null && !popupWindow.isShowing()) {
								popupWindow.showAtLocation(
										getWindow().getDecorView(),
										Gravity.CENTER,
										0,
										0);
								//刷新状态
								popupWindow.setFocusable(true);
							}
						} catch (Exception e) {
							Log.e("NearFriendActivity", "Failed to open the add-contact dialog", e);
						}
					} else {
						// Remembered so the bind reply marks this row added; a later click on
						// another row replaces it.
						binding = searchResult;
						SocketSender.sendRegister(UserSession.getInstance().userId, searchResult.friend.getPhoneNumber(),
								1);
					}
				}
			});
			return convertView;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// loadUserId reads this key back after recreation.
		outState.putInt("user_id", userId);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Intent extras still take precedence over the restored value inside loadUserId.
		loadUserId(savedInstanceState);
	}

}
