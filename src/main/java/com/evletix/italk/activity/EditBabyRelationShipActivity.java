/*
 * Lets the user pick a relationship label from a spinner and send it for the session user in one
 * group. The chosen position indexes the `baby_relationship` string array, which supplies both the
 * displayed text and the value that is sent. Pressing complete sends the request and shows a
 * progress dialog. The activity listens on the shared socket from `onCreate` until `onDestroy`. A
 * successful `rsp_update_membernotename` reply updates the cached member name and returns the name
 * to the caller with `RESULT_OK`.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.elnolin.italk.R;

public class EditBabyRelationShipActivity extends BaseActivity implements SocketListener {

	Spinner relationSpinner;
	TextView relationText;
	int groupId;
	String relationShipName;
	private Button completeButton = null;
	private ChatFriend friend = null;
	/**
	 * Spinner position and index into the `baby_relationship` array; it stays 0 when no
	 * `relationShipid` extra is given.
	 */
	int relationShipId = 0;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_baby_relationship_setting;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		// intent extras take precedence over the saved state
		Bundle bundle = extras != null ? extras : savedInstanceState;

		// Each key is optional, so a missing one leaves the field default: `groupId` 0, name null,
		// index 0.
		if (bundle.containsKey("groupid")) {
			groupId = bundle.getInt("groupid");
		}
		if (bundle.containsKey("name")) {
			relationShipName = bundle.getString("name");
		}
		if(bundle.containsKey("relationShipid")) {
			relationShipId = bundle.getInt("relationShipid");
		}
		friend = ChatManager.getInstance().findFriendByUserId(
				UserSession.getInstance().userId.intValue());
		setTitleBar(R.string.baby_relationship_title);
		relationSpinner = (Spinner) findViewById(R.id.spinner_baby_ralationship);
		completeButton = (Button) findViewById(R.id.bt_complete);
		relationText = (TextView) findViewById(R.id.tv_baby_ralationship);
		relationText.setText(relationShipName);
		relationSpinner.setSelection(relationShipId);
		
		relationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Example: picking position 2 sets the index to 2 and the name to the third array
				// entry, which the text view then shows.
				relationShipId = position;
				String[] str = getResources().getStringArray(R.array.baby_relationship);
				relationShipName = str[relationShipId];
				relationText.setText(relationShipName);
				relationSpinner.setSelection(relationShipId);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ChatManager chatManager = ChatManager.getInstance();
				int sessionUserId = UserSession.getInstance().userId;
				// The session user id is passed twice, with the group id and the current name. The
				// dialog is shown only when the send reports true, so a failed send leaves the
				// screen unchanged.
				if (SocketSender.sendStringField(
						sessionUserId, groupId,
						sessionUserId, relationShipName)) {
					showProgressDialog(true);
				}
			}
		});

		// The activity is registered here and unregistered in `onDestroy`, so replies reach only a
		// live activity.
		SocketManager.getInstance().addListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SocketManager.getInstance().removeListener(this);
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg) {
		// `id` becomes 1 only when the code is 0, the op name matches and the reply's `userId`
		// field equals 1. Anything else falls to the default case.
		int id = -1;
		if (msg.code == 0) {
			if (msg.opName.equals("italk.rsp_update_membernotename")) {
				ITalkNetBaseStruct.MemberNoteInfo data = (ITalkNetBaseStruct.MemberNoteInfo) msg;
				if (data.userId == 1) {
					ChatManager chatManager = ChatManager.getInstance();
					chatManager
							.updateGroupMemberName(groupId, UserSession.getInstance()
									.userId.intValue(), relationShipName);
					id = 1;
				}
			}
		}
		switch (id) {
		case 1:
			hideProgressDialog();
			showToast(Integer.valueOf(R.string.change_success));
			Intent intent = new Intent();
			// The key contains a space; the caller must read exactly `"new name"`.
			intent.putExtra("new name",
					relationShipName);
			setResult(RESULT_OK, intent);
			finish();
			break;
		// Unrelated or failed replies are ignored, and any progress dialog stays open.
		default:
			break;
		}
	}
}
