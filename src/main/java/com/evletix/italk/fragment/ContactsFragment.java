/*
 * Shows the contacts screen for one watch user, identified by watchUserId: a header row of
 * actions, a firewall switch and a pinned-header expandable list with two sections, one for
 * friends and one for groups. The view is built once in onCreateView and reused after that;
 * onStart refills the friend section from FriendManager each time the fragment starts. Changing
 * the firewall is a two-stage process. doSetFirewall posts the new state over HTTP,
 * FirewallListener then sends socket command 8, and CMDReceiver clears the shared syncing flag
 * when the matching broadcast arrives. onDestroyView cancels the last firewall request and removes
 * the receiver and the socket callback registered in onCreateView.
 */
package com.evletix.italk.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.jauker.widget.BadgeView;
import com.leaking.slideswitch.ToggleButton;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.italk.activity.AddGroupMemberActivity;
import com.evletix.italk.activity.BaseActivity;
import com.evletix.italk.activity.FriendDetailActivity;
import com.evletix.italk.activity.GroupDetailActivity;
import com.evletix.italk.activity.PhoneFriendDetailActivity;
import com.evletix.italk.activity.VerificationActivity;
import com.evletix.italk.activity.WatchAddMyContactActivity;
import com.evletix.italk.adapter.ContactListAdapter;
import com.evletix.italk.net.HttpExecutor;
import com.evletix.italk.net.HttpResponseListener;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.request.JsonBody;
import com.evletix.italk.data.request.JsonRequest;
import com.evletix.italk.data.request.RequestParams;
import com.evletix.italk.data.api.BaseRsp;
import com.evletix.italk.data.api.GetFireWallReq;
import com.evletix.italk.data.api.GetFireWallRsp;
import com.evletix.italk.data.api.SetFireWallReq;
import com.evletix.italk.service.CmdSocketService;
import com.evletix.italk.socket.SocketCallback;
import com.evletix.italk.socket.WatchSocketManager;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.view.PinnedHeaderExpandableListView;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsFragment extends BaseFragment implements SocketCallback {
	static final String TAG = ContactsFragment.class.getSimpleName();
	Context context;
	List<List<ChatFriend>> friendGroups;
	private LayoutInflater inflater;
	private PinnedHeaderExpandableListView listView;
	private ContactListAdapter adapter;
	/**
	 * Holds the two section titles, filled in onCreateView; its length also sets how many sections
	 * get expanded.
	 */
	private String[] groupTitles = new String[2];
	/**
	 * Keeps only the most recent set-firewall request, so onDestroyView can cancel it.
	 */
	JsonRequest<BaseRsp> firewallRequest;
	private boolean isVisibleToUser = true;
	public int watchUserId;
	private View headerView;
	ToggleButton firewallToggle;
	private CMDReceiver cmdReceiver;
	private BadgeView badgeView;
	private View rootView;

	/**
	 * Shows the number of unpassed verifications for this watch user on the header badge. Counts
	 * above 99 are shown as the text "99+" so the badge stays short; for example, 120 shows "99+"
	 * and 42 shows 42.
	 */
	private void updateBadge() {
		int countUnpassedVerifications = ChatManager.getInstance()
				.countUnpassedVerifications(watchUserId);
		if (countUnpassedVerifications > 99) {
			badgeView.setText("99+");
		} else {
			badgeView.setBadgeCount(countUnpassedVerifications);
		}
	}

	@Override
	protected final void onFirstStart() {
		updateBadge();
		super.onFirstStart();
	}

	@Override
	protected final void onVisible() {
		// Refreshes the badge each time the fragment becomes visible, so it picks up verifications
		// handled on other screens.
		updateBadge();
		super.onVisible();
		isVisibleToUser = true;
	}

	@Override
	protected final void onHidden() {
		updateBadge();
		super.onHidden();
		isVisibleToUser = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// The view tree is built only the first time; later calls reuse rootView, and context is
		// also set only here.
		if (rootView == null) {
			context = getActivity();
			rootView = inflater.inflate(R.layout.fragment_contacts, null);
			headerView = this.inflater.inflate(
					R.layout.list_header_watch_contacts, null);

			// The badge attaches to the tv_ver view in the header, next to the
			// verification-messages entry.
			badgeView = new BadgeView(context);
			badgeView.setBadgeGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			View tv_ver = headerView.findViewById(R.id.tv_ver);
			badgeView.setTargetView(tv_ver);

			// 多人聊天
			headerView.findViewById(R.id.ll_add_contact).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									AddGroupMemberActivity.class);
							intent.putExtra("watch_userid", Integer.valueOf(watchUserId));
							intent.putExtra("userid", UserSession.getInstance().userId);
							startActivity(intent);
						}
					});
			// 加我为好友
			headerView.findViewById(R.id.ll_add_my_contact)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									WatchAddMyContactActivity.class);
							intent.putExtra("watch_userid", Integer.valueOf(watchUserId));
							startActivity(intent);
						}
					});
			// 验证消息
			headerView.findViewById(R.id.ll_add_info_contact)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,
									VerificationActivity.class);
							intent.putExtra("user_id", watchUserId);
							startActivity(intent);
						}
					});

			// 防火墙
			firewallToggle = (ToggleButton) headerView
					.findViewById(R.id.btn_slide);

			// 防火墙变动处理
			firewallToggle.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
				@Override
				public void onToggle(boolean on) {
					// While an earlier change is still waiting for its socket confirmation, the
					// switch is put back and a toast is shown instead of sending a second request.
					// Both branches pass the new state straight to doSetFirewall.
					if(!syncing){
						if (on) {
							doSetFirewall(on);
						} else {
							doSetFirewall(on);
						}
					}else{
						firewallToggle.rollBackToggle();
						showToast(R.string.is_request);
					}
				}
			});

			updateBadge();

			listView = (PinnedHeaderExpandableListView) rootView
					.findViewById(R.id.explistview);
			listView.setChildDivider(getResources().getDrawable(
					R.drawable.divider_line));
			listView.setDivider(getResources().getDrawable(
					R.drawable.divider_line));
			listView.setCacheColorHint(Color.WHITE);
			// The header is added as a non-selectable list header, so it scrolls with the list but
			// does not count as a child row.
			listView.addHeaderView(headerView, null, false);
			listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					// Guards against positions outside the section, for example a click in a
					// section whose list is shorter than childPosition.
					if (childPosition >= 0
							&& childPosition < friendGroups.get(groupPosition)
									.size()) {
						ChatFriend chatFriend = friendGroups.get(groupPosition)
								.get(childPosition);
						if (chatFriend != null) {
							Log.i(TAG, groupPosition + "," + childPosition);
							Intent intent;
							// A row with a group id above 0 and user id -1 is a group and opens
							// GroupDetailActivity. A user id of 0 marks a phone-book friend,
							// opened by name and number. Every other row opens
							// FriendDetailActivity with the friend's user id.
							if (chatFriend.getGrounpId() > 0
									&& chatFriend.getUserId() == -1) {
								int userid = watchUserId;
								intent = new Intent(context,
										GroupDetailActivity.class);
								intent.putExtra("group_id",
										chatFriend.getGrounpId());
								intent.putExtra("user_id", userid);
							} else if (chatFriend.getUserId() == 0) {
								int userid = watchUserId;
								intent = new Intent(context,
										PhoneFriendDetailActivity.class);
								intent.putExtra("watch_id", userid);
								intent.putExtra("friend_name",
										chatFriend.getMarkName());
								intent.putExtra("friend_number",
										chatFriend.getPhoneNumber());
							} else {
								intent = new Intent(context,
										FriendDetailActivity.class);
								intent.putExtra("friend_id",
										chatFriend.getUserId());
								intent.putExtra("user_id", watchUserId);
							}
							startActivity(intent);
						}
					}
					// Returns false, so the list still applies its own default child-click
					// handling after the detail screen is started.
					return false;
				}
			});

			// 防火墙 查询
			int watchid = watchUserId;
			// Requests the firewall state for this watch with control type 1; the set request in
			// doSetFirewall sends the same value.
			Integer control_type = 1;
			HttpResponseListener listener = new HttpResponseListener() {
				@Override
				public void onStart(AbstractRequest request) {
					FragmentActivity activity = ContactsFragment.this
							.getActivity();
					// The progress dialog is shown only when the host activity is a BaseActivity;
					// onEnd hides it under the same check.
					if (activity instanceof BaseActivity) {
						((BaseActivity) activity).showProgressDialog();
					}
					super.onStart(request);
				}

				@Override
				public void onSuccess(Object t, Response response) {
					GetFireWallRsp rsp = (GetFireWallRsp) t;
					// A result above 0 means the switch should reflect the server's flag.
					// Otherwise the raw result and message are shown in a toast, and both are null
					// when no response body was parsed.
					if (rsp != null && rsp.getResult() > 0) {
						if (rsp.getSwitch_flag()) {
							firewallToggle.setToggleOn();
						} else {
							firewallToggle.setToggleOff();
						}
					} else {
						Integer result = null;
						String msg = null;
						if (rsp != null) {
							result = rsp.getResult();
							msg = rsp.getErrMsg();
						}
						String resultMsg = "[resutl=" + result + ", msg=" + msg
								+ "]";
						showToast(resultMsg);
					}
					super.onSuccess(t, response);
				}

				@Override
				public void onFailure(HttpException e, Response response) {
					showToast(R.string.get_firewall_fail);
					super.onFailure(e, response);
				}

				@Override
				public void onEnd(Response response) {
					FragmentActivity activity = ContactsFragment.this
							.getActivity();
					if (activity instanceof BaseActivity) {
						((BaseActivity) activity).hideProgressDialog();
					}
					super.onEnd(response);
				}
			};
			GetFireWallReq body = new GetFireWallReq(UserSession.getInstance().token,
					UserSession.getInstance().userId, UserSession.getInstance().sessionKey,
					watchid, control_type);
			JsonRequest<GetFireWallRsp> request = new JsonRequest<GetFireWallRsp>(
					"http://" + com.evletix.italk.util.AppConfig.serverHost + ":9000/app_manage/second/getfirewall",
					GetFireWallRsp.class).setMethod(HttpMethods.Post)
					.setHeaders(RequestParams.createHeaders()).setHttpBody(new JsonBody(body))
					.setHttpListener(listener);
			HttpExecutor.getInstance().executeAsync(request);

			int userid = watchUserId;

			FriendManager friendManager = FriendManager.getInstance();
			friendGroups = new ArrayList<List<ChatFriend>>();
			// Asks FriendManager to register an empty list for a watch it does not know yet,
			// before any friends are read.
			if (!friendManager.friendLists.containsKey(userid)) {
				friendManager.notifyChanged(userid, new ArrayList<ChatFriend>());
			}
			List<ChatFriend> watchFriends = new ArrayList<ChatFriend>();
			watchFriends.addAll(friendManager.getAppFriends(userid));
			watchFriends.addAll(friendManager.getPhoneFriends(userid));
			watchFriends.addAll(friendManager.getWatchFriends(userid));
			friendGroups.add(watchFriends);
			// The groups section is null when FriendManager still has no entry for this watch.
			List<ChatFriend> groups = friendManager.friendLists.containsKey(userid) ? friendManager.friendLists
					.get(userid).groups : null;
			friendGroups.add(groups);

			groupTitles[0] = getResources().getString(R.string.watch_friend);
			groupTitles[1] = getResources().getString(R.string.groups);
			View group_head = this.inflater.inflate(R.layout.group_head, listView,false);
			
			listView.setHeaderView(group_head);
			// The adapter keeps friendGroups itself, so onStart can refill the first section in
			// place and just notify the adapter.
			adapter = new ContactListAdapter(friendGroups, groupTitles,
					context, listView);
			listView.setAdapter(adapter);
			for (int i = 0, length = groupTitles.length; i < length; i++) {
				listView.expandGroup(i);
			}
		}
		if (rootView != null) {
			// A reused rootView may still be attached to the container of an earlier view; it is
			// detached first so it can be returned again.
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null) {
				parent.removeView(rootView);
			}
		}
		// 消息监听
		cmdReceiver = new CMDReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("fwatch.ACTION_CMD");
		context.registerReceiver(cmdReceiver, filter);
		WatchSocketManager.getInstance().addCallback(this);
		return rootView;
	}

	/**
	 * True from a successful set-firewall HTTP call until CMDReceiver gets the result of command
	 * 8; while it is set, the switch refuses changes.
	 */
	boolean syncing = false;

	/**
	 * Handles the set-firewall response for one requested state, enabled, which is used to build
	 * the failure message.
	 */
	private final class FirewallListener extends HttpResponseListener {
		private boolean enabled;

		public FirewallListener(boolean enabled) {
			this.enabled = enabled;
		}

		/**
		 * Uses the progress dialog with true; it is not hidden in onEnd, so on success it stays up
		 * until CMDReceiver hides it.
		 */
		public void onStart(AbstractRequest request) {
			FragmentActivity activity = ContactsFragment.this.getActivity();
			if (activity instanceof BaseActivity) {
				((BaseActivity) activity).showProgressDialog(true);
			}
			super.onStart(request);
		}

		public void onSuccess(Object t, Response response) {
			BaseRsp rsp = (BaseRsp) t;
			// A missing body or a result of 0 or below counts as a failure. The switch is rolled
			// back and a toast shows "open" or "off" plus "fail".
			if (rsp == null || rsp.getResult() <= 0) {
				firewallToggle.rollBackToggle();
				FragmentActivity activity = ContactsFragment.this.getActivity();
				if (activity instanceof BaseActivity) {
					showToast((enabled ? getResources().getString(R.string.open)
							: getResources().getString(R.string.off))
							+ getResources().getString(R.string.fail));
					((BaseActivity) activity).hideProgressDialog();
				}
			} else {
				// On success the setting is pushed to the watch with command 8, and the switch
				// stays locked until the broadcast arrives.
				syncing = true;
				CmdSocketService.sendCmd(context, 8, watchUserId);
			}
			super.onSuccess(t, response);
		}

		/**
		 * A transport failure is handled like a rejected result: the switch goes back to its
		 * previous state and the failure toast is shown.
		 */
		public void onFailure(HttpException e, Response response) {
			firewallToggle.rollBackToggle();
			FragmentActivity activity = ContactsFragment.this.getActivity();
			if (activity instanceof BaseActivity) {
				showToast((enabled ? getResources().getString(R.string.open)
						: getResources().getString(R.string.off))
						+ getResources().getString(R.string.fail));
				((BaseActivity) activity).hideProgressDialog();
			}
			super.onFailure(e, response);
		}
	}

	/**
	 * 防火墙状态设置
	 */
	private void doSetFirewall(boolean enabled) {
		HttpResponseListener listener = new FirewallListener(enabled);
		int userId = watchUserId;
		Integer control_type = 1;
		SetFireWallReq body = new SetFireWallReq(UserSession.getInstance().token,
				UserSession.getInstance().userId, UserSession.getInstance().sessionKey, userId,
				control_type, enabled);
		JsonRequest<BaseRsp> request = new JsonRequest<BaseRsp>(
				"http://" + com.evletix.italk.util.AppConfig.serverHost + ":9000/app_manage/second/setfirewall", BaseRsp.class)
				.setMethod(HttpMethods.Post).setHeaders(RequestParams.createHeaders())
				.setHttpBody(new JsonBody(body)).setHttpListener(listener);
		HttpExecutor.getInstance().executeAsync(request);
		this.firewallRequest = request;
	}

	@Override
	public void onDestroyView() {
		// Only the last set request is cancelled; an earlier one that is still pending is not
		// tracked.
		if (firewallRequest != null) {
			firewallRequest.cancel();
		}
		if (cmdReceiver != null) {
			context.unregisterReceiver(cmdReceiver);
		}
		WatchSocketManager.getInstance().removeCallback(this);
		super.onDestroyView();
	}

	/**
	 * 接收指令执行结果的广播，处理防火墙同步结果
	 */
	public class CMDReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean successed = intent.getBooleanExtra("successed", false);
			boolean isBack = intent.getBooleanExtra("isBack", false);
			int cmd = intent.getIntExtra("cmd", 0);
			switch (cmd) {
			case 8:
				if (successed && isBack) {
					syncing = false;
					showToast(R.string.firewall_sync_success);
					FragmentActivity activity = ContactsFragment.this
							.getActivity();
					if (activity instanceof BaseActivity) {
						((BaseActivity) activity).hideProgressDialog();
					}
				} else if (!successed) {
					syncing = false;
					FragmentActivity activity = ContactsFragment.this
							.getActivity();
					if (activity instanceof BaseActivity) {
						((BaseActivity) activity).showSyncFailDialog(
								R.string.firewall_sync_failed_title,
								R.string.firewall_sync_failed);
						((BaseActivity) activity).hideProgressDialog();
					}
				}

				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		List<ChatFriend> watchFriends = friendGroups.get(0);
		List<ChatFriend> allData = new ArrayList<ChatFriend>();
		watchFriends.clear();
		FriendManager friendManager = FriendManager.getInstance();
		allData.addAll(friendManager.getAppFriends(watchUserId));
		allData.addAll(friendManager.getPhoneFriends(watchUserId));
		allData.addAll(friendManager.getWatchFriends(watchUserId));
		watchFriends.addAll(allData);

		adapter.notifyDataSetChanged();
	}
}
