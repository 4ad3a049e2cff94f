/*
 * Shows the app's friends for one group and lets the user add them to it, either by tapping a row
 * or by typing a phone number. All traffic goes through SocketSender commands. Replies come back
 * to onReceive, which is registered as a socket listener in onCreate and removed in onDestroy. A
 * group-member reply rebuilds the list through buildContactItems, with members first. A phone
 * search reply triggers an add request. An add reply marks pendingContact as bound. pendingContact
 * is the shared state that links a row tap to the later add reply.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.request.JsonRequest;
import com.evletix.italk.data.api.BaseRsp;
import com.evletix.italk.util.DensityUtil;
import com.evletix.italk.util.PhoneValidator;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.InputFilterWatcher;
import com.evletix.italk.view.LengthLimitWatcher;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 选择联系人绑定
 */
public class WatchBindToContactActivity extends BaseActivity implements SocketListener {

	private static final String TAG = WatchBindToContactActivity.class.getName();

	private ListView contactList;
	private ArrayList<ContactItem> contacts;

	private ContactAdapter adapter;

	private JsonRequest<BaseRsp> request;

	/**
	 * Taken from the "group_id" extra. While it is 0, no member list is requested and neither a
	 * row button nor a phone search sends an add request.
	 */
	private int groupId = 0;

	/*
	 * 绑定相关
	 */

	/*
	 * 当前绑定到的联系人
	 */
	private ContactItem pendingContact;

	/*
	 * 要绑定的号码
	 */
	protected String targetPhone;

	/**
	 * 手机号输入框
	 */
	EditText validateInput;

	/**
	 * 手机号输入弹窗
	 */
	PopupWindow popupWindow;

