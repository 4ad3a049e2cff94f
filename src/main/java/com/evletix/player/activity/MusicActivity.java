/*
 * Scans the public music directory for audio files and lists them as a playlist. It drives
 * MusicService by writing fields of the shared MusicNotification state and sending numeric
 * commands through it; seeking is the one command that starts the service directly. The service
 * reports back through a broadcast that refreshes the title, times, seek bar, play button and
 * highlighted row. Controls other than tapping a row or the play button act only while this folder
 * is the loaded playlist, and the notification is shown or hidden as the screen stops and starts.
 */
package com.evletix.player.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evletix.player.R;
import com.evletix.player.bean.MusicItem;
import com.evletix.player.notification.MusicNotification;
import com.evletix.player.service.MusicService;
import com.evletix.player.util.ClickUtils;
import com.evletix.player.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 音乐播放界面：列出手机音乐目录里的歌，点一首即播放；上一首、播放/暂停、下一首、播放模式和进度条
 * 都以命令交给 MusicService，界面按它的 "fwatch.ACTION_MUSIC" 广播刷新
 */
public class MusicActivity extends Activity {
	/**
	 * Extensions are compared after lowercasing, so Song.MP3 matches .mp3.
	 */
	private static final String[] AUDIO = { ".mp3", ".m4a", ".aac", ".wav", ".ogg", ".amr", ".flac" };
	/** 4 顺序，5 随机，6 单曲循环，与 MusicService 的命令一致；服务一直保持着它 */
	private static int playMode = 4;

	private final ArrayList<MusicItem> songs = new ArrayList<MusicItem>();
	/**
	 * Shared player state that this screen reads and writes: playlist, its name, position, playing
	 * and decoding flags, focus and notification switches.
	 */
	private MusicNotification playerState;
	/**
	 * Path of the music directory, which is also used as the playlist name. Comparing it with
	 * playerState.playlistName tells whether the loaded list is this screen's.
	 */
	private String folder;
	private ListView listView;
	private TextView titleText;
	private TextView currentText;
	private TextView allText;
	private SeekBar seekBar;
	private Button playButton;
	private Button modeButton;

