package com.evletix.italk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.SocketSender;

/**
 * 在后台给手表发一条命令（命令帧 14），发完即停
 */
public class CmdSocketService extends Service {

	public static void sendCmd(Context context, int cmd, int watchId) {
		Intent intent = new Intent(context, CmdSocketService.class);
		intent.putExtra("cmd", cmd);
		intent.putExtra("watch_id", watchId);
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Integer userId = UserSession.getInstance().userId;
		if (intent != null && userId != null) {
			SocketSender.sendCmd(userId, intent.getIntExtra("watch_id", 0),
					(short) intent.getIntExtra("cmd", 0));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
