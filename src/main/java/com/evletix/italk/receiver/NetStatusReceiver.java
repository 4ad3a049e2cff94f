/*
 * Runs the socket reconnect check on every broadcast this receiver gets, whatever its action, and
 * shares that check with ScreenReceiver.
 */
package com.evletix.italk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evletix.italk.socket.ConnectionState;
import com.evletix.italk.socket.SocketConnection;
import com.evletix.italk.util.AppConfig;

/**
 * 网络变化：网络恢复而长连接已断开时重新连接
 */
public class NetStatusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		reconnectIfDropped(context);
	}

	/**
	 * 连接没有被有意关闭（退出登录、在别处登录）时才重连
	 */
	static void reconnectIfDropped(Context context) {
		// All four must hold: network up, a connection object already created, not closed on
		// purpose, and ConnectionState.connected still false; otherwise nothing happens.
		if (AppConfig.isNetworkAvailable() && SocketConnection.connection != null
				&& !SocketConnection.connection.closed && !ConnectionState.getInstance().connected) {
			SocketConnection.getInstance(context).connect();
		}
	}
}
