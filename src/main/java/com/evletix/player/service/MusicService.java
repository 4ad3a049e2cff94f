/*
 * Plays tracks with a MediaPlayer as a started service, driven by integer "msg" commands in start
 * intents. onStartCommand syncs the playlist, index and single track from the shared
 * MusicNotification state, loads a new track when the selection changed, then runs the command.
 * loadTrack decodes through MusicDecoder, prepares the player and formats the total time. A
 * one-second progressTask broadcasts position and track data on fwatch.ACTION_MUSIC, and
 * broadcastState also refreshes the notification when the title or playing flag changes.
 * Completion, next, previous and decode failures pick a new index by playMode, and
 * handleDecodeError skips on until retryCount runs out, then stops the service.
 */
package com.evletix.player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.evletix.player.R;
import com.evletix.player.image.BitmapLoader;
import com.evletix.player.util.StringUtils;
import com.evletix.player.util.ToastUtils;
import com.evletix.player.decoder.MusicDecoder;
import com.evletix.player.bean.DecodedMusic;
import com.evletix.player.bean.MusicItem;
import com.evletix.player.notification.MusicNotification;

import java.util.ArrayList;
import java.util.Random;

public class MusicService extends Service implements AudioManager.OnAudioFocusChangeListener{

	private static final String TAG = MusicService.class.getSimpleName();
	/**
	 * Index into playlist of the loaded track; it is also sent in every state broadcast.
	 */
	private int currentIndex;
	private MediaPlayer mediaPlayer;
	private Thread progressThread;
	private String totalTime = "00:00";
	private Handler handler;
	private int command;
	// 4: next track in list order, 5: random track, 6: replay the current track on completion
	private int playMode = 4;
	/**
	 * Path of the loaded playlist track, or the title in single-track mode; onStartCommand reloads
	 * only when the selected one differs.
	 */
	private String currentPath;
	private ArrayList<MusicItem> playlist;
	/**
	 * Name of the playlist last taken from shared state; empty means none has been taken yet.
	 */
	private String playlistKey;
	private int playlistSize;
	/**
	 * Number of decode failures handleDecodeError may skip past before stopping; each command
	 * resets it to the playlist size, or to 1 for a single track.
	 */
	private int retryCount;
	private DecodedMusic currentMusic;
	private MusicNotification playerState;
	
	/**
	 * Uses a MusicItem's cached decoded data when present and otherwise decodes it; with no
	 * playlist it prepares whatever currentMusic already holds. The decoding flag stays raised for
	 * the whole load and is lowered on every outcome inside the try.
	 */
	private void loadTrack(int position){
		if(mediaPlayer != null){
			try{
				MusicNotification.getInstance().decoding = true;
				Log.i(TAG,"isDecode"+MusicNotification.getInstance().decoding);
				if(playlist != null){
					if(playlist.get(position).decoded == null){
						currentMusic = (DecodedMusic) MusicDecoder.decode(this, playlist.get(position).title, playlist.get(position).path);
					}else{
						currentMusic = playlist.get(position).decoded;
					}
				}
				// A null result and any exception below both go to handleDecodeError, which may
				// call playNext and so re-enter this method.
				if(currentMusic == null){
					Log.i(TAG,"解析失败");
					MusicNotification.getInstance().decoding = false;
					handleDecodeError();
				}else{
					mediaPlayer.reset();
					mediaPlayer.setDataSource(currentMusic.musicPath);
					mediaPlayer.prepare();
					// Converts the duration from ms to m:ss: 185000 ms gives 185 s, so minute 3
					// and second 5, giving "3:05".
					int allSecond = ((int) mediaPlayer.getDuration()) / 1000;
					int minute = allSecond / 60;
					int second = allSecond % 60;
					if (second < 10) {
						totalTime = minute + ":0" + second;
					} else {
						totalTime = minute + ":" + second;
					}
					MusicNotification.getInstance().decoding = false;
				}
			}catch(Exception e){
				Log.i(TAG,"setDataResource失败");
				e.printStackTrace();
				MusicNotification.getInstance().decoding = false;
				handleDecodeError();
			}
		}
	}
	
