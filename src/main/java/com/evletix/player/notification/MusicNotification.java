/*
 * Keeps the player state shared by the receiver and MusicService in one lazily created singleton,
 * and builds the ongoing playback notification. Other classes read and write its public fields
 * directly. sendCommand packs a command code and the current position into a start intent for
 * MusicService. showNotification shrinks large covers, fills a large and a small RemoteViews
 * layout, and wires their buttons to broadcasts that differ only by a "mode" extra. It posts
 * everything under notification id 100, the same id that cancelNotification and updateNotification
 * use.
 */
package com.evletix.player.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.evletix.player.R;
import com.evletix.player.activity.MusicActivity;
import com.evletix.player.util.StringUtils;
import com.evletix.player.bean.DecodedMusic;
import com.evletix.player.bean.MusicItem;
import com.evletix.player.service.MusicService;

import java.math.BigDecimal;
import java.util.ArrayList;

public class MusicNotification {

	/**
	 * volatile so the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	private static volatile MusicNotification instance;

	public boolean playing = true;
	/**
	 * Passed by MusicService as isKeepNotification; while false, each update posts the
	 * notification and cancels it at once.
	 */
	public boolean keepNotify = false;
	public String musicTitle;
	public Bitmap cover;
	/**
	 * Playing flag as of the last notification repost; MusicService reposts only when playing
	 * differs from it.
	 */
	public boolean lastPlaying = true;

	private Bitmap scaledCover;
	/**
	 * True only when scaledCover is a copy made by showNotification, so only such a copy is
	 * recycled on the next call and a caller's bitmap is left alone.
	 */
	private boolean ownsScaledCover;
	private NotificationManager notificationManager;
	private RemoteViews smallView;
	private RemoteViews largeView;
	public ArrayList<MusicItem> playlist;
	public DecodedMusic music;
	public int position;
	public String playlistName;
	/**
	 * True while MusicService loads a track; the receiver rejects next and previous meanwhile.
	 */
	public boolean decoding;
	/**
	 * When false, MusicService ignores audio focus changes; the receiver clears it when the user
	 * pauses.
	 */
	public boolean focusEnabled = true;
	
	private MusicNotification() {
	}

	public static MusicNotification getInstance() {
		if (instance == null) {
			synchronized (MusicNotification.class) {
				if (instance == null) {
					instance = new MusicNotification();
				}
			}
		}
		return instance;
	}

	/**
	 * Falls back to the bundled drawable when no cover is set or the current one was recycled, and
	 * caches that in cover.
	 */
	public final Bitmap getCover(Context context){
		if (cover == null || cover.isRecycled()) {
			cover = BitmapFactory.decodeResource(context.getResources(), R.drawable.player_fwatch512);
		}
		return cover;
	}
	
	/**
	 * which goes out as the "msg" extra, read by MusicService as 0 play, 1 pause, 2 previous, 3
	 * next; the current position always goes along with it.
	 */
	public final void sendCommand(int which, Context context){
		Intent intent = new Intent(context, MusicService.class);
		intent.putExtra("msg", which);
		intent.putExtra("position", position);
		context.startService(intent);
	}
	
