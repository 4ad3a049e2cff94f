/*
 * Startup screen that shows a four-page image carousel with dot indicators, prepares local state
 * and then routes to the main or login screen. onCreate reads the "versionCode" and "splash"
 * preferences: a zero version code wipes the app's cache, database, preference and files
 * directories, and the "splash" flag decides whether the first-startup view appears. On later
 * launches with external storage mounted, onCreate calls checkLoginAndEnter directly, which
 * replays the saved credentials through LoginApi and hands the outcome to launchAfterSplash. On a
 * first launch the pager's fragments receive this activity as their OnStartupListener instead.
 * launchAfterSplash keeps the splash up for about one second from the given start time, then
 * starts the next activity and finishes this one.
 */
package com.evletix.italk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.protobuf.InvalidProtocolBufferException;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;
import com.umeng.analytics.MobclickAgent;
import com.evletix.italk.http.LoginApi;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.AppUtil;
import com.evletix.italk.util.DensityUtil;
import com.evletix.italk.util.FileUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.PreferenceHelper;
import com.evletix.italk.util.PreferenceUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.fragment.SplashFragment;
import com.evletix.italk.socket.ConnectionState;
import com.elnolin.italk.R;

import proto.ItalkProtos;

import java.io.File;

public class SplashActivity extends BaseActivity implements SplashFragment.OnStartupListener {
	protected static final String TAG = SplashActivity.class.getSimpleName();
	/**
	 * The pager's page count and the number of indicator dots both come from this array's length.
	 */
	private static final int[] splashImages = new int[] { R.drawable.splash0, R.drawable.splash1, R.drawable.splash2, R.drawable.splash3 };
	/**
	 * Highlight icon per page, indexed by page position, so it needs at least as many entries as
	 * splashImages.
	 */
	static final int[] splashPageIcons = new int[] { R.drawable.indicator_focused, R.drawable.indicator_focused,
			R.drawable.indicator_focused, R.drawable.indicator_focused };

	LinearLayout indicatorLayout; // 指示器容器
	/**
	 * The dot currently highlighted; it is reset to the plain drawable when another page scrolls
	 * in.
	 */
	ImageView currentIndicator;
	private boolean firstLaunch;
	private Handler handler = new Handler();

	private final class SplashPagerAdapter extends FragmentPagerAdapter {

		public SplashPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			//判断是否是最后一页
			boolean lastPage;
			// Only the last page is flagged, and the flag goes to SplashFragment together with
			// this activity as the startup listener.
			if (position == splashImages.length - 1) {
				lastPage = true;
			} else {
				lastPage = false;
			}
			// position is already below getCount(), so the modulo leaves it unchanged; position 3
			// gives 3 % 4 = 3.
			int posIndex = position % splashImages.length;
			return SplashFragment.newInstance(splashImages[posIndex], lastPage, SplashActivity.this);
		}

