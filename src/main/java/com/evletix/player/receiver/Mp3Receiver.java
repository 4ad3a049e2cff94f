/*
 * Maps the "mode" extra of notification button broadcasts to MusicService commands through the
 * shared MusicNotification state. play sends 0 or 1 depending on whether playback is on, next and
 * last send 3 and 2, and cancel stops the service and finishes the activities. next and last are
 * refused with a toast while a track is decoding or when ClickUtils.isFastClick(500) reports a
 * fast click.
 */
package com.evletix.player.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evletix.player.R;
import com.evletix.player.activity.ActivityStack;
import com.evletix.player.activity.MusicActivity;
import com.evletix.player.util.ClickUtils;
import com.evletix.player.util.ToastUtils;
import com.evletix.player.notification.MusicNotification;
import com.evletix.player.service.MusicService;

public class Mp3Receiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String extras = intent.getStringExtra("mode");
		MusicNotification playerState = MusicNotification.getInstance();
		if ("play".equals(extras)) {
			if (!playerState.playing) {
				playerState.focusEnabled = true;
				playerState.sendCommand(0, context);
			} else{
				// Clearing focusEnabled keeps MusicService from resuming on a later audio focus
				// gain after this user pause.
				playerState.focusEnabled = false;
				playerState.sendCommand(1, context);
			}
		} else if ("next".equals(extras)) {
			if(playerState.decoding || ClickUtils.isFastClick(500)){
				ToastUtils.show(context, R.string.player_too_fast);
			}else{
				playerState.focusEnabled = true;
				playerState.sendCommand(3, context);
			}
		} else if ("last".equals(extras)) {
			if(playerState.decoding || ClickUtils.isFastClick(500)){
				ToastUtils.show(context, R.string.player_too_fast);
			}else{
				playerState.focusEnabled = true;
				playerState.sendCommand(2, context);
			}
		} else if ("cancel".equals(extras)) {
			context.stopService(new Intent(context,MusicService.class));
			ActivityStack.finishAll();
			ActivityStack.finishAllExcept(MusicActivity.class);
		}
	}
}
