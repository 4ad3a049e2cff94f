/*
 * Runs the shared reconnect check when the screen turns on; every other action it receives is
 * ignored.
 */
package com.evletix.italk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 亮屏时检查长连接，屏幕关闭期间断开的重新连接
 */
public class ScreenReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			NetStatusReceiver.reconnectIfDropped(context);
		}
	}
}
