/*
 * Lets the user add a phone contact for a watch user by entering a mark name, a long number and an
 * optional short number, then stores the contact and sends an add request. onCreate reuses the
 * friend-detail layout and relabels its fields. The add button checks the input, looks for
 * duplicates in FriendManager's cached list, inserts or updates a row in twatchphonefriends, sends
 * the request through SocketSender and finishes. For the icon, results 0 (gallery pick) and 3
 * (camera shot at picturePath) both go to cropPicture. That launches a crop whose result 1 is
 * decoded from cropOutputUri into friendIcon. onClick sets a preset icon instead.
 */
package com.evletix.italk.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.ContactCache;
import com.evletix.italk.util.MimeTypeUtils;
import com.evletix.italk.util.UriUtils;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.socket.ITalkNetBaseStruct.ApplicantMessage;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.DbManager;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.talk.PhoneFriendDao;
import com.evletix.italk.view.LengthLimitWatcher;
import com.elnolin.italk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CreateContactActivity extends BaseActivity implements
		OnClickListener, SocketListener {

	EditText phoneEditText;
	EditText marknameEditText;
	private TextView nicknameLabel;
	private TextView marknameLabel;
	private TextView phoneNumberLabel;
	private EditText shortNumberEditText;
	private Button deleteButton;
	private Button sendButton;
	private String phoneNumber;
	private RelativeLayout detailLayout;
	private PopupWindow popupWindow;

	/**
	 * Set by the add button to the ChatFriend it built, just before the add request is sent.
	 */
	ChatFriend createdFriend = null;
	/**
	 * 手表的用户id
	 */
	int watchUserId;
	private ImageView friendIcon;
	/**
	 * 截图保存图片
	 */
	private Uri cropOutputUri;
	/**
	 * Path of the camera image that result 3 hands to cropPicture.
	 */
	private String picturePath;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_friend_detail;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request codes: 0 is a gallery pick, 3 is a camera capture (both lead to a crop), and 1
		// is the finished crop.
		switch (requestCode) {
		case 0:
			if (Activity.RESULT_OK == resultCode) {
				// 获取返回的数据，这里是android自定义的Uri地址
				Uri selectedImageUri = data.getData();
				// 通过Uri获取相对应的图片存放地址
				String path = UriUtils.getPath(CreateContactActivity.this,
						selectedImageUri);
				// When the Uri cannot be resolved to a file path, no crop is attempted.
				if (!TextUtils.isEmpty(path)) {
					cropPicture(path);
				}
				else {
					showToast(R.string.find_no_file);
				}
			}
			break;
		case 1:
			if (Activity.RESULT_OK == resultCode) {
				Bitmap bitmap = null;
				// If the file cannot be opened, bitmap stays null and setImageBitmap(null) clears
				// the icon.
				try {
					InputStream cropStream = getContentResolver()
							.openInputStream(cropOutputUri);
					// The finally block closes the stream even if decoding throws.
					try {
						bitmap = BitmapFactory.decodeStream(cropStream);
					} finally {
						cropStream.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				friendIcon.setImageBitmap(bitmap);
			}
			break;
		case 3:
			if (RESULT_OK == resultCode) {
				String sdstatus = Environment.getExternalStorageState();
				// Requires mounted external storage, since the crop output is written under the
				// external storage directory.
				if (!sdstatus.equals(Environment.MEDIA_MOUNTED)) {
					showToast(R.string.invalidSD);
					return;
				}
				cropPicture(picturePath);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Builds a crop request for imgPath with a 1:1 aspect ratio and a 150x150 JPEG output, scaled
	 * up if smaller, and written to cropOutputUri. If no app handles the crop action, a toast is
	 * shown.
	 */
	private void cropPicture(String imgPath) {
		try {
			// 进行图片截取
			Intent intent = new Intent();
			intent.setAction("com.android.camera.action.CROP");
			String mimeType;
			File file =new File(imgPath);
			// The file's MIME type goes with the data Uri so the crop app knows how to read it.
			mimeType = MimeTypeUtils.getMimeType(file);
			intent.setDataAndType(Uri.fromFile(new File(imgPath)), mimeType);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1); // 输出是X方向的比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150); // 输出X方向的像素
			intent.putExtra("outputY", 150);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			// ==================剪切后bitmap保持
			cropOutputUri = Uri.parse("file:///"
					+ Environment.getExternalStorageDirectory().getPath()
					+ "/small" + ".jpg");
			intent.putExtra("output", cropOutputUri);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG
					.toString());// 返回格式
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException anfe) {
			showToast(R.string.picture_cut_err);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent currentIntent = getIntent();
		if (currentIntent != null) {
			// phoneNumber may be null here, in which case setText at the end of onCreate leaves
			// the phone field empty.
			phoneNumber = currentIntent.getStringExtra("phone_number");
			watchUserId = currentIntent.getIntExtra("watch_userid", -1);
		}

		setTitleBar(R.string.create_contact);
		// The detail layout is reused: the nickname label now reads mark name, the markname label
		// reads long number, and the phone label reads short number.
		nicknameLabel = (TextView) findViewById(R.id.noctice_nicname);
		nicknameLabel.setText(R.string.markname_);

		marknameLabel = (TextView) findViewById(R.id.markname);
		marknameLabel.setText(R.string.long_number_);

		phoneNumberLabel = (TextView) findViewById(R.id.tv_notice_phone_number);
		phoneNumberLabel.setText(R.string.short_number_);

		// View ids and field names cross: marknameEditText binds tv_mark_name, phoneEditText binds
		// et_markname, and shortNumberEditText binds tv_phone_number.
		marknameEditText = (EditText) findViewById(R.id.tv_mark_name);
		phoneEditText = (EditText) findViewById(R.id.et_markname);
		shortNumberEditText = (EditText) findViewById(R.id.tv_phone_number);
		detailLayout = (RelativeLayout) findViewById(R.id.detail_layout);
		detailLayout.setVisibility(View.GONE);
		int shortNumberMaxLength = getResources().getInteger(
				R.integer.short_number_limit);
		// Caps the short number at the length given by the short_number_limit resource.
		InputFilter[] filters = { new InputFilter.LengthFilter(
				shortNumberMaxLength) };
		shortNumberEditText.setFilters(filters);
		// 对备注名称添加Watcher

		int markLimit = getResources()
				.getInteger(R.integer.watch_mark_limit);
		// Limits the mark name to watch_mark_limit through LengthLimitWatcher.
		marknameEditText.addTextChangedListener(new LengthLimitWatcher(
				marknameEditText, null, markLimit));
		// 将删除按钮隐藏
		deleteButton = (Button) findViewById(R.id.delete_friend);
		deleteButton.setVisibility(View.GONE);
		sendButton = (Button) findViewById(R.id.send_message);
		sendButton.setText(R.string.add);
		sendButton.setOnClickListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Only an exactly empty field is rejected, so whitespace-only input passes.
				if (marknameEditText.getText().toString().equals("")) {
					showToast(R.string.markname_null);
					return;
				}
				if (phoneEditText.getText().toString().equals("")) {
					showToast(R.string.phone_null);
					return;
				}
				String markname = marknameEditText.getText().toString();
				String phone = phoneEditText.getText().toString();
				// Duplicates are found by exact string match of the phone number against the
				// cached list. When the list is null the check is skipped.
				List<ChatFriend> chatFriends = FriendManager.getInstance().getFriendList(watchUserId);
				if (chatFriends != null) {
					for (ChatFriend friend : chatFriends) {
						if (friend.getPhoneNumber().equals(phone)) {
							showToast(R.string.already_friend);
							return;
						}
					}
				}

				ChatFriend cFriend = new ChatFriend();
				// Phone contacts carry user id 0 and the phone-friend flag.
				cFriend.setUserId(0);
				cFriend.setPhoneFriend(true);
				cFriend.setMarkName(markname);
				cFriend.setPhoneNumber(phone);
				// 将好在本地好友列表中插入一条信息
				if (chatFriends != null) {
					// Appending to the cached list makes the new contact visible at once to later
					// duplicate checks on this watch.
					chatFriends.add(cFriend);
				}
				DbManager dbManager = DbManager.getInstance(CreateContactActivity.this);
				int userId = watchUserId;
				PhoneFriendDao friendDao = dbManager.phoneFriendDao;
				String friendPhone = cFriend.getPhoneNumber();
				String friendMarkName = cFriend.getMarkName();
				// An empty short number is stored as NULL rather than "".
				String shortPhoneNum = TextUtils.isEmpty(shortNumberEditText.getText()) ? null : shortNumberEditText.getText().toString();
				String iconUrl = cFriend.getIconUrl();
				// 已存在则只更新备注名，否则插入新记录
				String[] queryArgs = { Integer.toString(userId), friendPhone };
				Cursor cursor = friendDao.database.query("twatchphonefriends", null,
						"user_id=? and telephone_number=?", queryArgs, null, null, null);
				boolean exists;
				// exists is true only when the query returned at least one row. Every non-null
				// cursor is closed.
				if (cursor == null) {
					exists = false;
				} else if (!cursor.moveToFirst()) {
					cursor.close();
					exists = false;
				} else {
					cursor.close();
					exists = true;
				}
				// For an existing row only mark_name is updated, so the short number and icon
				// stored earlier stay as they were.
				if (exists) {
					ContentValues values = new ContentValues();
					values.put("mark_name", friendMarkName);
					String[] updateArgs = { Integer.toString(userId), friendPhone };
					friendDao.database.update("twatchphonefriends", values,
							"user_id=? and telephone_number=?", updateArgs);
				} else {
					ContentValues values = new ContentValues();
					// user_id is stored as a string, matching the string query arguments above.
					values.put("user_id", Integer.toString(userId));
					values.put("telephone_number", friendPhone);
					values.put("mark_name", friendMarkName);
					values.put("short_phone_number", shortPhoneNum);
					values.put("user_icon", iconUrl);
					friendDao.database.insert("twatchphonefriends", null, values);
				}
				ArrayList<ApplicantMessage> applicatList = new ArrayList<ApplicantMessage>();
				ApplicantMessage applicant = new ApplicantMessage();
				applicant.phonename = markname;
				applicant.phoneNum = phone;
				// The pinyin of the mark name is sent along with the name and number.
				applicant.pinyin = ContactCache.toPinyin(applicant.phonename);
				cFriend.setPhoneNumber(applicant.phoneNum);
				cFriend.setMarkName(applicant.phonename);
				createdFriend = cFriend;
				applicatList.add(applicant);
				// The progress dialog only shows when sendAddPhoneFriends reports success, but the activity
				// finishes either way.
				if (SocketSender.sendAddPhoneFriends(UserSession.getInstance().userId.intValue(),
						watchUserId, applicatList)) {
					showProgressDialog();
				}
				finish();
			}
		});
		// Both number fields accept digits only. The incoming phone number is filled in after the
		// listener is set.
		phoneEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		phoneEditText.setText(phoneNumber);
		shortNumberEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		friendIcon = (ImageView) findViewById(R.id.friend_icon);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Socket messages are not acted on by this screen.
	 */
	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
	}

	/**
	 * Maps each preset relation id to its drawable. Any other id leaves the icon unchanged.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.father:
			friendIcon.setImageResource(R.drawable.father);
			break;
		case R.id.mother:
			friendIcon.setImageResource(R.drawable.mother);
			break;
		case R.id.grandpa:
			friendIcon.setImageResource(R.drawable.grandpa);
			break;
		case R.id.grandma:
			friendIcon.setImageResource(R.drawable.grandma);
			break;
		case R.id.class_mate:
			friendIcon.setImageResource(R.drawable.classmates);
			break;
		case R.id.friends:
			friendIcon.setImageResource(R.drawable.friends);
			break;
		default:
			break;
		}
		// The popup is dismissed on every click, including ids that match no case.
		popupWindow.dismiss();
	}

}
