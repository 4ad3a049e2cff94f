/*
 * Turns socket broadcasts into app state. onReceive reacts to connection events by reconnecting or
 * giving up, and may swap the intent's "message" extra for a synthetic status message before it
 * queues the BaseMessage found there. PacketQueueRunner drains that queue on the Handler. It
 * routes each packet by code, and by opName for code 0, to handlers that update ChatManager,
 * WatchManager, the cache database and notifications, then hands the packet to every SocketManager
 * listener. Contact lists take one more hop, FriendListUpdater then ReceiverDispatcher.
 * Reconnection is bounded by reconnectCount for immediate attempts and retryCount for timed ones.
 */
package com.evletix.italk.socket;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.FWApplication;
import com.evletix.italk.activity.BaseActivity;
import com.evletix.italk.activity.ChatActivity;
import com.evletix.italk.activity.LoginActivity;
import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.data.RailData;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.util.ActivityTracker;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.ContactCache;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.socket.ITalkNetBaseStruct.BaseMessage;
import com.evletix.italk.socket.ITalkNetBaseStruct.ChatMsgHolder;
import com.evletix.italk.socket.ITalkNetBaseStruct.ContactInfo;
import com.evletix.italk.socket.ITalkNetBaseStruct.ContactsRsp;
import com.evletix.italk.socket.ITalkNetBaseStruct.DeviceAliasInfo;
import com.evletix.italk.socket.ITalkNetBaseStruct.DeviceExitGroupRsp;
import com.evletix.italk.socket.ITalkNetBaseStruct.DeviceFenceListRsp;
import com.evletix.italk.socket.ITalkNetBaseStruct.DeviceRenewInfo;
import com.evletix.italk.socket.ITalkNetBaseStruct.FriendInfoItem;
import com.evletix.italk.socket.ITalkNetBaseStruct.FriendNoteInfo;
import com.evletix.italk.socket.ITalkNetBaseStruct.FriendVerifyInfo;
import com.evletix.italk.socket.ITalkNetBaseStruct.GetPowerRsp;
import com.evletix.italk.socket.ITalkNetBaseStruct.GroupMemberListRsp;
import com.evletix.italk.socket.ITalkNetBaseStruct.MemberNoteInfo;
import com.evletix.italk.socket.ITalkNetBaseStruct.MessageInfo;
import com.evletix.italk.socket.ITalkNetBaseStruct.NoDisturbSetInfo;
import com.evletix.italk.socket.ITalkNetBaseStruct.OnlineFlagRsp;
import com.evletix.italk.socket.ITalkNetBaseStruct.PresenceInfo;
import com.evletix.italk.socket.ITalkNetBaseStruct.RailOperRsp;
import com.evletix.italk.socket.ITalkNetBaseStruct.SendMsgRsp;
import com.evletix.italk.socket.ITalkNetBaseStruct.SyncDataRsp;
import com.evletix.italk.socket.ITalkNetBaseStruct.UserDetailInfo;
import com.evletix.italk.socket.ITalkNetBaseStruct.UserInfo;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.ChatMsg;
import com.evletix.italk.talk.FriendVerification;
import com.evletix.italk.talk.FriendVerificationComparator;
import com.evletix.italk.view.RoundImageView;
import com.elnolin.italk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the reconnect counters, the packet queue and the single reconnect Timer, so one registered
 * instance must receive all socket broadcasts for the counters and queue to stay consistent.
 */
public class SocketMessageReceiver extends BroadcastReceiver {

	/**
	 * The SocketManager singleton supplies the listener list that every processed packet is passed
	 * to; FriendListUpdater also uses it as its lock.
	 */
	private SocketManager receiverRegistry = SocketManager.getInstance();
	/**
	 * Budget of immediate reconnect attempts: handleReconnect decrements it per attempt and
	 * switches to timed retries at 0; CONNECT_SUCCESS, a successful presence reply and each
	 * ReconnectTask set it back to 10.
	 */
	public int reconnectCount = 10;
	/**
	 * FIFO of packets waiting for PacketQueueRunner; onReceive appends at the end and the runner
	 * always takes index 0.
	 */
	private ArrayList<BaseMessage> pendingPackets = new ArrayList<BaseMessage>();
	/**
	 * Created with the Looper of the thread that constructs the receiver, so every posted runnable
	 * runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * One shared runner; posting it several times is harmless because a run that finds the queue
	 * empty does nothing.
	 */
	private PacketQueueRunner packetRunner = new PacketQueueRunner();
	/**
	 * Budget of timed retries; only ReconnectTask decrements it and only CONNECT_SUCCESS restores
	 * it to 10.
	 */
	private int retryCount = 10;
	/**
	 * Single shared instance, so when it runs it notifies listeners with whatever response was
	 * stored in it last.
	 */
	private ReceiverDispatcher dispatchRunner = new ReceiverDispatcher();
	private ArrayList<Object> pendingObjects = new ArrayList<Object>();
	/**
	 * At most one timed retry is pending: every schedule first cancels the previous Timer, and a
	 * successful connect or an immediate reconnect cancels it too.
	 */
	private Timer reconnectTimer;

	/**
	 * Only closes the dialog when the activity in front is a BaseActivity; otherwise nothing
	 * happens.
	 */
	private static void dismissNetDialog() {
		ActivityTracker.getInstance();
		Activity activity = ActivityTracker.getCurrentActivity();
		if (activity != null && activity instanceof BaseActivity) {
			((BaseActivity) activity).dismissNetConnectDialog();
		}
	}

