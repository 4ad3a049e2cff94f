/*
 * Shows the account tab, with the user's nickname, balance and avatar from UserSession above a
 * list of menu rows that each open another screen or the feedback page. onCreateView builds the
 * view, the rows and the adapter once and reuses them on later calls. It also registers the
 * fragment as a socket listener, which onDestroy removes. Unread counts arrive through callbacks
 * (the feedback SDK, the notice fetch and socket renewal replies) and are stored in fields.
 * AccountHandler messages 0, 1 and 2 then refresh the main tabs and redraw the list, and getView
 * turns those counts into red-dot badges.
 */
package com.evletix.italk.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.jauker.widget.BadgeView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.activity.AccountSettingsActivity;
import com.evletix.italk.activity.DeviceRenewActivity;
import com.evletix.italk.activity.HelpActivity;
import com.evletix.italk.activity.MainActivity;
import com.evletix.italk.activity.NoticeActivity;
import com.evletix.italk.activity.SettingActivity;
import com.evletix.italk.activity.StoreActivity;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.util.DensityUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.talk.notice.NoticeManager;
import com.evletix.italk.net.HttpResponseListener;
import com.litesuits.http.response.Response;
import com.evletix.italk.view.ImageOptions;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account Fragment
 */
public final class AccountFragment extends BaseFragment implements
		OnItemClickListener, SocketListener {
	/**
	 * Cached across onCreateView calls; once it is non-null the layout, listeners and rows are not
	 * built again.
	 */
	private View rootView;
	/**
	 * Replaced on every onCreateView call; getView inflates new rows with it.
	 */
	private LayoutInflater inflater;
	/**
	 * Set only on the first view creation, so it is null until then; onVisible casts it to
	 * MainActivity without a type check.
	 */
	Context context;
	private ListView listView;
	private LinearLayout editLayout;
	private TextView nicknameView, balanceView;
	private ImageView avatarView;
	private AccountAdapter adapter;
	/**
	 * Display order equals insertion order, and onItemClick indexes this list by row position, so
	 * each entry must match its row one to one.
	 */
	private List<AccountItem> items = new ArrayList<AccountItem>();
	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that constructs
	 * the fragment, and messages run there.
	 */
	AccountHandler handler = new AccountHandler();

	@Override
	protected final void onFirstStart() {
		// listView and adapter are assigned in onCreateView, so this needs view creation to have
		// run first; rebinding redraws the badges from the current counts.
		this.listView.setAdapter(this.adapter);
		this.adapter.notifyDataSetChanged();
		super.onFirstStart();
	}

	@Override
	protected final void onVisible() {
		this.listView.setAdapter(this.adapter);
		this.adapter.notifyDataSetChanged();
		// context is null until the first onCreateView has run.
		if (this.context != null) {
			((MainActivity) this.context).refreshTabs();
		}
		super.onVisible();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// On later calls only the inflater changes, and the cached view and rows are returned as
		// they are.
		if (this.rootView == null) {
			this.context = getActivity();
			// Inflated without a parent so that the container passed in can attach it.
			this.rootView = inflater.inflate(R.layout.fragment_account, null,
					false);
			this.nicknameView = (TextView) this.rootView
					.findViewById(R.id.tv_nickname);
			this.balanceView = (TextView) this.rootView
					.findViewById(R.id.tv_balance);
			// 根据资源文件动态设定余额框颜色
			GradientDrawable myGrad = (GradientDrawable) this.balanceView
					.getBackground();
			// The balance background must be a GradientDrawable, or the cast above throws.
			myGrad.setColor(this.getResources().getColor(R.color.location_color));
			this.avatarView = (ImageView) this.rootView
					.findViewById(R.id.iv_head);
			this.editLayout = (LinearLayout) this.rootView
					.findViewById(R.id.ll_edit);

			// Needs the nickname, balance and avatar views found above before it runs.
			this.refreshUserInfo();

			// bind
			this.editLayout.setOnClickListener(new OnClickListener() {
				public final void onClick(View v) {
					if (context != null) {
						context.startActivity(new Intent(context,
								AccountSettingsActivity.class));
					}
				}
			});
			// The adapter is assigned at the end of this block, after all rows exist.
			this.listView = (ListView) this.rootView
					.findViewById(R.id.account_list);
			this.listView.setOnItemClickListener(this);
			this.listView.setDividerHeight(0);

			// 在这里添加，数组靠前的先显示
			AccountItem item1 = new AccountItem(true, R.drawable.ic_cmcc,
					R.string.device_renew, new OnClickListener() {
						public final void onClick(View v) {
							if (context != null) {
								context.startActivity(new Intent(context,
										DeviceRenewActivity.class));
							}
						}
					});
			// true shows the row's top divider and hides the bottom one; false does the opposite
			// (see getView).
			items.add(item1);

			AccountItem item2 = new AccountItem(false, R.drawable.ic_recharge,
					R.string.title_store, new OnClickListener() {
						public final void onClick(View v) {
							if (context != null) {
								context.startActivity(new Intent(context,
										StoreActivity.class));
							}
						}
					});
			items.add(item2);

			AccountItem item3 = new AccountItem(true, R.drawable.ic_help,
					R.string.title_help, new OnClickListener() {
						public final void onClick(View v) {
							if (context != null) {
								context.startActivity(new Intent(context,
										HelpActivity.class));
							}
						}
					});
			items.add(item3);

			AccountItem item4 = new AccountItem(false, R.drawable.ic_feedback,
					R.string.feedback, new OnClickListener() {
						public final void onClick(View v) {
							JSONObject extInfo = new JSONObject();
							try {
								extInfo.put("user_id",
										UserSession.getInstance().userId);
								extInfo.put("mobile",
										UserSession.getInstance().account);
								FeedbackAPI.setAppExtInfo(extInfo);
								FeedbackAPI.openFeedbackActivity();
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					});
			items.add(item4);
			// The count is stored here and then message 0 is posted so that the redraw runs on the
			// handler's thread. onError leaves the count at its default 0, which keeps the
			// feedback badge hidden.
			FeedbackAPI.getFeedbackUnreadCount(new IUnreadCountCallback() {
				@Override
				public void onSuccess(int i) {
					unreadFeedbackCount = i;
					handler.sendEmptyMessage(0);
				}

				@Override
				public void onError(int i, String s) {

				}
			});

			// getView reads this row's badge count from NoticeManager at bind time, and message 2
			// redraws it after a notice fetch.
			items.add(new AccountItem(false, R.drawable.notice_unread, R.string.software_tip, new OnClickListener() {
				public final void onClick(View v) {
					if (context != null) {
						context.startActivity(new Intent(context, NoticeActivity.class));
					}
				}
			}));

			AccountItem item5 = new AccountItem(true, R.drawable.ic_watch_cmd,
					R.string.setting, new OnClickListener() {
						public final void onClick(View v) {
							if (context != null) {
								context.startActivity(new Intent(context,
										SettingActivity.class));
							}
						}
					});
			items.add(item5);

			this.adapter = new AccountAdapter();
			this.listView.setAdapter(this.adapter);
		}
		// On a repeat call the cached view may still be attached to an earlier container, and
		// adding a child that already has a parent throws, so it is detached first.
		ViewGroup parent = (ViewGroup) this.rootView.getParent();
		if (parent != null) {
			parent.removeView(this.rootView);
		}
		// Registered on each onCreateView call; onDestroy removes it.
		SocketManager.getInstance().addListener(this);
		return this.rootView;
	}

	/**
	 * One menu row: its divider style, icon, title resource and click action.
	 */
	private final static class AccountItem {
		boolean showTopDivider;
		int iconRes;
		int titleRes;
		String subtitle;
		OnClickListener listener;

		public AccountItem(boolean show, int iconRes, int titleRes,
				OnClickListener listener) {
			super();
			this.listener = listener;
			this.showTopDivider = show;
			this.iconRes = iconRes;
			this.titleRes = titleRes;
		}

		/**
		 * Passes a null View, so listeners must not rely on their argument.
		 */
		public final void onClick() {
			if (this.listener != null) {
				this.listener.onClick(null);
			}
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		SocketManager.getInstance().removeListener(this);
	}

	/**
	 * Reads the session values afresh on each call. An empty avatar URL leaves whatever image is
	 * already shown.
	 */
	private final void refreshUserInfo() {
		this.nicknameView.setText(UserSession.getInstance().nickname);

		// Turning the value into a String keeps an integer balance from being read by setText as a
		// string resource id.
		this.balanceView.setText(String.valueOf(UserSession.getInstance().balance));
		String avatarUrl = UserSession.getInstance().headUrl;
		if (!StringUtil.isEmpty(avatarUrl)) {
			// 装载头像
			ImageLoader.getInstance().displayImage(avatarUrl, this.avatarView,
					ImageOptions.getDisplayOptions());
		}
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The list has no header rows, so position maps straight to the index in items.
		AccountItem item = this.items.get(position);
		item.onClick();
	}

	private final class AccountAdapter extends BaseAdapter {
		public AccountAdapter() {
			super();
		}

		@Override
		public final int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public final Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			ItemViewHolder holder = null;
			// A new row gets its views looked up once and cached in a holder tag; a recycled row
			// reuses that holder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.listitem_account, null);
				holder = new ItemViewHolder();
				holder.container = (LinearLayout) convertView
						.findViewById(R.id.linear);
				holder.topDivider = convertView.findViewById(R.id.divider);
				holder.bottomDivider = convertView.findViewById(R.id.divider2);
				holder.iconView = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.itemname);
				holder.subtitleView = (TextView) convertView
						.findViewById(R.id.itemtext);
				holder.arrowView = (ImageView) convertView
						.findViewById(R.id.iv_list_go);
				convertView.setTag(holder);

			} else {
				holder = (ItemViewHolder) convertView.getTag();
			}

			AccountItem item = items.get(position);
			// Both dividers are set on every bind because a recycled row keeps the visibility from
			// its previous item.
			if (item.showTopDivider) {
				holder.topDivider.setVisibility(View.VISIBLE);
				holder.bottomDivider.setVisibility(View.GONE);
			} else {
				holder.topDivider.setVisibility(View.GONE);
				holder.bottomDivider.setVisibility(View.VISIBLE);
			}
			holder.iconView.setImageResource(item.iconRes);
			holder.titleView.setText(item.titleRes);
			// The title resource id is stored as a boxed Integer, so the equals checks below
			// compare by value against the autoboxed R constants.
			holder.titleView.setTag(item.titleRes);
			if (!TextUtils.isEmpty(item.subtitle)) {
				holder.subtitleView.setText(item.subtitle);
				holder.subtitleView.setTextColor(Color.rgb(255, 87, 88));
				holder.subtitleView.setVisibility(View.VISIBLE);
			} else {
				holder.subtitleView.setVisibility(View.GONE);
			}
			// A recycled row first drops the badge that its last bind added.
			if (holder.badge != null && holder.badge.getParent() != null) {
				((ViewGroup) holder.badge.getParent()).removeView(holder.badge);
			}
			// Each matched title gets a new 8 dp badge on the row container. Here visibility
			// follows WatchManager's renewal flag.
			if (holder.titleView.getTag().equals(R.string.month_manage)) {
				BadgeView badge = new BadgeView(context);
				holder.badge = badge;
				int dip8 = DensityUtil.dpToPx(context, 8.0F);
				badge.setWidth(dip8);
				badge.setHeight(dip8);
				badge.setHideOnNull(false);
				badge.setBadgeGravity(Gravity.RIGHT
						| Gravity.CENTER_VERTICAL);
				badge.setTargetView(holder.container);
				if (WatchManager.getInstance().hasRenewal()) {
					badge.setVisibility(View.VISIBLE);
				} else {
					badge.setVisibility(View.GONE);
				}
			}
			if (holder.titleView.getTag().equals(R.string.feedback)) {
				BadgeView badge = new BadgeView(context);
				holder.badge = badge;
				int dip8 = DensityUtil.dpToPx(context, 8.0F);
				badge.setWidth(dip8);
				badge.setHeight(dip8);
				badge.setHideOnNull(false);
				badge.setBadgeGravity(Gravity.RIGHT
						| Gravity.CENTER_VERTICAL);
				badge.setTargetView(holder.container);
				badge.setBadgeMargin(0, 0, 36, 0);
				// Any nonzero unread feedback count shows a plain dot; the number itself is not
				// drawn.
				if (unreadFeedbackCount != 0) {
					badge.setVisibility(View.VISIBLE);
				} else {
					badge.setVisibility(View.GONE);
				}
			}
			if (holder.titleView.getTag().equals(R.string.device_renew)) {
				BadgeView badge = new BadgeView(context);
				holder.badge = badge;
				int dip8 = DensityUtil.dpToPx(context, 8.0F);
				badge.setWidth(dip8);
				badge.setHeight(dip8);
				badge.setHideOnNull(false);
				badge.setBadgeGravity(Gravity.RIGHT
						| Gravity.CENTER_VERTICAL);
				badge.setTargetView(holder.container);
				badge.setBadgeMargin(0, 0, 36, 0);
				// renewCount is only ever 0 or 1 (see onReceive), so this shows a dot whenever any
				// watch needs renewal.
				if (renewCount != 0) {
					badge.setVisibility(View.VISIBLE);
				} else {
					badge.setVisibility(View.GONE);
				}
			}
			// This badge sits on the title view and shows the actual unread notice count; a count
			// of 0 hides it.
			if (holder.titleView.getTag().equals(R.string.software_tip)) {
				BadgeView badge = new BadgeView(context);
				holder.badge = badge;
				badge.setBadgeGravity(Gravity.RIGHT
						| Gravity.CENTER_VERTICAL);
				badge.setTargetView(holder.titleView);
				int count = NoticeManager.getInstance().getUnreadCount();
				if (count != 0) {
					badge.setBadgeCount(count);
				} else {
					badge.setVisibility(View.GONE);
				}
			}

			return convertView;
		}

	}

	/**
	 * Cached per recycled row view; badge keeps the last attached badge so the next bind can
	 * detach it.
	 */
	private final class ItemViewHolder {
		LinearLayout container;
		TextView titleView, subtitleView;
		ImageView iconView, arrowView;
		View topDivider, bottomDivider;
		BadgeView badge;
	}

	/**
	 * Written by the feedback SDK callback and read by getView and the handler's message 0.
	 */
	public int unreadFeedbackCount;

	public final class AccountHandler extends Handler {

		AccountHandler() {
			super();
		}

		@Override
		public final void handleMessage(Message msg) {
			// 0 is the feedback count, 1 is the renewal count and 2 is the notice fetch; other
			// codes are ignored.
			switch (msg.what) {
			case 0:
				// A count of 0 skips both refreshes, so a dot drawn earlier stays until some other
				// redraw.
				if (unreadFeedbackCount > 0) {
					// 刷新主界面上的小红点提醒
					if (context instanceof MainActivity) {
						((MainActivity) context).refreshTabs();
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 1:
				if (renewCount > 0) {
					// 刷新主界面上的小红点提醒
					if (context instanceof MainActivity) {
						((MainActivity) context).refreshTabs();
					}
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 2:
				// Runs with no count check, because getView reads the notice count directly.
				if (context instanceof MainActivity) {
					((MainActivity) context).refreshTabs();
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reset and recomputed on every renewal reply in onReceive.
	 */
	public int renewCount = 0;

	@Override
	public final void onReceive(Context context,
			ITalkNetBaseStruct.BaseMessage msg) {
		// Only replies with code 0 are handled; any other code is dropped without a UI change.
		if (msg.code == 0) {
			// A presence reply refreshes the header from the session and then fetches notices;
			// only a successful fetch posts message 2.
			if (msg.opName.equals("italk.rsp_presence")) {
				// 用户信息
				this.refreshUserInfo();
				// 资讯列表，取到后刷新小红点
				NoticeManager.getInstance().fetch(new HttpResponseListener() {
					@Override
					public void onSuccess(Object t, Response<Object> response) {
						handler.sendEmptyMessage(2);
					}
				});
			}
			if (msg.opName.equals("italk.rsp_device_renewflag")) {
				// 设备到期续费信息
				ITalkNetBaseStruct.DeviceRenewInfo rsp = (ITalkNetBaseStruct.DeviceRenewInfo) msg;
				if (rsp != null) {
					int dId = rsp.renewFlag;
					//修改设备到期标志
					WatchInfoRsp info = WatchManager.getInstance().getWatchInfo(
							dId);
					// When no watch matches, nothing is saved, but renewCount is still recomputed
					// below.
					if (info != null) {
						info.setRenewflag(rsp.deviceId);
						WatchManager.getInstance().save();
					}
					// 有设备需要续费时显示小红点
					ArrayList<WatchInfoRsp> watchs = WatchManager.getInstance().watchList;
					// Example: with flags 0, 2 and 5 in watchList, the second watch sets
					// renewCount to 1 and the loop stops there.
					renewCount = 0;
					for (WatchInfoRsp item : watchs) {
						if (item.getRenewflag() > 0) {
							renewCount++;
							break;
						}
					}
					// Message 1 refreshes the tabs and the list only when renewCount is above 0.
					handler.sendEmptyMessage(1);
				}
			}
		}
	}

	// 重新回到此界面强制刷新一次
	public final void onResume() {
		// Refreshes the header on every return to this screen, so session changes made while
		// another screen was on top show up.
		super.onResume();
		refreshUserInfo();
	};
}
