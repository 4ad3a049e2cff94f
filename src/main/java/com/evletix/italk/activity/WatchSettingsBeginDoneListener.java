/*
 * Handles the done button by first deciding whether the profile differs from the cache. If it does
 * not, the screen closes. Otherwise the form is sent to the server once every required field is
 * filled, and the reply arrives in the activity's onReceive.
 */
package com.evletix.italk.activity;

import android.text.TextUtils;
import android.view.View;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.socket.SocketSender;
import com.elnolin.italk.R;

final class WatchSettingsBeginDoneListener implements View.OnClickListener {
	final WatchSettingsBeginActivity owner;
	
	WatchSettingsBeginDoneListener(WatchSettingsBeginActivity watchsettingsbeginactivity) {
		owner = watchsettingsbeginactivity;
	}

	public final void onClick(View view) {
		String username = UserSession.getInstance().account;
		Integer current_userid = UserSession.getInstance().userId;
		String newNickName = owner.nameEdit.getText().toString();
		// A fresh WatchInfoRsp built from the watch id is compared field by field with the owner's
		// cached profile; a null name or mobile on the fresh object counts as a change.
		// owner.watchInfo is dereferenced here, so it must be non-null.
		WatchInfoRsp watchInfoRsp = new WatchInfoRsp(owner.watchUserId);
		boolean isModify = watchInfoRsp.getName() == null || !watchInfoRsp.getName().equals(owner.watchInfo.getName())
				|| watchInfoRsp.getWatchMobile() == null || !watchInfoRsp.getWatchMobile().equals(owner.watchInfo.getWatchMobile())
				|| !watchInfoRsp.getAge().equals(owner.watchInfo.getAge())
				|| watchInfoRsp.getSex() != owner.watchInfo.getSex()
				|| !watchInfoRsp.getStature().equals(owner.watchInfo.getStature())
				|| !watchInfoRsp.getWeight().equals(owner.watchInfo.getWeight())
				|| !watchInfoRsp.getStep().equals(owner.watchInfo.getStep());
		if(!isModify){
			owner.finish();
		}else if(!TextUtils.isEmpty(newNickName) && !TextUtils.isEmpty(owner.birthdayText.getText().toString())
				&& !TextUtils.isEmpty(owner.gradeText.getText().toString())
				&& !TextUtils.isEmpty(owner.weightEdit.getText().toString())
				&& !TextUtils.isEmpty(owner.heightEdit.getText().toString())){
			// Text fields become integers: sex and grade are spinner positions, the eight-digit
			// yyyyMMdd birthday parses to a single int, and height and weight parse as whole
			// numbers.
			SocketSender.sendUpdateDeviceInfo(current_userid, owner.watchUserId, newNickName, Integer.valueOf(owner.sexText.getText().toString()), Integer.valueOf(owner.birthdayText.getText().toString())
					, Integer.valueOf(owner.gradeText.getText().toString()), Integer.parseInt(owner.heightEdit.getText().toString()), Integer.parseInt(owner.weightEdit.getText().toString()));
		}else{
			// Shown when the name, birthday, grade, weight or height is empty; sex is not checked.
			owner.showToast(R.string.watch_info_unfull);
		}


    }
}
