package com.evletix.italk.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.a.a.OnChoiceListener;
import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoPreviewActivity;
import com.photoselector.ui.PhotoSelectorActivity;
import com.photoselector.util.AnimationUtil;
import com.photoselector.util.CommonUtils;
import com.zm.aee.AEEJNIBridge;
import com.evletix.italk.adapter.MessageAdapter;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.fragment.BaseFragment;
import com.evletix.italk.fragment.ExpressionListFragment;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.ChatMsg;
import com.evletix.italk.talk.ChatSession;
import com.evletix.italk.talk.FaceItem;
import com.evletix.italk.util.ActivityTracker;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.FileUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.UriUtils;
import com.evletix.italk.view.CheckableImageButton;
import com.evletix.italk.view.DropdownListView;
import com.evletix.italk.view.ExpressionViewPager;
import com.evletix.italk.view.LengthLimitWatcher;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat screen for one friend or one group. Throughout, "group chat" means groupId > 0 and
 * deviceType 0; every other combination is treated as a friend chat keyed by userId.
 */
public class ChatActivity extends BaseActivity implements SensorEventListener,
		OnAudioFocusChangeListener, SocketListener, DropdownListView.OnRefreshListener {

	public static ChatActivity instance = null;
	private ArrayList<PhotoModel> photoModels = null;
	private DropdownListView messageList = null;
	private List<ChatMsg> messages = null;
	private List<ChatMsg> pendingMessages = null;
	private View expressButton = null;
	private ImageButton iconButton = null;
	ImageButton modeButton = null;
	LinearLayout moreLayout;
	
	AudioManager audioManager;
	float sensorValue;
	TextView sendButton = null;
	TextView speakerChangeText;
	MessageAdapter adapter;
	TitleBar titleBar;
	SensorManager sensorManager = null;
	TextView moreButton = null;
	Sensor proximitySensor = null;
	private View functionBar = null;
	private ChatSession chatSession = null;
	public int userId = -1;
	public int groupId = 0;
	int deviceType = 0;
	private int picMsgCount = 0;
	String picPath;
	boolean voiceInputMode = false;
	int sendType = ChatMsg.MSG_RECV_TYPE_SEND;
	private List<BaseFragment> expressionFragments = null;
	private ExpressionViewPager expressionPager = null;
	View expressionPanel = null;
	private CheckableImageButton defaultExpressionTab = null;
	private CheckableImageButton collectExpressionTab = null;
	private View recordNotice;
	private View recordingView, shortRecordView, cancelRecordView;
	private TextView recordText;
	private ImageView recordSmallIcon, recordIcon, volumeIcon;
	private long lastMsgTime = 0;
	TextView speakingText;
	EditText inputBox = null;
	boolean recording = false;
	private String recordFilePath;
	public int maxRecordMs = 0;
	private int recordElapsedMs = 0;
	private boolean speakerOn;
	
	private final int longPressTimeout = 10000;
	private final int longTimeout = 30000;
	private final int mediumTimeout = 5000;
	private final int maxRepeatCount = 10;

	private final boolean flagDisabled = false;
	
	private final int modeNone = 0;
	private final int modeOne = 1;
	private final int modeTwo = 2;
	private final int modeFour = 4;
	private final int modeThree = 3;
	
	private boolean friendOnline = true;
	
	private Handler proximityHandler;
	private Runnable proximityRunnable;
	private Context context;


	public int state = 1;
	
	private int memberCount = 0;
	
	boolean reconnecting = false;//同步接受离线历史消息中
	private Handler recordHandler = new Handler();
	/**
	 * Ticks every 300 ms while a voice message is recorded. recordElapsedMs counts ticks rather
	 * than wall time, and the first tick runs with it still at 0. With maxRecordMs 30000, the tick
	 * where it reaches 29700 (about 30 s in) leaves 300 ms remaining and stops.
	 */
	private Runnable recordTimer = new Runnable() {
		@Override
		public final void run() {
			// Auto-stop and send once 500 ms or less remain. If maxRecordMs is still 0, the very
			// first tick lands here and sends at once; sendMessage drops the voice message if the
			// file is empty.
			if (maxRecordMs - recordElapsedMs <= 500) {
				AEEJNIBridge.stopRecord();
				stopRecordUi();
				sendMessage(ChatMsg.MSG_RECV_TYPE_SEND, ChatMsg.MSG_TYPE_VOICE,
						recordFilePath);
			} else {
				// Within the last mediumTimeout (5000 ms) the volume animation is swapped for a
				// whole-second countdown.
				if (maxRecordMs - recordElapsedMs <= mediumTimeout) {
					findViewById(R.id.rl_anim).setVisibility(View.GONE);
					findViewById(R.id.rl_time).setVisibility(View.VISIBLE);
					// Integer division truncates: 4800 ms remaining shows 4.
					int s = (maxRecordMs - recordElapsedMs) / 1000;
					((TextView) findViewById(R.id.tv_number)).setText(Integer
							.toString(s));
				} else {
					double amp = AEEJNIBridge.getAmplitude();
					int signalEMA = (int) amp;
					String signal = Integer.toString(signalEMA);
					Log.i("signalEMA", signal);
					// Above 60 shows amp7; 41 to 60 show amp6; 36 to 40 amp5; 31 to 35 amp4; 26 to
					// 30 amp3; 21 to 25 amp2; 1 to 20 amp1. Zero or negative leaves the icon as it
					// was.
					if (signalEMA > 60) {
						volumeIcon.setImageResource(R.drawable.amp7);
					} else if (signalEMA > 50) {
						volumeIcon.setImageResource(R.drawable.amp6);
					} else if (signalEMA > 40) {
						volumeIcon.setImageResource(R.drawable.amp6);
					} else if (signalEMA > 35) {
						volumeIcon.setImageResource(R.drawable.amp5);
					} else if (signalEMA > 30) {
						volumeIcon.setImageResource(R.drawable.amp4);
					} else if (signalEMA > 25) {
						volumeIcon.setImageResource(R.drawable.amp3);
					} else if (signalEMA > 20) {
						volumeIcon.setImageResource(R.drawable.amp2);
					} else if (signalEMA > 0) {
						volumeIcon.setImageResource(R.drawable.amp1);
					}
				}
				// The next tick is scheduled before the counter moves, so stopRecordUi must remove
				// this callback to end the loop.
				recordHandler.postDelayed(recordTimer, 300);
				recordElapsedMs += 300;
			}
		}
	};
	
	/**
	 * Receives history loaded on worker threads and applies it on the main thread. what 0 is the
	 * first load and what 1 is an older page pulled by the list header.
	 */
	private Handler dataHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				hideProgressDialog();
				List<ChatMsg> result = (List<ChatMsg>) msg.obj;
				if (result != null) {
					// The first load is put in front of anything sent before it arrived. The whole
					// list is then rescanned, so picture indices continue from the current
					// picMsgCount.
					messages.addAll(0, result);
					for (ChatMsg item : messages) {
						if (item.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
							picMsgCount++;
							item.setPicMsgIndex(picMsgCount);
							PhotoModel model = new PhotoModel(item.getData());
							model.setPicIndex(picMsgCount);
							photoModels.add(model);
						}
						if (item.isShowTime()) {
							lastMsgTime = item.getDateTime();
						}
					}
					adapter.notifyDataSetChanged();
					messageList.setSelection(messages.size() - 1);
				}
			} else if (msg.what == 1) {
				List<ChatMsg> tmp = (List<ChatMsg>) msg.obj;
				if (tmp != null && tmp.size() > 0) {
					messages.addAll(0, tmp);
					messageList.onRefreshComplete();
					adapter.notifyDataSetChanged();
					// Selecting the last row of the new page keeps the rows the user was reading
					// near the screen instead of jumping to the top.
					messageList.setSelection(tmp.size() - 1);
					List<PhotoModel> photoModelsTem = null;
					for (ChatMsg item : tmp) {
						if (item.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
							picMsgCount++;
							item.setPicMsgIndex(picMsgCount);
							if (photoModelsTem == null) {
								photoModelsTem = new ArrayList<PhotoModel>();
							}
							PhotoModel model = new PhotoModel(item.getData());
							model.setPicIndex(picMsgCount);
							photoModelsTem.add(model);
						}
						if (item.isShowTime()) {
							lastMsgTime = item.getDateTime();
						}
					}
					if (photoModelsTem != null) {
						// photoModels is prepended in the same way as messages so both lists keep
						// the same relative order.
						photoModels.addAll(0, photoModelsTem);
					}
				} else {
					// An empty or null page still ends the refresh, so the header stops spinning
					// when history runs out.
					messageList.onRefreshComplete();
				}
			}
		}
	};

	/**
	 * 发送消息
	 */
	final void sendMessage(int getMsgComeFrom, int type, String data) {
        // Builds, shows, stores and transmits one outgoing message. Empty or null data sends
        // nothing. The time is local time plus the server offset given in seconds, for example an
        // offset of 2 adds 2000 ms.
        ChatMsg msg = null;
		if (!TextUtils.isEmpty(data)) {
			long newDate = System.currentTimeMillis() + AppConfig.getServerTimeOffset() * 1000L;
			msg = new ChatMsg();
			if (type == ChatMsg.MSG_TYPE_PIC) {
				Log.i("addmsg", Integer.toString(picMsgCount));

				picMsgCount++;
				msg.setPicMsgIndex(picMsgCount);
				PhotoModel model = new PhotoModel(data);
				model.setPicIndex(picMsgCount);
				photoModels.add(model);

			} else if (type == ChatMsg.MSG_TYPE_VOICE) {
				long actualSize = FileUtil.getFileSize(data);
				if (actualSize <= 0) {
					// Empty or missing voice files are dropped before anything is added to the
					// list or the database.
					return;
				}
			}
			msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);
			msg.setMsgComeFrom(getMsgComeFrom);
			msg.setMsgType(type);
			msg.setData(data);
			msg.setGrounpId(groupId);
			msg.setUserId(userId);
			msg.setTime(newDate);
			// A timestamp row is shown only when this message is at least 300 getDateTime() units
			// after the last shown one. That shown time becomes the new reference.
			if (msg.getDateTime() - lastMsgTime >= 300) {
				msg.setShowTime(true);
				lastMsgTime = msg.getDateTime();
			}
			messages.add(msg);
			adapter.notifyDataSetChanged();
			if (type == ChatMsg.MSG_TYPE_TEXT) {
				ChatManager.getInstance();
				String groupName = (String) ChatManager.friendMap
						.get(msg.getData());
				// The input box is cleared only when the text is not a key in
				// ChatManager.friendMap.
				if (groupName == null) {
					inputBox.setText("");
				}
			}
			messageList.setSelection(messageList.getCount() - 1);
			// The database insert comes before sending so the message carries its msgId when the
			// socket reply arrives.
			int msgId = ChatManager.getInstance().insertChatMsg(msg);
			msg.setMsgId(msgId);
		}
		if (msg != null) {
			msg.setmDeviceType(deviceType);
			// pendingMessages is ChatManager.msgHistory, so this queue outlives the activity.
			pendingMessages.add(msg);
			SocketSender.sendChatMsg(msg);
		}
	}

	// 修改获取不同状态界面
	private void showRecordView(int type) {
		// Record overlay states: modeNone too short, modeOne release to cancel, modeTwo touch
		// recording, modeFour headset recording. modeThree is reconnect sync, which also disables
		// speaking, the more button and the list until hideReconnectNotice.
		recordNotice.setVisibility(View.VISIBLE);
		volumeIcon.setVisibility(View.VISIBLE);
		recordSmallIcon.setVisibility(View.VISIBLE);
		recordIcon.setVisibility(View.GONE);
		recordSmallIcon.setImageResource(R.drawable.voice_rcd_icon);
		if (type == modeNone) {
			shortRecordView.setVisibility(View.VISIBLE);
			cancelRecordView.setVisibility(View.GONE);
			recordingView.setVisibility(View.GONE);
			recordText.setText(R.string.record_too_short);
		} else if (type == modeOne) {
			shortRecordView.setVisibility(View.GONE);
			cancelRecordView.setVisibility(View.VISIBLE);
			recordingView.setVisibility(View.GONE);
			recordText.setText(R.string.record_cancel);
		} else if (type == modeTwo) {
			shortRecordView.setVisibility(View.GONE);
			cancelRecordView.setVisibility(View.GONE);
			recordingView.setVisibility(View.VISIBLE);
			recordText.setText(R.string.record_continue);
		} else if(type == modeFour){
			shortRecordView.setVisibility(View.GONE);
			cancelRecordView.setVisibility(View.GONE);
			recordingView.setVisibility(View.VISIBLE);
			recordText.setText(R.string.release_send);
		}else if (type == modeThree) {
			LogUtil.debug("italk", "showRecordViewByType========");
			shortRecordView.setVisibility(View.GONE);
			cancelRecordView.setVisibility(View.GONE);
			recordingView.setVisibility(View.VISIBLE);

			volumeIcon.setVisibility(View.GONE);
			recordIcon.setVisibility(View.VISIBLE);
			recordSmallIcon.setVisibility(View.GONE);
			recordText.setText(R.string.record_listener);

			speakingText.setFocusable(false);
			moreButton.setFocusable(false);
			moreButton.setEnabled(false);
			speakingText.setEnabled(false);
			messageList.setEnabled(false);
			speakingText.setText(R.string.record_listener);
			AnimationDrawable recordAnimation = (AnimationDrawable) recordIcon
					.getDrawable();
			if (recordAnimation != null) {
				recordAnimation.start();
			}
		}
	}

	// 摄像头是否可用
	static boolean isCameraAvailable() {
		// Opens and sets parameters to detect a camera that exists but refuses access. The camera
		// is always released, so it must not be held elsewhere at the time.
		Camera cam = null;
		boolean available = true;
		try {
			cam = Camera.open();
			Camera.Parameters cameraParameters = cam.getParameters();
			cam.setParameters(cameraParameters);
		} catch (Exception e) {
			available = false;
		}
		if (cam != null)
			cam.release();
		return available;
	}

	/**
	 * The member count suffix appears only when positive, for example "Family(3)".
	 */
	private void updateTitle() {
		if (groupId > 0 && deviceType == 0) {
			ChatGroup cur = ChatManager.getInstance().currentGroup;
			String name = "";
			if (cur != null) {
				name = cur.getShowName();
			}
			if (memberCount > 0) {
				name += "(" + memberCount + ")";
			}
			titleBar.setTitle(name);
		}
		adapter.notifyDataSetChanged();
	}

	final void hideExpressionPanel() {
		if (expressionPanel != null
				&& expressionPanel.getVisibility() == View.VISIBLE) {
			AnimationUtil downAnimationUtil = new AnimationUtil(
					getApplicationContext(), R.anim.translate_down);
			downAnimationUtil.setLinearInterpolator().startAnimation(
					expressionPanel);
			expressionPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops the recorder, gives back audio focus and deletes whatever file recordFilePath names.
	 */
	private void cancelRecording() {
		speakingText.setPressed(false);
		speakingText.setText(R.string.press_speak);
		recording = false;
		recordFilePath = AEEJNIBridge.stopRecord();
		stopRecordUi();
		audioManager.abandonAudioFocus(null);
		if (recordFilePath != null) {
			File file = new File(recordFilePath);
			if (file.exists()) {
				file.delete();
			}
		}
	}
	
	private Runnable recordStopper = new Runnable() {
		@Override
		public final void run() {
			stopRecordUi();
		}
	};

	/**
	 * Both callbacks are removed so neither the timer nor a pending too-short reset fires after a
	 * stop.
	 */
	private void stopRecordUi() {
		LogUtil.debug("italk", "recordStop");
		recording = false;
		recordElapsedMs = 0;
		recordHandler.removeCallbacks(recordStopper);
		recordHandler.removeCallbacks(recordTimer);
		volumeIcon.setImageResource(R.drawable.amp1);
		findViewById(R.id.rl_anim).setVisibility(View.VISIBLE);
		findViewById(R.id.rl_time).setVisibility(View.GONE);
		recordNotice.setVisibility(View.GONE);
		speakingText.setPressed(false);
		speakingText.setText(R.string.press_speak);
	}
	
	private void stopPlayback() {
		if (adapter.isVoicePlaying()) {
			adapter.stopVoice();
		}
	}

	// 同步结束，恢复录音输入
	private void hideReconnectNotice() {
		recordNotice.setVisibility(View.GONE);
		speakingText.setPressed(false);
		speakingText.setText(R.string.press_speak);
		speakingText.setFocusable(true);
		moreButton.setFocusable(true);
		moreButton.setEnabled(true);
		speakingText.setEnabled(true);
		reconnecting = false;
		messageList.setEnabled(true);
	}
	
	/**
	 * picMsgCount restarts at 0, so the next picture gets index 1.
	 */
	public final void clearMessages() {
		picMsgCount = 0;
		if (photoModels != null) {
			photoModels.clear();
		}
		if (messages != null) {
			messages.clear();
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Opens only when this screen is in front. If no picture has picIndex, no "position" is put in
	 * the bundle.
	 */
	public final void openPhotoPreview(int picIndex) {
		ActivityTracker.getInstance();
		if (ActivityTracker.getCurrentActivity() == this) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("photos", photoModels);
			int i = 0;
			for (PhotoModel photoModel : photoModels) {
				if (photoModel.getPicIndex() == picIndex) {
					bundle.putInt("position", i);
					break;
				}
				i++;
			}
			CommonUtils.launchActivity(ChatActivity.this,
					PhotoPreviewActivity.class, bundle);
		}
	}
	
	/**
	 * Resends an existing message; the list and database are left untouched.
	 */
	public final void addMessage(ChatMsg chatMsg) {
		pendingMessages.add(chatMsg);
		SocketSender.sendChatMsg(chatMsg);
	}
	
	public final void setExpressionLongPress(boolean l) {
		expressionPager.setIsItemLongPress(l);
	}
	
	/**
	 * speakerOn records the request even if the reflective AudioSystem call fails. Exceptions are
	 * printed and swallowed.
	 */
	public final void setSpeakerMode(boolean useSpeakerphone) {
		Method method;
		speakerOn = useSpeakerphone;
		try {
			ChatActivity.this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			method = Class.forName("android.media.AudioSystem").getMethod("setForceUse", int.class, int.class);
			if (useSpeakerphone) {
				audioManager.setMicrophoneMute(false);
				audioManager.setSpeakerphoneOn(true);
				audioManager.setMode(AudioManager.MODE_NORMAL);
			} else {
				method.invoke(null, 0, 0);
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	public final boolean isFriendChat() {
		return groupId <= 0 || deviceType != 0;
	}

	/**
	 * 获取历史聊天
	 */
	@Override
	public final void onLoadMore() {

		// The offset is read on the worker thread; the page is applied on the main thread by
		// dataHandler.
		new Thread() {
			@Override
			public void run() {
				super.run();
				List<ChatMsg> res = ChatManager.getInstance()
						.loadChatHistory(userId, groupId, messages.size());
				Message msg = new Message();
				msg.what = 1;
				msg.obj = res;
				dataHandler.sendMessage(msg);
			}
		}.start();

	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_chat;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0: {
			if (resultCode == RESULT_OK) {
				String fileName = String.valueOf(System.currentTimeMillis());
				Bundle bundle = data.getExtras();
				Bitmap bmp = (Bitmap) bundle.get("data");
				// 0 for group chats and 1 otherwise, matching the second argument of
				// UriUtils.getChatDir.
				int type = groupId > 0 && deviceType == 0 ? 0 : 1;
				String path = UriUtils.saveBitmap(bmp, fileName, userId, type);
				sendMessage(ChatMsg.MSG_RECV_TYPE_SEND, ChatMsg.MSG_TYPE_PIC,
						path);
			}
			break;
		}
		case 1: {
			if (resultCode == RESULT_OK) {
				sendMessage(ChatMsg.MSG_RECV_TYPE_SEND, ChatMsg.MSG_TYPE_PIC,
						picPath);
				picPath = null;
			}
			break;
		}
		case 2:
			if (resultCode == RESULT_OK && data != null
					&& data.getExtras() != null) {
				// Each selected photo becomes its own message, in the selector's order.
				List<PhotoModel> photos = (List<PhotoModel>) data.getExtras()
						.getSerializable("photos");
				if (photos == null || photos.isEmpty()) {
					return;
				}
				for (PhotoModel photoModel : photos) {
					sendMessage(ChatMsg.MSG_RECV_TYPE_SEND,
							ChatMsg.MSG_TYPE_PIC, photoModel.getOriginalPath());
				}
			}
			break;
		}
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// messages is ChatManager's shared chatMsgs list, not a copy. Clearing it here drops
		// whatever a previous chat screen left in it.
		messages = ChatManager.getInstance().chatMsgs;
		messages.clear();
		// instance is static, so the newest ChatActivity replaces any earlier one. onDestroy
		// clears it only if it still points at itself.
		instance = this;
		context = this;
		SocketManager.getInstance().addListener(this);
		photoModels = new ArrayList<PhotoModel>();

		pendingMessages = ChatManager.getInstance().msgHistory;

		// Saved state wins over the launching intent so the ids survive process recreation.
		Bundle bundle = savedInstanceState;
		if (bundle == null) {
			bundle = getIntent().getExtras();
		}
		if (bundle != null) {
			if (bundle.containsKey("user_id")) {
				userId = bundle.getInt("user_id", -1);
			}
			if (bundle.containsKey("group_id")) {
				groupId = bundle.getInt("group_id", 0);
			}
			if (bundle.containsKey("device_type")) {
				deviceType = bundle.getInt("device_type", 0);
			}
			// A "friend" extra overrides the user_id and group_id extras. In group mode the same
			// object is cast to ChatGroup, so it must be one.
			if (bundle.containsKey("friend")) {
				LogUtil.debug("ChatActivity", "containsKey friend");
				ChatFriend frend = (ChatFriend) bundle
						.getSerializable("friend");
				groupId = frend.getGrounpId();
				userId = frend.getUserId();
				if (groupId > 0 && deviceType == 0) {
					ChatManager.getInstance().currentGroup = (ChatGroup) bundle
							.getSerializable("friend");
				} else {
					ChatManager.getInstance().currentFriend = (ChatFriend) bundle
							.getSerializable("friend");
				}
			} else if (groupId > 0 && deviceType == 0) {
				ChatManager.getInstance().setCurrentGroup(groupId);
			} else {
				ChatManager.getInstance().setCurrentFriend(userId);
			}
			LogUtil.debug("ChatActivity", "mGroupId=" + groupId + ",mUserId="
					+ userId + ", mDeviceType" + deviceType);
			if (groupId > 0 && deviceType == 0) {
				if (ChatManager.getInstance().currentGroup == null) {
					ChatManager.getInstance().setCurrentGroup(groupId);
				}
				int journeyId = UserSession.getInstance().userId;
				ChatManager.getInstance().queryFriendState(journeyId, groupId);
				SocketSender.sendPairZero(journeyId, groupId);
				// Group chats allow 30 s of recording. Friends with device type 1 allow 10 s and
				// other friends 30 s. If no friend is found, maxRecordMs stays 0.
				maxRecordMs = longTimeout;
			} else {
				ChatFriend f = ChatManager.getInstance().currentFriend;
				if (f == null) {
					ChatManager.getInstance().setCurrentFriend(userId);
					f = ChatManager.getInstance().currentFriend;
				}
				if (f != null) {
					if (f.getDeviceType() == 1) {
						maxRecordMs = longPressTimeout;
					} else {
						maxRecordMs = longTimeout;
					}
				}
			}

			// 清零未读消息数
			if (groupId > 0 && deviceType == 0) {
				if (ChatManager.getInstance().currentGroup != null) {
					ChatManager.getInstance().currentGroup
							.setUnreadMsgCount(0);
				}
			} else {
				ChatManager.getInstance().currentFriend
						.setUnreadMsgCount(0);
			}
		}

		titleBar = super.setTitleBar();

		String title = "chat";
		if (groupId > 0 && deviceType == 0) {
			ChatGroup currentGroup = ChatManager.getInstance().currentGroup;
			if (currentGroup != null && currentGroup.getGroupType() == 0) {
				title = currentGroup.getShowName();
			}
		} else {
			ChatFriend currentFriend = ChatManager.getInstance().currentFriend;
			if (currentFriend != null) {
				title = currentFriend.getShowName();
			}
		}
		titleBar.setTitle(title);

		if (null == iconButton) {
			View btnMsgView = titleBar
					.addRightView(R.layout.layout_btn_icon);
			iconButton = (ImageButton) btnMsgView.findViewById(R.id.btn_icon);
		}
		if (groupId > 0 && deviceType == 0) {
			iconButton.setImageResource(R.drawable.icon_public_chat);
			ChatGroup chatGroup = ChatManager.getInstance().findGroupById(
					groupId);
			if (chatGroup == null) {
				iconButton.setVisibility(View.GONE);
			}
		} else {
			iconButton.setImageResource(R.drawable.icon_private_chat);
			ChatFriend chatFriend = ChatManager.getInstance().findFriendByUserId(
					userId);
			if (chatFriend == null) {
				iconButton.setVisibility(View.GONE);
			}
		}

		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		messageList = (DropdownListView) findViewById(R.id.chat_main);
		adapter = new MessageAdapter(ChatActivity.this, messages);
		messageList.setAdapter(adapter);
		messageList.setDivider(null);
		AEEJNIBridge.setAppContext(this);

		functionBar = findViewById(R.id.chat_function);
		speakingText = (TextView) findViewById(R.id.chat_speaking);
		inputBox = (EditText) findViewById(R.id.chat_edit_box);
		modeButton = (ImageButton) findViewById(R.id.model_btn);
		sendButton = (TextView) findViewById(R.id.send_btn);
		moreButton = (TextView) findViewById(R.id.more_btn);
		speakerChangeText = (TextView) findViewById(R.id.tv_speaker_change);
		expressButton = findViewById(R.id.chat_express);
		// With userId 0 and groupId 0 there is no peer, so the input bar is hidden.
		if (userId == 0 && groupId == 0) {
			functionBar.setVisibility(View.GONE);
		}

		messageList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					hideExpressionPanel();
					if (moreLayout != null
							&& moreLayout.getVisibility() == View.VISIBLE) {
						AnimationUtil popUpAnimationUtil = new AnimationUtil(
								getApplicationContext(),
								R.anim.translate_down);
						popUpAnimationUtil.setLinearInterpolator()
								.startAnimation(moreLayout);
						moreLayout.setVisibility(View.GONE);
					}
				}
				// Returning false lets the list still scroll and click after hiding the keyboard
				// and panels.
				return false;
			}
		});

		expressionPanel = findViewById(R.id.pop_expression);
		expressionPager = (ExpressionViewPager) findViewById(R.id.viewpager);
		expressionFragments = new ArrayList<BaseFragment>();
		ExpressionListFragment chatListFragment = new ExpressionListFragment();
		chatListFragment.listener = new ExpressionListFragment.OnExpressionSelectedListener() {
			@Override
			public final void onExpressionSelected(FaceItem face) {
				// Faces are sent only while the panel is visible, so a late tap after it closes is
				// ignored.
				if (expressionPanel.getVisibility() == View.VISIBLE) {
					sendMessage(ChatMsg.MSG_RECV_TYPE_SEND,
							ChatMsg.MSG_TYPE_TEXT, face.key);
				}
			}
		};
		View view = findViewById(R.id.express_collect);
		collectExpressionTab = (CheckableImageButton) view
				.findViewById(R.id.ib_select);
		collectExpressionTab
				.setImageResource(R.drawable.express_collect);
		expressionFragments.add(chatListFragment);
		view.setVisibility(View.GONE);

		view = findViewById(R.id.express_default);
		defaultExpressionTab = (CheckableImageButton) view
				.findViewById(R.id.ib_select);
		defaultExpressionTab
				.setImageResource(R.drawable.express_default);
		ExpressionPagerAdapter adapter = new ExpressionPagerAdapter(
				getSupportFragmentManager());
		expressionPager.setAdapter(adapter);

		recordNotice = findViewById(R.id.record_noctice);
		recordingView = findViewById(R.id.rl_recording);
		shortRecordView = findViewById(R.id.rl_short);
		cancelRecordView = findViewById(R.id.rl_rcd_cancel);
		recordText = (TextView) findViewById(R.id.tv_record_text);
		recordSmallIcon = (ImageView) findViewById(R.id.iv_rcd_icon);
		recordIcon = (ImageView) findViewById(R.id.iv_record_icon);
		volumeIcon = (ImageView) findViewById(R.id.iv_volume);

		recordNotice.setVisibility(View.GONE);

		modeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!voiceInputMode) {
					speakingText.setVisibility(View.GONE);
					if (TextUtils.isEmpty(inputBox.getEditableText().toString())) {
						sendButton.setVisibility(View.GONE);
						moreButton.setVisibility(View.VISIBLE);
					} else {
						sendButton.setVisibility(View.VISIBLE);
						moreButton.setVisibility(View.GONE);
					}
					findViewById(R.id.chat_edit_layout)
							.setVisibility(View.VISIBLE);
					modeButton
							.setImageResource(R.drawable.chat_btn_voice_model);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				} else {
					speakingText.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
					moreButton.setVisibility(View.VISIBLE);
					findViewById(R.id.chat_edit_layout).setVisibility(
							View.GONE);
					modeButton
							.setImageResource(R.drawable.chat_btn_text_model);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				hideExpressionPanel();
				if (moreLayout != null
						&& moreLayout.getVisibility() == View.VISIBLE) {
					AnimationUtil popUpAnimationUtil = new AnimationUtil(
							getApplicationContext(), R.anim.translate_down);
					popUpAnimationUtil.setLinearInterpolator().startAnimation(
							moreLayout);
					moreLayout.setVisibility(View.GONE);
				}
				voiceInputMode = !voiceInputMode;
			}
		});

		inputBox.addTextChangedListener(new LengthLimitWatcher(inputBox,
				new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						if (!TextUtils
								.isEmpty(inputBox.getText().toString())) {
							sendButton.setVisibility(View.VISIBLE);
							moreButton.setVisibility(View.GONE);
						} else {
							sendButton.setVisibility(View.GONE);
							moreButton.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				}, getResources()
						.getInteger(R.integer.chat_input_limit)));

		inputBox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideExpressionPanel();
				if (moreLayout != null
						&& moreLayout.getVisibility() == View.VISIBLE) {
					AnimationUtil popUpAnimationUtil = new AnimationUtil(
							getApplicationContext(), R.anim.translate_down);
					popUpAnimationUtil.setLinearInterpolator().startAnimation(
							moreLayout);
					moreLayout.setVisibility(View.GONE);
				}
			}
		});

		inputBox.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					hideExpressionPanel();
					if (moreLayout != null
							&& moreLayout.getVisibility() == View.VISIBLE) {
						AnimationUtil popUpAnimationUtil = new AnimationUtil(
								getApplicationContext(),
								R.anim.translate_down);
						popUpAnimationUtil.setLinearInterpolator()
								.startAnimation(moreLayout);
						moreLayout.setVisibility(View.GONE);
					}
				}
			}
		});

		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!TextUtils.isEmpty(inputBox.getText().toString())) {
					sendType = ChatMsg.MSG_RECV_TYPE_SEND;
					sendMessage(sendType, ChatMsg.MSG_TYPE_TEXT, inputBox.getText().toString());
				}
			}
		});

		moreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(inputBox.getWindowToken(), 0);
				if (moreLayout != null
						&& moreLayout.getVisibility() == View.VISIBLE) {
					moreLayout.setVisibility(View.GONE);
				} else {
					hideExpressionPanel();
					//发送图片
					moreLayout = (LinearLayout) findViewById(R.id.chat_more);
					moreLayout.setVisibility(View.VISIBLE);
					AnimationUtil popUpAnimationUtil = new AnimationUtil(
							getApplicationContext(), R.anim.translate_up_current);
					popUpAnimationUtil.setLinearInterpolator().startAnimation(
							moreLayout);
					// 使用发送图片
					moreLayout.findViewById(R.id.item_popupwindows_camera)
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									if (!isCameraAvailable()) {
										showToast(R.string.camera_limit_fail);
									} else {
										Intent cameraIntent = new Intent(
												MediaStore.ACTION_IMAGE_CAPTURE);
										String fileName = String
												.valueOf(System
														.currentTimeMillis());
										String picPathTem = null;
										if (groupId > 0 && deviceType == 0) {
											picPathTem = UriUtils.getChatDir(groupId, 0);
										} else {
											picPathTem = UriUtils.getChatDir(userId, 1);
										}

										UriUtils.createDir(picPathTem);
										File file = new File(picPathTem,
												fileName);
										Uri imageUri = Uri.fromFile(file);
										picPath = file.getPath();
										cameraIntent
												.putExtra(
														MediaStore.EXTRA_OUTPUT,
														imageUri);
										startActivityForResult(cameraIntent, 1);
									}
									moreLayout.setVisibility(View.GONE);
								}
							});
					moreLayout.findViewById(R.id.item_popupwindows_Photo)
							.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									CommonUtils.launchActivityForResult(
											ChatActivity.this,
											PhotoSelectorActivity.class, 2);
									moreLayout.setVisibility(View.GONE);
								}
							});
					ChatGroup chatGroup = ChatManager.getInstance()
							.findGroupById(groupId);
					if (chatGroup != null && chatGroup.getGroupType() == 0) {
						moreLayout.findViewById(R.id.ll_listen).setVisibility(
								View.GONE);
						/* 请求开启监听 */
						moreLayout.findViewById(R.id.item_listen)
								.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View arg0) {
										if (groupId > 0 && deviceType == 0) {
											ChatGroup chatGroup = ChatManager
													.getInstance().currentGroup;
											if (chatGroup != null
													&& chatGroup.getGroupType() == 0) {
												ChatFriend chatFriend = ChatManager
														.getInstance()
														.findFriendByHomeGroupId(
																groupId);
												if (chatFriend != null) {
													int iWatchId = chatFriend
															.getUserId();

													// 手表是否在线
													boolean isOnline = WatchManager
															.getInstance()
															.getWatchInfo(iWatchId)
															.isOnline();
													if (isOnline) {
														// 判断是否购买付费
														int payState = WatchManager
																.getInstance()
																.getWatchInfo(iWatchId)
																.getRenewflag();
														// payState 2 and an offline watch both return before
														// the panel is hidden, so it stays open after the
														// toast.
														if (payState == 2) {
															showToast(R.string.device_tiemout);
															return;
														} else {
															SocketSender
																	.sendCmd(
																			UserSession
																					.getInstance().userId,
																			iWatchId,
																			(short) 1);
														}
													} else {
														showToast(R.string.device_offline);
														return;
													}

												}
											}

										}
										moreLayout.setVisibility(View.GONE);
									}
								});
					} else {
						findViewById(R.id.ll_listen).setVisibility(View.GONE);
					}

					// 听筒模式
					moreLayout.findViewById(R.id.item_headphone_mode)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									if (ChatActivity.this.adapter.isVoicePlaying()) {
										setSpeakerMode(false);
									}
									UserSession.getInstance().audioMode = 3;
									showToast(R.string.change_receiver);
									moreLayout.setVisibility(View.GONE);
								}
							});
					moreLayout.findViewById(R.id.item_speaker_mode)
							.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View arg0) {
									if (ChatActivity.this.adapter.isVoicePlaying()) {
										setSpeakerMode(true);
									}
									UserSession.getInstance().audioMode = 0;
									showToast(R.string.change_speaker);
									moreLayout.setVisibility(View.GONE);
								}
							});

					// 手表不能使用发图片
					if (groupId <= 0) {
						ChatFriend f = ChatManager.getInstance().currentFriend;
						// Pictures are hidden for friend chats whose friend is unknown or has
						// device type 1.
						if (f == null || f.getDeviceType() == 1) {
							// 隐藏发图片
							moreLayout.findViewById(R.id.ll_camera)
									.setVisibility(View.GONE);
							moreLayout.findViewById(R.id.ll_photo)
									.setVisibility(View.GONE);
						}
					}
				}
			}
		});
		iconButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				// the detail is seen as the session user's (the chat's own user_id is -1 in a group)
				intent.putExtra("user_id", UserSession.getInstance().userId.intValue());
				intent.putExtra("group_id", groupId);
				intent.putExtra("device_type", deviceType);
				ChatGroup chatGroup = ChatManager.getInstance()
						.findGroupById(groupId);
				if (chatGroup != null) {
					LogUtil.debug("italk", "mChatBtn click endtime:"
							+ chatGroup.getEndTime());
				}
				// Groups of type 0 and device type 1 chats also pass the peer as watch_userid.
				if ((chatGroup != null && chatGroup.getGroupType() == 0)
						|| deviceType == 1) {
					intent.putExtra("watch_userid", userId);
					intent.setClass(ChatActivity.this,
							GroupDetailActivity.class);
				} else if (groupId > 0 && deviceType == 0) {
					intent.setClass(ChatActivity.this,
							GroupDetailActivity.class);
				} else {
					intent.setClass(ChatActivity.this,
							FriendDetailActivity.class);
				}
				startActivity(intent);
			}
		});

		expressButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (expressionPanel.getVisibility() == View.VISIBLE) {
					expressionPanel.setVisibility(View.GONE);
				} else if (expressionPanel.getVisibility() == View.GONE) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					AnimationUtil popUpAnimationUtil = new AnimationUtil(
							getApplicationContext(), R.anim.translate_up_current);
					popUpAnimationUtil.setLinearInterpolator().startAnimation(
							expressionPanel);
					expressionPanel.setVisibility(View.VISIBLE);
					if (moreLayout != null
							&& moreLayout.getVisibility() == View.VISIBLE) {
						AnimationUtil downAnimationUtil = new AnimationUtil(
								getApplicationContext(), R.anim.translate_down);
						downAnimationUtil.setLinearInterpolator()
								.startAnimation(moreLayout);
						moreLayout.setVisibility(View.GONE);
					}
				}
			}
		});
		
		// The initial load passes offset 0; later pages pass messages.size() as the offset. The
		// two results are told apart by what 0 and what 1.
		messageList.setOnRefreshListenerHead(this);
		showProgressDialog();
		new Thread() {
			@Override
			public void run() {
				super.run();
				List<ChatMsg> res = ChatManager.getInstance()
						.loadChatHistory(userId, groupId, 0);
				Message msg = new Message();
				msg.what = 0;
				msg.obj = res;
				dataHandler.sendMessage(msg);
			}
		}.start();

		//距离感应器
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE); 
		setSpeakerMode(true);
		
		/* 注册接收重联广播 */
		IntentFilter reConnectBufferFilter = new IntentFilter(
				"MSG_RECONNECT_BUF");
		reConnectBufferFilter
				.addAction("MSG_RECONNECT_BUF_OVER");
		// Registered here and unregistered in onDestroy. The headset receiver and sensor listener
		// pair onResume with onPause instead. Moving one side alone makes unregisterReceiver throw
		// IllegalArgumentException.
		registerReceiver(reconnectReceiver, reConnectBufferFilter);
		checkSelfPermission();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SocketManager.getInstance().removeListener(this);
		if (groupId > 0 && deviceType == 0) {
			ChatManager.getInstance().updateMemberFlag(-1, groupId, 0);
		} else {
			ChatManager.getInstance().updateMemberFlag(userId, 0, 0);
		}

		// A newer ChatActivity may already own instance and the current friend or group. Only the
		// owner clears them.
		if (instance != null && instance == this) {
			ChatManager.getInstance().currentFriend = null;
			ChatManager.getInstance().currentGroup = null;
			instance = null;
		}

		// The speaker is restored so the earpiece routing chosen by the proximity sensor does not
		// outlast the screen.
		setSpeakerMode(true);
		groupId = 0;
		userId = -1;
		photoModels = null;
		unregisterReceiver(reconnectReceiver);
		AEEJNIBridge.onActivityDestroy();
		AEEJNIBridge.stopAllRealSound();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only the first key-down of a headset hook press starts recording. Key repeats, a running
		// recording, and reconnect sync are ignored.
		if (!reconnecting && KeyEvent.KEYCODE_HEADSETHOOK == keyCode
				&& event.getRepeatCount() == 0 && !recording) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.requestAudioFocus(null,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

			long date = System.currentTimeMillis();
			recording = true;

			String dir = null;
			if (groupId > 0 && deviceType == 0) {
				dir = UriUtils.getChatDir(groupId, 0);
			} else {
				dir = UriUtils.getChatDir(userId, 1);
			}
			dir = dir + "/voice";

			String fileName = String.valueOf(date) + ".amr";
			recordFilePath = dir + "/" + fileName;
			recordElapsedMs = 0;

			AEEJNIBridge.stopAllRealSound();
			// i[modeOne] is i[1], so startRecord always receives 2. The file goes to <chat
			// dir>/voice/<current millis>.amr.
			int[] i = { modeOne, 2 };
			boolean status = AEEJNIBridge.startRecord(i[modeOne], dir,
					fileName);

			if (status) {
				speakingText.setPressed(true);
				stopPlayback();
				audioManager.requestAudioFocus(null,
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
				speakingText.setText(R.string.release_over);
				showRecordView(modeFour); // 输入音频
				recordHandler
						.postDelayed(recordTimer, 300);
			} else {
				AEEJNIBridge.stopRecord();
				recording = false;
				showToast(R.string.open_record);
			}

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (!reconnecting && KeyEvent.KEYCODE_HEADSETHOOK == keyCode) {
			if (recording) {
				recordFilePath = AEEJNIBridge.stopRecord();
				audioManager.abandonAudioFocus(null);
				LogUtil.debug("italk", "mRecdFileName:" + recordFilePath);
				// stopRecord returning null means nothing was recorded; nothing is sent and the UI
				// is left to the key-up default.
				if (recordFilePath == null) {
					return super.onKeyUp(keyCode, event);
				}
				// 判断文件是否过小
				long actualSize = FileUtil.getFileSize(recordFilePath);
				// An empty file shows the "too short" view for 500 ms through recordStopper and is
				// deleted instead of sent.
				if (actualSize <= 0) {
					showRecordView(modeNone);
					recordHandler.postDelayed(recordStopper,
							500);
					if (recordFilePath != null) {
						File file = new File(recordFilePath);
						if (file.exists()) {
							file.delete();
						}
					}
					return super.onKeyUp(keyCode, event);
				}

				stopRecordUi();
				sendMessage(ChatMsg.MSG_RECV_TYPE_SEND, ChatMsg.MSG_TYPE_VOICE, recordFilePath);
			} else {
				// Releasing the hook without an active recording still runs the cancel path, which
				// resets the record UI.
				cancelRecording();
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		// stopRecordUi runs first to stop the timer. cancelRecording then stops the recorder and
		// deletes the partial file, so a paused recording is never sent.
		if (recording) {
			stopRecordUi();
			cancelRecording();
		}
		if (adapter != null) {
			adapter.stopVoice();
		}
		// Paired with the registrations in onResume; both must stay in step.
		sensorManager.unregisterListener(this);
		unregisterReceiver(headsetReceiver);
		super.onPause();
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
		switch (message.code) {
		case 0:
			if (message.opName.equals("italk.rsp_group_msg")) {
				ITalkNetBaseStruct.MessageInfo msg = (ITalkNetBaseStruct.MessageInfo) message;
				// Only events for the open group are handled. Branches that end in break skip
				// appending msg.chatMsg; the others fall through and append it.
				if (groupId == msg.fromId) {
					int journeyId = UserSession.getInstance().userId;
					ChatGroup gp = ChatManager.getInstance().currentGroup;
					if (msg.flag == 8) {
						// 对讲组已到期
						com.a.a.ChoiceDialog dialog = new com.a.a.ChoiceDialog(getResources().getString(R.string.alert_title), "对讲组已到期", null, new String[]{"确定"}, null, this.context, com.a.a.ChoiceDialog.Style.ALERT, new OnChoiceListener() {

							@Override
							public void onChoice(final int action) {
								if (action == 0) {
									finish();
								}
							}
						});
						if (!dialog.isShowing())
							dialog.show();
						break;
					} else if (msg.flag == 2) {
						// When msgId is our own user id we were removed. Otherwise another member
						// left, so the count and member list shrink.
						if (msg.msgId == journeyId) {
							iconButton.setVisibility(View.GONE);
							showToast("你被踢出了该群");
							com.a.a.ChoiceDialog dialog = new com.a.a.ChoiceDialog(getResources().getString(R.string.alert_title), "你被踢出了该群", null, new String[]{"确定"}, null, this.context, com.a.a.ChoiceDialog.Style.ALERT, new OnChoiceListener() {

								@Override
								public void onChoice(final int action) {
									if (action == 0) {
										finish();
									}
								}
							});
							if (!dialog.isShowing())
								dialog.show();
							break;
						}else{
							memberCount--;
							gp.removeMember(msg.msgId);
						}
					} else if (msg.flag == 3) {
						titleBar.setTitle(msg.fromName);
					} else if (msg.flag == 1) {
						memberCount++;
					} else if (msg.flag == 9) {
						// 对讲组已经被解散.群主端没有提示
						if (UserSession.getInstance().userId.intValue() != msg.msgType) {
							com.a.a.ChoiceDialog dialog = new com.a.a.ChoiceDialog(getResources().getString(R.string.alert_title), "对讲组已经解散了！", null, new String[]{"确定"}, null, this.context, com.a.a.ChoiceDialog.Style.ALERT, new OnChoiceListener() {

								@Override
								public void onChoice(final int action) {
									if (action == 0) {
										finish();
									}
								}
							});
							if (!dialog.isShowing())
								dialog.show();
						}
						break;
					}
					// Member joins and renames also reach the list as system messages.
					messages.add(msg.chatMsg);
					adapter.notifyDataSetChanged();
					messageList.setSelection(messages.size() - 1);
				}
			}
			if (message.opName.equals("italk.rsp_groupmember")) {
				ITalkNetBaseStruct.GroupMemberListRsp rsp = (ITalkNetBaseStruct.GroupMemberListRsp) message;
				if (rsp.result == 1) {
					// pageIndex carries the group id this member list belongs to.
					if (rsp.pageIndex == groupId) {
						ChatGroup oldGp = ChatManager.getInstance().currentGroup;
						ChatManager.getInstance().setCurrentGroup(groupId);
						// setCurrentGroup can leave currentGroup null; the previous group is kept
						// so the title and later lookups still work.
						if (ChatManager.getInstance().currentGroup == null) {
							ChatManager.getInstance().currentGroup = oldGp;
						}
						memberCount = rsp.memberCount;
						updateTitle();
					}
				} else if (rsp.result == 0) {
					ChatGroup gp = ChatManager.getInstance().currentGroup;
					if (gp != null) {
						int count = gp.getMemberCount();
						// A failed member query on a group with no cached members asks the server
						// again.
						if (count == 0) {// 更新群成员
							int journeyId = UserSession.getInstance().userId.intValue();
							SocketSender.sendPairZero(journeyId,
									groupId);
						}
					}
				}
			}
			if (message.opName.equals("italk.rsp_messagelist")) {
				ITalkNetBaseStruct.SyncDataRsp rsp = (ITalkNetBaseStruct.SyncDataRsp) message;
				List<ITalkNetBaseStruct.ChatMsgHolder> lists = rsp.chats;
				for (ITalkNetBaseStruct.ChatMsgHolder holder : lists) {
					long fromId = holder.msg.getGrounpId();
					if (fromId <= 0) {
						if (holder.msg.getUserId() != userId) {
							continue;
						}
					} else {
						if (groupId != fromId) {
							continue;
						}
					}
					if (groupId > 0 && deviceType == 0) {
						ChatManager chatManager = ChatManager.getInstance();
						Log.i("ChatDbOperationManager", "" + groupId);
						chatManager.currentGroup.setUnreadMsgCount(0);
					} else {
						ChatManager.getInstance().currentFriend.setUnreadMsgCount(0);
					}
					messages.add(holder.msg);
					adapter.notifyDataSetChanged();
					messageList.setSelection(messages.size() - 1);
				}
			}
			break;
		case 2: {
			ITalkNetBaseStruct.SendMsgRsp rsp = (ITalkNetBaseStruct.SendMsgRsp) message;
			// Result 0 re-arms the offline notice. A failure with result 4012 toasts once until a
			// later success.
			if (rsp.result == 0) {
				friendOnline = true;
			} else {
				if (rsp.result == 4012) {
					if (friendOnline) {
						showToast(R.string.friend_out_line);
						friendOnline = false;
					}
				}
			}
			adapter.notifyDataSetChanged();
			break;
		}
		case 3: {
			ITalkNetBaseStruct.ChatMsgHolder holder = (ITalkNetBaseStruct.ChatMsgHolder) message;
			long fromId = holder.msg.getGrounpId();
			// Incoming messages are kept only for this screen. Group id 0 or below means a friend
			// message matched by userId; otherwise the group id must match.
			if (fromId <= 0) {
				if (holder.msg.getUserId() != userId) {
					break;
				}
			} else {
				if (groupId != fromId) {
					break;
				}
			}
			if (holder.msg.getMsgType() == ChatMsg.MSG_TYPE_PIC) {
				PhotoModel model = new PhotoModel(holder.msg.getData());
				int picMsgCountTem = picMsgCount + 1;
				picMsgCount = picMsgCountTem;
				model.setPicIndex(picMsgCountTem);
				holder.msg.setPicMsgIndex(picMsgCountTem);
				photoModels.add(model);
			}
			if (groupId > 0 && deviceType == 0) {
				ChatManager chatManager = ChatManager.getInstance();
				Log.i("ChatDbOperationManager", "" + groupId);
				chatManager.currentGroup.setUnreadMsgCount(0);
			} else {
				ChatManager.getInstance().currentFriend.setUnreadMsgCount(0);
			}
			messages.add(holder.msg);
			adapter.notifyDataSetChanged();
			messageList.setSelection(messages.size() - 1);
			// Incoming voice auto-plays only when it is not a monitor message, nothing is being
			// recorded, and the player is idle.
			if (!holder.msg.isMonitor() && !AEEJNIBridge.isRecording()
					&& (adapter.voicePlayer == null || !adapter.voicePlayer.player.isPlaying())) {
				ImageView voiceIcon = adapter.findImageView(holder.msg);
				adapter.playVoice(holder.msg, voiceIcon);
			}
			break;
		}
		case 15: {
			ITalkNetBaseStruct.ContactInfo rspInfo = (ITalkNetBaseStruct.ContactInfo) message;
			if (rspInfo != null) {
				// The listen-failure toast is shown only for userId 1 with type 16.
				if (rspInfo.userId == 1) {
					// 开启监听失败
					if (rspInfo.type != 1) {
						if (rspInfo.type == 16) {
							showToast(R.string.device_lisenter_fail);
						}
					}
				}
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		LogUtil.debug("italk", "onTouchEvent getAction:" + event.getAction());
		if (!reconnecting) {
			int[] txtPosition = {  0, 0 };
			speakingText.getLocationInWindow(txtPosition);
			int txtPositionWithHeight = speakingText.getWidth();
			int txtPositionHeight = speakingText.getHeight();
			// top holds the window y and bottom the window x of speakingText. Its width and height
			// bound the hit box used by every branch below.
			int top = txtPosition[1];
			int bottom = txtPosition[0];
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// 允许按住说话
				if (event.getY() > top && event.getX() > bottom
						&& event.getX() < bottom + txtPositionWithHeight
						&& event.getY() < top + txtPositionHeight) {
					AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					audioManager.requestAudioFocus(null,
							AudioManager.STREAM_MUSIC,
							AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

					long date = System.currentTimeMillis();
					recording = true;
					lastTouchY = event.getY();
					String dir = null;
					if (groupId > 0 && deviceType == 0) {
						dir = UriUtils.getChatDir(groupId, 0);
					} else {
						dir = UriUtils.getChatDir(userId, 1);
					}
					dir = dir + "/voice";
					
					String fileName = String.valueOf(date) + ".amr";
					recordFilePath = dir + "/" + fileName;
					recordElapsedMs = 0;
					AEEJNIBridge.stopAllRealSound();

					int[] i = { modeOne, 2 };
					boolean status = AEEJNIBridge.startRecord(i[modeOne], dir,
							fileName);

					if (status) {
						speakingText.setPressed(true);
						stopPlayback();
						audioManager.requestAudioFocus(null,
								AudioManager.STREAM_MUSIC,
								AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
						speakingText.setText(R.string.release_over);

						showRecordView(modeTwo); // 输入音频

						recordHandler
								.postDelayed(recordTimer, 300);
					} else {
						AEEJNIBridge.stopRecord();
						recording = false;
						showToast(R.string.open_record);
					}

				}
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (recording) {
					// Cancel is armed when the finger moves upward above the button or leaves its
					// box sideways or downward. Moving back inside shows "continue" again.
					// lastTouchY tracks direction.
					if ((event.getY() < lastTouchY && event.getY() < top)
							|| event.getX() < bottom
							|| event.getY() > top + txtPositionHeight
							|| event.getX() > bottom + txtPositionWithHeight) {
						speakingText.setText(R.string.record_cancel);
						showRecordView(modeOne); // 取消发送
					} else if (event.getY() > top
							&& event.getX() > bottom
							&& event.getX() < bottom + txtPositionWithHeight
							&& event.getY() < top + txtPositionHeight) {
						speakingText.setText(R.string.release_over);
						showRecordView(modeTwo); // 继续发送
					}
					lastTouchY = event.getY();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// Release inside the button sends; release anywhere else cancels and deletes the
				// file.
				if (recording) {
					if (event.getY() > top && event.getX() > bottom
							&& event.getX() < bottom + txtPositionWithHeight
							&& event.getY() < top + txtPositionHeight) {
						recordFilePath = AEEJNIBridge.stopRecord();
						audioManager.abandonAudioFocus(null);
						LogUtil.debug("italk", "mRecdFileName:" + recordFilePath);
						if (recordFilePath == null) {
							return super.onTouchEvent(event);
						}
						// 判断文件是否过小
						long actualSize = FileUtil.getFileSize(recordFilePath);
						if (actualSize <= 0) {
							showRecordView(modeNone);
							recordHandler.postDelayed(recordStopper,500);
							if (recordFilePath != null) {
								File file = new File(recordFilePath);
								if (file.exists()) {
									file.delete();
								}
							}
							return super.onTouchEvent(event);
						}
						stopRecordUi();
						sendMessage(ChatMsg.MSG_RECV_TYPE_SEND,ChatMsg.MSG_TYPE_VOICE, recordFilePath);
					} else {
						cancelRecording();
					}
				}
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				cancelRecording();
			}
		}

		return super.onTouchEvent(event);
	}

	/**
	 * 恢复activity被回收前保存的数据
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		if (state != null) {
			ChatManager chatManager = ChatManager.getInstance();
			// Mirrors onSaveInstanceState. getString with a default needs API 12, hence the
			// TargetApi annotation.
			userId = state.getInt("user_id");
			groupId = state.getInt("group_id");
			deviceType = state.getInt("device_type");
			// picPath must survive recreation because the camera result (request 1) reads it after
			// the app may have been killed.
			picPath = state.getString("pic_path", null);
			if (groupId > 0 && deviceType == 0) {
				ChatGroup chatGroup = chatManager.findGroupById(groupId);
				if (chatGroup == null) {
					// "friend" was saved only when the group or friend was missing from
					// ChatManager's lists, so it is restored under the same condition.
					chatManager.currentGroup = (ChatGroup) state
							.getSerializable("friend");
				}
			} else {
				ChatFriend chatFriend = chatManager.findFriendByUserId(userId);
				if (chatFriend == null) {
					chatManager.currentFriend = (ChatFriend) state
							.getSerializable("friend");
				}
			}
		}
	}

	@Override
	protected void onResume() {
		/* 注册 */
		sensorManager.registerListener(this, proximitySensor,SensorManager.SENSOR_DELAY_NORMAL);
		// ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
		// state immediately on every resume.
		registerReceiver(headsetReceiver,new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		super.onResume();
	}

	/**
	 * 当系统回收activity时，会回调此方法，暂存数据
	 */
	@Override
	protected void onSaveInstanceState(Bundle state) {
		state.putInt("user_id", userId);
		state.putInt("group_id", groupId);
		state.putInt("device_type", deviceType);
		if (picPath != null) {
			state.putString("pic_path", picPath);
		}
		ChatManager chatManager = ChatManager.getInstance();
		if (groupId > 0 && deviceType == 0) {
			ChatGroup chatGroup = chatManager.findGroupById(groupId);
			if (chatGroup == null) {
				state.putSerializable("friend",
						chatManager.currentGroup);
			}
		} else {
			ChatFriend chatFriend = chatManager.findFriendByUserId(userId);
			if (chatFriend == null) {
				state.putSerializable("friend",
						chatManager.currentFriend);
			}
		}
		super.onSaveInstanceState(state);
	}

	@Override
	public void onSensorChanged(SensorEvent arg0) {
		if (UserSession.getInstance().audioMode != 3) {
			sensorValue = arg0.values[0];
			// Proximity readings at or beyond the maximum range mean nothing is near, so audio
			// goes to the speaker. audioMode 3 is what the receiver option sets, and it makes the
			// sensor ignored.
			if (sensorValue >= proximitySensor.getMaximumRange()) {
				if (!speakerOn && adapter.isVoicePlaying()) {
						if (proximityHandler == null) {
							proximityHandler = new Handler();
						}
						if (proximityRunnable == null) {
							proximityRunnable = new Runnable() {

								@Override
								public void run() {
									speakerChangeText.setVisibility(View.GONE);
								}
							};
						}
						// When playback moves from earpiece to speaker, speakerChangeText is shown
						// for 3 s.
						proximityHandler.postDelayed(proximityRunnable, 3000);
						speakerChangeText.setVisibility(View.VISIBLE);
				}
				setSpeakerMode(true);
			} else {
				// Moving to the earpiece mid-playback restarts the clip from 0 so the start is not
				// missed.
				if (speakerOn) {
					if (adapter.voicePlayer != null
							&& adapter.voicePlayer.player.isPlaying()) {
						adapter.voicePlayer.player.seekTo(0);
					}
				}
				setSpeakerMode(false);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if (groupId > 0 && deviceType == 0) {
			ChatManager.getInstance().updateMemberFlag(-1, groupId, 0);
		}
		updateTitle();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	private float lastTouchY;
	private BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("MSG_RECONNECT_BUF".equals(intent.getAction())) {
				if (intent != null) {// 接收到同步广播
					int code = intent.getIntExtra("code", 0);
					LogUtil.debug("italk", "mReviceBufBroadcastReceiver code:"+ code);
					// Codes 1 and 2 start offline-history sync, which locks recording input and
					// cancels any recording in progress. Code 3 unlocks it.
					if (code == 1 || code == 2) {
						showRecordView(modeThree);
						reconnecting = true;
						if (recording) {// 正在录音，取消录音
							cancelRecording();
						}
					}
					// Code 3 ends the sync without waiting for the end-of-sync broadcast.
					if (code == 3) {
						ChatActivity.this.hideReconnectNotice();
					}
				}
			}
			
			if ("MSG_RECONNECT_BUF_OVER".equals(intent.getAction())) {
				if (intent != null) {// 接收到同步广播
					int streamId = intent.getIntExtra("streamId", 0);
					// The end-of-sync broadcast unlocks input only when its streamId matches this
					// screen's streamId.
					if (ChatActivity.this.streamId == streamId) {
						ChatActivity.this.hideReconnectNotice();
					}
				}
			}
		}
	};
	
	int streamId = 0;
	
	/**
	 * Pager with one page per expression fragment. getCount is 0 until expressionFragments exists.
	 */
	public final class ExpressionPagerAdapter extends FragmentPagerAdapter {

		public ExpressionPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return expressionFragments == null ? 0 : expressionFragments.size();
		}

		@Override
		public Fragment getItem(int arg0) {
			return (Fragment) expressionFragments.get(arg0);
		}
	}
	
	int unusedCounterA = 0;
	int unusedCounterB = 0;
	
	private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Unplugging (state not 1) while recording stops and sends the clip as a key-up would.
			// Nothing happens during reconnect sync.
			if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getIntExtra("state", 0);
				if (state != 1) {
					if (reconnecting) {
						return;
					}
						// 如果正在录音，释放录音
						if (recording) {
							recordFilePath = AEEJNIBridge.stopRecord();
							audioManager.abandonAudioFocus(null);
							LogUtil.debug("italk", "mRecdFileName:" + recordFilePath);
							if (recordFilePath == null) {
								return;
							}
							// 判断文件是否过小
							long actualSize = FileUtil.getFileSize(recordFilePath);
							if (actualSize <= 0) {
								showRecordView(modeNone);
								recordHandler.postDelayed(recordStopper,500);
								if (recordFilePath != null) {
									File file = new File(recordFilePath);
									if (file.exists()) {
										file.delete();
									}
								}
								return;
							}
							stopRecordUi();
							sendMessage(ChatMsg.MSG_RECV_TYPE_SEND,ChatMsg.MSG_TYPE_VOICE, recordFilePath);
						} else {
							cancelRecording();
						}

				}
			}
		}
	};
}
