/*
 * Shows and toggles one watch setting, picked by the "mode" extra. onCreate sets the title and
 * help text for the mode and registers the socket listener. It then queries the current value with
 * the user id, watch id and mode. Both the query reply and the change reply store the value in
 * ledStatus and update the status text and button label. The button sends the opposite of the
 * stored value, so the shown state flips only after the watch confirms.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.elnolin.italk.R;

public class WatchLEDSetingActivity extends BaseActivity implements SocketListener{

	private static final String logTag = WatchLEDSetingActivity.class.getSimpleName();
	int watchUserId;
	/**
	 * Stays -1 until a reply arrives; any value other than 1 makes the button request 1.
	 */
	int ledStatus = -1;
	//1:led;2:volumn;3:resetgroup
	int mode = 1;
	private Context context;
	private TextView statusText;
	private TextView titleText;
	private Button settingButton;
	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_led_setting;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if(intent != null){
			watchUserId = intent.getIntExtra("watch_userid", 0);
			// A missing mode defaults to 1.
			mode = intent.getIntExtra("mode", 1);
		}
		context =this;
		
		statusText = (TextView)findViewById(R.id.textView2);
		titleText = (TextView) findViewById(R.id.textView1);
		settingButton = (Button) findViewById(R.id.btn_setting);
		
		// A mode outside 1 to 3 leaves the title and help text unset.
		if(mode == 1){
			setTitleBar(R.string.watch_light_setting);
			statusText.setText(R.string.watch_led_setting_help);
		}else if(mode == 2){
			setTitleBar(R.string.watch_vol_setting);
			statusText.setText(R.string.watch_vol_setting_help);
		}else if(mode == 3){
			setTitleBar(R.string.watch_resetgroup_setting);
			statusText.setText(R.string.watch_resetgroup_setting_help);
		}
		
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				int toUserId = UserSession.getInstance().userId;
				// A missing watch id reads as 0, so nothing is sent.
				if(watchUserId > 0){
					// Toggle example: ledStatus 1 sends op 0; ledStatus 0 or -1 sends op 1.
					int op = 1;
					if(ledStatus == 1){
						op = 0;
					}
					boolean bo = SocketSender.sendQuadValue(toUserId,watchUserId,mode,op);
					if(bo){
						showProgressDialog(true);
					}
				}
			}
		});
		// Added before the query below, so its reply reaches onReceive.
		SocketManager.getInstance().addListener(this);
		
		/**
		 * send request
		 */
		int fromUserId = UserSession.getInstance().userId;
		if(watchUserId > 0 ){
			boolean bo = SocketSender.sendTripleOp(fromUserId,watchUserId,mode);
			if(bo){
				showProgressDialog(true);
			}
		}
		
		
		
	}

	@Override
	protected void onDestroy() {
		SocketManager.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg) {
		if(msg.code == 0){
			if(msg.opName.equals("italk.rsp_device_setup")){
				hideProgressDialog();
				ITalkNetBaseStruct.DeviceSetupInfo setupInfo = (ITalkNetBaseStruct.DeviceSetupInfo)msg;
				// Replies for another watch or another setting type still hide the dialog but
				// change nothing.
				if(setupInfo != null && watchUserId == setupInfo.deviceId){
					if(mode == setupInfo.setupType){
						//set value
						ledStatus = setupInfo.setupValue;
						 // The format string gets one of two fixed words, picked by whether
						 // ledStatus is 1, and the button offers the opposite action.
						 String str = String.format(getResources().getString(R.string.watch_led_status), 
								 ledStatus == 1 ? "开启" : "关闭");
						titleText.setText(str);
						if(ledStatus == 1)
							settingButton.setText(getResources().getString(R.string.now_led_off));
						else
							settingButton.setText(getResources().getString(R.string.now_led_on));
					}
					
				}
			}
			
			if(msg.opName.equals("italk.rsp_device_setup_oper")){
				hideProgressDialog();
				ITalkNetBaseStruct.DeviceSetupRspInfo setupRspInfo = (ITalkNetBaseStruct.DeviceSetupRspInfo)msg;
				// Only result 1 with a matching mode and watch updates the display; otherwise only
				// the dialog is hidden.
				if(setupRspInfo != null && setupRspInfo.result == 1){//set ok
					if(mode == setupRspInfo.setupType && watchUserId == setupRspInfo.deviceId){
						ledStatus = setupRspInfo.setupValue;
						String str = String.format(getResources().getString(R.string.watch_led_status), 
								ledStatus == 1 ? "开启" : "关闭");
						titleText.setText(str);
						if(ledStatus == 1){
							settingButton.setText(getResources().getString(R.string.now_led_off));
						}
							
						else{
							settingButton.setText(getResources().getString(R.string.now_led_on));
						}
					}
				}
				
			}
		}
	}
}