		@Override
		public int getCount() {
			return splashImages.length;
		}

	}
	
	/**
	 * 延时进入指定的Activity, 有Handler就走延时, 否则直接进入
	 *
	 * @param nextScreen 指定的Activity
	 * @param startTime 启动时的时间
	 */
	final void launchAfterSplash(Class nextScreen, long startTime) {
		// Besides the explicit target class, the intent carries a fixed action string.
		final Intent intent = new Intent(this, nextScreen);
		intent.setAction("huawei.intent.action.HSM_PROTECTED_APPS");
		if (handler != null) {
			// Subtracts the time already spent from a one-second minimum: if login took 300 ms,
			// delay is 1000 - 300 = 700 ms. Past one second the delay is zero or negative and the
			// Handler runs the post without waiting. Finishing afterwards removes the splash from
			// the back stack.
			long delay = 1000 - (System.currentTimeMillis() - startTime);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(intent);
					finish();
				}
			}, delay);
		} else {
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate()");
		setContentView(R.layout.activity_splash);

		AppConfig.init(getApplicationContext());
		//初始化开机页轮播
		SplashPagerAdapter adapter = new SplashPagerAdapter(getSupportFragmentManager());
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		// 添加指示器
		indicatorLayout = (LinearLayout) findViewById(R.id.ll_indicator);
		for (int i = 0; i < splashImages.length; i++) {
			ImageView indicator = new ImageView(this);
			// Each dot is 17 dp wide; -2 is WRAP_CONTENT for the height.
			indicator.setLayoutParams(new ViewGroup.LayoutParams(DensityUtil.dpToPx(this, 17), -2));
			indicator.setImageResource(R.drawable.indicator);
			indicatorLayout.addView(indicator);
		}

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// 根据轮播切换替换指示器图片
				if (currentIndicator != null) {
					currentIndicator.setImageResource(R.drawable.indicator);
				}
				ImageView indicator = (ImageView) indicatorLayout.getChildAt(position);
				indicator.setImageResource(splashPageIcons[position]);
				currentIndicator = indicator;
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		PreferenceHelper sp = PreferenceUtil.getPreferences(getApplicationContext());
		// Both values are read before the directories below are cleared, so firstLaunch keeps its
		// stored value even if shared_prefs is wiped.
		int versionCode = sp.getInt("versionCode", 0);

		firstLaunch = sp.getBoolean("splash", true);

		// A missing or zero version code clears the internal cache, the external cache when
		// storage is mounted, the databases and shared_prefs directories under the package's data
		// path, and the files directory.
		if (versionCode == 0) {
			Context context = getApplicationContext();

			// 清除缓存文件夹和私有数据目录
			FileUtil.clearDir(context.getCacheDir());

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				FileUtil.clearDir(context.getExternalCacheDir());
			}

			FileUtil.clearDir(new File("/data/data/" + context.getPackageName() + "/databases"));
			FileUtil.clearDir(new File("/data/data/" + context.getPackageName() + "/shared_prefs"));
			FileUtil.clearDir(context.getFilesDir());

		}

		// The first-startup view is shown only while the "splash" flag is true, its default;
		// otherwise both startup views stay hidden.
		if(firstLaunch) {
 	 		findViewById(R.id.no_first_startup).setVisibility(View.GONE);
 	 		findViewById(R.id.first_startup).setVisibility(View.VISIBLE);
 	 	} else {
 	 		findViewById(R.id.no_first_startup).setVisibility(View.GONE);
 	        findViewById(R.id.first_startup).setVisibility(View.GONE);
 	 	}
 	 	
		try {
			// Restores the Wi-Fi-only setting that SettingActivity persists under the same key,
			// defaulting to false.
			AppConfig.setOnlyWifi(PreferenceUtil.getPreferences(this).getBoolean("isOnlyWifi", false));

			boolean bSDPrepared = true;
			// Without mounted external storage the app does not go on: login is skipped and,
			// unless the activity is already finishing, a dialog whose only button finishes it is
			// shown.
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				bSDPrepared = false;
				if (!isFinishing()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					TextView view = new TextView(this);
					view.setGravity(Gravity.CENTER);
					view.setText(R.string.kindly_reminder);
					view.setTextSize(20);
					view.setPadding(0, 2, 0, 2);
					builder.setMessage(R.string.sdcard_not_available_start_app);
					builder.setCustomTitle(view);
					builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}

			// APP开启时登录服务器
			if (bSDPrepared && firstLaunch == false) {
				// Automatic login runs only with storage ready and after the first launch; on a
				// first launch, entry goes through the carousel's listener instead.
				checkLoginAndEnter();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// In debug builds the analytics agent's automatic activity duration tracking is turned
		// off.
		if (AppConfig.isDebug()) {
			MobclickAgent.openActivityDurationTrack(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After the first launch a single back press is consumed so the user cannot leave while
		// login and navigation are pending; repeats and first-launch presses fall through.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0 && firstLaunch == false) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void checkLoginAndEnter() {
		try {
			// Captured before the network call so launchAfterSplash counts login time toward the
			// one-second minimum.
			final long startTime = System.currentTimeMillis();
			boolean loggedIn;

			UserSession session = UserSession.getInstance();
			// Only a non-empty saved account and password count as logged in; signing out in
			// SettingActivity blanks the password, which sends the user straight to LoginActivity.
			if (!TextUtils.isEmpty(session.account) && !TextUtils.isEmpty(session.password)) {
				loggedIn = true;
			} else {
				loggedIn = false;
			}

			if (loggedIn) {
				// 登录成功跳转到主界面
				String msisdn = UserSession.getInstance().account;
				String password = UserSession.getInstance().password;

				LogUtil.log("italk", "login begin");
				LoginApi.login(msisdn, password, AppUtil.getAppVersion(this),
				        new HttpListener<byte[]>() {
					        @Override
					        public void onFailure(HttpException e, Response<byte[]> response) {
						        showToast(R.string.login_fail);
						        // On a network failure, a user AppConfig still reports as logged
						        // in goes to the main screen anyway; anyone else goes to the login
						        // screen.
						        if (AppConfig.isLogged()) {
							        launchAfterSplash(MainActivity.class, startTime);
						        } else {
									//login activity
							        launchAfterSplash(LoginActivity.class, startTime);
						        }
						        super.onFailure(e, response);
					        }

					        @Override
					        public void onSuccess(byte[] t, Response<byte[]> response) {
						        LogUtil.log("italk", "login onSuccess");
						        // An empty response body is handled as a login failure.
						        if (t.length > 0) {
							        try {
										//解析登录
								        ItalkProtos.LoginResponse loginResponse = ItalkProtos.LoginResponse.parseFrom(t);
								        // A positive result code means success: the response is
								        // stored in the session and saved, and the connection is
								        // marked connected before moving to MainActivity.
								        if (loginResponse != null && loginResponse.getResultCode() > 0) {
									        UserSession.getInstance().setLoginResponse(loginResponse).save();
									        ConnectionState.getInstance().connected = true;
									        launchAfterSplash(MainActivity.class, startTime);
								        } else {
									        Integer resultCode = null;
									        String message = null;
									        if (loginResponse != null) {
										        resultCode = loginResponse.getResultCode();
										        message = loginResponse.getErrorMessage();
									        }
									        // A server error message, if present, is appended in
									        // brackets: message "x" shows as the login-failure
									        // text followed by "[x]".
									        if (!StringUtil.isEmpty(message)) {
										        showToast(null, getResources().getString(R.string.login_fail) + "[" + message + "]");
									        } else {
										        showToast(null, getResources().getString(R.string.login_fail));
									        }
									        launchAfterSplash(LoginActivity.class, startTime);
								        }
							        } catch (InvalidProtocolBufferException e) {
								        e.printStackTrace();
								        showToast(R.string.login_fail);
								        launchAfterSplash(LoginActivity.class, startTime);
							        }
						        } else {
							        showToast(R.string.login_fail);
							        launchAfterSplash(LoginActivity.class, startTime);
						        }
						        super.onSuccess(t, response);
					        }
				        });
			} else {
				launchAfterSplash(LoginActivity.class, startTime);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
