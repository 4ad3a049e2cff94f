/*
 * Lets the signed-in user change their avatar and open the nickname and QR code screens from a
 * list. Tapping the head image opens a three-item choice dialog, and the chosen index starts
 * full-size viewing, camera capture (request 3) or gallery picking (request 0). Capture and pick
 * both pass a file path to the crop activity (request 1), whose output is decoded, scaled and sent
 * over the socket. The scaled bitmap waits in a field until the upload reply reaches onReceive.
 * The activity registers as a socket listener in onCreate and unregisters in onDestroy.
 */
package com.evletix.italk.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.ImageUtil;
import com.evletix.italk.util.MimeTypeUtils;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.util.UriUtils;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.view.ImageOptions;
import com.elnolin.italk.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * <p>
 *  账号设置
 */
public class AccountSettingsActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, com.a.a.OnChoiceListener, SocketListener {
	private ImageView headImage;
	/**
	 * Holds the scaled avatar between sending the upload and the server reply, so onReceive can
	 * show it without downloading the new URL.
	 */
	private Bitmap images;
	private ListView listView;
	/**
	 * Index-aligned with settingValues: row i shows labelIds[i] as its title and
	 * settingValues.get(i) as its value.
	 */
	private final int[] labelIds = new int[] { R.string.nick_name,
			R.string.phone_number, R.string.my_code };
	/**
	 * Absolute path of the pending camera photo. It is saved in onSaveInstanceState, so it
	 * survives if the activity is recreated while the camera app is in front.
	 */
	private String photoPath;
	private SettingAdapter adapter;
	private List<String> settingValues;
	/** 剪切好的图片路径 */
	private Uri uri;
	private Context context;
	private static final String TAG = AccountSettingsActivity.class.getName();
	
	/**
	 * Handles the same three actions by view id that onChoice handles by dialog index.
	 */
	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public final void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_image_detail:
				Intent intent = new Intent(AccountSettingsActivity.this, ImagePagerActivity.class);
				List<String> images = new ArrayList<String>();
				String headUrl = UserSession.getInstance().headUrl;
				if(!StringUtil.isEmpty(headUrl)){
					images.add(headUrl);
					intent.putExtra("image_urls", (ArrayList<String>) images);
					startActivity(intent);
				}else{
					showToast(R.string.no_head_image);
				}
				hideSelectDialog();
				break;
			case R.id.tv_photo:
				takePhoto();
				hideSelectDialog();
				break;
			case R.id.tv_picture:
				pickPhoto();
				hideSelectDialog();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Starts the gallery with request code 0. If no app can handle the pick, the toast replaces
	 * the crash that ActivityNotFoundException would cause.
	 */
	private void pickPhoto() {

		try {
			// 激活相册程序
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setType("image/*");
			startActivityForResult(intent, 0);
		} catch (ActivityNotFoundException e) {
			showToast(R.string.find_no_photo);
		}
	}
	
	/**
	 * Asks a crop activity for a square (aspectX = aspectY = 1) image of 150 by 150 pixels, saved
	 * as JPEG, with request code 1.
	 */
	private void cropPhoto(String path) {
		try {
			Intent intent = new Intent();
			intent.setAction("com.android.camera.action.CROP");
			String type = MimeTypeUtils.getMimeType(new File(path));
			intent.setDataAndType(Uri.fromFile(new File(path)), type);
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
			intent.putExtra("scale", true);
			intent.putExtra("scaleUpIfNeeded", true);
			// Every crop writes to the same small.jpg at the external storage root, so each new
			// crop overwrites the last one.
			uri = Uri.parse("file:///"+Environment.getExternalStorageDirectory().getPath()+"/small.jpg");
			intent.putExtra("output", uri);
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			showToast(R.string.picture_cut_err);
		}
	}
	