	/**
	 * Starts one reconnect attempt, schedules a retry in 30 seconds, or gives up, depending on the
	 * two counters. Example: reconnectCount 10 allows ten attempts (10 to 0); at 0 a timer fires
	 * after 30 s, and each timer run allows another batch; once retryCount also reaches 0, the
	 * next exhaustion resets the connection and attaches a networkerror message.
	 */
	private void handleReconnect(Intent intent) {
		// Nothing happens unless ConnectionState reports connected.
		if (ConnectionState.getInstance().connected) {
			ActivityTracker.getInstance();
			Activity activity = ActivityTracker.getCurrentActivity();
			if (activity != null && activity instanceof BaseActivity) {
				// No reconnect is attempted while the login screen is in front.
				if (activity != null && activity instanceof LoginActivity) {
					return;
				}
				// The counter limits apply only when a BaseActivity is in front; with any other
				// activity, or none, the code goes straight to the reconnect below.
				if (reconnectCount <= 0) {
					// immediate retries used up: try again later while timed retries remain
					if (retryCount > 0) {
						// A Timer cannot be rescheduled after cancel, so the old one is dropped
						// and a fresh Timer is created.
						if (reconnectTimer != null) {
							reconnectTimer.cancel();
							reconnectTimer = null;
						}
						reconnectTimer = new Timer();
						reconnectTimer.schedule(new ReconnectTask(), 30 * 1000);
						LogUtil.log("italk", "===timerReconnect=== Count:" + retryCount);
						return;
					} else {
						// Giving up: the dialog closes, the connection is marked closed, and
						// listeners receive a networkerror message through the queue.
						dismissNetDialog();
						resetConnection();
						putNetworkError(intent);
						return;
					}
				}
			}
			// The reconnect needs an existing connection object; when it is null the intent keeps
			// its original extras.
			if (SocketConnection.connection != null) {
				if (reconnectTimer != null) {
					reconnectTimer.cancel();
					reconnectTimer = null;
				}
				BaseMessage base = new BaseMessage();
				Bundle bundle = new Bundle();
				// Replaces the intent's "message" extra so onReceive queues this status message
				// for the listeners instead of the original one.
				base.opName = "networkreconnexteding";
				base.code = 0;
				bundle.putSerializable("message", base);
				intent.putExtra("message", bundle);
				Context appContext = FWApplication.getAppContext();
				// closed is cleared before disconnect so the DISCONNECT or CAUGHT_EXCEPTION
				// broadcasts of this attempt are not ignored by onReceive.
				SocketConnection.getInstance(appContext).closed = false;
				SocketConnection.getInstance(appContext).disconnect();
				SocketConnection.getInstance(appContext).connect();
				// The user stays logged out until a presence reply with userId 1 sets the flag
				// back to true.
				AppConfig.setLoggedIn(false);
				reconnectCount--;
				LogUtil.log("italk", "===reConnect=== Count:" + reconnectCount);
			}
		}
	}

	/**
	 * Handles connection events first, then queues whatever BaseMessage the intent carries under
	 * "message", including a synthetic one stored by the branches below.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

		// Every branch dereferences the static connection, so without one the broadcast is
		// dropped, and its message is never queued.
		if (SocketConnection.connection == null)
			return;
		ConnectionState mConnectionState = ConnectionState.getInstance();
		// A successful connect sends a heartbeat, clears closed, restores both retry budgets and
		// cancels any pending timed retry.
		if (intent.getAction().equals("CONNECT_SUCCESS")) {
			SocketSender.sendHeartbeat();
			SocketConnection.connection.closed = false;

			BaseMessage base = new BaseMessage();
			Bundle bundle = new Bundle();
			// Listeners learn of the reconnect through this synthetic code 0 message, which
			// replaces any "message" extra the intent had.
			base.opName = "networkreconnexted";
			base.code = 0;
			bundle.putSerializable("message", base);
			intent.putExtra("message", bundle);

			reconnectCount = 10;
			retryCount = 10;

			if (reconnectTimer != null) {
				reconnectTimer.cancel();
				reconnectTimer = null;
			}
		} else if (intent.getAction().equals("CAUGHT_EXCEPTION")) {
			// A closed connection was shut down on purpose (relogin or give-up), so its exceptions
			// and disconnects do not trigger reconnection.
			if (!SocketConnection.connection.closed) {
				mConnectionState.reset();
				handleReconnect(intent);
				LogUtil.log("italk", "==SocketMessageReceiver reConnect==" + intent.getAction());
			}
		} else if (intent.getAction().equals("DISCONNECT")) {
			if (!SocketConnection.connection.closed) {
				mConnectionState.reset();
				handleReconnect(intent);
				LogUtil.log("italk", "==SocketMessageReceiver reConnect===" + intent.getAction());
			}
		} else if (intent.getAction().equals("SEND_SUCCESS")) {
		} else if (intent.getAction().equals("CONNECT_FAIL")) {
			// Unlike DISCONNECT and CAUGHT_EXCEPTION, a failed connect and an explicit
			// MSG_RECONNECT retry even when closed is set.
			mConnectionState.reset();
			handleReconnect(intent);
			LogUtil.log("italk", "==SocketMessageReceiver reConnect===" + intent.getAction());
		} else if (intent.getAction().equals("MSG_RECONNECT")) {
			mConnectionState.reset();
			handleReconnect(intent);
			LogUtil.log("italk", "==SocketMessageReceiver reConnect===" + intent.getAction());
		} else if (intent.getAction().equals("networkerror")) {
			// Gives up at once, without the retry counters, and forwards a networkerror message.
			dismissNetDialog();
			resetConnection();
			putNetworkError(intent);
		}

		// Intents without a "message" bundle are ignored here; a bundle with a null entry is only
		// logged.
		Bundle bundle = intent.getBundleExtra("message");
		if (bundle != null) {
			BaseMessage msg = (BaseMessage) bundle.getSerializable("message");
			if (msg != null) {
				pendingPackets.add(msg);
				// Processing is deferred to the handler so packets run one at a time in arrival
				// order.
				handler.post(packetRunner);
			} else
				LogUtil.log("italk", "SocketMessageReceiver OnRevice pkg null ");
		}

	}

	/**
	 * Merges a contacts response into ChatManager under the receiverRegistry lock, then hands it
	 * to ReceiverDispatcher.
	 */
	public final class FriendListUpdater implements Runnable {
		public ContactsRsp response;

