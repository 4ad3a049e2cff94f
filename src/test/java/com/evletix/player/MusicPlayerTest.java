/*
 * Each test opens MusicActivity under Robolectric and drives it. Service starts queue up until
 * runCommands feeds them to a single MusicService built from the first intent. The
 * MusicNotification singleton and static fields of ClickUtils and MusicActivity outlive a test, so
 * setUp puts them back before each one. Results are read from the fwatch.ACTION_MUSIC broadcasts,
 * the latest toast, the screen's views and notification 100. Every media source reports 185000 ms,
 * which is why songs show as 3:05.
 */
package com.evletix.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.player.activity.MusicActivity;
import com.evletix.player.notification.MusicNotification;
import com.evletix.player.service.MusicService;
import com.evletix.player.util.ClickUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The music player: the player screen as the main screen's cover opens it lists the phone's
 * music folder, and MusicService plays what it is told by the screen, the notification's buttons
 * (Mp3Receiver) and the end of each song. Songs last 3:05 here.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Refilled by lastTitle with the matching broadcasts; lastLrc then reads its last entry.
	 */
	private final List<Intent> states = new ArrayList<>();
	private File music;
	private ServiceController<MusicService> service;
	private ActivityController<MusicActivity> screen;

	@Before
	public void setUp() throws Exception {
		music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		music.mkdirs();
		// 185000 ms is 3 min 5 s, which tv_alltime shows as 3:05.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(185000, 0));
		// a call in the wrong state reports an error, as on a device, instead of failing the test
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(
				ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		MusicNotification state = MusicNotification.getInstance();
		state.playlist = null;
		state.playlistName = null;
		state.music = null;
		state.musicTitle = null;
		state.position = 0;
		state.playing = false;
		state.decoding = false;
		state.focusEnabled = true;
		// lastClick is reset so a click is not measured against one left over from an earlier
		// test.
		reset(ClickUtils.class, "lastClick", 0L);
		// playMode is static and starts each test at 4; two clicks on ib_loop from there reach
		// single loop.
		reset(MusicActivity.class, "playMode", 4);
	}

	@After
	public void tearDown() {
		// Every test calls open(), so screen is set, while service exists only if runCommands ran
		// a command.
		screen.destroy();
		if (service != null) {
			service.destroy();
		}
	}

	private static void reset(Class<?> type, String name, Object value) throws Exception {
		// A private static field, so it is set through reflection with a null receiver.
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	private File song(String name) throws Exception {
		File f = new File(music, name);
		// An empty file is enough, because the shadows supply the duration and metadata.
		f.createNewFile();
		return f;
	}

	private MusicActivity open() {
		screen = Robolectric.buildActivity(MusicActivity.class, new Intent(app, MusicActivity.class)).setup();
		return screen.get();
	}

	/** Runs the commands started so far through the one service, as the system would. */
	private void runCommands() {
		// Pops each started-service intent in order. The first creates the service and later ones
		// reuse it, as a running service would be.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (service == null) {
				service = Robolectric.buildService(MusicService.class, i).create();
			}
			service.withIntent(i).startCommand(0, 1);
		}
		// Runs the callbacks the player and screen posted, such as preparation and view updates.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(MusicActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private String lastTitle() {
		states.clear();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("fwatch.ACTION_MUSIC".equals(i.getAction())) {
				states.add(i);
			}
		}
		// Returns the title of the last matching broadcast since the app started, or null if none
		// came.
		return states.isEmpty() ? null : states.get(states.size() - 1).getStringExtra("title");
	}

	@Test
	public void pickingASongPlaysItAndTheScreenFollowsThePlayer() throws Exception {
		song("a.mp3");
		song("b.mp3");
		song("b.lrc");
		song("notes.txt");
		MusicActivity activity = open();
		ListView list = activity.findViewById(R.id.lv_music);
		// Only the two .mp3 files are listed; the .lrc and .txt files are not.
		assertEquals(2, list.getAdapter().getCount());

		// Position 1 plays b, as the title check shows.
		list.performItemClick(null, 1, 1);
		runCommands();
		assertEquals("b", text(activity, R.id.tv_musictitle));
		assertEquals("3:05", text(activity, R.id.tv_alltime));
		assertEquals("暂停", text(activity, R.id.ib_music));
		// The lyrics path is b.lrc beside b.mp3.
		assertEquals(new File(music, "b.lrc").getPath(), lastLrc());
		assertTrue(MusicNotification.getInstance().playing);

		activity.findViewById(R.id.ib_nextmusic).performClick();
		runCommands();
		assertEquals("a", text(activity, R.id.tv_musictitle));
		// In this mode, Next after the last song wraps around to the first.
		assertEquals(0, list.getCheckedItemPosition());

		activity.findViewById(R.id.ib_music).performClick();
		runCommands();
		assertFalse(MusicNotification.getInstance().playing);
		assertEquals("播放", text(activity, R.id.ib_music));
	}

	private String lastLrc() {
		// Refills states; get throws if no broadcast has come.
		lastTitle();
		return states.get(states.size() - 1).getStringExtra("lrcPath");
	}

	@Test
	public void aSongThatDoesNotDecodeIsSkipped() throws Exception {
		File broken = song("a.mp3");
		song("b.mp3");
		// Reading a.mp3's metadata throws, so playing it fails, a toast shows, and b at position 1
		// plays instead.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException("not audio"));
		MusicActivity activity = open();
		((ListView) activity.findViewById(R.id.lv_music)).performItemClick(null, 0, 0);
		runCommands();
		assertEquals("音乐解码失败", ShadowToast.getTextOfLatestToast());
		assertEquals("b", lastTitle());
		assertEquals(1, MusicNotification.getInstance().position);
	}

	@Test
	public void inSingleModeASongThatEndsPlaysAgainWhileNextMovesOn() throws Exception {
		song("a.mp3");
		song("b.mp3");
		MusicActivity activity = open();
		((ListView) activity.findViewById(R.id.lv_music)).performItemClick(null, 0, 0);
		// The mode is switched before runCommands, so the play command runs under single loop.
		activity.findViewById(R.id.ib_loop).performClick();
		activity.findViewById(R.id.ib_loop).performClick();
		assertEquals("单曲循环", text(activity, R.id.ib_loop));
		runCommands();

		// 186 s is one second past the song's end, so completion fires and single mode plays a
		// again at position 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(186000));
		assertEquals(0, MusicNotification.getInstance().position);
		assertEquals("a", lastTitle());

		activity.findViewById(R.id.ib_nextmusic).performClick();
		runCommands();
		// Single mode repeats only on completion; Next still moves to b.
		assertEquals("b", lastTitle());
	}

	/** The player's notification in the shade, or null. */
	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
	}

	/** Taps a part of the notification as the user does in the shade. */
	private void tap(int id) {
		// Inflates the notification's big view so that a click sends its pending intent as in the
		// shade; idling then delivers the broadcast.
		notification().bigContentView.apply(app, new FrameLayout(app)).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void leavingThePlayerWhileItPlaysLeavesItsNotificationWhoseButtonsDriveThePlayer() throws Exception {
		song("a.mp3");
		song("b.mp3");
		MusicActivity activity = open();
		((ListView) activity.findViewById(R.id.lv_music)).performItemClick(null, 0, 0);
		runCommands();
		// No notification shows while the screen is in front; stopping the screen brings it up.
		assertNull(notification());
		screen.pause().stop();
		assertNotNull(notification());

		tap(R.id.ib_music);
		runCommands();
		assertFalse(MusicNotification.getInstance().playing);
		// Pausing from the notification also clears focusEnabled.
		assertFalse(MusicNotification.getInstance().focusEnabled);
		tap(R.id.ib_nextmusic);
		tap(R.id.ib_nextmusic);
		// The second quick tap is refused, so only one Next runs and a becomes b.
		assertEquals("操作太快了，请稍后再试", ShadowToast.getTextOfLatestToast());
		runCommands();
		assertEquals("b", lastTitle());
		assertNotNull(notification());

		tap(R.id.notify);
		assertEquals(MusicActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// Bringing the screen back to the front removes the notification.
		screen.restart().start().resume();
		assertNull(notification());

		screen.pause().stop();
		// Cancel in the notification stops the service and finishes the screen.
		tap(R.id.tv_cancel);
		assertEquals(MusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
