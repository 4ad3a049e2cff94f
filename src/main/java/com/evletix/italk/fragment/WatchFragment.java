/*
 * Shows the user's bound watches in a looping carousel, each with an avatar, name, online icon and
 * battery level, above a paged grid of app shortcuts that open screens for the selected watch.
 * Socket messages drive the data: contact replies build the watch list, online and power replies
 * update carousel items, group messages remove watches, and location replies are re-sent as a
 * local broadcast. LocationReceiver stores each position in locationMap and, for the selected
 * watch, starts a reverse geocode whose callback fills the address label. The selected id
 * watchUserId is shared by the grid handlers, the adapters and both receivers, and
 * refreshWatchList re-syncs layouts, adapters and carousel position with WatchManager.
 * onCreateView must run first, because it creates the views, adapters and receiver the other
 * methods use.
 */
package com.evletix.italk.fragment;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.jauker.widget.BadgeView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;
import com.zbar.lib.WatchBindCaptureActivity;
import com.evletix.italk.activity.AddFriendsActivity;
import com.evletix.italk.activity.AddGroupMemberActivity;
import com.evletix.italk.activity.BaseActivity;
import com.evletix.italk.activity.ChatActivity;
import com.evletix.italk.activity.DeviceSettingsActivity;
import com.evletix.italk.activity.HabitTaskActivity;
import com.evletix.italk.activity.LbsActivity;
import com.evletix.italk.activity.MyCourseActivity;
import com.evletix.italk.activity.NoDisturbActivity;
import com.evletix.italk.activity.SwitchGroupActivity;
import com.evletix.italk.activity.HelpActivity;
import com.evletix.italk.activity.WatchContactsActivity;
import com.evletix.italk.activity.WatchDetailActivity;
import com.evletix.italk.activity.WatchListenActivity;
import com.evletix.italk.activity.WatchMasterResetContactActivity;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.service.LocationService;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.talk.FriendVerification;
import com.evletix.italk.util.DensityUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.PhoneValidator;
import com.evletix.italk.util.PreferenceHelper;
import com.evletix.italk.util.PreferenceUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.PopupMenu;
import com.evletix.italk.view.RoundImageView;
import com.evletix.italk.view.TitleBar;
import com.evletix.italk.view.VpSwipeRefreshLayout;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements SocketListener so onReceive gets every socket message while the view exists; the
 * listener is added at the end of onCreateView and removed in onDestroyView.
 */