	/**
	 * The file name is the pattern yyyyMMdd_HHmmss, 15 characters, plus ".jpg" inside PHOTO_DIR.
	 * The directory is created first so the camera app can write to it.
	 */
	private void takePhoto() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		File dir = new File(AppConfig.PHOTO_DIR);
		if (!dir.exists())
			dir.mkdirs();
		String name = AppConfig.PHOTO_DIR
				+ DateFormat.format("yyyyMMdd_HHmmss",
						Calendar.getInstance(Locale.CHINA))
				+ ".jpg";
		photoPath = name;
		intent.putExtra("output", Uri.fromFile(new File(photoPath)));
		startActivityForResult(intent, 3);
	}

	@Override
	public final void onChoice(int position) {
		// Positions follow the dialog's item order: 0 is view full size, 1 is take photo, 2 is
		// pick from album. Full-size viewing needs a non-empty headUrl and passes it as a
		// one-element list under "image_urls".
		switch (position) {
		case 0:
			Intent intent = new Intent(AccountSettingsActivity.this, ImagePagerActivity.class);
			List<String> images = new ArrayList<String>();
			String headUrl = UserSession.getInstance().headUrl;
			if(!StringUtil.isEmpty(headUrl)){
				images.add(headUrl);
				intent.putExtra("image_urls", (ArrayList<String>) images);
				startActivity(intent);
			}else{
				showToast(R.string.no_head_image);
			}
			hideSelectDialog();
			break;
		case 1:
			takePhoto();
			hideSelectDialog();
			break;
		case 2:
			pickPhoto();
			hideSelectDialog();
			break;
		default:
			break;
		}
	}

	protected int getLayoutId() {
		return R.layout.activity_account_settings;
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		// A missing Intent or a URI that UriUtils cannot turn into a path leaves path empty, which
		// shows the not-found toast instead of cropping.
		if(requestCode == 0){// 选择相册
			if(RESULT_OK == resultCode){
				String path = null;
				if(data != null){
					Uri uri = data.getData();
					path = UriUtils.getPath(AccountSettingsActivity.this, uri);
				}	
				if(!TextUtils.isEmpty(path)){	
					cropPhoto(path);
				}else{
					showToast(R.string.find_no_file);
				}
			}
		}else if(1 == requestCode){// 调用剪切程序后返回
			if(RESULT_OK == resultCode){
				InputStream stream = null;
				try {
					// Reads back the file the crop activity wrote to the uri field. If decoding
					// fails or ImageUtil.scaleBitmap returns null, the parse-error toast is shown.
					stream = getContentResolver().openInputStream(uri);
					
					Bitmap myBitmap = BitmapFactory.decodeStream(stream);
					
					Bitmap bitmap2 = ImageUtil.scaleBitmap(myBitmap);
					
					if(bitmap2 == null){
						showToast(R.string.picture_parse_err);
					}else{
						Integer userId = UserSession.getInstance().userId;
						// The bitmap is stored before sending so it is ready when the reply
						// arrives. The progress dialog appears only if uploadAvatar reports that
						// the request was sent.
						this.images = bitmap2;
						if (SocketSender.uploadAvatar(userId,userId,bitmap2)) {
							showProgressDialog();
						}
					}
					
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.picture_parse_err);
				} finally {
					if (stream != null) {
						try {
							stream.close();
						} catch (Exception ignored) {
						}
					}
				}
			}
		}else if(3 == requestCode){// 拍照
			if(RESULT_OK == resultCode){
				// The camera result is cropped only while external storage is mounted, because
				// both the photo and the crop output live there.
				String sdStatus = Environment.getExternalStorageState();
				if(!sdStatus.equals(Environment.MEDIA_MOUNTED)){
					showToast(R.string.invalidSD);
					return;
				}					
				cropPhoto(photoPath);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera photo path after recreation, so the result for request 3 still knows
		// which file to crop.
		if (savedInstanceState != null) {
			photoPath = savedInstanceState.getString("photoPath");
		}
		this.context = this;
		setTitleBar(R.string.account_setting);
		// 设置列表头部数据
		View headerView = LayoutInflater.from(this).inflate(
				R.layout.list_header_account_settings, null);
		headImage = ((ImageView) headerView.findViewById(R.id.iv_head));
		headImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
						// The item order here fixes the position numbers that onChoice receives.
						// This activity is passed as the listener.
						new com.a.a.ChoiceDialog("上传头像", null, "取消", null,
								new String[] { "查看大图", "拍照", "从相册中选择" },
								AccountSettingsActivity.this, com.a.a.ChoiceDialog.Style.ACTION_SHEET,
								AccountSettingsActivity.this).show();
			}
		});
		String headUrl = UserSession.getInstance().headUrl;
		if(!StringUtil.isEmpty(headUrl)){
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(headUrl, headImage, ImageOptions.getDisplayOptions());
		}
		
		// 列表
		this.listView = ((ListView) findViewById(R.id.lv_account_settings));
		// The header is added as not selectable, so it takes list position 0 and the three data
		// rows take positions 1 to 3 in onItemClick.
		this.listView.addHeaderView(headerView, null, false);
		this.listView.setOnItemClickListener(this);
		this.listView.setHeaderDividersEnabled(false);
		this.settingValues = new ArrayList<String>();
		settingValues.add(UserSession.getInstance().nickname);
		settingValues.add(UserSession.getInstance().account);
		// The QR code row has no value text; it only leads to its own screen.
		settingValues.add("");
		this.adapter = new SettingAdapter();
		this.listView.setAdapter(this.adapter);
		SocketManager.getInstance().addListener(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		SocketManager.getInstance().removeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", photoPath);
	}

	/**
	 * Positions count the header. Position 1 opens the nickname editor and 3 opens the QR code.
	 * Position 2, the phone number, falls to default and does nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		switch (position) {
		default:
			return;
		case 0:
			pickPhoto();
			return;
		case 1:
			startActivity(new Intent(AccountSettingsActivity.this,AlterNicknameActivity.class));
			return;
		case 3:
			Intent intent = new Intent(this,MyQRCodeActivity.class);
			startActivity(intent);
			return;
		}
	}
	public void onReceive(Context ctx, ITalkNetBaseStruct.BaseMessage base) {
		// Reacts only to a successful (code 0) upload-headimg response. All other messages from
		// the shared socket are ignored.
		if (base.code == 0
				&& base.opName.equals("italk.rsp_upload_headimg")) {

			hideProgressDialog();
			// The reply is read as ModifyNameInfo, whose newName field carries the new avatar URL
			// stored in the session.
			ITalkNetBaseStruct.ModifyNameInfo upload = (ITalkNetBaseStruct.ModifyNameInfo) base;
			if (upload != null && upload.userId == 1) {
				String url = upload.newName;
				UserSession.getInstance().headUrl = url;
				headImage.setImageBitmap(images);
				showToast(R.string.upload_success);
			} else {
				showToast(R.string.parse_fail);
			}
		}
	}

	protected void onResume() {
		String nickName = UserSession.getInstance().nickname;
		// Replaces row 0 with the session nickname on every resume, so an edit made in
		// AlterNicknameActivity shows up on return.
		settingValues.remove(0);
		settingValues.add(0, nickName);// 更新昵称
		this.adapter.notifyDataSetChanged();
		super.onResume();
	}

	/**
	 * Reads settingValues directly and returns a count of 0 while the list is still null.
	 */
	private final class SettingAdapter extends BaseAdapter {
		public final int getCount() {
			if (AccountSettingsActivity.this.settingValues == null)
				return 0;
			return AccountSettingsActivity.this.settingValues.size();
		}

		public final Object getItem(int position) {
			return AccountSettingsActivity.this.settingValues.get(position);
		}

		public final long getItemId(int position) {
			return position;
		}

		public final View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(AccountSettingsActivity.this)
						.inflate(R.layout.listitem_account_setting, null);
				holder = new ViewHolder();
				holder.titleView = ((TextView) convertView.findViewById(R.id.iv_icon));
				holder.valueView = ((TextView) convertView.findViewById(R.id.iv_value));
				holder.arrowView = ((ImageView) convertView.findViewById(R.id.iv_list_go));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// labelIds has three entries, so settingValues must not grow past three or this lookup
			// goes out of range.
			holder.titleView
					.setText(AccountSettingsActivity.this.labelIds[position]);
			holder.valueView
					.setText((CharSequence) AccountSettingsActivity.this.settingValues
							.get(position));

			// Only the rows that open another screen, nickname and QR code, show the forward
			// arrow; the phone row hides it with GONE.
			if ((AccountSettingsActivity.this.labelIds[position] == R.string.nick_name)
					|| (AccountSettingsActivity.this.labelIds[position] == R.string.my_code))
				holder.arrowView.setVisibility(View.VISIBLE);
			else
				holder.arrowView.setVisibility(View.GONE);
			return convertView;
		}
	}

	/**
	 * Cached in each row's tag so recycled rows skip findViewById.
	 */
	private final class ViewHolder {
		ImageView arrowView;
		TextView titleView;
		TextView valueView;
	}
}
