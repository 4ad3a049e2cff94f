/*
 * Sends an online query for each watch asked about and tracks which watches still await a reply.
 * Socket replies arriving through SocketManager clear them and report offline watches as failures,
 * and a failed send is reported at once. The service also remembers the one watch under periodic
 * refresh and cancels that refresh when WatchManager no longer knows the watch. Any other mode
 * value is ignored.
 */
package com.evletix.italk.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 请求手表位置：对每块手表发 req_online，在线的手表随后回报位置（code 16，由 WatchFragment 广播
 * italk.ACTION_LOCATION）；请求发不出或手表不在线时，广播该手表定位失败（isFail）。
 * mode 0：watchUserIds 里的每块手表；mode 3：watchUserId 一块（LocationFragment 的定时刷新）；
 * mode 4：手表已解除绑定，定时刷新的手表不在了就取消定时。
 */
public class LocationService extends Service implements SocketListener {

	public final class LocationBinder extends Binder {
		/**
		 * Lets a bound client reach this service instance directly.
		 */
		public final LocationService service = LocationService.this;
	}

	/** Watches asked for their place whose rsp_online has not come yet. */
	private final Set<Integer> pending = new HashSet<Integer>();
	/** The watch that LocationFragment's repeating alarm refreshes. */
	private Integer refreshedWatchId;

	@Override
	public void onCreate() {
		super.onCreate();
		SocketManager.getInstance().addListener(this);
	}

	@Override
	public void onDestroy() {
		SocketManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocationBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}
		int mode = intent.getIntExtra("mode", 0);
		if (mode == 0) {
			ArrayList<Integer> ids = intent.getIntegerArrayListExtra("watchUserIds");
			if (ids != null) {
				for (Integer id : ids) {
					request(id);
				}
			}
		} else if (mode == 3) {
			// A missing extra gives 0, which WatchManager then looks up; an unknown id cancels the
			// refresh.
			refreshedWatchId = intent.getIntExtra("watchUserId", 0);
			if (WatchManager.getInstance().getWatchInfo(refreshedWatchId) != null) {
				request(refreshedWatchId);
			} else {
				cancelRefresh();
			}
		} else if (mode == 4) {
			// The id leaves pending, so a late reply for the unbound watch does not report a
			// failure.
			pending.remove(intent.getIntExtra("watchUserId", 0));
			if (refreshedWatchId != null && WatchManager.getInstance().getWatchInfo(refreshedWatchId) == null) {
				cancelRefresh();
			}
		}
		return START_NOT_STICKY;
	}

	private void request(Integer watchId) {
		if (watchId == null) {
			return;
		}
		Integer userId = UserSession.getInstance().userId;
		if (userId != null && SocketSender.sendPairQuery(userId, watchId)) {
			// A set, so asking twice for the same watch still waits for just one reply.
			pending.add(watchId);
		} else {
			broadcastFailure(watchId);
		}
	}

	/** Stops LocationFragment's repeating alarm (its PendingIntent: request code 0, this service). */
	private void cancelRefresh() {
		refreshedWatchId = null;
		// FLAG_NO_CREATE returns null unless a matching PendingIntent already exists. Matching
		// ignores extras, so the alarm's watch id need not be known here.
		PendingIntent alarm = PendingIntent.getService(this, 0, new Intent(this, LocationService.class),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
		if (alarm != null) {
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
			// Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup finds
			// nothing.
			alarm.cancel();
		}
	}

	private void broadcastFailure(int watchId) {
		Intent intent = new Intent("italk.ACTION_LOCATION");
		intent.setPackage(getPackageName());
		intent.putExtra("isFail", true);
		intent.putExtra("watchUserIdFromService", watchId);
		sendBroadcast(intent);
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
		if (message.code == 0 && "italk.rsp_online".equals(message.opName)) {
			ITalkNetBaseStruct.OnlineFlagRsp rsp = (ITalkNetBaseStruct.OnlineFlagRsp) message;
			// Only a watch still pending and reported offline fails. An online watch just leaves
			// pending, and replies for watches never asked about are ignored.
			if (pending.remove(rsp.userId) && !rsp.online) {
				broadcastFailure(rsp.userId);
			}
		}
	}
}