public class  WatchFragment extends BaseFragment implements
		SocketListener {

	private static final String TAG = WatchFragment.class.getSimpleName();
	/**
	 * Set from getActivity() in onCreateView and used for every intent, service start and receiver
	 * registration.
	 */
	Context context;
	/**
	 * Id of the watch currently centred in the carousel; app clicks, badges and location updates
	 * all act on this value when they run, so changing it redirects them all.
	 */
	Integer watchUserId;
	WatchManager watchManager;
	//要显示的应用信息
	private int appNameIds[] = { R.string.watch_location, R.string.watch_group,
			R.string.watch_listen, R.string.watch_master,
			R.string.watch_switch_group, R.string.watch_setting,
			R.string.contacts, R.string.watch_habit, R.string.watch_course,
			R.string.watch_no_disturb, R.string.watch_talk, R.string.watch_phone };
	/**
	 * Parallel to appNameIds: entry i is the icon for name i, and GridItem, AppGridAdapter and the
	 * click mapping all index both arrays with the same number, so the two must keep equal length
	 * and order.
	 */
	private int appIconIds[] = { R.drawable.ic_app_location, R.drawable.ic_app_group,
			R.drawable.ic_app_listen, R.drawable.ic_app_master,
			R.drawable.ic_app_switch_group, R.drawable.ic_app_setting,
			R.drawable.ic_app_contacts, R.drawable.ic_app_habit, R.drawable.ic_app_course,
			R.drawable.ic_app_no_disturb, R.drawable.ic_app_talk, R.drawable.ic_app_phone };
	
	private HeadAdapter headAdapter;
	/**
	 * One page adapter serving the prebuilt gridViews; notified when the selected watch or its
	 * unread state changes.
	 */
	public  GridPagerAdapter pagerAdapter;
	
	private LinearLayout bindLayout;
	private LinearLayout watchListLayout;
	
	/**
	 * First bound to the error layout, then rebound in initViews to its inner header, which is the
	 * view shown and hidden by network messages.
	 */
	private View networkErrorView;
	private TitleBar titleBar;
	private VpSwipeRefreshLayout refreshLayout;
	private ImageButton addButton;
	private LocationReceiver receiver;
	private QuickBindReceiver quickBindReceiver;
	/**
	 * Reverse geocoder; its listener is set in bindListeners and its queries are sent by
	 * LocationReceiver.
	 */
	private GeocodeSearch mGeco;
	/**
	 * Only ever given true here, when a friend verification from the selected watch arrives; the
	 * contacts cell shows its badge while the selected watch's entry is true.
	 */
	private HashMap<Integer, Boolean> unreadMap;// <userid, hasNewMesage>
	private StringBuffer mDBG = new StringBuffer();
	private TextView noticeView;
	/**
	 * Three columns with appsPerPage of six gives two rows per pager page.
	 */
	private final int gridColumns = 3;

	/**
	 * One GridItem per app in appNameIds order, so a grid cell maps to index pageIndex *
	 * appsPerPage + position.
	 */
	private List<GridItem> itemList = new ArrayList<WatchFragment.GridItem>();
	/**
	 * gridViews and gridAdapters are filled together, so index i of each is page i.
	 */
	private ArrayList<AppGridView> gridViews = new ArrayList<AppGridView>();
	private ArrayList<AppGridAdapter> gridAdapters = new ArrayList<AppGridAdapter>();

	private TextView lbsInfoView;// 定位文字
	/**
	 * Built by the geocode callback from city plus first POI title and shown with suffixText
	 * appended.
	 */
	private String addressText = "";
	private String suffixText = "";
	/**
	 * Watch count stored when the fragment was hidden (or at creation), compared in onVisible to
	 * decide whether to rebuild the carousel.
	 */
	private int lastWatchCount = 0;// 上次显示手表个数
	/**
	 * Null until the first location request; then maps watch id to its last position, where null
	 * means still pending and (0,0) means the lookup failed.
	 */
	private HashMap<Integer, LatLng> locationMap;
	/**
	 * Position of the selected watch from the last broadcast; the geocode callback writes the
	 * label only while its longitude is non-zero.
	 */
	private LatLng lastLocation;// 手表最后位置数据
	/**
	 * While true, a contacts reply hides the progress dialog; it is cleared only when that reply's
	 * result is 1.
	 */
	private boolean pendingContacts = false;
	private FancyCoverFlow coverFlow;
	private final int appsPerPage = 6;
	/**
	 * With 3 or more watches the carousel pads two copies at each end to look endless, so 3
	 * watches become 7 positions; HeadAdapter uses the literals 3 and 4, which must stay equal to
	 * these two constants.
	 */
	private final int coverFlowMinCount = 3;// 手表数达到此值时启用首尾轮转
	private final int coverFlowSideCount = 2;// 轮转时首尾各补充的个数

	/**
	 * Runs each time the tab becomes visible: rebuilds the carousel if the watch count changed
	 * since onHidden, re-registers the location receiver after a destroyed view, and re-requests
	 * all positions when the tab was hidden for at least 30 seconds.
	 */
	@Override
	protected void onVisible() {
		int size = 0;
		List<WatchInfoRsp> watchList = watchManager.watchList;
		if (watchList != null) {
			size = watchList.size();
		}

		// Example: two watches when hidden, one now after an unbind elsewhere, so 1 < 2 and the
		// list is rebuilt to drop the removed watch.
		if (size < lastWatchCount) {
			refreshWatchList();// 如果手表个数减少了，需要重刷手表列表。
		} else if (size > lastWatchCount) {
			if (watchList.size() > 0) {
				addButton.setVisibility(View.VISIBLE);
				refreshWatchList();
			} else {
				addButton.setVisibility(View.VISIBLE);// 添加手表按钮
				showToast(R.string.no_bind_watch);
			}
		} else {// 手表数量没变，只刷新界面
			if (headAdapter != null) {
				headAdapter.notifyDataSetChanged();
			}
		}

		// onDestroyView nulls the receiver, so this restores it when the tab comes back.
		if (receiver == null) {
			registerLocationReceiver();
		}
		// 距上次隐藏超过30秒时重新请求所有手表位置
		long curTime = System.currentTimeMillis();
		// Written by onHidden; 0 means the tab was never hidden, which skips the location request
		// below.
		long preTime = PreferenceUtil.getPreferences(context).getLong("cur_time");
		boolean requestFlag = false;
		// Example: hidden at time T and shown at T + 45000 ms gives 45000 >= 30000, so every
		// watch's position is fetched again; at T + 10000 nothing is sent.
		if (preTime == 0)
			requestFlag = false;
		else if (curTime - preTime >= 30 * 1000)
			requestFlag = true;

		if (requestFlag)
			requestAllLocations();
		super.onVisible();

	}

	/**
	 * description:通知所有viewpager里面的gridview全部刷新
	 */
	public void dispatchStart() {
		for (int i = 0; i < gridAdapters.size(); i++) {
			AppGridAdapter adapter = gridAdapters.get(i);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Saves the hide time and watch count that onVisible compares against; commit writes
	 * synchronously so the time is stored before the tab can reappear.
	 */
	@Override
	protected void onHidden() {
		// 记录最后访问的时间.
		long curTime = System.currentTimeMillis();
		PreferenceHelper pre = PreferenceUtil.getPreferences(context);
		SharedPreferences.Editor ed = pre.preferences.edit();
		ed.putLong("cur_time", curTime);
		ed.commit();
		lastWatchCount = watchManager.getCount();
		super.onHidden();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Order matters: context and watchManager are set before any view work, initViews creates the
	 * grids, carousel and adapters that bindListeners and refreshWatchList then use, and the
	 * socket listener is added last so replies never meet half-built views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.context = getActivity();
		View v = inflater.inflate(R.layout.fragment_watch, null);
		bindLayout = (LinearLayout) v.findViewById(R.id.ll_bind_watch);
		watchListLayout = (LinearLayout) v.findViewById(R.id.ll_watchlist);
		refreshLayout = (VpSwipeRefreshLayout) v
				.findViewById(R.id.swipe_refresh_layout);
		noticeView = (TextView) v.findViewById(R.id.tv_notice);
		mGeco = new GeocodeSearch(context);
		unreadMap = new HashMap<Integer, Boolean>();
		watchManager = WatchManager.getInstance();

		// With watches bound, the first one starts as the selection and the list layout replaces
		// the bind prompt.
		if (watchManager.getCount() > 0) {
			bindLayout.setVisibility(View.GONE);
			watchListLayout.setVisibility(View.VISIBLE);
			lastWatchCount = watchManager.getCount();
			watchUserId = watchManager.getFirstWatchId();
			LogUtil.log("italk", "WatchFragment mWatchUserid = " + watchUserId);

		} else {
			bindLayout.setVisibility(View.VISIBLE);
			watchListLayout.setVisibility(View.GONE);
		}

		initViews(v);
		bindListeners();
		// Applies the carousel position for watchUserId right away instead of waiting for a socket
		// reply.
		refreshWatchList();
		registerLocationReceiver();
		SocketManager.getInstance().addListener(this);

		return v;
	}

	/**
	 * Builds the title bar with its add menu, pull-to-refresh, one GridItem per app, one grid page
	 * per six apps with its indicator, and the carousel with its adapter and spacing.
	 */
	private void initViews(View view) {
		titleBar = new TitleBar(getActivity(), view);
		titleBar.setBackVisible(false).setTitle(R.string.main_tab_watch);
		View menuView = titleBar.addRightView(R.layout.layout_btn_icon);
		addButton = (ImageButton) menuView.findViewById(R.id.btn_icon);
		addButton.setImageResource(R.drawable.ic_watch_mbind);

		// The popup lists R.array.add_items with four icons in the same order; positions 0 to 3
		// open the bind scanner, a new group, add friend and help.
		addButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String[] names = context.getResources().getStringArray(
						R.array.add_items);
				int[] icons = new int[] { R.drawable.ic_binddevice,
						R.drawable.ic_groupchat, R.drawable.ic_addfriend,
						R.drawable.ic_help2 };
				final PopupMenu popupMenu = new PopupMenu(context, names, icons);
				if (popupMenu.popupWindow != null) {
					popupMenu.popupWindow.setFocusable(true);
					popupMenu.popupWindow.setOutsideTouchable(true);
					// A background drawable is set so that touches outside the popup dismiss it
					// together with the outside-touchable flag.
					popupMenu.popupWindow.setBackgroundDrawable(new BitmapDrawable());
					// 水平偏移：屏幕宽度的一半减去弹窗宽度的一半
					int offsetX = ((WindowManager) popupMenu.context
							.getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay().getWidth() / 2
							- popupMenu.popupWindow.getWidth() / 2;
					popupMenu.popupWindow.showAsDropDown(v, offsetX, 0);
					// A row click dismisses the popup first, then forwards only the position to
					// itemClickListener, which is assigned below but read at click time.
					popupMenu.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView,
								int position, long id) {
							popupMenu.popupWindow.dismiss();
							if (popupMenu.itemClickListener != null) {
								popupMenu.itemClickListener.onItemClick(position);
							}
						}
					});
				}
				popupMenu.itemClickListener = new PopupMenu.ItemClickListener() {
					@Override
					public void onItemClick(int position) {
						switch (position) {
						case 0: {
							Intent intent = new Intent(context,
									WatchBindCaptureActivity.class);
							context.startActivity(intent);
						}
							break;
						case 1: {
							
							Intent intent1 = new Intent();
							intent1.setClass(context,
									AddGroupMemberActivity.class);
							// -1 is sent as the group id instead of an existing group's id.
							intent1.putExtra("group_id", -1);
							startActivity(intent1);

						}
							break;
						case 2: {

							
							Intent intent1 = new Intent();
							intent1.setClass(context, AddFriendsActivity.class);
							startActivity(intent1);
						}
							break;

						case 3:{
							if(null != context){
								context.startActivity(new Intent(context,
										HelpActivity.class));
							}
							break;
						}
							
						}
					}
				};
			}
		});

		refreshLayout.setColorSchemeResources(R.color.titlebg);
		// Pulling down sends the user's unread total; the spinner keeps running until
		// refreshWatchList calls setRefreshing(false).
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				int userId = UserSession.getInstance().userId;
				int unreadTotal = ChatManager.getInstance().getUnreadTotal(
						userId);
				SocketSender.sendPairValue(userId, unreadTotal);
			}
		});

		// The error header starts hidden and is shown only by a networkerror message.
		networkErrorView = view.findViewById(R.id.network_error_layout);
		networkErrorView = networkErrorView
				.findViewById(R.id.ll_header);
		networkErrorView.setVisibility(View.GONE);

		coverFlow = (FancyCoverFlow) view.findViewById(R.id.fancyCoverFlow);
		lbsInfoView = (TextView) view.findViewById(R.id.tv_lbs_info);
		ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		CirclePageIndicator indicator = (CirclePageIndicator) view
				.findViewById(R.id.indicator);
		lbsInfoView.setText(R.string.searching);
		// Cleared so building the views again does not append a second set of items.
		itemList.clear();
		// Every item gets the same listener, which switches on the clicked name resource and reads
		// watchUserId at click time, so each action targets the watch centred then.
		for (int i = 0; i < appNameIds.length; i++) {
			GridItem item = new GridItem(appIconIds[i], appNameIds[i],
					new OnAppClickListener() {
						@Override
						public void onAppClick(int nameRes) {
							switch (nameRes) {
							case R.string.watch_location:
								// Each case is wrapped in its own try so any failure, such as no
								// info for the selected watch, ends in an operation_fail toast
								// instead of a crash.
								try{
								Intent intent = new Intent(context,
										LbsActivity.class);
								intent.putExtra("watch_userid", watchUserId);
								intent.putExtra("mode", 0);
								startActivity(intent);
								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}
								break;
							// Opens the watch's group chat: a group id of 0 means none; if the
							// group is not known locally the watch's home group is used instead,
							// and that too must be non-zero before ChatActivity starts with
							// device_type 0.
							case R.string.watch_group:
								try{
								// 更新最新一对一信息
								ChatFriend friend = ChatManager.getInstance()
										.findFriendByUserId(watchUserId);
								if (friend != null) {
									int groupId = friend.getGrounpId();
									LogUtil.log("italk",
											"startChatGroupActivity groupId:"
													+ groupId
													+ " mWatchUserId:"
													+ watchUserId);
									if (groupId == 0) {
										showToast("没有找到对应的对讲组");
									} else {
										// 找不到该群组时改用手表的家庭群组
										ChatGroup item = ChatManager
												.getInstance().findGroupById(
														groupId);
										if (item == null) {
											int homeGrounpId = friend
													.getHomeGrounpId();
											LogUtil.log("italk",
													"startChatGroupActivity getHomeGrounpId groupId:"
															+ homeGrounpId);
											groupId = homeGrounpId;
										}
										// 最新群组Id
										if (groupId == 0) {
											showToast("没有找到对应的对讲组");
										} else {
											Intent chatGroupIntent = new Intent(
													context,
													ChatActivity.class);
											chatGroupIntent.putExtra("user_id",
													watchUserId);
											chatGroupIntent.putExtra("group_id",
													groupId);
											chatGroupIntent.putExtra(
													"device_type", 0);
											startActivity(chatGroupIntent);
										}
									}
								}
								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}
								break;
							case R.string.contacts:
								try{
								// The friend list is refreshed for this watch before the contacts
								// screen opens.
								ChatManager ha=ChatManager.getInstance();
								ha.notifyFriendsChanged(watchUserId);
								Intent intent2 = new Intent(context,
										WatchContactsActivity.class);
								intent2.putExtra("watch_userid", watchUserId);
								startActivity(intent2);
								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}
								break;
							// Remote listening needs the watch online and a renew flag other than
							// 2; otherwise the matching toast is shown and nothing starts.
							case R.string.watch_listen:
								try{	
								if (!watchManager.getWatchInfo(watchUserId)
										.isOnline()) {
									showToast(R.string.device_offline);
								} else {

									if (watchManager.getWatchInfo(watchUserId)
											.getRenewflag() == 2) {
										showToast(R.string.device_tiemout);
									} else {
										Intent intent1 = new Intent(context,
												WatchListenActivity.class);
										intent1.putExtra("watch_number",
												watchManager.getWatchInfo(
														watchUserId)
														.getWatchMobile());
										intent1.putExtra("watchUserId",
												watchUserId);

										startActivity(intent1);
									}
								}
								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}

								break;
							case R.string.watch_habit:
								try{
								Intent intent3 = new Intent(context,
										HabitTaskActivity.class);
								intent3.putExtra("watch_userid", watchUserId);
								startActivity(intent3);

								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}
								break;
							case R.string.watch_course:
								try{
								Intent intent4 = new Intent(context,
										MyCourseActivity.class);
								intent4.putExtra("watch_userid", watchUserId);
								startActivity(intent4);
								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}
								break;
							case R.string.watch_master:

								try{
								Intent intent5 = new Intent(context,
										WatchMasterResetContactActivity.class);
								intent5.putExtra("watch_userid", watchUserId);
								startActivity(intent5);

								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}
							
								break;
							case R.string.watch_switch_group:
								try{
								Intent intent6 = new Intent(context,
										SwitchGroupActivity.class);
								intent6.putExtra("watch_userid", watchUserId);
								startActivity(intent6);
					
								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}

								break;
							case R.string.watch_no_disturb:
								
								try{
								Intent intent7 = new Intent(context,
										NoDisturbActivity.class);
								intent7.putExtra("watch_userid", watchUserId);
								startActivity(intent7);
								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}
								break;
							case R.string.watch_setting:

								try{
								Intent intent9 = new Intent(context,
										DeviceSettingsActivity.class);
								intent9.putExtra("watch_userid", watchUserId);
								context.startActivity(intent9);

								break;
							
								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}
								break;
								
							// Talking opens ChatActivity on the watch's home group with
							// device_type 1, as opposed to 0 for the group chat above.
							case R.string.watch_talk:
								try{
								WatchInfoRsp findWatch = WatchManager.getInstance().getWatchInfo(watchUserId);
								if (findWatch != null) {
									Intent intent10 = new Intent(context,
											ChatActivity.class);
									intent10.putExtra("user_id", watchUserId);
									intent10.putExtra("group_id",
											findWatch.getHomeGroupId());
									intent10.putExtra("device_type", 1);
									startActivity(intent10);
									break;
								}
								
								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}
								break;
								
							// Dials only a non-empty number that passes PhoneValidator;
							// ACTION_CALL places the call directly, which needs the call-phone
							// permission.
							case R.string.watch_phone: {
								try{
								WatchInfoRsp watchInfo = watchManager.getWatchInfo(watchUserId);
								String phoneNumber = watchInfo.getWatchMobile();
								if (TextUtils.isEmpty(phoneNumber)) {
									showToast(R.string.watch_phone_null);
								}else if(!PhoneValidator.isValid(phoneNumber)){
									showToast(R.string.watchphone_err);						
								} else {
									Uri dialUri = Uri.parse("tel:"+ phoneNumber);
									startActivity(new Intent(
											Intent.ACTION_CALL, dialUri));
								}
								break;
								}catch(Exception e){
									showToast(Integer.valueOf(R.string.operation_fail));
								}
								
							}

							default:
								break;
							}
						}
					});
			itemList.add(item);
		}

		// Page count is a ceiling division: 12 apps give 12 / 6 = 2 with no remainder, so 2 pages;
		// 13 apps would give 13 / 6 + 1 = 3.
		int pageSize = 6;
		int pagerCount = appNameIds.length / pageSize + 1;
		if (appNameIds.length % pageSize == 0) {
			pagerCount = appNameIds.length / pageSize;
		}
		for (int i = 0; i < pagerCount; i++) {
			AppGridView gridView = new AppGridView(context);
			gridView.setNumColumns(gridColumns);
			gridView.setVerticalSpacing(10);
			gridView.setHorizontalSpacing(10);
			// Each adapter knows its page index and shows only that page's slice of the shared
			// arrays.
			AppGridAdapter gridAdapter = new AppGridAdapter(context, i);
			gridView.setAdapter(gridAdapter);
			// A transparent selector removes the default press highlight on grid cells.
			gridView.setSelector(new ColorDrawable(0));

			gridViews.add(gridView);
			gridAdapters.add(gridAdapter);
		}

		// With a single page there is nothing to swipe to, so the dots are hidden.
		if (gridViews.size() <= 1)
			indicator.setVisibility(View.GONE);
		else
			indicator.setVisibility(View.VISIBLE);
		pagerAdapter = new GridPagerAdapter();
		viewPager.setAdapter(pagerAdapter);
		indicator.setViewPager(viewPager);
		indicator.setFillColor(getResources().getColor(R.color.titlebg));

		headAdapter = new HeadAdapter();
		headAdapter.mContext = context;

		coverFlow.setAdapter(headAdapter);

		// Negative spacing of 24 dp makes neighbouring avatars overlap; the 200 dp action distance
		// is passed to the carousel.
		int widthDp = DensityUtil.dpToPx(context, 24);
		coverFlow.setSpacing(-widthDp);
		coverFlow.setActionDistance(DensityUtil.dpToPx(context, 200));
		coverFlow.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);// 禁止子控件获得焦点，只让自己获得焦点

	}

	/**
	 * The first call creates locationMap, marks every watch pending and queries each one's
	 * position; later calls query only the given watch. Replies come back as code 16 messages in
	 * onReceive.
	 */
	private void requestWatchLocations(Integer watchUserId) {
		int userId = UserSession.getInstance().userId;
		// 初始化map
		if (locationMap == null) {
			locationMap = new HashMap<Integer, LatLng>();
			// 刷新所有手表位置
			for (int i = 0; i < watchManager.getCount(); i++) {
				Integer id = watchManager.getIdAt(i);
				if (id != null) {
					locationMap.put(watchManager.getIdAt(i), null);
					SocketSender.sendPairQuery(userId, id);
				}
			}

		} else {
			if (watchUserId != null)
				SocketSender.sendPairQuery(userId, watchUserId);
		}

	}

	/**
	 * Starts LocationService in mode 4 for one watch; null or 0 ids are skipped. Called after a
	 * watch is removed.
	 */
	private void startLocationService(Integer watchUserId) {
		if (watchUserId != null && !watchUserId.equals(0)) {
			Intent intent = new Intent(context,
					LocationService.class);
			intent.putExtra("mode", 4);
			intent.putExtra("watchUserId", watchUserId);
			context.startService(intent);

		}
	}

	/**
	 * Resets locationMap so every watch is pending, then hands the full id list to LocationService
	 * in mode 0; exceptions are caught and dropped.
	 */
	private void requestAllLocations() {
		try {
			locationMap = new HashMap<Integer, LatLng>();
			ArrayList<Integer> list = new ArrayList<Integer>();
			// 刷新所有手表位置
			for (int i = 0; i < watchManager.getCount(); i++) {
				list.add(watchManager.getIdAt(i));
				locationMap.put(watchManager.getIdAt(i), null);
			}
			Intent intent = new Intent(context,
					LocationService.class);
			intent.putIntegerArrayListExtra("watchUserIds", list);
			intent.putExtra("mode", 0);
			context.startService(intent);
		} catch (Exception e) {

		}

	}

	/**
	 * Must run after initViews, since it attaches listeners to gridViews, mGeco and coverFlow
	 * created there.
	 */
	private void bindListeners() {
		bindLayout.findViewById(R.id.btn_bind_watch).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(context,
								WatchBindCaptureActivity.class);
						context.startActivity(intent);
					}
				});
		for (int i = 0; i < gridViews.size(); i++) {
			final int pageIndex = i;
			gridViews.get(i).setOnItemClickListener(
					new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// Maps the page cell back to the shared list: page 1, position 2 gives
							// index 8, the course app.
							GridItem item = itemList.get(pageIndex * appsPerPage
									+ position);
							if (item.listener != null) {
								item.listener.onAppClick(item.nameRes);
							}

						}

					});
		}

		// Builds the label from the city and the first POI title; no POIs gives find_no_location
		// and no result gives find_no_result. The label is written only while the selected watch
		// has a non-zero longitude.
		mGeco.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

			@Override
			public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

				if (result != null && result.getRegeocodeAddress() != null) {
					RegeocodeAddress address = result.getRegeocodeAddress();
					if (address != null && address.getPois() != null
							&& address.getPois().size() > 0) {
						String addressText1 = address.getCity();
						String addressText2 = address.getPois().get(0)
								.getTitle();
						addressText = addressText1 + "" + addressText2;
					} else {
						addressText = getResources().getString(
								R.string.find_no_location);
					}
				} else {
					addressText = getResources().getString(
							R.string.find_no_result);
				}
				if (lastLocation != null && lastLocation.longitude != 0) {// 如果有子手表坐标
					lbsInfoView.setText(addressText + suffixText);
				}

			}

			@Override
			public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

			}
		});

		// getItem maps the padded position to a real watch, which becomes the selection and gets a
		// location query; then a padding copy is swapped for the real position showing the same
		// watch.
		coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				WatchInfoRsp item = (WatchInfoRsp) headAdapter.getItem(position);
				watchUserId = item.getUserId();
				watchManager.setSelectedWatchId(watchUserId);
				lbsInfoView.setText(R.string.searching);

				requestWatchLocations(watchUserId);

				// 设置滑动界面的后续显示效果
				int count = headAdapter.getCount();
				// Example with 3 watches (7 positions, real ones at 2 to 4): position 0 shows
				// watch 1 and becomes 7 - 2 - 2 = 3; position 1 shows watch 2 and becomes 4;
				// position 5 shows watch 0 and becomes 2.
				if (count >= coverFlowMinCount) {
					if (position == 0)
						position = count - coverFlowSideCount - 2;
					else if (position < coverFlowSideCount)
						position = count - coverFlowSideCount - 1;
					else if (position >= count - coverFlowSideCount)
						position = coverFlowSideCount;
				}
				coverFlow.setSelectedPosition(position);// 手工改变中间值
				coverFlow.setSelection(position);
				// App pages are rebound so badges follow the new watch.
				pagerAdapter.notifyDataSetChanged();// apps也根据选中的手表重新显示。
				dispatchStart();
				if (item != null) {
					// Without a head URL the carousel is redrawn with the default avatar.
					if (StringUtil.isEmpty(item.getHeadUrl())) {
						headAdapter.notifyDataSetChanged();
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Only a click on the centred item opens the detail screen; clicking a side item just
		// selects it through the listener above.
		coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position == coverFlow.getSelectedItemPosition()) {
					Intent intent = new Intent(context,
							WatchDetailActivity.class);
					intent.putExtra("watch_userid", watchUserId);
					startActivity(intent);
				}
			}
		});

	}

	/**
	 * Posts its work to the UI thread so it can be called from socket callbacks. It toggles bind
	 * and list layouts, refreshes all adapters and moves the carousel to the selected watch,
	 * falling back to the first watch when the selection is gone.
	 */
	private void refreshWatchList() {

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				int count = watchManager.getCount();
				LogUtil.log("italk", "showData WatchManager Count = " + count);
				if (count > 0) {// 找到手表
					bindLayout.setVisibility(View.GONE);
					watchListLayout.setVisibility(View.VISIBLE);
				} else {
					bindLayout.setVisibility(View.VISIBLE);
					watchListLayout.setVisibility(View.GONE);
				}
				headAdapter.notifyDataSetChanged();
				pagerAdapter.notifyDataSetChanged();
				dispatchStart();
				// 设置CoverFlow的位置,recover位置
				if (count > 0) {
					int wCount = headAdapter.getCount();
					LogUtil.log("italk", "showData mHeadAdapter Count = "
							+ wCount);
					// Limits scrolling to the last padded position, e.g. 6 for 3 watches.
					coverFlow.setMaxPosition(wCount - 1);
					int selection = watchManager.indexOf(watchUserId);
					if (selection < 0) {
						watchUserId = watchManager.getFirstWatchId();
						selection = watchManager.indexOf(watchUserId);
						if (selection < 0)
							selection = 0;
					}
					// The real list starts after the two padding copies: with 4 watches, index 1
					// becomes position 3.
					if (wCount >= coverFlowMinCount)// 大于等于3个时需加2
						selection += 2;

					coverFlow.setSelectedPosition(selection);
					coverFlow.setSelection(selection);
					coverFlow.setSelected(true);

				}
				// Ends any pull-to-refresh spinner started in initViews.
				refreshLayout.setRefreshing(false);// 刷新数据后要关闭
				watchManager.save();
			}
		});
	}

	/**
	 * Each call registers a new receiver for the action that onReceive broadcasts for code 16
	 * replies; onVisible calls it only when the field is null.
	 */
	private void registerLocationReceiver() {
		receiver = new LocationReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("italk.ACTION_LOCATION");
		context.registerReceiver(receiver, filter);
	}

	/**
	 * Unregisters both receivers and nulls them, so onVisible registers again, and removes the
	 * socket listener so no message reaches the destroyed views.
	 */
	@Override
	public void onDestroyView() {
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		if (quickBindReceiver != null) {
			context.unregisterReceiver(quickBindReceiver);
			quickBindReceiver = null;
		}
		if (coverFlow != null) {
			coverFlow = null;
		}
		SocketManager.getInstance().removeListener(this);
		super.onDestroyView();
	}

	/**
	 * Code 0 carries named operations checked one after another by opName; code 17 is a battery
	 * reply and code 16 a location reply.
	 */
	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
		LogUtil.log(TAG, "onRevice mCmdId =" + message.code);
		if (message.code == 0) {

			// An online-state reply updates the stored watch and redraws the carousel.
			if (message.opName.equals("italk.rsp_online")) {
				ITalkNetBaseStruct.OnlineFlagRsp rsp = (ITalkNetBaseStruct.OnlineFlagRsp) message;
				if (rsp != null) {
					WatchInfoRsp watchInfoRsp = watchManager.getWatchInfo(Integer.valueOf(rsp.userId));
					if (watchInfoRsp != null) {
						watchInfoRsp.setOnline(rsp.online);
						headAdapter.notifyDataSetChanged();
					}
				}
			}

			// 接收一次好友列表，实际上是查找手表
			if (message.opName.equals("italk.rsp_contacts")) {
				ITalkNetBaseStruct.ContactsRsp friendListRsp = (ITalkNetBaseStruct.ContactsRsp) message;
				if (pendingContacts) {
					if (friendListRsp.result == 1) {
						pendingContacts = false;
					}
					if (getActivity() != null) {
						((BaseActivity) getActivity()).hideProgressDialog();
					}
				}

				List<ChatFriend> friends = friendListRsp.friends;
				for (ChatFriend friend : friends) {
					LogUtil.log("italk", "onRevice user type ="
							+ friend.getDeviceType());
					if (friend.getDeviceType() == 1) {// 是手表
						int watchUserId = friend.getUserId();
						WatchInfoRsp item = new WatchInfoRsp(watchUserId);
						item.setHeadUrl(friend.getIconUrl());
						item.setName(friend.getNicName());
						item.setMarkName(friend.getMarkName());
						item.setHomeGroupId(friend.getHomeGrounpId());
						item.setWatchMobile(friend.getPhoneNumber());
						List<ChatGroup> groups = friendListRsp.groups;
						for (ChatGroup group : groups) {
							if (group.getGrounpId() == friend.getGrounpId()) {
								item.setCreator(group.getGroupMasterId());// 创建者
								break;
							}
						}
						WatchManager.getInstance().addWatch(item);
					}
				}
				LogUtil.log("italk",
						"onRevice deivce Count ="
								+ watchManager.getCount());
				refreshWatchList();
				// On the first call this queries every watch, not only the first.
				Integer watchId = watchManager.getFirstWatchId();
				// 设备启动刷新数据
				requestWatchLocations(watchId);
			}

			// A verification sent by the selected watch marks it unread so the contacts badge
			// appears.
			if (message.opName.equals("italk.rsp_messagelist")) {
				ITalkNetBaseStruct.SyncDataRsp syncDataRsp = (ITalkNetBaseStruct.SyncDataRsp) message;
				if (syncDataRsp != null) {
					if (watchUserId != null) {
						for (FriendVerification item : syncDataRsp.verifications) {
							if (item.getUserId() == watchUserId.intValue()) {
								unreadMap.put(watchUserId, true);
								pagerAdapter.notifyDataSetChanged();
								break;
							}
						}
					}
				}
			}

			if (message.opName.equals("italk.rsp_device_renewflag")) {

			}

			// Group messages remove watches: flag 4 removes the single watch msgId when msgId
			// differs from msgType, and flags 9 or 2 with toId 0 remove each listed member; in
			// both, the watch's home group must equal fromId.
			if (message.opName.equals("italk.rsp_group_msg")) {

				ITalkNetBaseStruct.MessageInfo msg = (ITalkNetBaseStruct.MessageInfo) message;
				UserSession.getInstance().userId.intValue();
				// 移除手表并切换到第一个手表
				if (msg.flag == 4) {
					if (msg.msgId != msg.msgType) {
						WatchInfoRsp fleetReader = WatchManager.getInstance()
								.getWatchInfo(msg.msgId);
						if (null != fleetReader) {
							if (fleetReader.getHomeGroupId() == msg.fromId) {
								// Removal runs in this order: friend lists, WatchManager, location
								// service, chat history, then the first remaining watch is
								// selected, saved and the carousel rebuilt.
								int watchId = fleetReader.getUserId();
								// 从FriendManager和ChatManager删除好友

								FriendManager.getInstance()
										.removeFriend(watchId);

								ChatFriend friend = ChatManager.getInstance()
										.findFriendByUserId(watchId);
								if (null != friend) {
									ChatManager.getInstance().removeAppFriend(
											friend);
								}

								WatchManager.getInstance()
										.removeWatch(watchId);
								startLocationService(watchId);
								ChatManager.getInstance().clearUserData(watchId);// 清除聊天记录
								// 更新当前手表
								Integer curWatchUserId = WatchManager
										.getInstance().getFirstWatchId();

								WatchManager.getInstance()
										.setSelectedWatchId(curWatchUserId);
								WatchManager.getInstance().save();
								refreshWatchList();

							}
						}

					}

				} else if (msg.flag == 9
						|| msg.flag == 2) {
					if (msg.toId == 0) {
						for (Integer id : msg.memberIds) {
							if (null != id) {
								WatchInfoRsp fleetReader = WatchManager
										.getInstance().getWatchInfo(id);

								if (null != fleetReader) {
									if (fleetReader.getHomeGroupId() == msg.fromId) {
										int watchId = fleetReader.getUserId();
										// 从FriendManager和ChatManager删除好友
										FriendManager.getInstance()
												.removeFriend(watchId);

										ChatFriend friend = ChatManager
												.getInstance()
												.findFriendByUserId(watchId);
										if (null != friend) {
											ChatManager.getInstance()
													.removeAppFriend(friend);
										}
										WatchManager.getInstance().removeWatch(
												watchId);
										startLocationService(watchId);
										ChatManager.getInstance().clearUserData(
												watchId);// 清除聊天记录

										// 更新当前手表
										Integer watchUserId = WatchManager
												.getInstance()
												.getFirstWatchId();
										WatchManager.getInstance()
												.setSelectedWatchId(watchUserId);
										WatchManager.getInstance()
												.save();
										refreshWatchList();

									}
								}

							}
						}
					}

				}

			}
			if (message.opName == "networkerror") {
				// A network error shows the header, a presence reply with userId 1 hides it and
				// restores the title, and a reconnecting message blanks the title and shows the
				// loading icon.
				networkErrorView.setVisibility(View.VISIBLE);
			}else if(message.opName.equals("italk.rsp_presence")) {
				
				 ITalkNetBaseStruct.PresenceInfo presenceInfo = (ITalkNetBaseStruct.PresenceInfo) message;
				  if(presenceInfo.userId == 1){
					  networkErrorView.setVisibility(View.GONE);
					  titleBar.setTitle(getResources().getString(R.string.main_tab_watch));
					  titleBar.setRightIcon(0);
				  }
			}else if (message.opName.equals("networkreconnexteding")) {
				titleBar.setTitle("");
				titleBar.setRightIcon(R.drawable.chat_loading);
				
			}

		} else if (message.code == 17) {
			// Battery reply: stores power on the matching watch so bindItemView redraws its level;
			// unknown ids are only logged.
			ITalkNetBaseStruct.GetPowerRsp powerRsp = (ITalkNetBaseStruct.GetPowerRsp) message;
			int userId = powerRsp.watchId;
			WatchInfoRsp item = watchManager.getWatchInfo(Integer.valueOf(userId));
			if (item != null) {
				item.setPower(powerRsp.power);
				headAdapter.notifyDataSetChanged();
			} else {
				LogUtil.log(TAG, "onReceive  getWatch no found");
			}

		} else if (message.code == 16) {
			// Location reply: when lat, lng, precision and watch id are present, they are re-sent
			// as a broadcast limited to this package and picked up by LocationReceiver.
			ITalkNetBaseStruct.GetLocationRsp locRsp = (ITalkNetBaseStruct.GetLocationRsp) message;
			if (locRsp != null && locRsp.gps != null) {
				Double lat = locRsp.gps.getLat();
				Double lng = locRsp.gps.getLng();
				Integer precision = locRsp.gps.getPrecision();
				String time = locRsp.gps.getTime();
				Integer type = locRsp.gps.getType();
				Integer curUserId = locRsp.watchId;
				if (lat != null && lng != null && precision != null
						&& curUserId != null) {
					if (lat != null && lng != null) {
						Intent intent = new Intent();
						intent.putExtra("isFail", false);
						intent.putExtra("latOfChild", lat);
						intent.putExtra("lngOfChild", lng);
						intent.putExtra("precision", precision);
						intent.putExtra("time", time);
						intent.putExtra("watchUserIdFromService", curUserId);
						intent.putExtra("type", type);
						Bundle data = new Bundle();
						intent.putExtras(data);
						intent.setPackage(this.context.getPackageName());
						intent.setAction("italk.ACTION_LOCATION");
						this.context.sendBroadcast(intent);
					}
				}
			}
		}
	}

	/**
	 * Ignores broadcasts until locationMap exists. A success stores the position; a failure stores
	 * (0,0) as a marker. For the selected watch the label then shows searching for a pending
	 * entry, find_no_location for (0,0), or starts a reverse geocode.
	 */
	public class LocationReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle bundle = intent.getExtras();
			if (locationMap != null && bundle != null) {
				// getInt returns 0 when the extra is absent, so such a broadcast is filed under id
				// 0.
				Integer userId = bundle.getInt("watchUserIdFromService");
				boolean isFail = bundle.getBoolean("isFail");
				if (!isFail) {
					Double latOfChild = bundle.getDouble("latOfChild");
					Double lngOfChild = bundle.getDouble("lngOfChild");
					LatLng latLng = new LatLng(latOfChild, lngOfChild);
					// 更新数据
					synchronized (locationMap) {
						locationMap.put(userId, latLng);
					}
				} else {
					LatLng latLng = new LatLng(0, 0);
					synchronized (locationMap) {
						locationMap.put(userId, latLng);
					}
				}
				if (userId.equals(watchUserId)) {// 当前接收到的位置
					if (locationMap == null) {
						lbsInfoView.setText(R.string.searching);
					} else {
						lastLocation = locationMap.get(watchUserId);
						if (lastLocation == null) {
							lbsInfoView.setText(R.string.searching);
						} else if (lastLocation.longitude == 0
								&& lastLocation.latitude == 0) {
							lbsInfoView.setText(R.string.find_no_location);
						} else {

							LogUtil.log(TAG, "refresh:" + lastLocation.longitude
									+ " " + lastLocation.latitude);
							LatLonPoint lonPoint = new LatLonPoint(
									lastLocation.latitude, lastLocation.longitude);
							// The reverse geocode searches within 200 metres of the point; the
							// result arrives in the listener set in bindListeners.
							RegeocodeQuery query = new RegeocodeQuery(lonPoint,
									200, GeocodeSearch.AMAP);
							mGeco.getFromLocationAsyn(query);
						}
					}
				}

			}
		}
	}

	/**
	 * Acts only on cmd 16 with isBack and successed all set, then shows a toast and re-requests
	 * all positions through the fragment held in watchFragment.
	 */
	public class QuickBindReceiver extends BroadcastReceiver {
		WatchFragment watchFragment;

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean successed = intent.getBooleanExtra("successed", false);
			int cmd = intent.getIntExtra("cmd", 0);
			boolean isBack = intent.getBooleanExtra("isBack", false);
			if (cmd == 16 && isBack) {

				if (successed) {
					watchFragment.showToast(R.string.quick_bind_receiver);
					watchFragment.requestAllLocations();

				}

			}

		}
	}

	/**
	 * The add button is made visible on every start.
	 */
	@Override
	public void onStart() {
		super.onStart();
		int count = watchManager.getCount();
		addButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Receives the clicked app's name resource so one listener can tell the apps apart.
	 */
	interface OnAppClickListener {
		void onAppClick(int nameRes);
	}

	/**
	 * Pairs an app's icon and name resources with its click listener; nameRes doubles as the
	 * action key.
	 */
	private final class GridItem {
		OnAppClickListener listener;
		int iconRes;
		int nameRes;

		public GridItem(int iconRes, int nameRes, OnAppClickListener listener) {
			this.listener = listener;
			this.iconRes = iconRes;
			this.nameRes = nameRes;
		}
	}

	/**
	 * Feeds the carousel: getCount pads the list for looping, getItemId maps padded positions to
	 * real indices, createItemView builds the name label and bindItemView the avatar with its
	 * battery image.
	 */
	private final class HeadAdapter extends FancyCoverFlowAdapter {

		@Override
		public View createItemView(int position) {
			TextView view = new TextView(context);
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			view.setTextColor(getResources().getColor(R.color.white));
			view.setTextSize(18);
			view.setSingleLine(true);
			view.setEllipsize(TextUtils.TruncateAt.MIDDLE);
			TextPaint tp = view.getPaint();
			tp.setFakeBoldText(true);
			view.setHorizontalFadingEdgeEnabled(false);

			view.setFocusable(true);
			view.setFocusableInTouchMode(true);
			view.requestFocus();

			WatchInfoRsp item = (WatchInfoRsp) getItem(position);
			Integer watchUserId = item.getUserId();
			ChatFriend findFriendByUserId = ChatManager.getInstance()
					.findFriendByUserId(watchUserId);

			String showName = "";
			if (findFriendByUserId != null
					&& !StringUtil.isEmpty(findFriendByUserId.getMarkName())) {
				showName = findFriendByUserId.getMarkName();
			} else {
				if (item != null) {
					showName = item.getShowName();

				}
			}
			view.setText(showName);

			if (item.isOnline() != null && item.isOnline() == false) {
				view.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_watch_offline, 0, 0, 0);
			} else if (item.isOnline() != null && item.isOnline() == true) {
				view.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.ic_watch_online, 0, 0, 0);
			}

			return view;
		}

		@TargetApi(16)
		@Override
		public View bindItemView(int position, View view) {

			RoundImageView iv;
			if (null == view) {
				iv = new RoundImageView(context);
			} else {
				iv = (RoundImageView) view;
			}
			WatchInfoRsp item = (WatchInfoRsp) getItem(position);
			if (item != null) {
				iv.setLayoutParams(new Gallery.LayoutParams(DensityUtil
						.dpToPx(context, 100),
						DensityUtil.dpToPx(context, 100)));

				iv.setBackground(null);

				iv.setBorderInsideColor(getResources().getColor(R.color.white));
				iv.setBorderOutsideColor(getResources()
						.getColor(R.color.white));
				iv.setBorderThickness(DensityUtil.dpToPx(context, 1));// 外圈的宽度

				iv.setImageResource(R.drawable.default_head);

				if (!StringUtil.isEmpty(item.getHeadUrl())) {
					ImageLoader.getInstance().displayImage(item.getHeadUrl(),
							iv, ImageOptions.getDisplayOptions());
				}
			}

			iv.setFocusable(false);
			iv.setFocusableInTouchMode(false);
			// The id lets the two battery images align to the avatar's bottom edge.
			iv.setId(com.evletix.player.R.id.top);

			RelativeLayout rl = new RelativeLayout(context);
			rl.setLayoutParams(new RelativeLayout.LayoutParams(
					DensityUtil.dpToPx(context, 100),
					DensityUtil.dpToPx(context, 100)));

			rl.addView(iv);

			ImageView bottomView = new ImageView(context);
			bottomView.setImageResource((R.drawable.pwer));

			RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp2.addRule(RelativeLayout.ALIGN_BOTTOM, com.evletix.player.R.id.top);
			lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);

			rl.addView(bottomView, lp2);

		
			ImageView imageView = new ImageView(context);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					DensityUtil.dpToPx(context, 20),
					DensityUtil.dpToPx(context, 15));
			lp.addRule(RelativeLayout.ALIGN_BOTTOM, com.evletix.player.R.id.top);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			rl.addView(imageView, lp);

			imageView.setId(R.id.power);
			// Offline shows power_no; unknown power hides both images; otherwise levels are 90+,
			// 66-89, 33-65, 10-32 and 0-9, so 70 shows power_3, and a negative value hides the
			// level image.
			if (item.isOnline() != null && item.isOnline() == false) {
				imageView.setImageResource(R.drawable.power_no);
			} else {
				if (item.getPower() == null) {

					imageView.setVisibility(View.GONE);
					bottomView.setVisibility(View.GONE);
				} else if (item.getPower() >= 90) {
					imageView.setImageResource(R.drawable.power_4);
				} else if (item.getPower() >= 66 && item.getPower() < 90) {
					imageView.setImageResource(R.drawable.power_3);
				} else if (item.getPower() >= 33 && item.getPower() < 66) {
					imageView.setImageResource(R.drawable.power_2);
				} else if (item.getPower() >= 10 && item.getPower() < 33) {
					imageView.setImageResource(R.drawable.power_1);
				} else if (item.getPower() >= 0 && item.getPower() < 10) {
					imageView.setImageResource(R.drawable.power_0);
				} else {
					imageView.setVisibility(View.GONE);

				}
			

			}
			view = rl;

			return view;
		}

		/**
		 * Fewer than 3 watches are shown as they are; 3 or more get 4 extra positions, so 3 become
		 * 7 and 5 become 9.
		 */
		@Override
		public int getCount() {

			int count = watchManager.getCount();
			LogUtil.log("italk", "=== MyHeadAdapter == watchCount:" + count);
			if (count >= 3)// 轮转显示，首尾各补两个
				count += 4;
			return count;

		}

		/**
		 * A negative mapped index is clamped to 0, and an empty or null list returns null.
		 */
		@Override
		public Object getItem(int position) {
			int itemPosition = (int) getItemId(position);// FancyCoverflow会传递无效位置
			if (itemPosition < 0) {
				itemPosition = 0;
			}

			List<WatchInfoRsp> watchList = watchManager.watchList;

			if (watchList != null && watchList.size() > 0) {
				return watchList.get(itemPosition);
			}
			return null;
		}

		/**
		 * With 1 or 2 watches the position wraps by modulo. Otherwise positions 0 and 1 show the
		 * last two watches, realCount + 2 and + 3 show the first two, and the rest shift back by
		 * 2: for 3 watches positions 0 to 6 map to 1, 2, 0, 1, 2, 0, 1.
		 */
		@Override
		public long getItemId(int position) {
			int realCount = watchManager.getCount();
			if (realCount < 3 && realCount > 0) {// 当小于3的时候，要显示轮转的效果
				int soltion = position % realCount;
				return soltion;
			} else {
				if (position == 0) {
					return realCount - 2;
				} else if (position == 1) {
					return realCount - 1;
				} else if (position == realCount + coverFlowSideCount + 1) {
					return 1;
				} else if (position == realCount + coverFlowSideCount) {
					return 0;
				}
				return position - coverFlowSideCount;
			}

		}
	}
	
	/**
	 * Cached views of one grid cell, kept in the cell's tag so recycled cells skip inflation.
	 */
	private final class GridViewHolder {
		ImageView iconView;
		TextView nameView;
		BadgeView unreadBadge;
		BadgeView contactsBadge;
		BadgeView studyBadge;
	}

	/**
	 * Serves one page of the app grid; position p on page i is app i * appsPerPage + p in the
	 * shared arrays.
	 */
	private final class AppGridAdapter extends BaseAdapter {
		private Context context;
		private int pageIndex;

		public AppGridAdapter(Context context, int pageIndex) {
			this.context = context;
			this.pageIndex = pageIndex;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup arg2) {
			GridViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new GridViewHolder();

				convertView = LayoutInflater.from(context).inflate(
						R.layout.griditem_watch_app, null);
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.name);
				viewHolder.iconView = (ImageView) convertView
						.findViewById(R.id.ic_icon);
				viewHolder.studyBadge = new BadgeView(context);
				viewHolder.contactsBadge = new BadgeView(context);
				viewHolder.unreadBadge = new BadgeView(context);

				convertView.setTag(viewHolder);

			} else {
				viewHolder = (GridViewHolder) convertView.getTag();
			}

			// Example: page 1, position 0 gives index 6, the contacts app.
			int curPosition = pageIndex * appsPerPage + position;
			if (curPosition < appNameIds.length) {
				viewHolder.nameView.setText(getResources().getText(
						appNameIds[curPosition]));
				viewHolder.iconView.setImageResource(appIconIds[curPosition]);
				switch (appNameIds[curPosition]) {
				case R.string.watch_study: {
					viewHolder.studyBadge.setTargetView(viewHolder.iconView);
					int size = DensityUtil.dpToPx(context, 8);
					viewHolder.studyBadge.setWidth(size);
					viewHolder.studyBadge.setHeight(size);
					viewHolder.studyBadge.setHideOnNull(false);
					viewHolder.studyBadge.setBadgeGravity(Gravity.RIGHT
							| Gravity.TOP);
					viewHolder.studyBadge.setVisibility(View.GONE);
				}
					break;
				// The contacts cell shows its badge when the selected watch has unpassed
				// verifications or its unreadMap entry is true.
				case R.string.contacts: {
					viewHolder.contactsBadge.setTargetView(viewHolder.iconView);

					int size = DensityUtil.dpToPx(context, 8);
					viewHolder.contactsBadge.setWidth(size);
					viewHolder.contactsBadge.setHeight(size);
					viewHolder.contactsBadge.setHideOnNull(false);
					viewHolder.contactsBadge.setBadgeGravity(Gravity.RIGHT
							| Gravity.TOP);
					viewHolder.contactsBadge.setVisibility(View.GONE);
					int num = ChatManager.getInstance()
							.countUnpassedVerifications(watchUserId);

					// 有未读验证消息，该应用需提示
					if (num > 0) {
						viewHolder.contactsBadge.setVisibility(View.VISIBLE);
					} else {
						viewHolder.contactsBadge.setVisibility(View.GONE);
					}
					Set<Map.Entry<Integer, Boolean>> entrySet = unreadMap
							.entrySet();
					for (Map.Entry<Integer, Boolean> item : entrySet) {
						if (item.getKey().equals(watchUserId)) {
							if (item.getValue()) {
								viewHolder.contactsBadge
										.setVisibility(View.VISIBLE);
								break;
							}
						}
					}
				}
					break;
				}

			} else {

				LogUtil.log("italk", "ERROR");
			}
			return convertView;
		}

		/**
		 * Full pages hold six apps and the last page holds the remainder: with 12 apps both pages
		 * hold 6, with 14 the third would hold 2.
		 */
		@Override
		public int getCount() {
			if ((pageIndex + 1) * appsPerPage <= appNameIds.length)
				return appsPerPage;
			else {
				int count = appNameIds.length % appsPerPage;
				return count;
			}
		}

		/**
		 * Returns the icon resource; getItemId below returns the name resource for the same app.
		 */
		@Override
		public Object getItem(int position) {
			return appIconIds[pageIndex * appsPerPage + position];
		}

		@Override
		public long getItemId(int position) {
			return appNameIds[pageIndex * appsPerPage + position];
		}

	}

	/**
	 * A grid that, when its height is WRAP_CONTENT, measures all rows at full height instead of
	 * scrolling inside the page.
	 */
	private final class AppGridView extends GridView {
		public AppGridView(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			ViewGroup.LayoutParams params = getLayoutParams();
			int expandSpec = heightMeasureSpec;
			if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
				// The size is shifted right by two because a MeasureSpec keeps its mode in the top
				// two bits.
				expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
						MeasureSpec.AT_MOST);
			}
			super.onMeasure(widthMeasureSpec, expandSpec);
		}

		@Override
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
		}
	}

	/**
	 * Pages are the prebuilt gridViews: instantiateItem adds the page's grid to the container and
	 * returns it, destroyItem removes it, and identity decides ownership.
	 */
	public final class GridPagerAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(gridViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(gridViews.get(position));
			return gridViews.get(position);
		}

		@Override
		public int getCount() {
			return gridViews.size();
		}
	}

}
