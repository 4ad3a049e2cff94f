/*
 * Each start, made through sendCmd, tries to send one command over the socket and remembers it as
 * pending. Socket messages arriving through SocketManager clear the matching entries. The service
 * listens only between onCreate and onDestroy, and it stops once no command awaits an answer.
 */
package com.evletix.italk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;

import java.util.ArrayList;
import java.util.List;

/**
 * 在后台给手表发命令（命令帧 14），等手表的回应（命令帧 15），把结果用广播 fwatch.ACTION_CMD 告诉页面：
 * cmd 命令号，successed 是否成功，isBack 是否为手表的回应（false 时是没能发出）。命令都有回应后停下
 */
public class CmdSocketService extends Service implements SocketListener {
	public static final String ACTION_CMD = "fwatch.ACTION_CMD";

	/**
	 * 已发出、还在等回应的命令号
	 */
	private final List<Integer> pending = new ArrayList<Integer>();

	public static void sendCmd(Context context, int cmd, int watchId) {
		Intent intent = new Intent(context, CmdSocketService.class);
		intent.putExtra("cmd", cmd);
		intent.putExtra("watch_id", watchId);
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		SocketManager.getInstance().addListener(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Integer userId = UserSession.getInstance().userId;
		if (intent != null) {
			int cmd = intent.getIntExtra("cmd", 0);
			// A missing user id or a failed send reports the command at once with isBack false
			// instead of waiting.
			if (userId != null && SocketSender.sendCmd(userId, intent.getIntExtra("watch_id", 0), (short) cmd)) {
				pending.add(cmd);
			} else {
				report(cmd, false, false);
			}
		}
		if (pending.isEmpty()) {
			// With the start id, the stop is skipped if a newer start has arrived. A null intent
			// sends nothing and only reaches this check.
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
		if (message.code != 15) {
			return;
		}
		// 回应里 userId 是结果（1 成功），type 是原来的命令号
		ITalkNetBaseStruct.ContactInfo ack = (ITalkNetBaseStruct.ContactInfo) message;
		// Integer.valueOf makes this remove by value, where an int would remove by index. Answers
		// for commands that are not pending are dropped.
		if (pending.remove(Integer.valueOf(ack.type))) {
			report(ack.type, ack.userId == 1, true);
			if (pending.isEmpty()) {
				stopSelf();
			}
		}
	}

	private void report(int cmd, boolean successed, boolean isBack) {
		Intent intent = new Intent(ACTION_CMD);
		intent.setPackage(getPackageName());
		intent.putExtra("cmd", cmd);
		intent.putExtra("successed", successed);
		intent.putExtra("isBack", isBack);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		SocketManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