		@Override
		public final void run() {
			synchronized (receiverRegistry) {

				LogUtil.log("italk", "handlerFriendsRunnable friend size=" + response.friends.size()
						+ " groups=" + response.groups.size());
				ChatManager mChatManager = ChatManager.getInstance();
				List<ChatFriend> friends = response.friends;
				List<ChatGroup> groups = response.groups;
				int version = response.version;
				int userId = UserSession.getInstance().userId;
				// The stored address version decides whether groups are written to the database;
				// presence login sets it to 0, which forces a write on the next response.
				int lodversion = mChatManager.dbManager.getAddressVersion(userId);
				LogUtil.log("italk", "updateAppFriendList version=" + version + " lodversion=" + lodversion
						+ " friends size=" + friends.size() + " groups size=" + groups.size());

				// Computed before saveAddressVersion runs, so it reflects the state from before
				// this response.
				boolean needReloadHistory = lodversion == 0 && mChatManager.historyFriends.isEmpty();
				// A server version of 0 always forces a write. Example: stored 5, received 5 skips
				// the write; stored 5, received 6, or received 0, saves groups and the new
				// version.
				if (lodversion != version || version == 0) {
					mChatManager.dbManager.saveGroups(groups);
					mChatManager.dbManager.saveAddressVersion(userId, version);
					if (needReloadHistory == true)
						mChatManager.reloadHistory();
				}

				// Snapshot of known friends; matched entries are removed so each local friend is
				// updated at most once.
				List<ChatFriend> old = new ArrayList<ChatFriend>();
				old.addAll(mChatManager.appFriends);
				old.addAll(mChatManager.deviceFriends);

				for (ChatFriend chatmsg : response.friends) {
					LogUtil.log("italk", "handlerFriendsRunnable userid=" + chatmsg.getUserId() + " type"
							+ chatmsg);
					boolean exist = false;
					// Matching is by user id only; the local object is updated in place, so
					// references held elsewhere see the new fields.
					for (ChatFriend friend : old) {
						if (chatmsg.getUserId() == friend.getUserId()) {
							friend.setMarkName(chatmsg.getMarkName());
							friend.setDeviceType(chatmsg.getDeviceType());
							friend.setIconUrl(chatmsg.getIconUrl());
							friend.setNicName(chatmsg.getNicName());
							friend.setGrounpId(chatmsg.getGrounpId());
							friend.setPhoneNumber(chatmsg.getPhoneNumber());
							friend.setBindUserid(chatmsg.getBindUserid());
							// Safe inside the for-each because break follows right away and the
							// iterator is never advanced again.
							old.remove(friend);
							exist = true;
							break;
						}
					}
					// Friends not found locally are cached and added; local friends absent from
					// the response are left in place.
					if (!exist) {
						 ContactCache.update(chatmsg);
						 // Device type 0 marks an app user; any other value goes to the device
						 // list.
						 if (chatmsg.getDeviceType() == 0)
							 mChatManager.appFriends.add(chatmsg);
						 else
							 mChatManager.deviceFriends.add(chatmsg);
					}
				}

				// Each group in the response is added and triggers a state query and a zero pair
				// message for that group id.
				for (ChatGroup chatgroup : response.groups) {
					mChatManager.addGroup(chatgroup);

					int myUserId = UserSession.getInstance().userId;
					mChatManager.queryFriendState(myUserId, chatgroup.getGrounpId());
					SocketSender.sendPairZero(myUserId, chatgroup.getGrounpId());
				}
				// Sorting happens once after all additions, before listeners see the result.
				mChatManager.sortAllLists();
				// Listener notification is posted rather than run here, so it happens after this
				// lock is released.
				dispatchRunner.response = response;
				handler.post(dispatchRunner);
			}
		}
	}
	
	/**
	 * Passes a merged contacts response to every registered listener; it is posted only by
	 * FriendListUpdater.
	 */
	public final class ReceiverDispatcher implements Runnable {
		public ContactsRsp response;

		@Override
		public final void run() {
			// Locks this runnable, not receiverRegistry, so it does not exclude FriendListUpdater.
			synchronized (this) {
				for (int i = 0; i < receiverRegistry.listenerCount(); ++i) {
					receiverRegistry.listeners.get(i).onReceive(FWApplication.getAppContext(), response);
				}
			}
		}
	}

	/**
	 * Drains pendingPackets in order, acting on each packet before passing it to all listeners.
	 */
	public final class PacketQueueRunner implements Runnable {


