/*
 * Lets the user pick contacts to start a new group chat or, when the launching intent carries a
 * positive group_id, to add them to ChatManager's current group. Watch and app friends from
 * ChatManager fill an expandable tree and a searchable flat list. Both adapters and every click
 * handler share the checkStates map, so toggling a contact in any view updates all of them.
 * selectedFriends feeds the horizontal icon strip and the count on the confirm button. Confirming
 * sends a create-group or add-members request through SocketSender, and the socket replies come
 * back in onReceive, which is registered as a SocketManager listener at the end of onCreate and
 * removed in onDestroy.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.zbar.lib.WatchBindCaptureActivity;
import com.evletix.italk.adapter.CheckBoxTreeAdapter;
import com.evletix.italk.adapter.FriendListAdapter;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatFriendComparator;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.view.FriendsTreeView;
import com.evletix.italk.view.HorizontalListView;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.InputFilterWatcher;
import com.evletix.italk.view.LengthLimitWatcher;
import com.evletix.italk.view.RoundImageView;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as its own SocketListener, so replies to requests sent from the confirm flow arrive in
 * onReceive on this instance.
 */
public class AddGroupMemberActivity extends BaseActivity implements SocketListener {
	ListView searchResultList = null;

    View scrollBar = null;
	private HorizontalListView iconView = null;
	FriendsTreeView friendsTree = null;
	TextView confirmButton = null;
	EditText searchEdit = null;
	TextView cancelView = null;
	private View headerView = null;
	private LayoutInflater inflater = null;
	// user id -> state: 0 selected, 1 not selected, 2 already in the group
	HashMap<Integer, Integer> checkStates = null;
	List<ChatFriend> searchResults = null;
	FriendListAdapter searchAdapter = null;
	CheckBoxTreeAdapter friendsAdapter = null;
	SelectedFriendAdapter selectedAdapter = null;
	List<ChatFriend> watchFriends = null;
	List<ChatFriend> selectedFriends = null;
	List<ChatFriend> appFriends = null;
	private List<ChatFriend> pendingFriends = null;
	ChatFriendComparator friendComparator = null;
	View groupNameDialogView = null;
	PopupWindow groupNamePopup = null;
	EditText groupNameEdit = null;
	private int pendingCount = 0;
	/**
	 * Stays -1 when the intent has no group_type. Any value other than 0 adds the watch-friend
	 * section to the tree and, in add mode, gives watch friends check states.
	 */
	private int groupType = -1;
	/**
	 * A positive value means add mode for the current group; 0 or less, including the -1 default,
	 * means create mode.
	 */
	private int groupId = -1;
	private ChatGroup group;
	View deviceWarningView = null;
	PopupWindow deviceWarningPopup = null;
	private CheckBox selectAllBox = null;
	/**
	 * Validity settings sent with a create-group request. The defaults 3 and 2 equal what the
	 * validtime6 radio button sets, so they apply when the user never touches the radio group.
	 */
	int validHours = 3;
	int validType = 2;
	/**
	 * Read from the name dialog just before sending, so the buttons of the warning popup send the
	 * same name.
	 */
	String groupName;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_create_group_chat;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard stays hidden on entry; the search field is made non-focusable below and
		// only gains focus once the search bar is tapped.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		TitleBar titleBar = setTitleBar(R.string.select_contants);
		confirmButton = (TextView) titleBar.addRightView(
				R.layout.layout_btn_text).findViewById(R.id.btn_text);
		// Hidden until at least one contact is selected; each selection change rewrites its text
		// with the current count.
		confirmButton.setVisibility(View.INVISIBLE);
		confirmButton.setText(R.string.confirm);
		// The extras bundle is used without a null check, so the launching intent must carry
		// extras.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle.containsKey("group_type")) {
			groupType = bundle.getInt("group_type");
		}
		LogUtil.log("italk","AddGroupMemberActivity mGroupType:" + groupType);
		if(bundle.containsKey("group_id")){
			groupId = bundle.getInt("group_id");
		}
		// In add mode the group comes from ChatManager.currentGroup, which initCheckStates needs
		// to mark existing members; if it is null no states are set at all.
		if(groupId <= 0){
			titleBar.setTitle(R.string.select_contants);
		}else{
			group = ChatManager.getInstance().currentGroup;
			titleBar.setTitle(R.string.title_add_member);
			confirmButton.setVisibility(View.INVISIBLE);
			confirmButton.setText(R.string.qrcode);
			confirmButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent=new Intent(AddGroupMemberActivity.this, WatchBindCaptureActivity.class);
					intent.putExtra("method", "addgroup");
					startActivity(intent);
					
				}
			});
		}

		inflater = LayoutInflater.from(this.getApplicationContext());
		findViewById(R.id.search).setVisibility(View.GONE);
		searchResultList = (ListView) findViewById(R.id.search_result);
		friendsTree = (FriendsTreeView) findViewById(R.id.friends_detail);
		// Null removes the default expand/collapse arrow from the tree's groups.
		friendsTree.setGroupIndicator(null);
		searchEdit = (EditText) findViewById(R.id.tv_search);
		searchEdit.setFocusable(false);
		scrollBar = findViewById(R.id.icon_scroll_bar);
		iconView = (HorizontalListView) findViewById(R.id.icon_view);
		headerView = inflater.inflate(R.layout.friend_text, null);
		// Added with isSelectable false, so the header takes no clicks.
		friendsTree.addHeaderView(headerView, null, false);

		cancelView = (TextView) findViewById(R.id.tv_cancel);
		// Tints the cancel label blue while the field has text and grey when it is empty. While
		// the text is non-empty, each change installs the touch listener again, and lifting the
		// finger clears the text, which makes the filtering watcher below switch back to the tree.
		searchEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Resources resources = getResources();

				if (!TextUtils.isEmpty(searchEdit.getText())) {
					cancelView.setTextColor(resources
							.getColor(R.color.background_blue));
					cancelView.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View view, MotionEvent event) {
							switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								int i = resources.getColor(R.color.press_bg_blue);
								cancelView.setTextColor(i);
								break;
							case MotionEvent.ACTION_UP:
								searchEdit.getText().clear();
								break;
							default:
								break;
							}
							// Returning true consumes every touch event, so this listener is the
							// label's only handling.
							return true;
						}
					});

				} else {
					cancelView.setTextColor(resources
							.getColor(R.color.textcolor2));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Shared by reference with both the search and tree adapters, so values the click handlers
		// write here show up in both after notifyDataSetChanged.
		checkStates = new HashMap<Integer, Integer>();
		searchResults = new ArrayList<ChatFriend>();
		searchAdapter = new FriendListAdapter(searchResults, this, checkStates);
		searchResultList.setAdapter(searchAdapter);
		String str1 = this.getResources().getString(R.string.watch_friend);
		String str2 = this.getResources().getString(R.string.phone_friend);

		// Both lists are used by reference, so the screen reads whatever ChatManager holds in
		// them.
		watchFriends = ChatManager.getInstance().deviceFriends;
		appFriends = ChatManager.getInstance().appFriends;
		LogUtil.log("italk","AddGroupMemberActivity mWacthFriends:" + watchFriends.size());
		LogUtil.log("italk","AddGroupMemberActivity mAppFriends:" + appFriends.size());
		// Must run after group, watchFriends and appFriends are assigned and before the adapters
		// start drawing from checkStates.
		initCheckStates();
		// Watch friends get a tree section only when groupType is not 0.
		if(groupType != 0){
			friendsTree.addSection(str1, watchFriends);
			LogUtil.log("italk","AddGroupMemberActivity put wacth");
		}
		friendsTree.addSection(str2, appFriends);
		friendsAdapter = new CheckBoxTreeAdapter(friendsTree.getMap(), this,
				friendsTree.getParentStrings(), checkStates);
		LogUtil.log("italk","AddGroupMemberActivity ParentStrings:" + friendsTree.getParentStrings().size());
		friendsTree.setAdapter(friendsAdapter);
		// Every group is expanded at start so all contacts are visible without tapping a section.
		for (int i = 0; i < friendsAdapter.getGroupCount(); i++) {
			friendsTree.expandGroup(i);
		}
		selectedFriends = new ArrayList<ChatFriend>();
		selectedAdapter = new SelectedFriendAdapter();
		iconView.setAdapter(selectedAdapter);
		friendComparator = new ChatFriendComparator();
		// Tapping an icon in the selected strip deselects that friend. Its state flips back, for
		// example from 0 to 1, unless it is 2. The friend is then removed by position and the
		// confirm label is recounted: removing one of three selections shows confirm(2).
		iconView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ChatFriend friend = selectedFriends.get(position);
				if (checkStates != null
						|| checkStates.get(friend.getUserId()) != null) {
					Integer state = checkStates.get(friend.getUserId());
					if (state != 2) {
						if(state == 0){
							state =  1;
						}else if(state == 1){
							state =  0;
						}
						int updateStatus = state;
						// The loop only rewrites a key that is already present; a user id without
						// an entry gets none.
						for (Map.Entry<Integer, Integer> entry : checkStates
								.entrySet()) {
							if (entry.getKey() == friend.getUserId()) {
								entry.setValue(updateStatus);
								break;
							}
						}
						searchAdapter.notifyDataSetChanged();
						friendsAdapter.notifyDataSetChanged();
					}
				}

				// Removal is by position, which matches selectedFriends because
				// SelectedFriendAdapter reads that list directly.
				selectedFriends.remove(position);
				if (selectedFriends.size() == 0) {
					confirmButton.setVisibility(View.INVISIBLE);
					confirmButton.setText(R.string.confirm);
				} else {
					scrollBar.setVisibility(View.VISIBLE);
					confirmButton.setVisibility(View.VISIBLE);
					confirmButton.setText(getResources().getString(
							R.string.confirm)
							+ "(" + selectedFriends.size() + ")");
				}
				selectedAdapter.notifyDataSetChanged();
			}
		});

		// Handles taps in search mode. State 1 adds the friend to selectedFriends and state 0
		// removes it; state 2, an existing member, returns with no change. Afterwards the stored
		// state is flipped so the next tap does the opposite, e.g. 1 → added → stored 0 → next tap
		// removes → stored 1.
		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ChatFriend friend = searchResults.get(position);
						int checkState = checkStates.get(friend.getUserId());
						ImageView checkImageView = (ImageView) findViewById(R.id.checkBox);
						switch (checkState) {
						case 0:
							checkImageView
									.setImageBitmap(BitmapFactory
											.decodeResource(getResources(),
													R.drawable.icon_box_checked));
							// The loop breaks right after remove, so the iterator never advances
							// over the modified list.
							for (ChatFriend selectedFriend : selectedFriends) {
								if (selectedFriend.getUserId() == friend
										.getUserId()) {
									selectedFriends.remove(selectedFriend);
									if (selectedFriends.size() == 0) {
										confirmButton
												.setVisibility(View.INVISIBLE);
										confirmButton
												.setText(R.string.confirm);
									} else {
										scrollBar
												.setVisibility(View.VISIBLE);
										confirmButton
												.setVisibility(View.VISIBLE);
										confirmButton
												.setText(getResources()
														.getString(
																R.string.confirm)
														+ "("
														+ selectedFriends
																.size() + ")");
									}
									selectedAdapter.notifyDataSetChanged();
									break;
								}
							}
							break;
						case 1:
							checkImageView
									.setImageBitmap(BitmapFactory
											.decodeResource(getResources(),
													R.drawable.icon_box_empty));
							selectedFriends.add(friend);
							confirmButton.setText(getResources().getText(
									R.string.confirm)
									+ "(" + selectedFriends.size() + ")");
							scrollBar.setVisibility(View.VISIBLE);
							confirmButton.setVisibility(View.VISIBLE);
							selectedAdapter.notifyDataSetChanged();
							break;
						default:
							return;
						}
						if (checkStates != null
								|| checkStates.get(friend.getUserId()) != null) {
							Integer state = checkStates.get(friend.getUserId());
							if (state != 2) {
								if(state == 0){
									state =  1;
								}else if(state == 1){
									state =  0;
								}
								int updateStatus = state;
								for (Map.Entry<Integer, Integer> entry : checkStates
										.entrySet()) {
									if (entry.getKey() == friend.getUserId()) {
										entry.setValue(updateStatus);
										break;
									}
								}
								searchAdapter.notifyDataSetChanged();
								friendsAdapter.notifyDataSetChanged();
							}
						}
					}
		});
		// Child clicks in the tree follow the same select/deselect rules as taps in the search
		// list.
		friendsTree
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View views, int groupPos, int childPos, long id) {
						FriendsTreeView tree = friendsTree;
						ChatFriend friend;
						// groupPos picks the section name from parentStrings and childPos the
						// friend within that section's list; positions past the tree's data give
						// no friend.
						if (groupPos >= tree.friendMap.size()) {
							friend = null;
						} else {
							List<ChatFriend> children = tree.friendMap.get(tree.parentStrings.get(groupPos));
							if (childPos >= children.size()) {
								friend = null;
							} else {
								friend = children.get(childPos);
							}
						}
						ImageView checkImageView = (ImageView) findViewById(R.id.checkBox);
						// A friend without an entry in checkStates (null state) is ignored.
						Integer checkState = checkStates.get(friend.getUserId());
						if (checkState != null) {
							switch (checkState) {
							case 0:
								checkImageView
										.setImageBitmap(BitmapFactory
												.decodeResource(getResources(),
														R.drawable.icon_box_checked));
								for (ChatFriend selectedFriend : selectedFriends) {
									if (selectedFriend.getUserId() == friend
											.getUserId()) {
										selectedFriends.remove(selectedFriend);
										if (selectedFriends.size() == 0) {
											confirmButton
													.setVisibility(View.INVISIBLE);
											confirmButton
													.setText(R.string.confirm);
										} else {
											scrollBar
													.setVisibility(View.VISIBLE);
											confirmButton
													.setVisibility(View.VISIBLE);
											confirmButton
													.setText(getResources()
															.getString(
																	R.string.confirm)
															+ "("
															+ selectedFriends
																	.size()
															+ ")");
										}
										selectedAdapter.notifyDataSetChanged();
										break;
									}
								}
								break;
							case 1:
								checkImageView
										.setImageBitmap(BitmapFactory
												.decodeResource(getResources(),
														R.drawable.icon_box_empty));
								selectedFriends.add(friend);
								confirmButton.setText(getResources().getText(
										R.string.confirm)
										+ "(" + selectedFriends.size() + ")");
								scrollBar.setVisibility(View.VISIBLE);
								confirmButton.setVisibility(View.VISIBLE);
								selectedAdapter.notifyDataSetChanged();
								break;
							default:

								return false;
							}
							if (checkStates != null
									|| checkStates.get(friend.getUserId()) != null) {
								Integer state = checkStates.get(friend.getUserId());
								if (state != 2) {
									if(state == 0){
										state =  1;
									}else if(state == 1){
										state =  0;
									}
									int updateStatus = state;
									for (Map.Entry<Integer, Integer> entry : checkStates
											.entrySet()) {
										if (entry.getKey() == friend.getUserId()) {
											entry.setValue(updateStatus);
											break;
										}
									}
									searchAdapter.notifyDataSetChanged();
									friendsAdapter.notifyDataSetChanged();
								}
							}
						}
						// Returning false leaves the click unconsumed, so the list's default
						// handling still runs.
						return false;
					}
				});

		// Confirm either opens the group-name dialog in create mode or sends the selected ids
		// straight to the current group in add mode; with nothing selected it only shows a toast.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedFriends != null && selectedFriends.size() != 0) {
					// Re-read from the intent with default 0, shadowing the field, so the mode
					// here is decided the same way as in initCheckStates.
					int groupId = getIntent().getExtras().getInt("group_id", 0);
					if (groupId <= 0) {
						try {
						groupNameDialogView = getLayoutInflater().inflate(R.layout.dialog_add_contact, null);
						groupNameDialogView.findViewById(R.id.device_setting).setVisibility(View.VISIBLE);
						groupNameEdit = (EditText) groupNameDialogView.findViewById(R.id.valitate);
						// Caps the name at the group_name_limit integer resource.
						groupNameEdit.addTextChangedListener(new LengthLimitWatcher(groupNameEdit, new InputFilterWatcher(groupNameEdit, null, 255), getResources().getInteger(R.integer.group_name_limit)));
						((TextView) groupNameDialogView.findViewById(R.id.tv_tips)).setText(R.string.group_name);
						// A full-screen focusable popup that ignores outside touches, so it closes
						// only through its cancel button or a send path.
						groupNamePopup = new PopupWindow(groupNameDialogView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
						groupNamePopup.setOutsideTouchable(false);
						(groupNameDialogView).setFocusableInTouchMode(true);
						(groupNameDialogView).findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								groupNamePopup.dismiss();
							}
						});
						RadioGroup rg = (RadioGroup)groupNameDialogView.findViewById(R.id.rg);
						// Maps the chosen radio button to validity values: validtime0 gives hours
						// 0 and type 1, validtime6 gives 3 and 2, validtime12 gives 6 and 2,
						// validtime24 gives 12 and 2.
						rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){

							@Override
							public void onCheckedChanged(RadioGroup rg, int checkedId) {
								if(checkedId == R.id.validtime0){
									validHours = 0;
									validType = 1;
								}else if(checkedId == R.id.validtime6){
									validHours = 3;
									validType = 2;
								}else if(checkedId == R.id.validtime12){
									validHours = 6;
									validType = 2;
								}else if(checkedId == R.id.validtime24){
									validHours = 12;
									validType = 2;
								}
								
							}
							
						});
						(groupNameDialogView).findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								groupName = groupNameEdit.getText().toString();
								// An empty name only shows a toast and leaves the dialog open.
								if (!StringUtil.isEmpty(groupName)) {
									// Works as a flag: it becomes 1 at the first selected friend
									// whose device type is 1, and the loop stops there.
									int deviceCount = 0;
									for (ChatFriend friend : selectedFriends) {
										if (friend.getDeviceType() == 1) {
											deviceCount = 1;
											break;
										}
									}
									boolean needWarning = false;
									if (deviceCount == 1) {
										needWarning = true;
									}
									// When such a friend is selected, the name dialog closes and a
									// warning popup takes its place. Both of its buttons send the
									// create request, and they differ only in the final boolean:
									// false from cancel, true from confirm.
									if (needWarning) {
										groupNamePopup.dismiss();
										try {
										deviceWarningView = getLayoutInflater().inflate(R.layout.dialog_add_device_warning, null);
										deviceWarningPopup = new PopupWindow(deviceWarningView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
										deviceWarningPopup.setOutsideTouchable(false);
										(deviceWarningView).setFocusableInTouchMode(true);

										(deviceWarningView).findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												deviceWarningPopup.dismiss();
												int groupId = getIntent().getExtras().getInt("group_id", 0);
												if (groupId <= 0) {
													List<Integer> numberList = new ArrayList<Integer>();
													for (ChatFriend friend : selectedFriends) {
														numberList.add(friend.getUserId());
													}
													// The progress dialog shows only if the send reports
													// success; otherwise the failure toast shows and
													// nothing waits for a reply.
													if(SocketSender.sendCreateGroup(UserSession.getInstance().userId,groupName,validType,numberList,validHours,false)){
														showProgressDialog(true);
													}else{
														showToast(R.string.operation_fail);
													}
												} else {
													showProgressDialog();
													int userId = UserSession.getInstance().userId;
													List<Integer> idList = new ArrayList<Integer>();
													for (ChatFriend f : selectedFriends) {
														idList.add(f.getUserId());
													}
													SocketSender.sendIdList(userId, groupId, idList);
												}
											}
										});
										(deviceWarningView).findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												deviceWarningPopup.dismiss();
												int groupId = getIntent().getExtras().getInt("group_id", 0);
												if (groupId <= 0) {
													List<Integer> numberList = new ArrayList<Integer>();
													for (ChatFriend friend : selectedFriends) {
														numberList.add(friend.getUserId());
													}
													if(SocketSender.sendCreateGroup(UserSession.getInstance().userId,groupName,validType,numberList,validHours,true)){
														showProgressDialog(true);
													}else{
														showToast(R.string.operation_fail);
													}
												} else {
													showProgressDialog();
													int userId = UserSession.getInstance().userId;
													List<Integer> idList = new ArrayList<Integer>();
													for (ChatFriend f : selectedFriends) {
														idList.add(f.getUserId());
													}
													SocketSender.sendIdList(userId, groupId, idList);
												}

											}
										});

										if (deviceWarningPopup != null && !deviceWarningPopup.isShowing()) {
											deviceWarningPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
											deviceWarningPopup.setFocusable(true);
										}
										} catch (Exception e) {
										}
									} else {
										// Without any type-1 device friend, the request uses
										// validType 1 instead of the radio choice, keeps the
										// chosen validHours and sends false as the last argument.
										List<Integer> numberList = new ArrayList<Integer>();
										for (ChatFriend friend : selectedFriends) {
											numberList.add(friend.getUserId());
										}
										if(SocketSender.sendCreateGroup(UserSession.getInstance().userId,groupName,1,numberList,validHours,false)){
											showProgressDialog(true);
										}else{
											showToast(R.string.operation_fail);
										}
									}

								} else {
									showToast(R.string.input_group_name);
								}

							}
						});

						// Shown centred over the whole window.
						if (groupNamePopup != null && !groupNamePopup.isShowing()) {
							groupNamePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
							groupNamePopup.setFocusable(true);
						}
						} catch (Exception e) {
						}

					} else {
						// In add mode the progress dialog shows before sending, and the
						// rsp_addgroupmember reply handled in onReceive hides it.
						if (selectedFriends.size() > 0) {
							showProgressDialog();
							int userId = UserSession.getInstance().userId;
							List<Integer> idList = new ArrayList<Integer>();
							for (ChatFriend f : selectedFriends) {
								idList.add(f.getUserId());
							}
							SocketSender.sendIdList(userId, groupId, idList);
						}
					}
				} else {
					showToast(R.string.please_select_group_number);
				}

			}
		});


		// Tapping the search placeholder hides it, makes the search field focusable and focuses
		// it, then toggles the soft keyboard.
		final View search = findViewById(R.id.ll_constact_serach);
		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search.setVisibility(View.GONE);
				searchEdit.setFocusable(true);
				searchEdit.setFocusableInTouchMode(true);
				searchEdit.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}

		});

		// Filters both friend lists into searchResults as the text changes; empty text swaps back
		// to the tree. A friend matches when the typed text, taken literally through Pattern.quote
		// and ignoring case, is a prefix of its pinyin or its shown name. For example, typing "zh"
		// keeps a pinyin of "ZhangSan" but not "LiZhang".
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (TextUtils.isEmpty(s)) {
					searchResultList.setVisibility(View.GONE);
					friendsTree.setVisibility(View.VISIBLE);
					friendsAdapter.notifyDataSetChanged();
				} else {
					searchResultList.setVisibility(View.VISIBLE);
					friendsTree.setVisibility(View.GONE);
					searchResults.clear();
					for (ChatFriend watchFriend : watchFriends) {
						// Watch friends that the tree leaves out are not offered here either.
						if (!checkStates.containsKey(watchFriend.getUserId())) {
							continue;
						}
						String pinyin = watchFriend.getPinYin();
						Pattern p = Pattern.compile(Pattern.quote(s.toString()),
								Pattern.CASE_INSENSITIVE);
						if (p.matcher(pinyin).lookingAt()) {
							searchResults.add(watchFriend);
							// continue after a pinyin match keeps a friend from being added twice
							// when both fields match.
							continue;
						}
						if (p.matcher(watchFriend.getShowName()).lookingAt()) {
							searchResults.add(watchFriend);
							continue;
						}
					}
					// App friends are not checked against checkStates, so every matching app
					// friend is listed.
					for (ChatFriend appFriend : appFriends) {
						String pinyin = appFriend.getPinYin();
						Pattern p = Pattern.compile(Pattern.quote(s.toString()),
								Pattern.CASE_INSENSITIVE);
						if (p.matcher(pinyin).lookingAt()) {
							searchResults.add(appFriend);
							continue;
						}
						if (p.matcher(appFriend.getShowName()).lookingAt()) {
							searchResults.add(appFriend);
						}
					}
				}
				// Sorting runs in both branches, including when empty text left the list
				// unchanged.
				Collections.sort(searchResults, friendComparator);
				searchAdapter.notifyDataSetChanged();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Paired with removeListener in onDestroy.
		SocketManager.getInstance().addListener(this);
	}
	
	/**
	 * Fills checkStates for the contacts that can be picked. In create mode every watch and app
	 * friend starts at 1 (not selected). In add mode, group members get 2 and everyone else 1,
	 * with watch friends included only when groupType is not 0; a null group leaves the map empty.
	 * A user id present in both lists keeps a single entry holding the value written last.
	 */
	private void initCheckStates(){
		int groupId = getIntent().getExtras().getInt("group_id", 0);
		if (groupId <= 0) {
			for(ChatFriend friend : watchFriends){
				checkStates.put(friend.getUserId(), 1);
			}
			for(ChatFriend friend : appFriends){
				checkStates.put(friend.getUserId(), 1);
			}
		} else {
			if(group!=null){
				if(groupType != 0){
					for(ChatFriend friend : watchFriends){
						if(group.hasMember(friend.getUserId())){
							checkStates.put(friend.getUserId(), 2);
						}else{
							checkStates.put(friend.getUserId(), 1);
						}
					}
				}
				
				for(ChatFriend friend : appFriends){
					if(group.hasMember(friend.getUserId())){
						checkStates.put(friend.getUserId(), 2);
					}else{
						checkStates.put(friend.getUserId(), 1);
					}
				}
				
			}
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops socket replies from reaching this activity after it is destroyed.
		SocketManager.getInstance().removeListener(this);
	}
	
	/**
	 * Opens ChatActivity for a group conversation, passing user_id -1 and device_type 0 with the
	 * group id, and finishes this screen.
	 */
	private void startChatActivity(int groupId){
		Intent i = new Intent();
		i.putExtra("user_id", -1);
		i.putExtra("group_id", groupId);
		i.putExtra("device_type", 0);
		i.setClass(this, ChatActivity.class);
		startActivity(i);
		finish();
	}
	
	/**
	 * Runs after a successful add reply. It records each selected friend under the group id
	 * through ChatManager and adds the friend to the group object. It opens the chat only when no
	 * ChatActivity instance exists, then finishes. It relies on group being set, which only
	 * happens in add mode.
	 */
	private void finishAddingMembers() {
		hideProgressDialog();
		for (ChatFriend friend : selectedFriends) {
			ChatManager.getInstance().saveFriend(group.getGrounpId(), friend);
			group.addMember(friend);
		}
		if(ChatActivity.instance == null){
			startChatActivity(group.getGrounpId());
		}
		finish();
	}
	
	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
		// Only responses with code 0 are handled.
		if(message.code == 0){
			// For a create reply, userId carries the result, with 1 meaning success, and fromId
			// carries the new group id. On success the chat opens if none is already open; any
			// other result only hides the progress dialog.
			if (message.opName.equals("italk.rsp_creategroup")) {
				ITalkNetBaseStruct.FriendVerifyInfo verifyInfo = (ITalkNetBaseStruct.FriendVerifyInfo) message;
				if (verifyInfo != null && verifyInfo.userId == 1) {
					hideProgressDialog();
					if(verifyInfo.userId == 1){
						if(ChatActivity.instance == null){
							startChatActivity(verifyInfo.fromId);
						}
						finish();
					}
				} else {
					hideProgressDialog();
				}
			}
			// For an add reply, userId 1 again marks success and hands off to finishAddingMembers;
			// any other value only hides the progress dialog.
			if(message.opName.equals("italk.rsp_addgroupmember")){
				ITalkNetBaseStruct.UserInfo userInfo = (ITalkNetBaseStruct.UserInfo) message;
				LogUtil.log("italk","msgName = " + message.opName
						+ " result = " + userInfo.userId);
				if(userInfo.userId == 1){
					finishAddingMembers();
				} else {
					hideProgressDialog();
				}
			}
		}
		
	}

	/**
	 * Backs the horizontal strip directly with selectedFriends, so every change to that list needs
	 * notifyDataSetChanged on this adapter.
	 */
	public final class SelectedFriendAdapter extends BaseAdapter {

		@Override
		public int getCount() {

			return selectedFriends.size();
		}

		@Override
		public Object getItem(int position) {

			return selectedFriends.get(position);
		}

		@Override
		public long getItemId(int id) {

			// The position also serves as the id.
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ChatFriend friend = selectedFriends.get(position);
			// Reuses the recycled row when one is passed and inflates a new one otherwise.
			if (view == null) {
				view = inflater.inflate(
						R.layout.group_search_result_item, null);
			}
			RoundImageView roundImageView = (RoundImageView) view
					.findViewById(R.id.iv_pic);
			// A non-empty icon URL is loaded by Universal Image Loader with the shared display
			// options; otherwise the default head image is shown.
			if (!StringUtil.isEmpty(friend.getIconUrl())) {
				ImageLoader.getInstance().displayImage(friend.getIconUrl(),
						roundImageView, ImageOptions.getDisplayOptions());
			} else {
				roundImageView.setImageResource(R.drawable.default_head);
			}
			((TextView) view.findViewById(R.id.tv_name)).setText(friend
					.getShowName());
			return view;
		}
	}
}