	View dialogView;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_bind_to_contact;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("group_id")) {
			groupId = intent.getIntExtra("group_id", 0);
		}
		// Registered before any command is sent so no reply is missed; onDestroy removes it.
		SocketManager.getInstance().addListener(this);

		setTitleBar(R.string.bind_to_contact);

		// Each tap inflates a new dialog and popup, so the input always starts empty.
		findViewById(R.id.ll_bind).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					dialogView = WatchBindToContactActivity.this.getLayoutInflater().inflate(R.layout.dialog_bind_contact, null);
					popupWindow = new PopupWindow(dialogView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
					popupWindow.setOutsideTouchable(false);
					validateInput = (EditText) dialogView.findViewById(R.id.valitate);
					// The length limit is the phone_number_limit resource plus one.
					validateInput.addTextChangedListener(new LengthLimitWatcher(validateInput, new InputFilterWatcher(validateInput, null, 1), getResources().getInteger(
							R.integer.phone_number_limit) + 1));
					dialogView.setFocusableInTouchMode(true);
					dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (popupWindow != null && popupWindow.isShowing()) {
								popupWindow.setFocusable(false);
								popupWindow.dismiss();
							}
						}
					});
					dialogView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String input = validateInput.getText().toString();
							// 不能邀请自己
							if (input.equals(UserSession.getInstance().account)) {
								showToast(R.string.no_bind_i);
								return;
							}
							// 移动电话错误
							if (!PhoneValidator.isValid(input)) {
								showToast(R.string.phone_err);
								return;
							}

							// The popup closes only after both checks pass, so invalid input
							// leaves it open for correction.
							if (popupWindow != null && popupWindow.isShowing()) {
								popupWindow.setFocusable(false);
								popupWindow.dismiss();
							}
							targetPhone = input;
							// 验证手机是否已经注册
							Integer userId = UserSession.getInstance().userId;
							// Asks the server whether the number belongs to a registered user; the
							// answer arrives as "italk.rsp_searchuser". The progress dialog
							// appears only if the command was actually sent.
							if (SocketSender.sendClientCmd(userId.intValue(), input)) {
								showProgressDialog();
							}
						}
					});
					if (popupWindow != null && !popupWindow.isShowing()) {
						popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
						popupWindow.setFocusable(true);
					}
				} catch (Exception e) {
				}

			}
		});

		contactList = (ListView) findViewById(R.id.contact_list);
		contactList.setDivider(getResources().getDrawable(R.drawable.list_divider));
		contactList.setDividerHeight(DensityUtil.dpToPx(this, 1.0F));
		contactList.setHeaderDividersEnabled(false);
		contactList.setFooterDividersEnabled(false);
		contactList.setVerticalScrollBarEnabled(false);

		adapter = new ContactAdapter();
		contactList.setAdapter(adapter);

		// 获取所有联系人
		Integer userId = UserSession.getInstance().userId;
		// The member list reply ("italk.rsp_groupmember") is what fills the list; without a group
		// the list stays empty.
		if (groupId != 0) {
			SocketSender.sendPairZero(userId.intValue(), groupId);
		}

	}

	/**
	 * 编译联系人
	 */
	private static List<ContactItem> buildContactItems(List<Integer> bounds) {
		List<ContactItem> ret = new ArrayList<ContactItem>();
		ChatManager cm = ChatManager.getInstance();

		// 所有联系人
		List<ChatFriend> allFriends = cm.appFriends;
		for (ChatFriend chatFriend : allFriends) {
			ContactItem item = new ContactItem(chatFriend);
			ret.add(item);
		}

		// 标记已是圈子成员的联系人
		for (int i = 0; i < ret.size(); i++) {
			for (int j = 0; j < bounds.size(); j++) {
				if (bounds.get(j).equals(ret.get(i).friend.getUserId())) {
					ret.get(i).bound = true;
					break;
				}
			}
		}
		return ret;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		if (request != null) {
			request.cancel();
		}
		SocketManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg) {
		// A non-zero code drops the message for all three reply types.
		if (msg.code != 0) {
			return;
		}
		if (msg.opName.equals("italk.rsp_groupmember")) {
			// 获取联系人数据回应
			ITalkNetBaseStruct.GroupMemberListRsp rsp = (ITalkNetBaseStruct.GroupMemberListRsp) msg;
			if (rsp == null) {
				return;
			}
			// Only a successful reply whose pageIndex equals groupId is used, so replies for other
			// groups are ignored.
			if (rsp.result != 1 || rsp.pageIndex != groupId) {
				return;
			}
			ArrayList<Integer> bounds = new ArrayList<Integer>();
			for (ChatFriend friend : rsp.members) {
				bounds.add(Integer.valueOf(friend.getUserId()));
			}
			List<ContactItem> tmpContacts = buildContactItems(bounds);
			if (tmpContacts == null) {
				return;
			}
			// Created on the first member reply; until then getCount reports 0.
			if (contacts == null) {
				contacts = new ArrayList<ContactItem>();
			}
			contacts.clear();
			contacts.addAll(tmpContacts);
			// A throwaway ContactItem acts as the comparator, putting bound contacts ahead of
			// unbound ones.
			Collections.sort(contacts, new ContactItem());
			adapter.notifyDataSetChanged();
		}
		if (msg.opName.equals("italk.rsp_addgroupmember")) {
			/*
			 * 添加圈子成员回应
			 */
			hideProgressDialog();
			ITalkNetBaseStruct.UserInfo bind = (ITalkNetBaseStruct.UserInfo) msg;
			// A reply counts as success only when its userId field is 1; otherwise its nickname
			// field is shown as the message.
			if (bind == null || bind.userId != 1) {
				String prompt = bind.nickname;
				showToast(null, prompt);
				return;
			}
			if (pendingContact != null) {
				// With a group set, the friend is saved under that group in ChatManager before the
				// row is redrawn as bound.
				if (groupId != 0) {
					ChatManager.getInstance().saveFriend(groupId, pendingContact.friend);
				}
				pendingContact.bound = true;
				adapter.notifyDataSetChanged();
			}
			showToast(R.string.bind_success);
		}
		if (msg.opName.equals("italk.rsp_searchuser")) {
			ITalkNetBaseStruct.UserDetailInfo info = (ITalkNetBaseStruct.UserDetailInfo) msg;
			hideProgressDialog();
			// A userId of 1 with a positive age counts as found, and the age value is sent as the
			// id of the member to add.
			if (info.userId == 1 && info.age > 0) {
				//绑定群成员
				if (groupId != 0) {
					List<Integer> users = new ArrayList<Integer>();
					users.add(Integer.valueOf(info.age));
					pendingContact = null;
					boolean ret = SocketSender.sendIdList(UserSession.getInstance().userId.intValue(), groupId, users);
					if (ret) {
						showProgressDialog();
					}
				}
			}
		}
	}

	/**
	 * Serves both as a list row model and as the comparator that orders rows.
	 */
	private static final class ContactItem implements Comparator {
		ChatFriend friend;
		boolean bound = false;

		public ContactItem() {
		}

		public ContactItem(ChatFriend friend) {
			super();
			this.friend = friend;
		}

		@Override
		public int compare(Object lhs, Object rhs) {

			ContactItem l = (ContactItem) lhs;
			ContactItem r = (ContactItem) rhs;

			// Example: l unbound and r bound give 1 - 0 = 1, which returns 3, so l sorts after r.
			// Two items with equal bound flags give 0 and keep their order, because
			// Collections.sort is stable.
			int ret = (r.bound ? 1 : 0) - (l.bound ? 1 : 0);
			return ret != 0 ? (ret > 0 ? 3 : -1) : 0;
		}
	}

	private final class ContactAdapter extends android.widget.BaseAdapter {

		@Override
		public int getCount() {
			return contacts == null ? 0 : contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactAdapter.ViewHolder holder;
			// A new row inflates a holder; a recycled row gets its holder back from the view's
			// tag.
			if (convertView == null) {
				holder = new ViewHolder();
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The holder is repointed at the current item, so the button listener made in the
			// constructor acts on whichever contact the row now shows.
			holder.contactItem = contacts.get(position);
			if (!StringUtil.isEmpty(holder.contactItem.friend.getIconUrl())) {
				ImageLoader.getInstance().displayImage(holder.contactItem.friend.getIconUrl(), holder.avatarView, ImageOptions.getDisplayOptions());
			} else {
				holder.avatarView.setImageResource(R.drawable.default_head);
			}
			holder.nameView.setText(holder.contactItem.friend.getShowName());

			// A bound contact's button is disabled and relabelled, so it cannot be added twice
			// from the list.
			if (holder.contactItem.bound) {
				holder.bindButton.setEnabled(false);
				holder.bindButton.setText(R.string.binded);
				holder.bindButton.setTextColor(getResources().getColor(R.color.textcolor7));
			} else {
				holder.bindButton.setEnabled(true);
				holder.bindButton.setText(WatchBindToContactActivity.this.getResources().getString(R.string.bind));
				holder.bindButton.setTextColor(getResources().getColor(R.color.textcolor));
			}
			return holder.itemView;
		}

		private final class ViewHolder {
			View itemView;

			ContactItem contactItem;

			ImageView avatarView;

			TextView nameView;

			Button bindButton;

			public ViewHolder() {
				itemView = View.inflate(WatchBindToContactActivity.this, R.layout.listitem_bind_to_contact, null);
				// Tagging the view with its holder is what lets getView recover it on recycling.
				itemView.setTag(this);

				avatarView = (ImageView) itemView.findViewById(R.id.iv_icon);
				nameView = (TextView) itemView.findViewById(R.id.tv_mark_name);

				bindButton = (Button) itemView.findViewById(R.id.btn_bind);

				bindButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String account = UserSession.getInstance().account;
						Integer userId = UserSession.getInstance().userId;
						// The friend becomes pendingContact before the add is sent, so the
						// "italk.rsp_addgroupmember" reply can mark this row bound.
						if (groupId != 0) {
							List<Integer> users = new ArrayList<Integer>();
							users.add(Integer.valueOf(contactItem.friend.getUserId()));
							pendingContact = contactItem;
							boolean ret = SocketSender.sendIdList(userId.intValue(), groupId, users);
							if (ret) {
								showProgressDialog();
							}
						}
					}
				});

			}

		}

	}

}