		@Override
		public final void run() {
			synchronized (this) {
				// Packets queued while this loop runs are picked up by the same run.
				while (pendingPackets.size() != 0) {
					BaseMessage pkg = (BaseMessage) pendingPackets.get(0);
					// A null entry gets no handling and no listener call, but is still removed
					// below.
					if (pkg != null) {
						// code 0 is a general response told apart by opName; codes 2, 3, 15 and 17
						// have fixed types, and all others go to the listeners only.
						switch (pkg.code) {
						case 0: {

							// Each opName check casts pkg to the matching response type, so the
							// type behind an opName must not change.
							if (pkg.opName.equals("italk.rsp_presence")) {
								PresenceInfo rsp = (PresenceInfo) pkg;
								LogUtil.log("italk",
										"SocketMessageReceiver PresenceRsp:" + rsp.userId);
								// A userId of 1 marks a successful login; any other value only
								// shows the status text.
								if (rsp.userId == 1) {
									AppConfig.setLoggedIn(true);
									ConnectionState mConnectionState = ConnectionState.getInstance();
									mConnectionState.connected = true;
									// The offset is in seconds. Example: server lastTime 1000,
									// local clock 990 gives +10, which handleGroupNotify turns
									// into milliseconds by multiplying by 1000.
									long nowtime = (System.currentTimeMillis() / 1000);
									long timeCha = rsp.lastTime - nowtime;
									AppConfig.setTimeOffset(timeCha);
									reconnectCount = 10;
									dismissNetDialog();
									ChatManager mChatmanager = ChatManager.getInstance();
									// Resetting the address version to 0 and clearing friends
									// makes the next contacts response rebuild the lists from
									// scratch.
									if (mChatmanager.dbManager != null) {
										mChatmanager.dbManager.saveAddressVersion(
												UserSession.getInstance().userId.intValue(), 0);
										mChatmanager.dbManager.clearFriends();
									}
									WatchManager.getInstance().loadWatches();
									mChatmanager.markSendingAsFailed();
									mChatmanager.reloadFriendLists();
									mChatmanager.reloadVerifications();
									mChatmanager.reloadHistory();
									refreshUserState();
								} else {
									showForegroundToast(rsp.status);
								}

							}

							if (pkg.opName.equals("italk.rsp_contacts")) {

								ContactsRsp rsp = (ContactsRsp) pkg;
								showForegroundToast(rsp.msg);
								// Only a result of 1 starts the merge; the message text is shown
								// either way.
								if (rsp.result == 1) {
									FriendListUpdater updater = new FriendListUpdater();
									updater.response = rsp;
									// The merge is posted to the handler thread and locks receiverRegistry.
									// Listeners are notified afterwards through the handler.
									handler.post(updater);
								}
							}

							if (pkg.opName.equals("italk.rsp_searchuser")) {
								UserDetailInfo userDetailInfo = (UserDetailInfo) pkg;
								showForegroundToast(userDetailInfo.nickname);
							}

							boolean ADDFRIENDSRSP = pkg.opName.equals("italk.rsp_addfriend");
							if (ADDFRIENDSRSP) {

							}

							if (pkg.opName.equals("italk.rsp_messagelist")) {
								SyncDataRsp rsp = (SyncDataRsp) pkg;
								handleMessageList(rsp);
							}

							if (pkg.opName.equals("italk.rsp_agreeaddfriend")) {
								FriendInfoItem rsp = (FriendInfoItem) pkg;
								handleAgreeFriend(rsp);
							}

							if (pkg.opName.equals("italk.rsp_delfriend")) {

								FriendNoteInfo info = (FriendNoteInfo) pkg;
								showForegroundToast(info.note);
							}

							if (pkg.opName.equals("italk.rsp_creategroup")) {
								FriendVerifyInfo rsp = (FriendVerifyInfo) pkg;
								showForegroundToast(rsp.message);
							}

							// Pushes the current unread total for this user to the server.
							if (pkg.opName.equals("italk.rsp_msg_friend")) {
								int userId = UserSession.getInstance().userId;
								ChatManager mChatmanager = ChatManager.getInstance();
								int totalCount = mChatmanager.getUnreadTotal(userId);
								SocketSender.sendPairValue(userId, totalCount);
							}

							boolean ADDGROUPMEMBERRSP = pkg.opName.equals("italk.rsp_addgroupmember");
							if (ADDGROUPMEMBERRSP) {
								UserInfo rsp = (UserInfo) pkg;
								showForegroundToast(rsp.nickname);
							}

							boolean DELGROUPMEMBERRSP = pkg.opName.equals("italk.rsp_delgroupmember");
							if (DELGROUPMEMBERRSP) {
							}

							if (pkg.opName.equals("italk.rsp_nodisturb_oper")) {
								NoDisturbSetInfo noDisturbSetRsp = (NoDisturbSetInfo) pkg;
								showForegroundToast(noDisturbSetRsp.msg);
							}

							boolean GROUPMEMBERSRSP = pkg.opName.equals("italk.rsp_groupmember");
							if (GROUPMEMBERSRSP) {
								GroupMemberListRsp rsp = (GroupMemberListRsp) pkg;
								handleGroupMembers(rsp);
							}
							

							if (pkg.opName.equals("italk.rsp_group_msg")) {
								MessageInfo message = (MessageInfo) pkg;
								handleGroupNotify(message);
							}

							boolean EXITGROUPRSP = pkg.opName.equals("italk.rsp_exitgroup");
							if (EXITGROUPRSP) {
								refreshUserState();
							}

							boolean BINDDEVICERSP = pkg.opName.equals("italk.rsp_bind_device");
							if (BINDDEVICERSP) {
								refreshUserState();
							}

							boolean BINDCHECKRSP = pkg.opName.equals("italk.rsp_bind_check");
							if (BINDCHECKRSP) {
								refreshUserState();
							}

							if (pkg.opName.equals("italk.rsp_reset_devicegroup")) {
								refreshUserState();
							}

							boolean UPDATEDEVICERESPRSP = pkg.opName.equals("italk.rsp_update_deviceinfo");
							if (UPDATEDEVICERESPRSP) {
							}


							// Another login took over this account: the user is told, and the
							// connection is shut down without any reconnect.
							if (pkg.opName.equals("italk.rsp_user_relogin")) {
								LogUtil.log("italk", "==SocketMessageReceiver handleReLoginInPackage===");
								ActivityTracker.getInstance();
								Activity activity = ActivityTracker.getCurrentActivity();
								if (activity != null && activity instanceof BaseActivity) {
									((BaseActivity) activity).showNetErrorDialog(R.string.other_login);
								}
								ConnectionState mConnectionState = ConnectionState.getInstance();
								mConnectionState.connected = false;
								// With the budget at 0, any later handleReconnect goes straight to
								// the timed-retry path.
								reconnectCount = 0;
								// closed is set before disconnect so the DISCONNECT or
								// CAUGHT_EXCEPTION that follows is ignored by onReceive.
								SocketConnection.connection.closed = true;
								SocketConnection.connection.disconnect();
								mConnectionState.reset();
							}

							if (pkg.opName.equals("italk.rsp_update_membernotename")) {
								MemberNoteInfo rsp = (MemberNoteInfo) pkg;
								showForegroundToast(rsp.note);
							}

							if (pkg.opName.equals("italk.rsp_device_fence")) {
								DeviceFenceListRsp rep = (DeviceFenceListRsp) pkg;
								handleDeviceFence(rep);
							}
							if (pkg.opName.equals("italk.rsp_device_fence_oper")) {
								RailOperRsp rep = (RailOperRsp) pkg;
								showForegroundToast(rep.msg);
							}
							// Stores the watch's online flag, then sends command 4 only when it is
							// online, and command 2 plus the pair settings in every case.
							if (pkg.opName.equals("italk.rsp_online")) {
								OnlineFlagRsp rep = (OnlineFlagRsp) pkg;
								if (rep != null) {
									WatchInfoRsp info = WatchManager.getInstance().getWatchInfo(rep.userId);
									if (info != null) {
										info.setOnline(rep.online);
										WatchManager.getInstance().save();
									}
									int myUserid = UserSession.getInstance().userId;
									if (rep.online) {
										SocketSender.sendCmd(myUserid, rep.userId, (short) 4);
									}
									SocketSender.sendCmd(myUserid, rep.userId, (short) 2);
									SocketSender.sendPairSetting(myUserid, rep.userId);
								}
							}
							if (pkg.opName.equals("italk.rsp_device_renewflag")) {
								DeviceRenewInfo renewInfo = (DeviceRenewInfo) pkg;
								if (renewInfo != null) {
									// The watch is looked up by renewFlag, and deviceId is the
									// value stored as its renew flag.
									int myUserid = renewInfo.renewFlag;
									WatchInfoRsp info = WatchManager.getInstance().getWatchInfo(myUserid);
									if (info != null) {
										info.setRenewflag(renewInfo.deviceId);
										WatchManager.getInstance().save();
									}
								}
							}
							// A deviceId of 1 marks success, which triggers an unread total
							// update.
							if (pkg.opName.equals("italk.rsp_devicegroup_join")) {
								DeviceAliasInfo rep = (DeviceAliasInfo) pkg;
								if (rep != null && rep.deviceId == 1) {
									int myUserId = UserSession.getInstance().userId;
									ChatManager mChatmanager = ChatManager.getInstance();
									int totalCount = mChatmanager.getUnreadTotal(myUserId);
									SocketSender.sendPairValue(myUserId, totalCount);
								}
							}
							if (pkg.opName.equals("italk.rsp_device_exitgroup")) {
								DeviceExitGroupRsp rep = (DeviceExitGroupRsp) pkg;
								showForegroundToast(rep.msg);
							}
						}
							break;
						// Acknowledgement of a message this client sent.
						case 2:
							handleSendAck((SendMsgRsp) pkg);
							break;
						case 3:
							handleRecvSpeak((ChatMsgHolder) pkg);
							break;
						// Shows the contact's name as a toast.
						case 15:
							ContactInfo name = (ContactInfo) pkg;
							showForegroundToast(name.name);
							break;
						// Stores the reported power level on the watch with that id and persists
						// the watch list.
						case 17: {
							GetPowerRsp rep = (GetPowerRsp) pkg;
							int myUserid = rep.watchId;
							WatchInfoRsp info = WatchManager.getInstance().getWatchInfo(myUserid);
							if (info != null) {
								info.setPower(rep.power);
								WatchManager.getInstance().save();
							}
						}
							break;
						default:
							break;
						}
						// Runs for every non-null packet, whatever its code or opName, after the
						// handling above.
						for (int i = 0; i < receiverRegistry.listenerCount(); ++i) {
							receiverRegistry.listeners.get(i).onReceive(FWApplication.getAppContext(), pkg);
						}
					}
					// Removal comes last so the head stays in the queue while handlers and
					// listeners run.
					pendingPackets.remove(0);
				}
			}

		}
	}