	/**
	 * Returns without posting when musicName is empty; btm must not be null because its size is
	 * read before any other check.
	 */
	public final void showNotification(Bitmap btm, String musicName, Context context){
		
		if(StringUtils.isEmpty(musicName)){
			return;
		}
		
		// Frees the bitmap scaled by the previous call before scaledCover is replaced.
		if (ownsScaledCover && scaledCover != null && !scaledCover.isRecycled()) {
			scaledCover.recycle();
			scaledCover = null;
		}
		// Reset here so that a bitmap stored as given below is never recycled by the next call;
		// only a scaled copy sets this back to true.
		ownsScaledCover = false;
		
		// Any cover wider or taller than 300 px is scaled on each axis separately to about 300 px,
		// so its aspect ratio is not kept; smaller covers are used as given.
		if (btm.getHeight() > 300 || btm.getWidth() > 300) {
			if (btm.getWidth() < 300 && btm.getHeight() < 300) {

			} else {
				// Each factor is 300 divided by that side, rounded down to four decimals: a
				// 600x400 cover gives 0.5 and 0.75 and ends at 300x300.
				float scaleWidth = new BigDecimal(300).divide(
						new BigDecimal(btm.getWidth()), 4, BigDecimal.ROUND_DOWN).floatValue();
				float scaleHeight = new BigDecimal(300).divide(
						new BigDecimal(btm.getHeight()), 4,
						BigDecimal.ROUND_DOWN).floatValue();

				Matrix matrix = new Matrix();
				matrix.postScale(scaleWidth, scaleHeight);
				Bitmap sizeBtm = Bitmap.createBitmap(btm, 0, 0, btm.getWidth(),
						btm.getHeight(), matrix, true);
				btm = sizeBtm;
				ownsScaledCover = true;
			}
		}
		scaledCover = btm;
		
		Log.i("Notify", "initMusicNotificationBar");
		
		// Both views are rebuilt on every call, so the play or pause icon follows the playing
		// field at call time.
		largeView = new RemoteViews(context.getPackageName(), R.layout.player_notification_music);
		
		if (scaledCover != null && !scaledCover.isRecycled()) {
			largeView.setImageViewBitmap(R.id.iv_cover, scaledCover);
		}
		
		largeView.setTextViewText(R.id.tv_music_name, musicName);
		
		if (playing) {
			largeView.setImageViewResource(R.id.ib_music,R.drawable.player_icon_pause_notify);
		} else {
			largeView.setImageViewResource(R.id.ib_music, R.drawable.player_icon_play_notify);
		}
		
		smallView = new RemoteViews(context.getPackageName(),
				R.layout.player_notification_music_small);

		if (scaledCover != null && !scaledCover.isRecycled()) {
			smallView.setImageViewBitmap(R.id.iv_cover, scaledCover);
		}

		smallView.setTextViewText(R.id.tv_music_name, musicName);

		if (playing) {
			smallView.setImageViewResource(R.id.ib_music,
					R.drawable.player_icon_pause_notify_small);
		} else {
			smallView.setImageViewResource(R.id.ib_music,
					R.drawable.player_icon_play_notify_small);
		}
		
		Intent intent = new Intent(context, MusicActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pi = PendingIntent.getActivity(context, 5, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		largeView.setOnClickPendingIntent(R.id.notify, pi);
		smallView.setOnClickPendingIntent(R.id.notify, pi);
		
		// Each button broadcast uses its own request code because PendingIntent matching ignores
		// extras; with a shared code, FLAG_UPDATE_CURRENT would give every button the last mode
		// set.
		Intent startIntent = new Intent();
		startIntent.setAction("zmplayer.notifaticon.mucis.action");
		startIntent.putExtra("mode", "play");
		PendingIntent startPi = PendingIntent.getBroadcast(context, 6,
				startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		largeView.setOnClickPendingIntent(R.id.ib_music, startPi);
		smallView.setOnClickPendingIntent(R.id.ib_music, startPi);

		Intent cancelIntent = new Intent();
		cancelIntent.setAction("zmplayer.notifaticon.mucis.action");
		cancelIntent.putExtra("mode", "cancel");
		PendingIntent cancelPi = PendingIntent.getBroadcast(context, 4,
				cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		largeView.setOnClickPendingIntent(R.id.tv_cancel, cancelPi);
		smallView.setOnClickPendingIntent(R.id.tv_cancel, cancelPi);

		Intent nextIntent = new Intent();
		nextIntent.setAction("zmplayer.notifaticon.mucis.action");
		nextIntent.putExtra("mode", "next");
		PendingIntent nextPi = PendingIntent.getBroadcast(context, 3,
				nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		largeView.setOnClickPendingIntent(R.id.ib_nextmusic, nextPi);
		smallView.setOnClickPendingIntent(R.id.ib_nextmusic, nextPi);
		
		Intent lastIntent = new Intent();
		lastIntent.setAction("zmplayer.notifaticon.mucis.action");
		lastIntent.putExtra("mode", "last");
		PendingIntent lastPi = PendingIntent.getBroadcast(context, 1,
				lastIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		largeView.setOnClickPendingIntent(R.id.ib_lastmusic, lastPi);
		smallView.setOnClickPendingIntent(R.id.ib_lastmusic, lastPi);
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mNoti = new NotificationCompat.Builder(context);
        mNoti.setSmallIcon(R.drawable.player_fwatch512);
        mNoti.setStyle(new NotificationCompat.BigPictureStyle());
        mNoti.setOngoing(true);
        // The custom expanded view is only set on API 16 and later, where expanded notifications
        // exist.
        if (Build.VERSION.SDK_INT >= 16) {
            mNoti.setCustomBigContentView(largeView);
        }
        mNoti.setCustomContentView(smallView);
        Notification notification =  mNoti.build();
		// This assignment replaces every flag the builder set with FLAG_ONGOING_EVENT alone.
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		notificationManager.notify(100, notification);
	}
	
	/**
	 * With isKeepNotification false, the notification is posted and then cancelled straight away,
	 * so the views and cover still get rebuilt but nothing stays posted.
	 */
	public final void updateNotification(boolean isKeepNotification, Bitmap btm, String musicName, Context context){
		showNotification(btm, musicName, context);
		if(!isKeepNotification){
			cancelNotification();
		}
	}
	
	/**
	 * Does nothing until showNotification has built the views at least once in this process.
	 */
	public final void cancelNotification(){
		if(largeView != null && notificationManager != null){
			notificationManager.cancel(100);
		}
	}
	
}
