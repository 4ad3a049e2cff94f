/*
 * Hub screen for adding friends: it shows the session user's id and gives each entry row a click
 * handler that starts another screen. Those screens are search by number, own QR code, scanner,
 * nearby users and phone contacts. The handlers only start activities; extras go only to the
 * scanner, which gets method set to searchfriend, and to the nearby screen, which gets searchtype
 * 0.
 */
package com.evletix.italk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zbar.lib.WatchBindCaptureActivity;
import com.evletix.italk.manager.UserSession;
import com.elnolin.italk.R;

public class AddFriendsActivity extends BaseActivity {

	private View searchView;
	private ImageView qrCodeView;
	private TextView userIdView;

	private View scanView;

	private View nearbyView;

	private View phoneContactsView;

	/**
	 * Read from UserSession when the activity object is constructed, before onCreate; a later
	 * change to the session does not update the displayed id.
	 */
	private int userId = UserSession.getInstance().userId;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_add_friends;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					data.getExtras();
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.add_friend);

		searchView = findViewById(R.id.view_search);
		qrCodeView = (ImageView) findViewById(R.id.my_qrcode);
		userIdView = (TextView) findViewById(R.id.my_userid);
		userIdView.setText(String.valueOf(userId));
		scanView = findViewById(R.id.view_saoyisao);
		nearbyView = findViewById(R.id.view_nearyfriends);
		phoneContactsView = findViewById(R.id.view_phonecontacts);

		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No extras are passed, so AddFriendActivity's loadUserId finds no bundle and
				// targets the session user's id, and its userIdFromIntent stays 0.
				Intent intent = new Intent(AddFriendsActivity.this, AddFriendActivity.class);
				startActivity(intent);
			}
		});

		qrCodeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddFriendsActivity.this, MyQRCodeActivity.class);
				startActivity(intent);
			}
		});

		scanView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddFriendsActivity.this, WatchBindCaptureActivity.class);
				intent.putExtra("method", "searchfriend");
				startActivity(intent);
			}
		});

		nearbyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddFriendsActivity.this, NearFriendActivity.class);
				intent.putExtra("searchtype", 0);
				startActivity(intent);
			}
		});

		phoneContactsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddFriendsActivity.this, PhoneContactsActivity.class);
				startActivity(intent);
			}
		});
	}
}