	/**
	 * Marks the connection closed and sets reconnectCount to 0, so later DISCONNECT and
	 * CAUGHT_EXCEPTION events no longer start reconnects.
	 */
	private void resetConnection() {
		ConnectionState mConnectionState = ConnectionState.getInstance();
		mConnectionState.connected = false;
		reconnectCount = 0;
		SocketConnection.connection.disconnect();
		SocketConnection.connection.closed = true;
		mConnectionState.reset();
	}

	/**
	 * Stores a synthetic networkerror message in the intent; it has code 0 and an opName no
	 * handler matches, so only listeners react to it.
	 */
	private static void putNetworkError(Intent intent) {
		BaseMessage base = new BaseMessage();
		Bundle bundle = new Bundle();
		base.opName = "networkerror";
		base.code = 0;
		bundle.putSerializable("message", base);
		intent.putExtra("message", bundle);
	}
	
	/**
	 * Sends the unread total for the logged-in user to the server.
	 */
	private static void refreshUserState() {
		int myUserId = UserSession.getInstance().userId;
		ChatManager mChatmanager = ChatManager.getInstance();
		int totalCount = mChatmanager.getUnreadTotal(myUserId);
		SocketSender.sendPairValue(myUserId, totalCount);
	}


	/**
	 * A userId of 1 marks a successful accept; any other value only shows the nickname.
	 */
	private static void handleAgreeFriend(FriendInfoItem rsp) {
		if (rsp.userId == 1) {
			ChatManager mChatmanager = ChatManager.getInstance();
			for (FriendVerification verification : mChatmanager.verifications) {
				// type holds the friend id and status the user id of the verification to approve;
				// only the first match is changed, in the database and in memory.
				if (rsp.userId == 1 && verification.getFriendId() == rsp.type && verification.getUserId() == rsp.status) {
					mChatmanager.updateVerificationState(verification.getUserId(), verification.getFriendId(),
							FriendVerification.VERIFICATION_PASS);
					verification.setVerificationState(FriendVerification.VERIFICATION_PASS);
					break;
				}
			}
			// The unread total is pushed whether or not a matching verification was found.
			int myUserId=UserSession.getInstance().userId;
			int totalCount = mChatmanager.getUnreadTotal(myUserId);
			SocketSender.sendPairValue(myUserId, totalCount);

		} else {
			showForegroundToast(rsp.nickname);
		}
	}

