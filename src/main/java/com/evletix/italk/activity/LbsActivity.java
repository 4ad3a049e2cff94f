/*
 * Hosts three watch-location pages in one container and switches between them with radio tabs,
 * showing one page and hiding the others. onCreate adds or restores the pages, selects the
 * starting tab, registers the location broadcast receiver and starts LocationService once with
 * mode 3 for this watch. Each location broadcast for this watch is then passed to every page
 * through LocationCallback. The receiver stays registered until onDestroy.
 */
package com.evletix.italk.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.widget.RadioGroup;

import com.evletix.italk.fragment.BaseFragment;
import com.evletix.italk.fragment.LocationFragment;
import com.evletix.italk.fragment.RailFragment;
import com.evletix.italk.fragment.TrailFragment;
import com.evletix.italk.service.LocationService;
import com.elnolin.italk.R;

/**
 * 手表的位置、历史轨迹和电子围栏三页（extra watch_userid；mode 0、1、2 为打开时的页）。
 * 打开时请求一次手表位置，收到的位置广播（italk.ACTION_LOCATION）交给三页。
 */
public class LbsActivity extends BaseActivity {

	/**
	 * 手表位置到达时调用；定位失败时经纬度为 null
	 */
	public interface LocationCallback {
		void onLocationUpdate(Double latitude, Double longitude, Integer radius, String locationDesc,
				Integer locationType);
	}

	public boolean showTimeHint = true;
	private int watchUserId;
	/**
	 * Every page must implement LocationCallback, because the receiver casts each one to it.
	 */
	private final BaseFragment[] pages = { new LocationFragment(), new TrailFragment(), new RailFragment() };
	private final int[] tabIds = { R.id.lbs_tab_location, R.id.lbs_tab_trail, R.id.lbs_tab_rail };
	private final int[] titles = { R.string.position, R.string.lbs_trail, R.string.rail_option };
	/**
	 * Index of the visible page. -1 until the first tab is shown.
	 */
	private int shown = -1;

	private final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts for other watches are dropped. A missing extra reads as 0.
			if (intent.getIntExtra("watchUserIdFromService", 0) != watchUserId) {
				return;
			}
			boolean fail = intent.getBooleanExtra("isFail", false);
			// A failed fix passes null coordinates. Otherwise a missing value defaults to 0.
			Double lat = fail ? null : intent.getDoubleExtra("latOfChild", 0);
			Double lng = fail ? null : intent.getDoubleExtra("lngOfChild", 0);
			for (BaseFragment page : pages) {
				((LocationCallback) page).onLocationUpdate(lat, lng, intent.getIntExtra("precision", 0),
						intent.getStringExtra("time"), intent.getIntExtra("type", -1));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_lbs);
		watchUserId = getIntent().getIntExtra("watch_userid", 0);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		for (int i = 0; i < pages.length; i++) {
			// After the activity is recreated, the fragment manager already holds the old pages
			// under these tags. They replace the new instances and keep their earlier arguments.
			BaseFragment restored = (BaseFragment) getSupportFragmentManager().findFragmentByTag("lbs_page" + i);
			if (restored != null) {
				pages[i] = restored;
				pages[i].setTitleId(titles[i]);
				ft.hide(pages[i]);
				continue;
			}
			Bundle args = new Bundle();
			args.putInt("watch_userid", watchUserId);
			pages[i].setArguments(args);
			pages[i].setTitleId(titles[i]);
			ft.add(R.id.lbs_content, pages[i], "lbs_page" + i).hide(pages[i]);
		}
		// commitNow adds all pages synchronously, so they exist before tabs.check below triggers
		// show.
		ft.commitNow();
		RadioGroup tabs = (RadioGroup) findViewById(R.id.lbs_tabs);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				for (int i = 0; i < tabIds.length; i++) {
					if (tabIds[i] == checkedId) {
						show(i);
					}
				}
			}
		});
		int mode = getIntent().getIntExtra("mode", 0);
		// A mode outside 0 to 2 falls back to the first tab. For example, mode 5 opens the
		// location page.
		tabs.check(tabIds[mode >= 0 && mode < tabIds.length ? mode : 0]);
		registerReceiver(locationReceiver, new IntentFilter("italk.ACTION_LOCATION"));
		startService(new Intent(this, LocationService.class).putExtra("mode", 3).putExtra("watchUserId",
				watchUserId));
	}

	private void show(int index) {
		// RadioGroup.check reports the same button twice
		if (index == shown) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (shown >= 0) {
			ft.hide(pages[shown]);
			// The user-visible hint tells a page whether it is the one on screen.
			pages[shown].setUserVisibleHint(false);
		}
		ft.show(pages[index]).commit();
		pages[index].setUserVisibleHint(true);
		shown = index;
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, matching the registration in onCreate.
		unregisterReceiver(locationReceiver);
		super.onDestroy();
	}
}
