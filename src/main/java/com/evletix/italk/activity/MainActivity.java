/*
 * Hosts the app's four main tabs (watch, message history, contacts, account) in a pager that
 * cannot be swiped, so pages change only through tab taps or the "type" extra of a new intent.
 * While it exists it also runs a location client that reports the user's position over the socket.
 * It listens on the socket for relogin and renewal-flag messages, and it receives
 * "fwatch.ACTION_MUSIC" broadcasts that drive a draggable floating cover window. Tab badges are
 * recomputed in onStart and onResume from ChatManager, WatchManager, NoticeManager and the account
 * fragment, and everything registered in onCreate is released in onDestroy.
 */
package com.evletix.italk.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.jauker.widget.BadgeView;
import com.zm.ccupdate.EvleTixUpdateHelper;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.util.ActivityTracker;
import com.evletix.italk.util.DensityUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.MusicUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.fragment.AccountFragment;
import com.evletix.italk.fragment.BaseFragment;
import com.evletix.italk.fragment.ContactsFragment2;
import com.evletix.italk.fragment.MsgHistoryFragment;
import com.evletix.italk.fragment.WatchFragment;
import com.evletix.italk.service.LocationService;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.notice.NoticeManager;
import com.evletix.italk.view.FixedViewPager;
import com.evletix.italk.view.RoundImageView;
import com.evletix.player.activity.MusicActivity;
import com.elnolin.italk.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener, SocketListener {
	private static final String TAG = MainActivity.class.getName();

	private FixedViewPager viewPager;

	private List<BaseFragment> fragments;

	private WatchFragment watchFragment;
	private MsgHistoryFragment msgHistoryFragment;
	private ContactsFragment2 contactsFragment;
	private AccountFragment accountFragment;

	private BadgeView watchBadge;
	private BadgeView contactsBadge;
	private BadgeView talkBadge;
	private BadgeView accountBadge;
	private View rechargeLayout;
	private ImageView rechargeIcon1;
	private ImageView rechargeIcon;
	
	LocationService locationService;

	/**
	 * Keeps the LocationService handed back by its binder so the service can be stopped when the
	 * connection drops.
	 */
	private ServiceConnection locationConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			locationService = ((LocationService.LocationBinder) service).service;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			locationService.stopSelf();
		}
	};

	/**
	 * Decodes an image file into a Bitmap. It returns null when the file cannot be opened or
	 * BitmapFactory cannot decode it, and it closes any stream it opened.
	 */
	public static Bitmap loadBitmap(String pathString) {
		FileInputStream in = null;
		Bitmap bmp = null;
		try {
			in = new FileInputStream(pathString);
			bmp = BitmapFactory.decodeStream(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}

	View musicCoverView;
	private MusicReceiver musicReceiver;
	private String coverTitle;
	private String coverPath;
	private RoundImageView coverImage;
	private Bitmap coverBitmap;

	/**
	 * Reacts to music broadcasts that carry "state", "title" and "coverPath" extras. It first
	 * shows or hides the floating cover, then swaps the cover picture when the title changes. The
	 * mainActivity field must be set before the receiver is registered, as onCreate does.
	 */
	public class MusicReceiver extends BroadcastReceiver {
		MainActivity mainActivity;

		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(final Context context, Intent intent) {
			// A missing "state" extra counts as stopped and hides the cover.
			boolean playState = intent.getBooleanExtra("state", false);
			if (playState) {
				// 如果正在播放的不是音乐应用自己就显示音乐播放的浮标view
				ActivityManager mActivityManager = (ActivityManager) mainActivity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
				// Only the top task's top activity is read, so the cover stays hidden while the
				// music player itself is on screen or the app is in the background.
				String className = mActivityManager.getRunningTasks(1).get(0).topActivity.getClassName();
				if (!className.equals("com.evletix.player.activity.MusicActivity") && mainActivity.isAppOnForeground()) {
					mainActivity.showMusicCover();
				} else {
					mainActivity.hideMusicCover();
				}
			} else {
				mainActivity.hideMusicCover();
			}

			// The picture is reloaded only for a new title, and only once showMusicCover has
			// created coverImage. Because the visibility step above runs first, a broadcast that
			// shows the cover already finds coverImage in place. When no coverPath arrives, title
			// and path stay unchanged, so a later broadcast tries again.
			if (StringUtil.isEmpty(mainActivity.coverTitle) || !mainActivity.coverTitle.equals(intent.getStringExtra("title"))) {
				if (mainActivity.coverImage != null && intent.getStringExtra("coverPath") != null) {
					mainActivity.coverTitle = intent.getStringExtra("title");
					mainActivity.coverPath = intent.getStringExtra("coverPath");
					// The previous bitmap is recycled before the new one is loaded so two covers
					// are never held at once. If loading fails, the built-in fwatch512 image is
					// shown instead.
					if (mainActivity.coverBitmap != null && !mainActivity.coverBitmap.isRecycled()) {
						mainActivity.coverBitmap.recycle();
						mainActivity.coverBitmap = null;
					}
					mainActivity.coverBitmap = loadBitmap(mainActivity.coverPath);
					if (mainActivity.coverBitmap != null) {
						mainActivity.coverImage.setImageBitmap(mainActivity.coverBitmap);
					} else {
						mainActivity.coverImage.setImageResource(R.drawable.fwatch512);
					}
				}
			}
		}

	}

	/**
	 * Only hides the cover. The window stays attached so showMusicCover can reuse it, and it is
	 * removed for good in onDestroy.
	 */
	private void hideMusicCover() {
		if (musicCoverView != null) {
			musicCoverView.setVisibility(View.GONE);
		}
	}

	// 显示音乐播放的浮标view，首次调用时创建并添加到窗口
	private void showMusicCover() {
		if (musicCoverView != null) {
			musicCoverView.setVisibility(View.VISIBLE);
		} else {
			// The overlay is added through the application's WindowManager, not this activity's
			// view tree, so it floats above other screens until it is removed explicitly.
			final WindowManager wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
			musicCoverView = getLayoutInflater().inflate(R.layout.dialog_music_cover, null);
			coverImage = (RoundImageView) musicCoverView.findViewById(R.id.iv_cover);
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.rorate);
			coverImage.startAnimation(animation);
			final WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
			} else {
				wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
			}
			// FLAG_NOT_FOCUSABLE keeps key input, including back, going to the windows underneath.
			wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
			wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			wmParams.format = PixelFormat.TRANSLUCENT;
			wmParams.gravity = Gravity.TOP | Gravity.LEFT;

			Point point = new Point();
			wm.getDefaultDisplay().getSize(point);
			// The freshly inflated view has not been laid out yet, so getWidth and getHeight read
			// 0 and the start position equals the screen size. On a 1080x1920 display the window
			// is anchored at (1080, 1920) from the top-left.
			wmParams.x = point.x - musicCoverView.getWidth();
			wmParams.y = point.y - musicCoverView.getHeight();
			// A plain tap opens the music player from whichever activity ActivityTracker reports
			// as current.
			musicCoverView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ActivityTracker.getInstance();
					startActivity(new Intent(ActivityTracker.getCurrentActivity(), MusicActivity.class));
				}
			});

			// Tells a drag from a tap. A drag moves the window under the finger, and consuming the
			// up event then keeps the tap handler from firing.
			musicCoverView.setOnTouchListener(new View.OnTouchListener() {
				boolean isMove;
				final int touchSlop = 5;
				int downX = 0;
				int downY = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean res = false;

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						downX = (int) event.getRawX();
						downY = (int) event.getRawY();
						isMove = false;
						break;
					case MotionEvent.ACTION_UP: {
						int upX = (int) event.getRawX();
						int upY = (int) event.getRawY();
						// On release the position is recomputed, but the window moves only if this
						// gesture was a drag. Returning isMove lets a tap fall through to the
						// click listener.
						wmParams.x = upX - musicCoverView.getMeasuredWidth() / 2;
						wmParams.y = upY - musicCoverView.getMeasuredHeight() / 2;
						if (isMove) {
							wm.updateViewLayout(musicCoverView, wmParams);
						}
						res = isMove;
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						int mx = (int) event.getRawX();
						int my = (int) event.getRawY();
						int dx = Math.abs(mx - downX);
						int dy = Math.abs(my - downY);
						// Both axes must pass the 5-pixel slop. A move of dx=10, dy=2 is not a
						// drag and resets isMove, so a nearly straight horizontal or vertical drag
						// leaves the window in place until the other axis also passes.
						if (dx >= touchSlop && dy >= touchSlop) {
							isMove = true;
							// Subtracting half the measured size centres the window on the finger.
							// For example, a 120 px wide view under rawX=500 gets x=440.
							wmParams.x = mx - musicCoverView.getMeasuredWidth() / 2;
							wmParams.y = my - musicCoverView.getMeasuredHeight() / 2;
							wm.updateViewLayout(musicCoverView, wmParams);
							res = true;
							break;
						}
						isMove = false;
						break;
					}
					default:
						break;
					}

					return res;
				}
			});
			wm.addView(musicCoverView, wmParams);
		}
	}

	private boolean firstFix = true;
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = new AMapLocationClientOption();
	private AMapLocation lastLocation = null;

	public MusicUtil.MusicCallback musicCallback = new MusicUtil.MusicCallback() {
	};

	/**
	 * Converts degrees to radians for the distance check in locationListener.
	 */
	static double toRadians(double d) {
		return d * Math.PI / 180;
	}

	private boolean isStarted = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);

		ChatManager.getInstance();

		// The order of this list fixes the page indexes 0 to 3 that onClick and onNewIntent rely
		// on.
		fragments = new ArrayList<BaseFragment>();
		watchFragment = new WatchFragment();
		fragments.add(watchFragment);

		msgHistoryFragment = new MsgHistoryFragment();
		fragments.add(msgHistoryFragment);

		contactsFragment = new ContactsFragment2();
		fragments.add(contactsFragment);

		accountFragment = new AccountFragment();
		fragments.add(accountFragment);

		viewPager = (FixedViewPager) findViewById(R.id.viewpager);
		MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
		// With only four pages, an offscreen limit of 4 keeps every page's fragment created rather
		// than dropping pages far from the current one.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setAdapter(mainPagerAdapter);

		rechargeLayout = findViewById(R.id.rl_recharge);
		rechargeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ActivityTracker.getInstance();
				startActivity(new Intent(ActivityTracker.getCurrentActivity(),DeviceRenewActivity.class));
			}
		});
		rechargeIcon1 = (ImageView) findViewById(R.id.iv_recharge1);
		rechargeIcon = (ImageView) findViewById(R.id.iv_recharge);

		// 创建对应的qBadge角标
		talkBadge = createTabBadge(R.id.main_tab_talk, 1);
		// An offset of 1 gives a badge that shows numbers; refreshTabs passes 0 for dot badges.
		contactsBadge = createTabBadge(R.id.main_tab_contacts, 1);

		//禁止viewPager左右滑动
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				return true;
			}
		});

		findViewById(R.id.main_tab_watch).setOnClickListener(this);
		findViewById(R.id.main_tab_talk).setOnClickListener(this);
		findViewById(R.id.main_tab_contacts).setOnClickListener(this);
		findViewById(R.id.main_tab_account).setOnClickListener(this);

		// Continuous locating starts here with the options from getDefaultOption. locationListener
		// stops it after the first successful report.
		locationClient = new AMapLocationClient(getApplicationContext());
		locationOption = getDefaultOption();

		locationClient.setLocationListener(locationListener);
		locationClient.setLocationOption(locationOption);
		locationClient.startLocation();

		// The activity registers with ActivityTracker, SocketManager and the music broadcast here;
		// onDestroy undoes each of these.
		ActivityTracker.getInstance();
		ActivityTracker.register(this);

		SocketManager.getInstance().addListener(this);
		musicReceiver = new MusicReceiver();
		musicReceiver.mainActivity = this;
		registerReceiver(musicReceiver, new IntentFilter("fwatch.ACTION_MUSIC"));
		EvleTixUpdateHelper update = EvleTixUpdateHelper.getInstance(this);
		 update.init(9602, "YOUR_APP_KEY", true,false);


	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}

	/**
	 * Sends a fix to the server when no fix has been reported yet, or when the haversine distance
	 * from the last reported fix exceeds 500 m. Null results and results with an error code are
	 * dropped.
	 */
	AMapLocationListener locationListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation loc) {
			if (loc == null) {
				return;
			}
			// 出错不处理
			if (loc.getErrorCode() != 0) {
				return;
			}
			boolean isRealtime = false;
			if (lastLocation != null) {
				// 计算距离，只有在大于500米时才进行实时汇报
				double lastLong = lastLocation.getLongitude(), lastLat = lastLocation.getLatitude();
				double newLong = loc.getLongitude(), newLat = loc.getLatitude();

				// Earth's radius in metres for the haversine formula below.
				double R = 6378137;
				double dlon = toRadians(lastLong) - toRadians(newLong);
				double dlat = toRadians(lastLat) - toRadians(newLat);
				double a = (Math.sin(dlat / 2.0) * Math.sin(dlat / 2.0)) + Math.cos(toRadians(lastLat)) * Math.cos(toRadians(newLat)) * (Math.sin(dlon / 2.0) * Math.sin(dlon / 2.0));
				double c = 2.0 * Math.asin(Math.sqrt(a));
				// Math.round returns a long, so dividing by the int 10000 truncates to whole
				// metres. A raw 523.45678 m becomes 5234568 / 10000 = 523. For scale, a latitude
				// change of 0.0045 degrees is just over 500 m.
				double distance = Math.round(R * c * 10000) / 10000;
				LogUtil.debug("italk", "GetDistance:" + distance);

				if (distance > 500) {
					isRealtime = true;
				}
			} else {
				isRealtime = true;
			}

			if (isRealtime) {
				// lastLocation moves only after a successful send. A failed send leaves it
				// unchanged, so a later fix is checked against the old reference, or is sent
				// unconditionally if there is none. After a success the fix is saved in
				// UserSession and locating stops.
				boolean isSend = SocketSender.sendLocation(UserSession.getInstance().userId, loc.getLatitude(), loc.getLongitude());
				if (isSend) {
					lastLocation = loc;
					UserSession.getInstance().saveLoaction(String.valueOf(lastLocation.getLatitude()), String.valueOf(lastLocation.getLongitude()));
					locationClient.stopLocation();
				}

			}

		}
	};

	private AMapLocationClientOption getDefaultOption() {
		AMapLocationClientOption mOption = new AMapLocationClientOption();
		mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy); // 设置定位模式为高精度
		mOption.setGpsFirst(false); // 设置不使用gps优先
		mOption.setHttpTimeOut(30000); // 设置网络请求超时时间为30秒
		mOption.setInterval(30000); // 设置定位间隔为30秒
		mOption.setNeedAddress(true); // 设置返回逆地理地址信息
		mOption.setOnceLocation(false); // 设置为持续定位
		mOption.setOnceLocationLatest(false); // 设置不等待wifi刷新
		// setLocationProtocol is static, so it sets the protocol for every location client in the
		// process, not only this option object.
		AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP); // 设置网络请求的协议为HTTP
		mOption.setSensorEnable(false); // 设置不使用传感器
		mOption.setWifiScan(true); // 设置开启wifi扫描
		mOption.setLocationCacheEnable(true); // 设置使用缓存定位
		return mOption;
	}

	/**
	 * An xOffset of 0 makes a 10 dp dot with no text that hides while its text is null. Any other
	 * value keeps the default badge, so setBadgeCount and setText can show numbers. The margins
	 * push the badge to the target's top-right corner, 27 or 15 from the right.
	 */
	private BadgeView createTabBadge(int id, int xOffset) {
		BadgeView qBadge = new BadgeView(this);
		if (xOffset == 0) {
			int height = DensityUtil.dpToPx(this, 10);
			qBadge.setHideOnNull(true);
			qBadge.setText(null);
			qBadge.setWidth(height);
			qBadge.setHeight(height);
			qBadge.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
			qBadge.setBadgeMargin(0, 4, 27, 0);
		} else {
			qBadge.setBadgeMargin(0, 4, 15, 0);
		}
		qBadge.setBadgeGravity(Gravity.RIGHT | Gravity.TOP);
		qBadge.setTargetView(findViewById(id));
		return qBadge;
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		if (coverImage != null) {
			coverImage.setVisibility(View.GONE);

		}
		locationClient.stopLocation();

		// The client and its options are dropped after onDestroy so they cannot be reused.
		if (locationClient != null) {
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}

		SocketManager.getInstance().removeListener(this);
		unregisterReceiver(musicReceiver);
		// The overlay belongs to the application's WindowManager, so it must be removed there or
		// it would stay on screen after this activity is gone.
		if (musicCoverView != null) {
			((WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE)).removeView(musicCoverView);
			musicCoverView = null;
			coverImage = null;
		}
		ActivityTracker.getInstance();
		ActivityTracker.unregister(this);
		super.onDestroy();
	}

	/**
	 * Page indexes mirror the fragment order built in onCreate. Passing false to setCurrentItem
	 * jumps without animation, and checking the radio button keeps the tab bar in step with the
	 * page.
	 */
	@Override
	public void onClick(View v) {
		RadioGroup tabGroup = (RadioGroup) this.findViewById(R.id.main_tab_group);
		switch (v.getId()) {
		case R.id.main_tab_watch:
			viewPager.setCurrentItem(0, false);
			tabGroup.check(R.id.main_tab_watch);
			break;
		case R.id.main_tab_talk:
			viewPager.setCurrentItem(1, false);
			tabGroup.check(R.id.main_tab_talk);
			break;
		case R.id.main_tab_contacts:
			viewPager.setCurrentItem(2, false);
			tabGroup.check(R.id.main_tab_contacts);
			break;
		case R.id.main_tab_account:
			viewPager.setCurrentItem(3, false);
			tabGroup.check(R.id.main_tab_account);
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the whole task to the background instead of finishing, so this activity, its
		// location client and its listeners stay alive.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(false);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// A missing "type" extra means page 0, the watch tab. Only 0 and 1 update the tab bar;
			// other values, such as 3 for the account page, still switch the page but leave the
			// previously checked tab.
			int current = intent.getIntExtra("type", 0);

			RadioGroup tabGroup = (RadioGroup) this.findViewById(R.id.main_tab_group);
			if (tabGroup != null) {
				switch (current) {
				case 0:
					tabGroup.check(R.id.main_tab_watch);
					break;
				case 1:
					tabGroup.check(R.id.main_tab_talk);
					break;
				default:
				}
			}

			viewPager.setCurrentItem(current, false);
		}
		super.onNewIntent(intent);
	}

	public final class MainPagerAdapter extends FragmentPagerAdapter {

		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Returns the fragment from the list built in onCreate; position runs from 0 to 3.
		 */
		@Override
		public final Fragment getItem(int position) {
			return (Fragment) fragments.get(position);
		}

		@Override
		public final int getCount() {
			return fragments == null ? 0 : fragments.size();
		}
	}

	/**
	 * Restores the page saved under "current_page" by onSaveInstanceState and falls back to the
	 * first tab.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (viewPager != null) {
			int page = savedInstanceState.getInt("current_page", 0);
			viewPager.setCurrentItem(page);
		}
	}

	@Override
	protected void onResume() {
		// refreshTabs runs before updateRenewAnimation. Both read WatchManager's watch list, and
		// the account dot also counts renewals.
		super.onResume();
		refreshTabs();
		updateRenewAnimation();
	}

	/**
	 * Hides the renewal banner, then shows it and starts both icon animations if any watch has a
	 * positive renew flag, stopping at the first such watch. With an empty list the banner stays
	 * hidden.
	 */
	private void updateRenewAnimation(){
        ArrayList<WatchInfoRsp> watchInfoRspList = WatchManager.getInstance().watchList;
		rechargeLayout.setVisibility(View.GONE);
        for (WatchInfoRsp watchInfo:watchInfoRspList){
			if(watchInfo.getRenewflag() > 0){
				rechargeLayout.setVisibility(View.VISIBLE);

				// AnimationDrawable.start is posted so it runs after the icon is attached to the
				// window; a frame animation started before that may not play.
				final AnimationDrawable drawable = (AnimationDrawable) rechargeIcon1.getDrawable();
				if (drawable != null) {
					rechargeIcon1.post(new Runnable() {
						@Override
						public void run() {
							drawable.start();
						}
					});
				}

                Animation animation = AnimationUtils.loadAnimation(MainActivity.this,R.anim.rorate);
                if (animation != null) {
					rechargeIcon.startAnimation(animation);
                }
				break;
			}
		}
    }

	/**
	 * The account dot shows when any of four sources reports pending items. The watch dot shows
	 * when at least one watch's user has unpassed verifications, checked watch by watch until the
	 * first hit. Both badges are created on the first call.
	 */
	public void refreshTabs() {
		if (accountBadge == null) {
			accountBadge = createTabBadge(R.id.main_tab_account, 0);
		}
		if (WatchManager.getInstance().hasRenewal() || accountFragment.renewCount > 0 || NoticeManager.getInstance().getUnreadCount() > 0
				|| accountFragment.unreadFeedbackCount > 0) {
			accountBadge.setVisibility(View.VISIBLE);
		} else {
			accountBadge.setVisibility(View.GONE);
		}
		// 添加手表的icon
		if (watchBadge == null) {
			watchBadge = createTabBadge(R.id.main_tab_watch, 0);
		}
		boolean isUnConfirm = false;
		ArrayList<WatchInfoRsp> mlist = WatchManager.getInstance().watchList;
		for (int i = 0; i < mlist.size(); i++) {
			Integer uid = mlist.get(i).getUserId();
			isUnConfirm = ChatManager.getInstance().countUnpassedVerifications(uid) > 0 ? true : false;
			if (isUnConfirm) {
				break;
			}
		}

		if (isUnConfirm) {
			watchBadge.setVisibility(View.VISIBLE);
		} else {
			watchBadge.setVisibility(View.GONE);
		}

		// The watch fragment is refreshed only once its pager adapter exists.
		if (watchFragment.pagerAdapter != null) {
			watchFragment.pagerAdapter.notifyDataSetChanged();
			watchFragment.dispatchStart();
		}


	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (viewPager != null) {
			outState.putInt("current_page", viewPager.getCurrentItem());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		updateUnreadBadges();
	}

	/**
	 * Hides the renewal banner while stopped; onResume shows it again through updateRenewAnimation
	 * if a watch still needs renewal.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		isStarted = false;
		rechargeLayout.setVisibility(View.GONE);
	}

	/**
	 * The message tab shows the sum of unread counts across chat history, and the contacts tab
	 * shows unpassed verifications for the signed-in user. Counts above 99 become "99+": 120 shows
	 * "99+" and 7 shows 7.
	 */
	public void updateUnreadBadges() {
		int totalUnreadCount = 0;
		List<ChatFriend> chatList = ChatManager.getInstance().historyFriends;
		for (ChatFriend f : chatList) {
			totalUnreadCount += f.getUnreadMsgCount();
		}
		if (totalUnreadCount > 99) {
			talkBadge.setText("99+");
		} else {
			talkBadge.setBadgeCount(totalUnreadCount);
		}

		int count = ChatManager.getInstance().countUnpassedVerifications(UserSession.getInstance().userId);
		if (count > 99) {
			contactsBadge.setText("99+");
		} else {
			contactsBadge.setBadgeCount(count);
		}

	}

	/**
	 * Only messages with code 0 are handled. A relogin reply hides the renewal banner. A
	 * renewal-flag message updates the matching watch and re-runs updateRenewAnimation, which also
	 * runs when no watch matches.
	 */
	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg) {
		if (msg.code == 0) {
			msg.opName.equals("italk.rsp_presence");
			if (msg.opName.equals("italk.rsp_user_relogin")) {
				rechargeLayout.setVisibility(View.GONE);
			}
			if(msg.opName.equals("italk.rsp_device_renewflag")){
				ITalkNetBaseStruct.DeviceRenewInfo deviceRenewInfo = (ITalkNetBaseStruct.DeviceRenewInfo) msg;
				if(deviceRenewInfo != null){
					// Like the receiver and the account tab: renewFlag carries the watch id, deviceId the flag.
					int renewflag = deviceRenewInfo.deviceId;
					int deviceID = deviceRenewInfo.renewFlag;
					WatchInfoRsp watchInfoRsp = WatchManager.getInstance().getWatchInfo(deviceID);
					if(watchInfoRsp != null){
						watchInfoRsp.setRenewflag(renewflag);
					}
					updateRenewAnimation();
				}
			}
		}
	}
}