	/**
	 * Marks the sent message as delivered or failed and drops it from the in-memory pending
	 * history.
	 */
	private void handleSendAck(SendMsgRsp pkg) {
		showForegroundToast(pkg.msg);
		// Locks the receiver instance while the history is walked.
		synchronized (this) {
			List<ChatMsg> msgHistory = ChatManager.getInstance().msgHistory;
			for (ChatMsg msg : msgHistory) {
				if (msg == null || pkg == null)
					continue;
				// A result of 1 means delivered; any other value marks the message failed.
				if (msg.getMsgId() == pkg.msgId) {
					if (pkg.result == 1) {
						msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_NORMAL);
					} else {
						msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_FAIL);
					}
					// Safe inside the for-each because break follows right away and the iterator
					// is never advanced again.
					msgHistory.remove(msg);
					break;
				}
			}
		}
		// The database is updated only on success; a failure changes only the in-memory message.
		if (pkg.result == 1) {
			ChatManager.getInstance().updateMsgSendState(pkg.msgId, ChatMsg.MSG_SEND_STATE_NORMAL);
		}
	}

	/**
	 * Stores an incoming chat message, updates the unread counter of its conversation and raises a
	 * notification.
	 */
	private static void handleRecvSpeak(ChatMsgHolder greetingResponseObj) {
		LogUtil.log("italk", "handleRecvSpeakMessage");
		ChatManager mChatManager = ChatManager.getInstance();
		// The id assigned by the database replaces the one in the message.
		int msgId = mChatManager.insertChatMsg(greetingResponseObj.msg);
		greetingResponseObj.msg.setMsgId(msgId);
		// A message with both group id and user id 0 gets no unread update but is still passed to
		// the notification.
		if (!(greetingResponseObj.msg.getGrounpId() == 0 && greetingResponseObj.msg.getUserId() == 0)) {
			// Group conversations are keyed by user id -1 and the group id; direct ones by the
			// sender's user id.
			if (greetingResponseObj.msg.getGrounpId() > 0) {
				ChatFriend currentGroup = ChatManager.getInstance().currentGroup;
				// If that conversation is open its counter is set to 0; otherwise it goes up by
				// one, for example 3 unread becomes 4.
				if (currentGroup != null && currentGroup.getGrounpId() == greetingResponseObj.msg.getGrounpId())
					mChatManager.updateMemberFlag(-1, greetingResponseObj.msg.getGrounpId(), 0);
				else {
					int count = mChatManager.getUnreadCount(-1, greetingResponseObj.msg.getGrounpId());
					mChatManager.updateMemberFlag(-1, greetingResponseObj.msg.getGrounpId(), ++count);
				}
			} else {
				ChatFriend currentFriend = ChatManager.getInstance().currentFriend;
				if (currentFriend != null && currentFriend.getUserId() == greetingResponseObj.msg.getUserId())
					mChatManager.updateMemberFlag(greetingResponseObj.msg.getUserId(),
							greetingResponseObj.msg.getGrounpId(), 0);
				else {
					int count = mChatManager.getUnreadCount(greetingResponseObj.msg.getUserId(),
							greetingResponseObj.msg.getGrounpId());
					mChatManager.updateMemberFlag(greetingResponseObj.msg.getUserId(),
							greetingResponseObj.msg.getGrounpId(), ++count);
				}
			}
		}
		showMessageNotification(greetingResponseObj.msg);
	}

	/**
	 * Applies an offline sync: verifications first, then group notices, then chat messages, each
	 * in server order.
	 */
	private static void handleMessageList(SyncDataRsp pkg) {
		ChatManager mChatmanager = ChatManager.getInstance();
		List<FriendVerification> friendVerifications = mChatmanager.verifications;
		List<FriendVerification> friendVerificationsRep = pkg.verifications;
		// With an empty local list the response is copied whole; otherwise each entry is saved and
		// merged.
		if (friendVerifications.size() == 0) {
			friendVerifications.addAll(friendVerificationsRep);
			for (FriendVerification verification : friendVerificationsRep) {
				mChatmanager.saveVerification(verification.getUserId(), verification);
			}

		} else {
			for (FriendVerification verification : friendVerificationsRep) {
				mChatmanager.saveVerification(verification.getUserId(), verification);
				boolean exist = false;
				// A verification is identified by the pair of user id and friend id; a match takes
				// the incoming state, message id, icon, nickname and text, and anything else is
				// appended.
				for (FriendVerification verification2 : friendVerifications) {
					if (verification2.getUserId() == verification.getUserId()
							&& verification2.getFriendId() == verification.getFriendId()) {
						verification2.setVerificationState(verification.getVerificationState());
						verification2.setMsgId(verification.getMsgId());
						verification2.setIconUrl(verification.getIconUrl());
						verification2.setNicname(verification.getNicname());
						verification2.setVerificationMsg(verification.getVerificationMsg());
						exist = true;
						break;
					}
				}
				if (!exist) {
					friendVerifications.add(verification);
				}
			}
		}

		// The list is kept in FriendVerificationComparator order after every merge.
		if (friendVerifications.size() > 0) {
			Collections.sort(friendVerifications, new FriendVerificationComparator());
		}

		// messages and chats are read without a null check, so the response must carry both lists,
		// possibly empty.
		List<MessageInfo> messages = pkg.messages;
		if (messages.size() > 0) {
			for (MessageInfo info : messages) {
				handleGroupNotify(info);
			}
		}

		List<ChatMsgHolder> chats = pkg.chats;
		if (chats.size() > 0) {
			for (ChatMsgHolder chat : chats) {
				handleRecvSpeak(chat);
			}

		}
	}

	/**
	 * On a result of 1 updates a known group's member list and version; an unknown group id is
	 * ignored.
	 */
	private static void handleGroupMembers(GroupMemberListRsp rsp) {
		if (rsp.result == 1) {
			ChatManager mChatmanager = ChatManager.getInstance();
			ChatGroup group = mChatmanager.findGroupById(rsp.groupId);
			if (group != null) {
				LogUtil.log("italk", "handleGetGroupMembersPackage getGroupType = " + group.getGroupType()
						+ " newVerion:" + rsp.version);
				// The group takes the response version before the comparison, so the check below
				// compares the stored version with rsp.version.
				group.setVersion(rsp.version);
				for (ChatFriend member : rsp.members) {
					group.addMember(member);
				}
				int myUserId = UserSession.getInstance().userId;
				// The stored version is looked up by the group's user id, not by groupId.
				int oldVersion = mChatmanager.dbManager.getGroupVersion(myUserId, group.getUserId());
				LogUtil.log("italk", "updateAppGroupList oldVersion = " + oldVersion + " newVerion:"
						+ group.getVersion());
				// Writes when the versions differ or either is 0. Example: stored 3 and new 3
				// skips the write; stored 0 always writes.
				if (oldVersion != group.getVersion() || oldVersion == 0 || group.getVersion() == 0) {
					mChatmanager.dbManager.updateGroup(group);
				}
			}
		}
	}

	/**
	 * Turns a group notice into a notify-type chat message and then applies its flag to the local
	 * group state.
	 */
	private static void handleGroupNotify(MessageInfo gnotify) {
		ChatManager mChatmanager = ChatManager.getInstance();
		ChatMsg msg = new ChatMsg();
		// Field mapping: fromId is the group id, msgId the affected user, extra the operation, and
		// count the device user id.
		msg.setGrounpId(gnotify.fromId);
		msg.setData(gnotify.content);
		msg.setUserId(gnotify.msgId);
		msg.setMsgComeFrom(ChatMsg.MSG_TYPE_NOTIFY);
		// Time is adjusted to the server clock with the seconds offset stored at login.
		msg.setTime(System.currentTimeMillis() + AppConfig.getServerTimeOffset() * 1000L);
		msg.setMsgOper(gnotify.extra);
		msg.setDeviceUserid(gnotify.count);

		int msgid = 0;
		// Only notices with text are stored and notified; otherwise msgid stays 0 and chatMsg is
		// left unchanged.
		if (!TextUtils.isEmpty(gnotify.content)) {
			msgid = mChatmanager.insertChatMsg(msg);
			gnotify.chatMsg = msg;
			showMessageNotification(gnotify.chatMsg);
		}

		// A non-zero extra counts toward unread messages, but only for a positive group id.
		if (gnotify.extra != 0) {
			// msgid is 0 when nothing was stored, so chatMsg is only touched after it was set
			// above.
			if (msgid != 0) {
				gnotify.chatMsg.setMsgId(msgid);
			}
			if (gnotify.fromId > 0) {
				ChatFriend currentGroup = ChatManager.getInstance().currentGroup;
				if (currentGroup != null && currentGroup.getGrounpId() == gnotify.fromId)
					mChatmanager.updateMemberFlag(-1, gnotify.fromId, 0);
				else {
					int count = mChatmanager.getUnreadCount(-1, gnotify.fromId);
					mChatmanager.updateMemberFlag(-1, gnotify.fromId, ++count);
				}
			}
		}
		LogUtil.log("italk", "AddGroupNotify UserManager mUserid =" + UserSession.getInstance().userId);
		LogUtil.log("italk", "AddGroupNotify type =" + gnotify.flag + " msg.userid= " + gnotify.msgId
				+ " msg.groupcreateid =" + gnotify.msgType + " msg.notify =" + gnotify.chatMsg + " msg.groupid = "
				+ gnotify.fromId + " msg.grouptype= " + gnotify.toId + " msg.endtime:" + gnotify.sendTime
				+ " msg.deviceuserid:" + gnotify.count);

		// memberIds is only logged.
		for (Object memberId : gnotify.memberIds) {
			LogUtil.log("italk", "AddGroupNotify deldeviceuserids =" + memberId);
		}

		// Flags: 0 does nothing, 1 adds a group, 2 removes self or a member, 3 renames, 4 removes
		// another member, 6 stops, 8 and 9 update the end flag. Any other value, and 4, falls
		// through to the state query at the end.
		int type = gnotify.flag;
		if (type != 0) {
			if (type == 1) {
				ChatGroup group = ChatManager.getInstance().findGroupById(gnotify.fromId);
				// An unknown group is built from the notice, stored in memory, the database and
				// the contact cache, then the list is re-sorted and a zero pair sent; a known
				// group only refreshes the unread total.
				if (group == null) {
					group = new ChatGroup();
					group.setGrounpId(gnotify.fromId);
					group.setGroupMasterId(gnotify.msgType);
					group.setMarkName(gnotify.fromName);
					group.setVersion(0);
					group.setGroupType(gnotify.toId);
					group.setEndTime(gnotify.sendTime);
					group.setEndFlag(gnotify.status);
					ChatManager.getInstance().groups.add(group);
					ChatManager.getInstance().dbManager.saveGroup(group);
					ContactCache.update(group);
					ChatManager.getInstance().sortGroups();
					SocketSender.sendPairZero(UserSession.getInstance().userId, gnotify.fromId);
				} else {
					int myUserId = UserSession.getInstance().userId;
					int totalCount = mChatmanager.getUnreadTotal(myUserId);
					SocketSender.sendPairValue(myUserId, totalCount);
				}
			} else if (type == 2) {
				// When the affected user is the current user the whole group is removed; otherwise
				// only that member.
				if (UserSession.getInstance().userId == gnotify.msgId) {
					mChatmanager.removeGroupById(gnotify.fromId);
				} else {
					mChatmanager.removeGroupMember(gnotify.fromId, gnotify.msgId);
				}
			} else if (type == 3) {

				mChatmanager.updateFriendNicName(-1, gnotify.fromId, gnotify.fromName);
				// Type 3 updates the in-memory group only when it is already known locally.
				ChatGroup renamedGroup = mChatmanager.findGroupById(gnotify.fromId);
				if (renamedGroup != null)
					renamedGroup.setMarkName(gnotify.fromName);
				mChatmanager.updateGroupEndFlag(gnotify.fromId, gnotify.status);
				if (renamedGroup != null)
					renamedGroup.setEndFlag(gnotify.status);
			} else {
				if (type == 4) {
					// A notice about the current user is ignored entirely, including the state
					// query below.
					if (gnotify.msgId == UserSession.getInstance().userId) {
						return;
					}
					mChatmanager.removeGroupMember(gnotify.fromId, gnotify.msgId);
				} else if (type == 6) {
					return;
				} else if (type == 8 || type == 9) {
					mChatmanager.updateGroupEndFlag(gnotify.fromId, gnotify.status);
					ChatGroup endGroup = mChatmanager.findGroupById(gnotify.fromId);
					if (endGroup != null)
						endGroup.setEndFlag(gnotify.status);
					return;
				}
				// Reached for flag 4 and for flags without their own branch.
				int myUserId = UserSession.getInstance().userId;
				mChatmanager.queryFriendState(myUserId, gnotify.fromId);
				SocketSender.sendPairZero(myUserId, gnotify.fromId);
			}
		}
	}

	/**
	 * Replaces all stored fences of one watch with the list in the response; rsp.result holds the
	 * watch user id.
	 */
	private static void handleDeviceFence(DeviceFenceListRsp rsp) {
		if (rsp != null) {
			FWApplication mApplication = FWApplication.getInstance();
			CacheManager mCacheManager = mApplication.getCacheManager();
			Integer watchUserId = rsp.result;
			// Old rows are deleted first, so an empty fence list clears that watch's fences.
			CacheManager.db.delete("rail", "watch_userid =?", new String[] { watchUserId.toString() });
			for (RailData data : rsp.fences) {
				mCacheManager.saveRail(data, Integer.valueOf(rsp.result));
			}
		}
	}

	/**
	 * Posts or replaces the single chat notification unless the message's conversation is already
	 * open in ChatActivity.
	 */
	private static void showMessageNotification(ChatMsg msg) {
		Context appContext = FWApplication.getAppContext();
		boolean needShowMsgNotify = true;
		ActivityTracker.getInstance();
		Activity activity = ActivityTracker.getCurrentActivity();
		// Group messages compare against the open group id; direct messages against the open user
		// id.
		if (activity != null && activity instanceof ChatActivity) {
			ChatActivity chatActivity = (ChatActivity) activity;
			int groupId = chatActivity.groupId;
			int userId = chatActivity.userId;
			if (msg.getGrounpId() > 0) {
				needShowMsgNotify = !(msg.getGrounpId() == groupId);
			} else {
				needShowMsgNotify = !(msg.getUserId() == userId);
			}
		}
		if (needShowMsgNotify) {
			ChatFriend chatmsgmember = null;
			// A message whose group or friend is not known locally produces no notification.
			if (msg.getGrounpId() > 0) {
				chatmsgmember = ChatManager.getInstance().findGroupById(msg.getGrounpId());
			} else {
				chatmsgmember = ChatManager.getInstance().findFriendByUserId(msg.getUserId());
			}

			if (chatmsgmember != null) {
				NotificationManager nm = (NotificationManager) appContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext);

				RemoteViews remoteView = new RemoteViews(appContext.getPackageName(), R.layout.list_msg_notify);

				Bitmap bmp = null;
				// Friends use their cached avatar file when the image loader has one; groups
				// always use the group icon.
				if (chatmsgmember.getGrounpId() <= 0) {
					String iconUrl = chatmsgmember.getIconUrl();
					File file = null;
					if (iconUrl != null) {
						file = ImageLoader.getInstance().getDiskCache().get(iconUrl);
					}

					if (file != null) {
						bmp = BitmapFactory.decodeFile(file.getPath());
					} else {
						bmp = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.default_head);
					}
				} else {
					bmp = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_default_group_head);
				}
				// decodeFile returns null for a file it cannot read, so the generic head is the
				// last fallback.
				if (bmp == null) {
					bmp = BitmapFactory.decodeResource(appContext.getResources(), R.drawable.ic_headuser);
				}
				// round off using half of the shorter side
				int offsetx = bmp.getHeight() / 2;
				if (bmp.getHeight() > bmp.getWidth()) {
					offsetx = bmp.getWidth() / 2;
				}
				Bitmap bitmap = RoundImageView.toRound(bmp, offsetx);
				// The source bitmap is recycled once the rounded copy is made; only the rounded
				// one is used below.
				bmp.recycle();

				remoteView.setImageViewBitmap(R.id.friend_icon, bitmap);
				remoteView.setTextViewText(R.id.tv_nicname, chatmsgmember.getShowName());
				// If a friend has this id as home group, that friend's name replaces the title.
				ChatFriend groupFriend = ChatManager.getInstance().findFriendByHomeGroupId(chatmsgmember.getGrounpId());
				if (groupFriend != null) {
					remoteView.setTextViewText(R.id.tv_nicname, groupFriend.getShowName());
				}
				// Renew messages show their description; all others show their data.
				if (msg.getMsgComeFrom() == ChatMsg.MSG_TYPE_RENEW) {
					chatmsgmember.setLastMsg(msg.getDesc(), msg.getMsgType());
				} else {

					chatmsgmember.setLastMsg(msg.getData(), msg.getMsgType());
				}
				// Also updates the contact's last message and time in memory, which other screens
				// read.
				chatmsgmember.setLastChatTime(msg.getMsgSendDate());
				remoteView.setTextViewText(R.id.tv_msg, chatmsgmember.getLastMsg());
				remoteView.setTextViewText(R.id.tv_msg_time, chatmsgmember.getLastChatTime());

				Intent resultIntent = new Intent(appContext, ChatActivity.class);

				resultIntent.putExtra("user_id", chatmsgmember.getUserId());
				resultIntent.putExtra("group_id", chatmsgmember.getGrounpId());
				resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites
				// its extras, so a tap opens the latest conversation.
				PendingIntent resultPendingIntent = PendingIntent.getActivity(appContext, 0, resultIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);

				mBuilder.setAutoCancel(true);
				Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				NotificationCompat.Builder contentBuilder = mBuilder.setContent(remoteView);
				contentBuilder.setContentIntent(resultPendingIntent);
				NotificationCompat.Builder tickerBuilder = contentBuilder.setWhen(System.currentTimeMillis())
						.setTicker(chatmsgmember.getShowName() + ":" + chatmsgmember.getLastMsg());
				tickerBuilder.setOngoing(false);
				// Pattern of no delay then 500 ms of vibration, followed by the default
				// notification sound.
				NotificationCompat.Builder soundBuilder = tickerBuilder.setVibrate(new long[] { 0, 500 });
				soundBuilder.setSound(notification);
				Notification btnotifier = mBuilder.build();
				btnotifier.icon = R.drawable.icon;
				// The fixed id 102 makes each new message replace the previous notification
				// instead of adding another.
				nm.notify(102, btnotifier);
			}
		}
	}

	/**
	 * Runs on the Timer's own thread, not the handler thread, and starts one timed reconnect.
	 */
	public final class ReconnectTask extends TimerTask {
		@Override
		public final void run() {
			// The timed budget is spent even when no connection object exists.
			retryCount--;
			// Restores the immediate budget, minus the attempt made here: after a connect it ends
			// at 9.
			reconnectCount = 10;
			if (SocketConnection.connection != null) {
				Context appContext = FWApplication.getAppContext();
				SocketConnection.getInstance(appContext).closed = false;
				SocketConnection.getInstance(appContext).disconnect();
				SocketConnection.getInstance(appContext).connect();
				reconnectCount--;
			}
		}
	}

	/**
	 * Shows msg as a toast on the current BaseActivity; empty text or another app in front shows
	 * nothing.
	 */
	private static void showForegroundToast(String msg) {
		boolean needShowToast = false;
		ActivityManager am = (ActivityManager) FWApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
		// The top activity of the first running task decides the outcome. A toast is shown only
		// when that activity belongs to this package and msg is not empty; with no task of the
		// app running there is no top activity and no toast.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		ComponentName cn = tasks.isEmpty() ? null : tasks.get(0).topActivity;
		if (cn == null || !FWApplication.getInstance().getPackageName().equals(cn.getPackageName())) {
			needShowToast = true;
		}
		// The flag is true when the app is not in front, so a toast needs it false.
		if (!needShowToast && !TextUtils.isEmpty(msg)) {
			ActivityTracker.getInstance();
			Activity mActivity = ActivityTracker.getCurrentActivity();
			if (mActivity != null && mActivity instanceof BaseActivity) {
				((BaseActivity) mActivity).showToast(null, msg);
			}
		}
	}
}
