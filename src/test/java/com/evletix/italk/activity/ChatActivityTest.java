/*
 * Drives ChatActivity for a bound watch's family group from end to end. It covers history loaded
 * from the chat database; text, faces, held voice clips and pictures sent and acknowledged; voice
 * and text from another member arriving online, offline and as a notification; send failures and
 * resending; and clearing the history. setUp binds the watch through WatchFamily and waits until
 * the contacts have reached ChatManager before it reads the home group id. tearDown closes the
 * screen and any peer, then stops the back end and deletes the chat database even if the closing
 * fails. Assertions read ChatManager's chatMsgs list, which is what the open screen shows.
 * Anything that comes back over the socket is polled with StandIn.await.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketConnection;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.ChatMsg;
import com.elnolin.italk.R;
import com.evletix.italk.util.FileUtil;
import com.evletix.italk.view.ExpressionGridView;
import com.photoselector.ui.PhotoSelectorActivity;
import com.zm.aee.AEEJNIBridge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import standin.BackEnd;
import standin.ChatPeer;
import standin.StandIn;

/**
 * The chat screen of a watch's family group, opened as the home tab opens it, against the
 * stand-in back end: history, sending text, voice and pictures, receiving, the send acks.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
	private static final int WATCH = WatchFamily.WATCH;
	private WatchFamily family;
	private BackEnd backEnd;
	/**
	 * A second member joined to the back end, set only by tests that need someone to talk or
	 * listen; tearDown closes it if it was set.
	 */
	private ChatPeer peer;
	/**
	 * Set by whichever helper built the screen; tearDown pauses, stops and destroys it.
	 */
	private ActivityController<ChatActivity> controller;
	/**
	 * The watch's home group id; tests that bind the other watch overwrite it.
	 */
	private int groupId;

	@Before
	public void setUp() throws Exception {
		// Recording is granted up front so the screen does not ask for it; the one test about the
		// missing permission denies it again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		family = new WatchFamily();
		backEnd = family.backEnd;
		family.bind(WATCH, WatchFamily.WATCH_CODE);
		// the contacts come to the listeners again once ChatManager's lists have taken them
		StandIn.await(() -> family.received.stream().filter(m -> m instanceof ITalkNetBaseStruct.ContactsRsp).count() > 1);
		groupId = ChatManager.getInstance().findFriendByUserId(WATCH).getHomeGrounpId();
	}

	@After
	public void tearDown() throws Exception {
		try {
			if (controller != null) {
				controller.pause().stop().destroy();
			}
			if (peer != null) {
				peer.close();
			}
		} finally {
			// the chat database would outlive the test's application
			String db = ChatManager.getInstance().dbManager.dbHelper.db.getPath();
			family.stop();
			SQLiteDatabase.deleteDatabase(new File(db));
		}
	}

	/** A watch's talk, as the home tab's watch talk opens it. */
	private ChatActivity talk(int watch) throws InterruptedException {
		// talk opens any watch's chat with device_type 1, while open uses WATCH with device_type
		// 0.
		int home = ChatManager.getInstance().findFriendByUserId(watch).getHomeGrounpId();
		controller = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ChatActivity.class).putExtra("user_id", watch).putExtra("group_id", home).putExtra("device_type", 1))
				.setup();
		// Setup leaves a dialog showing; the helper waits until the latest dialog has closed
		// before handing back the screen.
		StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		return controller.get();
	}

	@Test
	public void theWatchTalkShowsAndPlaysWhatTheFamilySaid() throws Exception {
		peer = ChatPeer.join(backEnd, WATCH);
		peer.sayVoice(groupId, AMR);
		peer.sayText(groupId, "on my way");
		// after the notice that she joined
		StandIn.await(() -> ChatManager.getInstance().loadChatHistory(WATCH, groupId, 0) != null
				&& ChatManager.getInstance().loadChatHistory(WATCH, groupId, 0).size() == 3);
		// The awaited history has three entries, the joined notice, the voice and the text, so
		// index 1 is the voice and index 2 is the text.
		ChatActivity chat = talk(WATCH);
		assertEquals(3, shown().size());
		assertEquals(ChatMsg.MSG_TYPE_VOICE, shown().get(1).getMsgType());
		ListView list = (ListView) chat.findViewById(R.id.chat_main);
		// List positions count the header rows first, so the voice is at headers + 1 and the text
		// at headers + 2.
		View voice = list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
		View text = list.getAdapter().getView(list.getHeaderViewsCount() + 2, null, list);
		assertEquals("on my way", ((TextView) text.findViewById(R.id.tv_sendtime)).getText().toString());

		// Every source reports 1000 ms, so the player can start the clip when the voice row's
		// bubble is tapped.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		voice.findViewById(R.id.tv_chatcontent_left).performClick();
		assertTrue(chat.adapter.isVoicePlaying());
		assertTrue(shown().get(1).isPlayVoice());
	}

	@Test
	public void theWatchTalksDetailListsTheFamilyAndTheServiceEnd() throws Exception {
		family.bind(WatchFamily.OTHER_WATCH, WatchFamily.OTHER_WATCH_CODE);
		StandIn.await(() -> family.received.stream().filter(m -> m instanceof ITalkNetBaseStruct.ContactsRsp).count() > 1);
		ChatActivity chat = talk(WatchFamily.OTHER_WATCH);
		chat.findViewById(R.id.btn_icon).performClick();
		Intent detail = shadowOf(chat).getNextStartedActivity();
		ActivityController<GroupDetailActivity> group = Robolectric.buildActivity(GroupDetailActivity.class, detail).setup();
		GroupDetailActivity page = group.get();
		StandIn.await(() -> page.group.getMemberCount() == 2);

		// the watch and me, and the watch's service end in the data file
		assertEquals(2, page.group.getMemberCount());
		// The member grid's adapter has one more cell than the group has members: 3 cells for 2
		// members.
		assertEquals(3, ((GridView) page.findViewById(R.id.gv_members)).getAdapter().getCount());
		assertEquals("2020-01-01", ((TextView) page.findViewById(R.id.tv_group_endtime)).getText().toString());
		group.pause().stop().destroy();
	}

	/** The family group's chat, as the home tab opens it for a watch. */
	private ChatActivity open() throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("user_id", WATCH).putExtra("group_id", groupId).putExtra("device_type", 0);
		controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
		StandIn.await(() -> !ShadowDialog.getLatestDialog().isShowing());
		return controller.get();
	}

	/**
	 * Builds a received text from user from, already in the normal send state and stamped with the
	 * current time, for insertion into history before the screen opens.
	 */
	private static ChatMsg said(int groupId, String text, int from) {
		ChatMsg msg = new ChatMsg();
		msg.setGrounpId(groupId);
		msg.setUserId(from);
		msg.setMsgComeFrom(ChatMsg.MSG_RECV_TYPE_RECV);
		msg.setMsgType(ChatMsg.MSG_TYPE_TEXT);
		msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_NORMAL);
		msg.setData(text);
		msg.setTime(System.currentTimeMillis());
		return msg;
	}

	/**
	 * This is the live list the open chat shows, so every read sees the screen's latest state.
	 */
	private static List<ChatMsg> shown() {
		return ChatManager.getInstance().chatMsgs;
	}

	@Test
	public void openingAConversationShowsItsHistory() throws Exception {
		ChatManager.getInstance().insertChatMsg(said(groupId, "see you at four", WATCH));

		ChatActivity chat = open();

		// the watch's name, and the group's two members (the watch and me)
		assertEquals("Tom(2)", ((TextView) chat.findViewById(R.id.title_txt)).getText().toString());
		assertEquals(1, shown().size());
		assertEquals("see you at four", shown().get(0).getData());
		ListView list = (ListView) chat.findViewById(R.id.chat_main);
		View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
		assertEquals("see you at four", ((TextView) row.findViewById(R.id.tv_chatcontent_left)).getText().toString());
	}

	@Test
	public void sentTextIsStoredAckedAndReachesTheFamily() throws Exception {
		peer = ChatPeer.join(backEnd, WATCH);
		ChatActivity chat = open();
		EditText input = (EditText) chat.findViewById(R.id.chat_edit_box);
		input.setText("dinner is ready");
		chat.findViewById(R.id.send_btn).performClick();

		// Sending appends the message at once and clears the input. The test then waits for the
		// back end's ack to set it to normal, for the peer to get the text, and checks the stored
		// row.
		ChatMsg sent = shown().get(shown().size() - 1);
		assertEquals("dinner is ready", sent.getData());
		assertEquals("", input.getText().toString());
		StandIn.await(() -> sent.getMsgSendState() == ChatMsg.MSG_SEND_STATE_NORMAL);
		assertEquals(ChatMsg.MSG_SEND_STATE_NORMAL, sent.getMsgSendState());
		StandIn.await(() -> peer.texts().contains("dinner is ready"));
		assertTrue(peer.texts().contains("dinner is ready"));
		List<ChatMsg> stored = ChatManager.getInstance().loadChatHistory(WATCH, groupId, 0);
		assertEquals(ChatMsg.MSG_SEND_STATE_NORMAL, stored.get(stored.size() - 1).getMsgSendState());
	}

	/** The first view of a type in a view's tree, or null. */
	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first, taking children in order; the first match wins, and a non-matching leaf
		// gives null.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void aTappedFaceIsSentAsItsCode() throws Exception {
		ChatActivity chat = open();
		chat.findViewById(R.id.chat_express).performClick();
		// Idling lets the face panel open before its grid is searched for.
		shadowOf(Looper.getMainLooper()).idle();
		ExpressionGridView faces = find(chat.findViewById(R.id.pop_expression), ExpressionGridView.class);
		faces.performItemClick(null, 0, 0);

		ChatMsg sent = last();
		assertEquals(ChatMsg.MSG_TYPE_TEXT, sent.getMsgType());
		// A tapped face is sent as text that must be a key of ChatManager.friendMap; the data is
		// the assertion's failure message.
		assertTrue(sent.getData(), ChatManager.friendMap.containsKey(sent.getData()));
		StandIn.await(() -> sent.getMsgSendState() == ChatMsg.MSG_SEND_STATE_NORMAL);
		assertEquals(ChatMsg.MSG_SEND_STATE_NORMAL, sent.getMsgSendState());
	}

	/** A touch on the press-to-talk button: at its middle, moved dy below it. */
	private static void touch(ChatActivity chat, int action, float dy) {
		View speak = chat.findViewById(R.id.chat_speaking);
		int[] at = new int[2];
		speak.getLocationInWindow(at);
		// The down time is 0 and the event time is now. The point is the button's centre in window
		// coordinates shifted by dy, so a negative dy moves it up.
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at[0] + speak.getWidth() / 2f,
				at[1] + speak.getHeight() / 2f + dy, 0);
		chat.dispatchTouchEvent(event);
		// The event goes back to MotionEvent's pool once it has been dispatched.
		event.recycle();
	}

	private static void hold(long millis) {
		// Advances the main looper's clock by millis and runs anything posted in that time, so a
		// press is held that long.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static ChatMsg last() {
		return shown().get(shown().size() - 1);
	}

	@Test
	public void heldVoiceIsRecordedSentAndRelayed() throws Exception {
		peer = ChatPeer.join(backEnd, WATCH);
		ChatActivity chat = open();
		touch(chat, MotionEvent.ACTION_DOWN, 0);
		assertEquals(chat.getString(R.string.release_over), ((TextView) chat.findViewById(R.id.chat_speaking)).getText());
		// Holding for 3000 ms gives a clip whose length FileUtil reads as 3 seconds.
		hold(3000);
		touch(chat, MotionEvent.ACTION_UP, 0);

		ChatMsg sent = last();
		assertEquals(ChatMsg.MSG_TYPE_VOICE, sent.getMsgType());
		assertEquals(3, FileUtil.getVoiceDuration(sent.getData()));
		StandIn.await(() -> sent.getMsgSendState() == ChatMsg.MSG_SEND_STATE_NORMAL);
		assertEquals(ChatMsg.MSG_SEND_STATE_NORMAL, sent.getMsgSendState());
		int me = UserSession.getInstance().userId;
		StandIn.await(() -> peer.voiceFrom(me) != null);
		// The bytes the peer received from this user must match the recorded file.
		assertArrayEquals(Files.readAllBytes(new File(sent.getData()).toPath()), peer.voiceFrom(me));
	}

	@Test
	public void aTouchTooShortForSoundSendsNothing() throws Exception {
		ChatActivity chat = open();
		touch(chat, MotionEvent.ACTION_DOWN, 0);
		// Down then up with no time between is too short: nothing is added, the too-short text
		// shows, and 500 ms later the notice is hidden.
		touch(chat, MotionEvent.ACTION_UP, 0);

		assertTrue(shown().toString(), shown().isEmpty());
		assertEquals(chat.getString(R.string.record_too_short),
				((TextView) chat.findViewById(R.id.tv_record_text)).getText());
		hold(500);
		assertEquals(View.GONE, chat.findViewById(R.id.record_noctice).getVisibility());
	}

	@Test
	public void slidingOffTheButtonCancelsTheClip() throws Exception {
		ChatActivity chat = open();
		touch(chat, MotionEvent.ACTION_DOWN, 0);
		hold(2000);
		// Minus three button heights moves the touch well above the button. That switches the
		// notice to cancel, so releasing there sends nothing and leaves the recorder stopped.
		float off = -3 * chat.findViewById(R.id.chat_speaking).getHeight();
		touch(chat, MotionEvent.ACTION_MOVE, off);
		assertEquals(chat.getString(R.string.record_cancel), ((TextView) chat.findViewById(R.id.tv_record_text)).getText());
		touch(chat, MotionEvent.ACTION_UP, off);

		assertTrue(shown().isEmpty());
		assertFalse(AEEJNIBridge.isRecording());
	}

	@Test
	public void holdingPastTheLimitSendsTheClipByItself() throws Exception {
		ChatActivity chat = open();
		touch(chat, MotionEvent.ACTION_DOWN, 0);
		// After 29000 ms nothing has been sent; by 31000 ms one clip has gone on its own. The
		// limit therefore lies between the two, and the later release adds no second message.
		hold(29000);
		assertTrue(shown().isEmpty());
		hold(2000);

		assertEquals(1, shown().size());
		assertEquals(ChatMsg.MSG_TYPE_VOICE, last().getMsgType());
		touch(chat, MotionEvent.ACTION_UP, 0);
		assertEquals(1, shown().size());
	}

	@Test
	public void withoutTheMicrophoneItIsAskedForAndNothingIsRecordedUntilGiven() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		controller = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ChatActivity.class).putExtra("user_id", WATCH).putExtra("group_id", groupId).putExtra("device_type", 0))
				.setup();
		ChatActivity chat = controller.get();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("录音权限不可用", shadowOf(asked).getTitle().toString());
		touch(chat, MotionEvent.ACTION_DOWN, 0);
		touch(chat, MotionEvent.ACTION_UP, 0);

		// Without permission, a press only shows a toast and the recorder stays off. The dialog's
		// positive button requests the permission; once it is granted, a 2000 ms hold sends a
		// voice clip.
		assertEquals(chat.getString(R.string.open_record), ShadowToast.getTextOfLatestToast());
		assertFalse(AEEJNIBridge.isRecording());
		asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
				shadowOf(chat).getLastRequestedPermission().requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		touch(chat, MotionEvent.ACTION_DOWN, 0);
		hold(2000);
		touch(chat, MotionEvent.ACTION_UP, 0);
		ChatMsg sent = last();
		assertEquals(ChatMsg.MSG_TYPE_VOICE, sent.getMsgType());
		StandIn.await(() -> sent.getMsgSendState() == ChatMsg.MSG_SEND_STATE_NORMAL);
		assertEquals(ChatMsg.MSG_SEND_STATE_NORMAL, sent.getMsgSendState());
	}

	/** A second of a quiet room, as the watch and the phones record it. */
	private static final byte[] AMR = amr(50);

	private static byte[] amr(int frames) {
		// Six header bytes followed by one filler byte per frame, so amr(50) is 56 bytes.
		byte[] clip = new byte[6 + frames];
		System.arraycopy("#!AMR\n".getBytes(), 0, clip, 0, 6);
		java.util.Arrays.fill(clip, 6, clip.length, (byte) 0x7C);
		return clip;
	}

	@Test
	public void voiceFromTheFamilyShowsInTheOpenChat() throws Exception {
		peer = ChatPeer.join(backEnd, WATCH);
		ChatActivity chat = open();
		peer.sayVoice(groupId, AMR);
		StandIn.await(() -> !shown().isEmpty() && last().getMsgType() == ChatMsg.MSG_TYPE_VOICE);

		ChatMsg got = last();
		assertEquals(peer.userId, got.getUserId());
		assertEquals(ChatMsg.MSG_RECV_TYPE_RECV, got.getMsgComeFrom());
		// The received voice is written to a file with exactly AMR's bytes, and the stored history
		// points to the same path; an open chat raises no notification.
		assertArrayEquals(AMR, Files.readAllBytes(new File(got.getData()).toPath()));
		List<ChatMsg> stored = ChatManager.getInstance().loadChatHistory(peer.userId, groupId, 0);
		assertEquals(got.getData(), stored.get(stored.size() - 1).getData());
		NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}

	@Test
	public void voiceForAChatNotOpenIsNotified() throws Exception {
		peer = ChatPeer.join(backEnd, WATCH);
		peer.sayVoice(groupId, AMR);
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// With no chat open, the voice raises a notification whose tap intent opens ChatActivity
		// on this group.
		StandIn.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());

		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(groupId, tap.getIntExtra("group_id", 0));
	}

	@Test
	public void voiceSaidWhileOfflineArrivesWithTheSync() throws Exception {
		peer = ChatPeer.join(backEnd, WATCH);
		open();
		// The test disconnects and waits until the back end sees this user offline, so the voice
		// is said while the phone is away. After reconnecting, the sync brings it into the open
		// chat.
		SocketConnection.connection.disconnect();
		StandIn.await(() -> !ChatPeer.online(backEnd, UserSession.getInstance().userId));
		peer.sayVoice(groupId, AMR);
		SocketConnection.connection.connect();
		StandIn.await(() -> !shown().isEmpty() && last().getMsgType() == ChatMsg.MSG_TYPE_VOICE);

		assertEquals(peer.userId, last().getUserId());
		assertEquals(ChatMsg.MSG_TYPE_VOICE, last().getMsgType());
	}

	@Test
	public void whileTheWatchStreamsTalkingIsLocked() throws Exception {
		ChatActivity chat = open();
		TextView speak = (TextView) chat.findViewById(R.id.chat_speaking);
		// Sending command 1 from this user to the watch disables the talk button and shows the
		// listening text; the button later comes back on its own with the press-to-speak text.
		SocketSender.sendCmd(UserSession.getInstance().userId, WATCH, (short) 1);
		StandIn.await(() -> !speak.isEnabled());
		assertEquals(chat.getString(R.string.record_listener), speak.getText());

		StandIn.await(speak::isEnabled);
		assertTrue(speak.isEnabled());
		assertEquals(chat.getString(R.string.press_speak), speak.getText());
	}

	@Test
	public void aPickedPictureIsSent() throws Exception {
		// A 40x30 JPEG in the cache directory, listed by Gallery under the media store authority,
		// is the only picture the selector offers.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "garden.jpg");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		Gallery.pictures = new String[] { picture.getPath() };
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		ChatActivity chat = open();
		chat.findViewById(R.id.more_btn).performClick();
		chat.findViewById(R.id.item_popupwindows_Photo).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(PhotoSelectorActivity.class.getName(), pick.getComponent().getClassName());

		PhotoSelectorActivity selector = Robolectric.buildActivity(PhotoSelectorActivity.class, pick).setup().get();
		// The grid is the first child of the content root's first child, and the button next to it
		// is its parent's second child; these indices follow the selector's layout.
		GridView grid = (GridView) ((ViewGroup) ((ViewGroup) selector.findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(0);
		grid.performItemClick(null, 0, 0);
		((ViewGroup) grid.getParent()).getChildAt(1).performClick();
		// The selector's result code and intent are passed back to the chat explicitly, as the
		// reply to the pick intent.
		shadowOf(chat).receiveResult(pick, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

		ChatMsg sent = last();
		assertEquals(ChatMsg.MSG_TYPE_PIC, sent.getMsgType());
		assertEquals(picture.getPath(), sent.getData());
		StandIn.await(() -> sent.getMsgSendState() == ChatMsg.MSG_SEND_STATE_NORMAL);
		assertEquals(ChatMsg.MSG_SEND_STATE_NORMAL, sent.getMsgSendState());
	}

	@Test
	public void aRefusedMessageIsMarkedAndATapOnTheMarkSendsItAgain() throws Exception {
		// the other watch's service has ended, so the back end refuses its family group's chat
		family.bind(WatchFamily.OTHER_WATCH, WatchFamily.OTHER_WATCH_CODE);
		StandIn.await(() -> family.received.stream().filter(m -> m instanceof ITalkNetBaseStruct.ContactsRsp).count() > 1);
		groupId = ChatManager.getInstance().findFriendByUserId(WatchFamily.OTHER_WATCH).getHomeGrounpId();
		controller = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ChatActivity.class).putExtra("user_id", WatchFamily.OTHER_WATCH).putExtra("group_id", groupId)
				.putExtra("device_type", 0)).setup();
		ChatActivity chat = controller.get();
		((EditText) chat.findViewById(R.id.chat_edit_box)).setText("are you there?");
		chat.findViewById(R.id.send_btn).performClick();
		ChatMsg sent = last();
		// A failed message shows a mark at iv_anim_right in its row. Tapping it sets the message
		// back to sending; the back end refuses it again, so it ends as failed.
		StandIn.await(() -> sent.getMsgSendState() == ChatMsg.MSG_SEND_STATE_FAIL);
		assertEquals(ChatMsg.MSG_SEND_STATE_FAIL, sent.getMsgSendState());

		ListView list = (ListView) chat.findViewById(R.id.chat_main);
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + shown().indexOf(sent), null, list);
		row.findViewById(R.id.iv_anim_right).performClick();
		assertEquals(ChatMsg.MSG_SEND_STATE_SENDING, sent.getMsgSendState());
		StandIn.await(() -> sent.getMsgSendState() == ChatMsg.MSG_SEND_STATE_FAIL);
		assertEquals(ChatMsg.MSG_SEND_STATE_FAIL, sent.getMsgSendState());
	}

	@Test
	public void textFromTheFamilyShowsAsANoticeLine() throws Exception {
		peer = ChatPeer.join(backEnd, WATCH);
		ChatActivity chat = open();
		peer.sayText(groupId, "on my way");
		// Text from the other member arrives as a notice line, shown in the row's tv_sendtime
		// view.
		StandIn.await(() -> !shown().isEmpty() && "on my way".equals(last().getData()));

		assertEquals("on my way", last().getData());
		assertEquals(ChatMsg.MSG_TYPE_NOTIFY, last().getMsgComeFrom());
		// a plain text, with no invite link after it
		ListView list = (ListView) chat.findViewById(R.id.chat_main);
		View row = list.getAdapter().getView(list.getHeaderViewsCount() + shown().size() - 1, null, list);
		assertEquals("on my way", ((TextView) row.findViewById(R.id.tv_sendtime)).getText().toString());
	}

	@Test
	public void clearingTheGroupsHistoryEmptiesTheOpenChat() throws Exception {
		ChatManager.getInstance().insertChatMsg(said(groupId, "see you at four", WATCH));
		ChatActivity chat = open();
		chat.findViewById(R.id.btn_icon).performClick();
		Intent detail = shadowOf(chat).getNextStartedActivity();
		assertEquals(GroupDetailActivity.class.getName(), detail.getComponent().getClassName());
		ActivityController<GroupDetailActivity> group = Robolectric.buildActivity(GroupDetailActivity.class, detail).setup();
		// Clearing is confirmed with ok in the popup window, and the detail screen is destroyed
		// before the checks. Afterwards the shown list is empty and loadChatHistory returns null.
		group.get().findViewById(R.id.del_history).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_ok).performClick();
		group.pause().stop().destroy();

		assertTrue(shown().isEmpty());
		assertEquals(null, ChatManager.getInstance().loadChatHistory(WATCH, groupId, 0));
	}

	@Test
	public void aCameraShotTooBigForOneFrameGoesSmaller() throws Exception {
		ChatActivity chat = open();
		chat.findViewById(R.id.more_btn).performClick();
		chat.findViewById(R.id.item_popupwindows_camera).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// the camera app writes its shot where it is told: here 600x600 of noise, far over 64 KB
		File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		BufferedImage noise = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
		// Seed 1 gives the same noise on every run, so the file size and the outcome repeat.
		java.util.Random random = new java.util.Random(1);
		for (int x = 0; x < 600; x++) {
			for (int y = 0; y < 600; y++) {
				noise.setRGB(x, y, random.nextInt());
			}
		}
		ImageIO.write(noise, "jpg", shot);
		// 0xffff is 65535 bytes, which the shot has to exceed.
		assertTrue(shot.length() > 0xffff);
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent());

		ChatMsg sent = last();
		assertEquals(shot.getPath(), sent.getData());
		StandIn.await(() -> sent.getMsgSendState() == ChatMsg.MSG_SEND_STATE_NORMAL);
		assertEquals(ChatMsg.MSG_SEND_STATE_NORMAL, sent.getMsgSendState());
		// and the back end still reads whole frames: a text after it is acked on the same connection
		((EditText) chat.findViewById(R.id.chat_edit_box)).setText("got it?");
		chat.findViewById(R.id.send_btn).performClick();
		ChatMsg text = last();
		StandIn.await(() -> text.getMsgSendState() == ChatMsg.MSG_SEND_STATE_NORMAL);
		assertEquals(ChatMsg.MSG_SEND_STATE_NORMAL, text.getMsgSendState());
		assertTrue(family.received.stream().noneMatch(m -> m instanceof ITalkNetBaseStruct.PresenceInfo));
	}

	/** The phone's picture library: the pictures given, by file. */
	public static final class Gallery extends ContentProvider {
		/**
		 * Set by the test before the provider is registered and read on each query; it starts
		 * empty.
		 */
		static String[] pictures = {};

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the DATA column comes back, whatever projection is asked for, with one row per
			// path.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : pictures) {
				cursor.addRow(new Object[] { path });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