	private final BroadcastReceiver musicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A finish broadcast only resets the play button, and no other extras are read.
			if (intent.getBooleanExtra("finish", false)) {
				playButton.setText(R.string.player_play);
				return;
			}
			titleText.setText(intent.getStringExtra("title"));
			currentText.setText(intent.getStringExtra("currentTime"));
			allText.setText(intent.getStringExtra("allTime"));
			seekBar.setMax(intent.getIntExtra("allDuration", 0));
			seekBar.setProgress(intent.getIntExtra("currentDuration", 0));
			playButton.setText(intent.getBooleanExtra("state", false) ? R.string.player_pause : R.string.player_play);
			// The row highlight follows the broadcast position only when this folder is the loaded
			// playlist, since a position from another list would mark an unrelated row.
			if (folder.equals(playerState.playlistName)) {
				listView.setItemChecked(intent.getIntExtra("position", 0), true);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered so that ActivityStack.finishAll can close this screen together with the
		// player.
		ActivityStack.add(this);
		setContentView(R.layout.player_activity_music);
		playerState = MusicNotification.getInstance();
		listView = (ListView) findViewById(R.id.lv_music);
		titleText = (TextView) findViewById(R.id.tv_musictitle);
		currentText = (TextView) findViewById(R.id.tv_currenttime);
		allText = (TextView) findViewById(R.id.tv_alltime);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		playButton = (Button) findViewById(R.id.ib_music);
		modeButton = (Button) findViewById(R.id.ib_loop);

		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		folder = dir.getPath();
		// listFiles returns null when the directory is missing or unreadable. The song list then
		// stays empty and the empty view shows.
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorting fixes the order, so list rows and playlist positions match.
			Arrays.sort(files);
			for (File f : files) {
				String name = f.getName();
				int dot = name.lastIndexOf('.');
				// dot > 0 skips names that begin with the dot, such as .mp3. The title drops the
				// extension, so song.mp3 becomes song.
				if (f.isFile() && dot > 0 && Arrays.asList(AUDIO).contains(name.substring(dot).toLowerCase())) {
					songs.add(new MusicItem(f.getPath(), name.substring(0, dot)));
				}
			}
		}
		ArrayList<String> titles = new ArrayList<String>();
		for (MusicItem song : songs) {
			titles.add(song.title);
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, titles));
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setEmptyView(findViewById(android.R.id.empty));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				play(position);
			}
		});
		titleText.setText(playerState.musicTitle);
		// The play button shows pause only when a title is loaded and playing.
		playButton.setText(playerState.playing && playerState.musicTitle != null ? R.string.player_pause : R.string.player_play);
		showMode();

		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When another list or no list is loaded, the button starts this folder from the
				// first song instead of toggling.
				if (!folder.equals(playerState.playlistName)) {
					play(0);
				} else if (playerState.playing) {
					// 用户暂停后，重新得到音频焦点也不自动续播
					playerState.focusEnabled = false;
					playerState.sendCommand(1, MusicActivity.this);
				} else {
					playerState.focusEnabled = true;
					playerState.sendCommand(0, MusicActivity.this);
				}
			}
		});
		findViewById(R.id.ib_nextmusic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skip(3);
			}
		});
		findViewById(R.id.ib_lastmusic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				skip(2);
			}
		});
		modeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles 4, 5, 6, then back to 4. The label is updated before the command is sent.
				playMode = playMode == 6 ? 4 : playMode + 1;
				showMode();
				playerState.sendCommand(playMode, MusicActivity.this);
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				// A seek is sent only while this folder is loaded. It carries the current position
				// and the bar's value, which uses the same units as allDuration from the
				// broadcast.
				if (folder.equals(playerState.playlistName)) {
					Intent intent = new Intent(MusicActivity.this, MusicService.class);
					intent.putExtra("msg", 7);
					intent.putExtra("position", playerState.position);
					intent.putExtra("progress", bar.getProgress());
					startService(intent);
				}
			}
		});

		IntentFilter filter = new IntentFilter("fwatch.ACTION_MUSIC");
		// From API 33, a receiver registered at run time must state whether other apps may send to
		// it. This one is registered as not exported.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(musicReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(musicReceiver, filter);
		}
	}

	/** 回到播放界面时收起通知栏，同主界面的浮标 */
	@Override
	protected void onStart() {
		super.onStart();
		playerState.keepNotify = false;
		playerState.cancelNotification();
	}

	/** 离开播放界面时正在播放就留下通知栏：它的按钮照样控制播放，点它回到这里 */
	@Override
	protected void onStop() {
		// Set just before stopping, so the notification stays only while a song is loaded and
		// playing.
		playerState.keepNotify = playerState.playing && playerState.musicTitle != null;
		if (playerState.keepNotify) {
			playerState.showNotification(playerState.getCover(this), playerState.musicTitle, this);
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, because the receiver writes to this screen's
		// views.
		unregisterReceiver(musicReceiver);
		ActivityStack.remove(this);
		super.onDestroy();
	}

	/** 以这个目录的歌为播放列表，从第 position 首播起 */
	private void play(int position) {
		// With no songs, the shared playlist is left as it was.
		if (songs.isEmpty()) {
			ToastUtils.show(this, R.string.player_no_music);
			return;
		}
		// The shared state now refers to this activity's song list and its MusicItem objects.
		playerState.playlist = songs;
		playerState.playlistName = folder;
		playerState.position = position;
		// Resets the flag that an earlier user pause cleared, so regained audio focus can resume
		// playback again.
		playerState.focusEnabled = true;
		listView.setItemChecked(position, true);
		playerState.sendCommand(0, this);
	}

	/** 解码中或连点时不换歌 */
	private void skip(int command) {
		if (!folder.equals(playerState.playlistName)) {
			return;
		}
		// While decoding, the tap is refused without being recorded, because the fast-click check
		// is skipped. Otherwise a second tap within 500 ms of the previous one is refused.
		if (playerState.decoding || ClickUtils.isFastClick(500)) {
			ToastUtils.show(this, R.string.player_too_fast);
		} else {
			playerState.focusEnabled = true;
			playerState.sendCommand(command, this);
		}
	}

	private void showMode() {
		// Any value other than 4 or 5 shows the single-loop label.
		modeButton.setText(playMode == 4 ? R.string.player_mode_order
				: playMode == 5 ? R.string.player_mode_random : R.string.player_mode_single);
	}
}