	@Override
    public void onCreate() {
		// Bound to the main looper, so the reposts of progressTask run on the main thread.
		handler = new Handler(getMainLooper());
		mediaPlayer = new MediaPlayer();
		playerState = MusicNotification.getInstance();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Completion is treated as an automatic next: in mode 6 the index stays, so the
				// same track replays.
				playNext(false);
			}
		});
        super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG,"onDestroy()");
		// Removing the task stops it from rescheduling itself before the player is released.
		handler.removeCallbacks(progressTask);
		if(mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if(currentMusic != null){
			currentMusic.release();
			currentMusic = null;
		}
		playerState.cancelNotification();
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
        // Cleared so the notification and the receiver see playback as stopped.
        playerState.playing = false;
		super.onDestroy();
	}

	private Runnable progressTask = new Runnable() {
		
		@Override
		public void run() {
			// Broadcasts only while both the shared flag and the player report playback.
			if(playerState.playing && mediaPlayer != null && mediaPlayer.isPlaying()){
				broadcastState(getCurrentTime(), totalTime, false);
			}
			// Reschedules itself every second until onDestroy removes it. The first run happens
			// on progressThread; later runs happen on the main looper.
			handler.postDelayed(progressTask, 1000);
		}
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		command = intent.getIntExtra("msg", 0);
		// No playlist name means single-track mode: the track comes from playerState.music and one
		// failed decode is allowed.
		if(StringUtils.isEmpty(playerState.playlistName)){
			currentMusic = playerState.music;
			playlist = null;
			playlistKey = null;
			retryCount = 1;
		}else{
			// Takes the shared playlist when its name, selected position or size changed since it
			// was last taken.
			if((!StringUtils.isEmpty(playlistKey) && !playlistKey.equals(playerState.playlistName))
					|| currentIndex != playerState.position
					|| ((playerState.playlist != null) && playlistSize != playerState.playlist.size())){
				currentIndex = playerState.position;
				playlistKey = playerState.playlistName;
				playlistSize = playerState.playlist.size();
				playlist = playerState.playlist;
			}else{
				// First command with a playlist: nothing has been taken yet, so take it all from
				// shared state.
				if(StringUtils.isEmpty(playlistKey)){
					playlistKey = playerState.playlistName;
					currentIndex = playerState.position;
					playlist = playerState.playlist;
				}
			}
			retryCount = playlist.size();
		}
		// An empty playlist only shows a toast; no command runs and no progress thread starts.
		if(playlist != null && playlist.size() == 0){
			ToastUtils.show(this, getString(R.string.player_no_music));
		}else{
			// The intent position wins over shared state and is clamped to the last index: with 3
			// items, a position of 5 becomes 2.
			currentIndex = intent.getIntExtra("position", playerState.position);
			if(playlist != null && currentIndex > playlist.size()-1){
				currentIndex = (playlist.size()-1);
			}
			if(currentIndex < 0){
				return START_NOT_STICKY;
			}
			// Reloads only when the selection changed, so play and pause on the same track keep
			// its playback position.
			if(playlist != null && (StringUtils.isEmpty(currentPath) || (!currentPath.equals(playlist.get(currentIndex).path)))){
				currentPath = playlist.get(currentIndex).path;
				loadTrack(currentIndex);
			}else if(playlist == null && currentMusic != null && (StringUtils.isEmpty(currentPath) 
					|| (!currentPath.equals(currentMusic.title)))){
				currentPath = currentMusic.title;
				loadTrack(currentIndex);
			}
			// 0 play, 1 pause, 2 previous, 3 next, 4-6 play mode, 7 seek, 8 play
			switch(command){
			case 0:
					mediaPlayer.start();
					playerState.playing = true;
					broadcastState(getCurrentTime(), totalTime, false);
					requestFocus();
				break;
			case 1:
					// Pause acts only while the player is actually playing, so a repeated pause
					// broadcasts nothing.
					if(mediaPlayer.isPlaying()){
						mediaPlayer.pause();
						playerState.playing = false;
						broadcastState(getCurrentTime(), totalTime, false);
					}
				break;
			case 2:
					// Previous: modes 4 and 6 step back but stop at index 0 with a toast, and mode
					// 5 picks a random other index. The track is then reloaded, so at index 0 it
					// restarts from the beginning.
					if(playlist != null){
						if(playMode == 4){
							if((currentIndex-1) >= 0){
								currentIndex--;
								Log.i(TAG,"播放上一首");
							}else{
								Toast.makeText(this, R.string.player_no_last_music, Toast.LENGTH_SHORT).show();
							}
						}else if(playMode == 5){
							Random r = new Random();
							int previousIndex = currentIndex;
							// Repeats until a different index comes up; a one-item list skips the
							// loop and keeps its index.
							while(previousIndex == currentIndex && playlist.size() > 1){
								currentIndex = r.nextInt(playlist.size());
							}
						}else if(playMode == 6){
							if((currentIndex-1) >= 0){
								currentIndex--;
								Log.i(TAG,"播放上一首");
							}else{
								Toast.makeText(this, R.string.player_no_last_music, Toast.LENGTH_SHORT).show();
							}
						}
						loadTrack(currentIndex);
						playerState.position = currentIndex;
						currentPath = playlist.get(currentIndex).path;
						mediaPlayer.start();
						playerState.playing = true;
					}else{
						// Single track: reloads it and restarts it.
						loadTrack(currentIndex);
						mediaPlayer.start();
						playerState.playing = true;
					}
					broadcastState(getCurrentTime(), totalTime, false);
				break;
			case 3:
					// A user next calls playNext with clickNext true, so mode 6 advances as well.
					playNext(true);
					broadcastState(getCurrentTime(), totalTime, false);
				break;
			// Codes 4 to 6 only switch playMode for later track changes; playback is untouched.
			case 4:
					playMode = 4;
				break;
			case 6:
					playMode = 6;
				break;
			case 5:
					playMode = 5;
				break;
			case 7:
					// Seek target in ms from the "progress" extra, 0 if absent.
					int progress = intent.getIntExtra("progress", 0);
					mediaPlayer.seekTo(progress);
				break;
			case 8:
					mediaPlayer.start();
					playerState.playing = true;
					broadcastState(getCurrentTime(), totalTime, false);
					requestFocus();
				break;
			}
			// Only the first handled command starts this thread; it runs progressTask once, and
			// the task then keeps rescheduling itself on handler.
			if(progressThread == null){
				progressThread = new Thread(progressTask);
				progressThread.start();
			}
		}
		return START_NOT_STICKY;
	}
	
	/**
	 * With finish true, only a finish flag is broadcast. Otherwise nothing is sent until a track
	 * is loaded, and the notification is refreshed before the broadcast goes out.
	 */
	private void broadcastState(String currentTime, String allTime, boolean finish){
		if(!finish){
			if(currentMusic != null){
				Intent intent = new Intent();
				intent.putExtra("currentTime", currentTime);
				intent.putExtra("allTime", allTime);
				intent.putExtra("position", currentIndex);
				intent.putExtra("state", mediaPlayer.isPlaying());
				intent.putExtra("allDuration", mediaPlayer.getDuration());
				intent.putExtra("currentDuration", mediaPlayer.getCurrentPosition());
				intent.putExtra("musicPath", currentMusic.musicPath);
				intent.putExtra("lrcPath", currentMusic.lrcPath);
				intent.putExtra("coverPath", currentMusic.coverPath);
				intent.setAction("fwatch.ACTION_MUSIC");
				intent.putExtra("title", currentMusic.title);

				String coverPath = currentMusic.coverPath;
				String title = currentMusic.title;
				// reload the cover only when the track changes
				if(StringUtils.isEmpty(playerState.musicTitle) || !playerState.musicTitle.equals(title)){
					// Recycles the previous cover, then loads the new one from coverPath, using
					// the bundled drawable when the path is empty or loading gives null.
					playerState.musicTitle = title;
					if(playerState.cover != null && !playerState.cover.isRecycled()){
						playerState.cover.recycle();
						playerState.cover = null;
					}
					if(StringUtils.isEmpty(coverPath)){
						playerState.cover = BitmapFactory.decodeResource(getResources(), R.drawable.player_fwatch512);
					}else{
						playerState.cover = BitmapLoader.load(coverPath);
					}
					if(playerState.cover == null){
						playerState.cover = BitmapFactory.decodeResource(getResources(), R.drawable.player_fwatch512);
					}
					playerState.updateNotification(playerState.keepNotify, playerState.cover, playerState.musicTitle, this);
				}
				// Reposts only when playing changes, so the icon flips once: playing true with
				// lastPlaying false sets lastPlaying true and shows the pause icon.
				if(playerState.playing && !playerState.lastPlaying){
					playerState.lastPlaying = true;
					playerState.updateNotification(playerState.keepNotify, playerState.cover, playerState.musicTitle, this);
				}else if(!playerState.playing && playerState.lastPlaying){
					playerState.lastPlaying = false;
					playerState.updateNotification(playerState.keepNotify, playerState.cover, playerState.musicTitle, this);
				}

				sendBroadcast(intent);
			}
		}else{
			Intent intent = new Intent();
			intent.setAction("fwatch.ACTION_MUSIC");
			intent.putExtra("finish", finish);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * clickNext is true for a user next and false for completion or decode-error skips; the chosen
	 * track is loaded, recorded in playerState.position and started.
	 */
	private void playNext(boolean clickNext){
		Log.i(TAG,"playNextMusic byClick="+clickNext);
		if(playlist != null){
			// List order wraps at the end: with 3 tracks, index 2 goes to 0.
			if(playMode == 4){
				if((currentIndex+1) < playlist.size()){
					currentIndex++;
					Log.i(TAG,"播放下一首");
				}else{
					currentIndex = 0;
					Log.i(TAG,"无下一首，播放第一首");
				}
			}else if(playMode == 5){
				Random r = new Random();
				int previousIndex = currentIndex;
				while(previousIndex == currentIndex && playlist.size() > 1){
					currentIndex = r.nextInt(playlist.size());
				}
			}else if(playMode == 6){
				if(clickNext){
					if((currentIndex+1) < playlist.size()){
						currentIndex++;
					}else{
						currentIndex = 0;
						Toast.makeText(this, R.string.player_no_next_music, Toast.LENGTH_SHORT).show();
					}
				}
				
			}
			loadTrack(currentIndex);
			playerState.position = currentIndex;
			currentPath = playlist.get(currentIndex).path;
			mediaPlayer.start();
			playerState.playing = true;
		}else{
			loadTrack(currentIndex);
			mediaPlayer.start();
			playerState.playing = true;
		}
	}
	
	/**
	 * Adding 100 ms before truncating rounds up near whole seconds: 59950 ms gives 60 s, shown as
	 * "1:00". A null player gives "0:00".
	 */
	public final String getCurrentTime(){
		int currentSec = 0;
		String currentTime = "0:00";
		if(mediaPlayer == null){
			return currentTime;
		}
		int allMillis = mediaPlayer.getCurrentPosition();
		currentSec = (allMillis+100)/1000;
		int minute = currentSec/60;
		int second = currentSec%60;
		if(second < 10){
			currentTime = minute+":0"+second;
		}else{
			currentTime = minute+":"+second;
		}
		return currentTime;
	}
	
	/**
	 * Sets playing and asks for lasting music focus, with this service as the listener.
	 */
	private void requestFocus(){
		playerState.playing = true;
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Focus gain and loss come back to this service as play and pause start commands; every
		// change is ignored while focusEnabled is false.
		if(playerState.focusEnabled){
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				playerState.sendCommand(0, this);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				playerState.sendCommand(1, this);
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				break;
			}
		}
	}
	
	/**
	 * Stops the service with a finish broadcast when a single track has nothing to play, the
	 * playlist has one item, or the retries are used up; otherwise it skips on through playNext.
	 * With 3 tracks retryCount is 3, so three failures skip on and the next one stops, unless a
	 * new command resets the count. In mode 6 a skip keeps the index, so the same track is tried
	 * again.
	 */
	private void handleDecodeError(){
		if((playlist == null && currentMusic == null) 
				|| (playlist != null && playlist.size() == 1)
				|| retryCount == 0){
			Toast.makeText(this, getString(R.string.player_decode_fail), Toast.LENGTH_SHORT).show();
			playerState.playing = false;
			broadcastState(null, null, true);
			stopSelf();
		}else{
			Toast.makeText(this, getString(R.string.player_decode_fail), Toast.LENGTH_SHORT).show();
			retryCount--;
			playNext(false);
		}
	}
	
}
