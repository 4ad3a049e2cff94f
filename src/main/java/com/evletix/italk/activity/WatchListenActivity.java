/*
 * Starts a remote listen session on a watch. The button first checks the cached watch info,
 * stopping with a toast if the watch is offline or its renew flag is 2. Otherwise a confirmation
 * dialog is shown, and confirming sends command 1 from the current user to the watch. A reply with
 * code 15 whose userId and type are both 1 opens the chat screen for the watch in mode 1 and
 * closes this one. The socket listener is registered in onCreate and removed in onDestroy.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.a.a.ChoiceDialog;
import com.a.a.OnChoiceListener;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.elnolin.italk.R;

/**
 * 设备监听
 * 
 *
 */
public class WatchListenActivity extends BaseActivity implements
		SocketListener {
	private static final String logTag = WatchListenActivity.class
			.getSimpleName();
	Context context;
	/**
	 * Read from the "watchUserId" extra, and 0 when the extra is missing.
	 */
	int watchUserId;
	/**
	 * Created on the first click and reused afterwards.
	 */
	ChoiceDialog dialog;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_listen;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			this.watchUserId = intent.getIntExtra("watchUserId", 0);

		}
		this.context = this;
		setTitleBar(R.string.watch_listen);

		findViewById(R.id.btn_listen).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public final void onClick(View v) {
						WatchInfoRsp devInfo = WatchManager.getInstance().getWatchInfo(
								Integer.valueOf(watchUserId));

						if (!devInfo.isOnline()) {
							showToast(Integer.valueOf(R.string.device_offline));
							return;
						}

						// Renew flag 2 stops here with its own toast, before any dialog.
						if (devInfo.getRenewflag() == 2) {
							showToast(Integer.valueOf(R.string.device_tiemout));
							return;
						}
						if (dialog == null) {
							// The dialog has a single choice entry plus a decline label, and
							// selectedId 0 is taken as confirmation.
							dialog = new ChoiceDialog(getResources().getString(
									R.string.alert_title), "是否立即监听?",
									"否", new String[] { "是" },null,context, ChoiceDialog.Style.ALERT, new OnChoiceListener() {
								
								@Override
								public final void onChoice(int selectedId) {
									if(selectedId == 0){
										// Command 1 is sent as a short, and the progress dialog
										// appears only if the send reports true.
										boolean bol = SocketSender.sendCmd(UserSession.getInstance().userId.intValue(), watchUserId, 
												(short)1);
										
										if(bol){
											showProgressDialog(true);
										}
										
									}
								}
							});
						}
						
						// The dialog is not shown a second time while it is already open.
						if(!dialog.isShowing())dialog.show();
					}
				});
		SocketManager.getInstance().addListener(this);

	}

	protected void onDestroy() {
		SocketManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg) {
		// Only code 15 is handled, and any such message hides the progress dialog.
		if (msg.code == 15) {
			hideProgressDialog();

			ITalkNetBaseStruct.ContactInfo info = (ITalkNetBaseStruct.ContactInfo) msg;
			// The chat screen opens only if the watch is a known friend, but the screen closes
			// either way once userId and type are 1.
			if (info != null && info.userId == 1 && info.type == 1) {
				ChatFriend currFriend = ChatManager.getInstance().findFriendByUserId(watchUserId);
				if(currFriend != null){
					Intent intent = new Intent(this.context,ChatActivity.class);
					intent.putExtra("user_id", watchUserId);
					// The group id comes from the friend's home group, and mode 1 is passed on to
					// the chat screen.
					intent.putExtra("group_id", currFriend.getHomeGrounpId());
					intent.putExtra("device_type", 0);
					intent.putExtra("mode", 1);
					startActivity(intent);
				}
				finish();
			}

		}
	}

}
