/*
 * Lets the user edit a paired watch's profile (nickname, sex, height, weight, birthday, grade and
 * avatar) and sends the changes to the server over the app socket. onCreate takes the watch id
 * from saved state and then from the launching intent, loads the cached WatchInfoRsp from
 * WatchManager and fills the views. The sex and grade spinners write their selected positions as
 * digit strings into sexView and gradeView, which are parsed back to integers on submit and on
 * back. Avatar changes go through request codes: gallery (0) or camera (4), then crop (1), then
 * scaling and upload. Server replies arrive in onReceive, which works only because onCreate
 * registers the activity with SocketManager; onDestroy removes it again.
 */
package com.evletix.italk.activity;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.a.a.ChoiceDialog;
import com.a.a.OnChoiceListener;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.ContactCache;
import com.evletix.italk.util.ImageUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.MimeTypeUtils;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.util.UriUtils;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendList;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.view.EditTextCallback;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.LengthLimitWatcher;
import com.elnolin.italk.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * 手表信息编辑界面
 */
@SuppressWarnings("deprecation")
public class WatchSettingsActivity extends BaseActivity implements View.OnClickListener, OnChoiceListener, SocketListener{

	
	public static final String TAG = WatchSettingsActivity.class.getSimpleName();
	
	/**
	 * These flags make only the first onItemSelected callback of each spinner disable the item
	 * view. Spinner also fires that callback for its initial selection, not just for user picks.
	 */
	boolean sexSpinnerFirstSelect = true;		// spinner first selected
	boolean gradeSpinnerFirstSelect = true;		// spinner first selected
	private TextView finishButton;				// 完成按钮
	EditText nameInput;							// 昵称输入
	/**
	 * Holds the sex code as the spinner position in text form ("0" or "1"). Both submit and onBack
	 * pass it to Integer.valueOf, so it must always contain digits.
	 */
	TextView sexView;							// 用来显示性别
	EditText heightInput;						// 身高输入
	EditText weightInput;						// 体重输入
	/**
	 * Holds the birthday as eight yyyyMMdd digits, parsed as an int. Empty text is sent as 0.
	 */
	TextView birthdayView;						// 用来显示生日
	/**
	 * Holds the grade spinner position as text; submit parses it with Integer.valueOf.
	 */
	TextView gradeView;							// 用来显示年级
	private ImageView headView;					// 头像
	private Spinner sexSpinner;					// 性别
	TextView selectedSexView;					// 选中的SEX TextView
	TextView selectedGradeView;					// 选中的grade TextView
	private Spinner gradeSpinner;				// 年级
	private RelativeLayout sexLayout;			// 性别
	private RelativeLayout gradeLayout;			// 年级
	private RelativeLayout birthdayLayout;		// 生日
	
	/**
	 * Set by cropPicture as the crop output location and read back when request code 1 returns.
	 */
	private Uri cropUri;						// 裁剪后存储的uri
	/**
	 * Set by takePhoto and saved in onSaveInstanceState, so the camera result (request 4) can
	 * still find the file after the activity is recreated.
	 */
	private String photoPath;					// 拍照文件的路径
	private WatchInfoRsp watchInfo;				// 当前手表信息	
	private String markName;					// 备注名称
	/**
	 * birthYear, birthMonth and birthDay are written only by dateSetListener. birthMonth is
	 * 1-based.
	 */
	private int birthYear;						// 出生年
	private int birthMonth;						// 出生月
	private int birthDay;						// 出生日
	
	/**
	 * Stays 0 when neither the intent nor the saved state supplies a watch id.
	 */
	Integer watchUserId = 0;					// 手表ID
	/**
	 * Set when onCreate requests a contact sync. The italk.rsp_contacts reply clears it and hides
	 * the progress dialog.
	 */
	private boolean needSyncFriend = false; 	// 是否需要同步好友信息
	/**
	 * Mirrors the grade spinner position. onBack uses it to build the edited info.
	 */
	int grade = 0;								// 年级
	/**
	 * Keeps the scaled avatar between the upload request and the italk.rsp_upload_headimg reply,
	 * which then shows it in headView.
	 */
	private Bitmap headBitmap				= null; // 头像图片
	/**
	 * The exit confirmation dialog, created on first use and reused after that.
	 */
	private ChoiceDialog selectDialog 		= null;		// 弹出窗口
	@Override
	protected int getLayoutId() {
		return R.layout.activity_watchinfo_settings;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 在进入编辑页面时隐藏软键盘直到手动打开
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Restores watchUserId and photoPath from a saved bundle. The intent read just below
		// overwrites watchUserId whenever an intent is present (with 0 if the extra is missing),
		// so from the bundle mainly photoPath survives.
		initData(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent != null) {
			watchUserId = (int)intent.getIntExtra("watch_userid", 0);
			// May be null when WatchManager holds no entry for this id. The view-filling code
			// below checks for this.
			watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
		}

		finishButton = (TextView) setTitleBar(R.string.account_setting).addRightView(R.layout.layout_btn_text)
				.findViewById(R.id.btn_text);
		finishButton.setText(R.string.finish);
		finishButton.setOnClickListener(new View.OnClickListener() {// 提交编辑资料按钮
			@Override
			public void onClick(View v) {
				String userName = UserSession.getInstance().account;
				Integer userId = UserSession.getInstance().userId;
				String newName = nameInput.getText().toString();			
				
				WatchInfoRsp newInfo = new WatchInfoRsp(watchUserId);
				// With no detected change the screen just closes. Otherwise the update is sent,
				// and the activity stays open until onReceive gets italk.rsp_update_deviceinfo.
				if(!isInfoChanged(newInfo)){
					finish();
				}else{
					// 身高、体重为空时按0提交
					String heightText = heightInput.getText().toString();
					String weightText = weightInput.getText().toString();
					String birthdayText = birthdayView.getText().toString();
					// Sex and grade come from the digit strings the spinners wrote. The birthday
					// is sent as the yyyyMMdd integer, and empty height, weight or birthday fields
					// are sent as 0.
					SocketSender.sendUpdateDeviceInfo(userId,watchUserId,newName,
								Integer.valueOf(sexView.getText().toString()),  birthdayText.equals("") ? 0 : Integer.valueOf(birthdayText),
								Integer.valueOf(gradeView.getText().toString()),
								heightText.equals("") ? 0 : Integer.parseInt(heightText),
								weightText.equals("") ? 0 : Integer.parseInt(weightText));
				}
		        
			}
		});
		

		
		//设置头像
		headView = (ImageView) findViewById(R.id.iv_head);
		headView.setOnClickListener(this);
        
		// 昵称
		nameInput = (EditText) findViewById(R.id.et_name);
		// LengthLimitWatcher caps the nickname at the nick_name_limit integer resource.
		nameInput.addTextChangedListener(new LengthLimitWatcher(nameInput, new EditTextCallback(nameInput, null), 
				getResources().getInteger(R.integer.nick_name_limit)));

		// 性别
		sexView = (TextView)findViewById(R.id.tv_sex);
		
		// 身高
		heightInput = (EditText) findViewById(R.id.et_height);
		// 体重
		weightInput = (EditText) findViewById(R.id.et_weight);

		//手表昵称 
		ChatFriend watch = ChatManager.getInstance().findFriendByUserId(watchUserId);
        // The friend's own mark name wins. WatchManager's watch name is the fallback.
        if (watch != null && !StringUtil.isEmpty(watch.getMarkName())) {
            markName = watch.getMarkName();
        } else {
            markName = WatchManager.getInstance().getWatchName(watchUserId);
        }
		
        // 出生日期
        birthdayView = (TextView) findViewById(R.id.tv_birthday);
        
        // 年级
        gradeView = (TextView)findViewById(R.id.tv_grade);
        gradeSpinner = (Spinner) findViewById(R.id.spinner2);
        gradeLayout = (RelativeLayout) findViewById(R.id.ll_grade);
        gradeLayout.setOnClickListener(this);
        
        // 生日
        birthdayLayout = (RelativeLayout) findViewById(R.id.ll_birthday);
        birthdayLayout.setOnClickListener(this);
        
        // 性别
        sexSpinner = (Spinner)findViewById(R.id.spinner);
        sexLayout = (RelativeLayout) findViewById(R.id.ll_sex);
        sexLayout.setOnClickListener(this);

        // 初始化手表信息
        if (watchInfo != null) {
        	if (!StringUtil.isEmpty(watchInfo.getHeadUrl())) {
        		// set head
        		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(watchInfo.getHeadUrl(), headView, ImageOptions.getDisplayOptions());
			}
        	if (!StringUtil.isEmpty(watchInfo.getName())) {
        		// The check is on getName, but the field shows getShowName. The cursor is then
        		// placed at the end of the text.
        		nameInput.setText(watchInfo.getShowName());
        		nameInput.setSelection(nameInput.getText().length());
			}
        	//set sex
			if (watchInfo != null) {
				Integer sex = watchInfo.getSex();
				// Only codes 0 and 1 are applied, and the code is used directly as the spinner
				// index. The spinner entries must therefore be ordered to match the codes.
				if (sex != null && (sex == 0 || sex == 1)) {
					sexView.setText(watchInfo.getSex() + "");
					sexSpinner.setSelection(watchInfo.getSex());
				}
				
				//set stature
				if (watchInfo.getStature() != null) {
					heightInput.setText(String.valueOf(watchInfo.getStature()));
					heightInput.setSelection(heightInput.getText().length());
				}
				//set weight
				if (watchInfo.getWeight() != null) {
					weightInput.setText(String.valueOf(watchInfo.getWeight()));
					weightInput.setSelection(weightInput.getText().length());
				}
				//Brithday
				if (watchInfo.getBirthday() != null) {
					birthdayView.setText(String.valueOf(watchInfo.getBirthday()));
				}
				
				//设置年级 grade
				if (watchInfo.getGrade() != null) {
					gradeView.setText(watchInfo.getGrade() + "");
					// The stored grade is used directly as the grade spinner index, so it must lie
					// within the spinner's item range.
					gradeSpinner.setSelection(watchInfo.getGrade());
				}
			}
		}
		
		FriendList friend = FriendManager.getInstance().getFriendList(watchUserId);
        ChatFriend chatFriend = ChatManager.getInstance().findFriendByUserId(watchUserId);
        // The watch is in the friend list but unknown to ChatManager, so a contact sync is
        // requested. The progress dialog opens only if the send succeeds, but needSyncFriend is
        // set either way, so a later italk.rsp_contacts reply still closes any dialog.
        if (friend != null && chatFriend == null) {
        	// 同步手表信息
        	int userId = UserSession.getInstance().userId;
        	if (SocketSender.sendPairValue(userId, ChatManager.getInstance().getUnreadTotal(userId))) {
        		showProgressDialog();
        	}
        	needSyncFriend = true;
        }
		
		
		sexSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 首次选中时禁用该项视图
				selectedSexView = (TextView) view;
				LogUtil.log(TAG, "OnItemSelected");
				if (selectedSexView != null && sexSpinnerFirstSelect) {
					selectedSexView.setEnabled(false);
					sexSpinnerFirstSelect = false;
				}
				// The position itself becomes the sex code, so position 0 stands for code 0 and
				// position 1 for code 1.
				sexView.setText(String.valueOf(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		gradeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// 首次选中时禁用该项视图
				selectedGradeView = (TextView) view;
				if (selectedGradeView != null && gradeSpinnerFirstSelect) {
					selectedGradeView.setEnabled(false);
					gradeSpinnerFirstSelect = false;
				}
				// Both the field and gradeView are updated, because onBack reads grade while
				// submit reads gradeView.
				grade = position;
				gradeView.setText(String.valueOf(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// add socket listener
        SocketManager.getInstance().addListener(this);
	}

	// 手表信息是否有修改
	final boolean isInfoChanged(WatchInfoRsp newInfo) {
		// Returns true if name or mobile is null, or if name, mobile, age, sex, stature, weight or
		// step differ from the cached watchInfo. Grade and birthday are not among the compared
		// fields. Requires watchInfo to be non-null, and getAge, getStature, getWeight and getStep
		// on newInfo to be non-null, since they are dereferenced.
		return newInfo.getName() == null 
				|| !newInfo.getName().equals(watchInfo.getName())
				|| newInfo.getWatchMobile() == null 
				|| !newInfo.getWatchMobile().equals(watchInfo.getWatchMobile()) 
				|| !newInfo.getAge().equals(watchInfo.getAge())
				|| newInfo.getSex() != watchInfo.getSex() 
				|| !newInfo.getStature().equals(watchInfo.getStature())
				|| !newInfo.getWeight().equals(watchInfo.getWeight())
				|| !newInfo.getStep().equals(watchInfo.getStep());
	}
	
	// 头像选择项点击
		private View.OnClickListener completeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Runs the same three actions as onChoice, but chosen by the clicked view id
				// instead of a button index.
				switch (v.getId()) {
				case R.id.tv_image_detail:
					Intent intentPager = new Intent(WatchSettingsActivity.this, ImagePagerActivity.class);
					ArrayList<String> imageList = new ArrayList<String>();
					if (watchInfo != null && !StringUtil.isEmpty(watchInfo.getHeadUrl())) {
						imageList.add(watchInfo.getHeadUrl());
						intentPager.putExtra("image_urls", imageList);
						intentPager.putExtra("image_index", 0);
						startActivity(intentPager);
					} else {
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
	
	//从相册中选取
	private void pickPhoto() {
		// Request code 0 marks a gallery pick in onActivityResult. Without a matching picker app,
		// the user gets a toast instead.
		try {
			Intent i = new Intent(
					Intent.ACTION_PICK,
					null);
			i.setType("image/*");
			startActivityForResult(
					i,
					0);
		} catch (ActivityNotFoundException e) {
			showToast(R.string.find_no_photo);
		}
	}
	/**
	 * Does nothing when the bundle is null. Both onCreate and onRestoreInstanceState call it.
	 */
	private void initData(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			watchUserId = savedInstanceState.getInt("watch_userid");
			photoPath = savedInstanceState.getString("photo_path");
		} 
		LogUtil.log(TAG, "initData():watch_userid=" + watchUserId);
	}
	
	//裁剪图片
	private void cropPicture(String imagePath) {
		try {
			Intent i = new Intent();
			// Asks whichever installed app handles this crop action for a 1:1 crop scaled to
			// 150×150 JPEG. The result comes back under request code 1.
			i.setAction("com.android.camera.action.CROP");
					
					String type = MimeTypeUtils.getMimeType( new File(imagePath));
					i.setDataAndType(
					Uri.fromFile(new File(imagePath)),
					type);
					i.putExtra("crop",
					"true");
					i.putExtra("aspectX",
					1);
					i.putExtra("aspectY",
					1);
					i.putExtra("outputX",
					150);
					i.putExtra("outputY",
					150);
					i.putExtra("scale",
					true);
					i.putExtra("scaleUpIfNeeded",
					true);
					// A fixed file in the external storage root, so each crop overwrites the
					// previous one.
					cropUri = Uri.parse("file:///"
					+ Environment.getExternalStorageDirectory().getPath()
					+ "/small.jpg");
					i.putExtra("output",
					cropUri);
					i.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
					startActivityForResult(
					i,
					1);
					} catch (ActivityNotFoundException e) {
					showToast(R.string.picture_cut_err);
					}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_head:
			//更换手表头像 
			ChoiceDialog headDialog = new ChoiceDialog("上传头像", null, 
					"取消", null, 
					new String[] {"查看大图",
					"拍照",
					"从相册中选择"}, this,
					ChoiceDialog.Style.ACTION_SHEET,this);
			headDialog.show();
			
			break;
			
		case R.id.ll_sex:
			// Tapping a row opens its spinner's dropdown. The spinner's listener then updates the
			// matching text view.
			sexSpinner.performClick();
			break;
			
		case R.id.ll_birthday:
			// The picker always starts at today's date, not at the stored birthday.
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			new DatePickerDialog(this, dateSetListener, year, month , day).show();
			break;
			
		case R.id.ll_grade:
			gradeSpinner.performClick();
			break;

		}
	}

	
	// 设置手表生日
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {  
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {  
            /* 用户按下确定之后 */  
        	birthYear = year;
        	// DatePicker months run from 0, so 1 is added before formatting.
        	birthMonth = monthOfYear + 1;
        	birthDay = dayOfMonth;
            /* 显示设置的日期 */  
        	birthdayView.setText(String.format("%04d%02d%02d", birthYear, birthMonth, birthDay));  
        }  
    }; 
    
	private void takePhoto() {
		Intent i = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// Creates the photo directory if needed. The file is named by the current time in
		// yyyyMMdd_HHmmss form, and the camera writes to it. The result arrives under request code
		// 4.
		File file = new File(AppConfig.PHOTO_DIR);
		if (!file.exists())
			file.mkdirs();
		photoPath = AppConfig.PHOTO_DIR
				+ DateFormat.format("yyyyMMdd_HHmmss", Calendar
						.getInstance(Locale.CHINA))
				+ ".jpg";
		i.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(photoPath)));
		startActivityForResult(i, 4);
	}
	
	/**
	 * 返回时若手表信息有修改，提示确认
	 */
	@Override
	public void onBack() {
		// Builds the edited info from the current inputs, with empty height, weight or birthday
		// becoming 0, so that changes can be detected.
		String newName = nameInput.getText().toString();
		WatchInfoRsp newInfo = new WatchInfoRsp(watchUserId);
		newInfo.setName(newName);
		newInfo.setSex(Integer.valueOf(sexView.getText().toString()));
		if (heightInput.getText().toString().equals("")) {
			newInfo.setStature(0);
		} else {
			newInfo.setStature((Integer.parseInt(heightInput.getText().toString())));
		}
		if (weightInput.getText().toString().equals("")) {
			newInfo.setWeight(0);
		} else {
			newInfo.setWeight((Integer.parseInt(weightInput.getText().toString())));
		}
		newInfo.setGrade((int)grade);
		String birthdayText = birthdayView.getText().toString();
		newInfo.setBirthday(birthdayText.equals("") ? 0 : Integer.parseInt(birthdayText));
		
		// Asks for confirmation when there is no cached info to compare against, or when something
		// changed.
		if(watchInfo == null || isInfoChanged(newInfo)) {
			showExitDialog();
		} else {
			finish();
		}
	}
	
	
	@Override
	public void onBackPressed() {
		// The hardware back key always asks for confirmation, without onBack's change check.
		showExitDialog();
	}
	
	// 弹出退出提示框
	private void showExitDialog() {
		// In the dialog's callback, button index 0 finishes the activity. Any other index leaves
		// the screen open.
		if (selectDialog == null) 
			selectDialog = new ChoiceDialog(getResources().getString(R.string.alert_title), 
					getResources().getString(R.string.back_suggestion), "取消", 
					new String[] {"确定"},
					null, this, ChoiceDialog.Style.ALERT,
					new OnChoiceListener() {
						@Override
						public void onChoice(int buttonIndex) {
							switch (buttonIndex) {
							case 0:
								finish();
								break;
							}
						}
					});
		// Stops a second back press from stacking another show call on an already visible dialog.
		if (!selectDialog.isShowing())//先判断是否显示
			selectDialog.show();
	}
	
	@Override
	protected void onActivityResult(
			int requestCode,
			int resultCode,
			Intent intent) {
		if (requestCode == 0) {
			// -1 is Activity.RESULT_OK. The picked content URI is turned into a file path, because
			// cropPicture needs a File.
			if (-1 == resultCode && intent != null) {
				String imagePath = UriUtils.getPath(this, intent.getData());
				if (!StringUtil.isEmpty(imagePath)) {
					cropPicture(imagePath);
				} else {
					showToast(R.string.find_no_file);
				}
			}
		} else if (1 == requestCode) {
			if (-1 == resultCode) {
				try {
					// Reads the crop output from cropUri. The stream is closed in the finally
					// block even if decoding fails.
					InputStream cropStream = getContentResolver().openInputStream(cropUri);
					Bitmap photo;
					try {
						photo = BitmapFactory.decodeStream(cropStream);
					} finally {
						try {
							cropStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Scaling and upload only happen when cached watch info exists. The reply is
					// handled in onReceive under italk.rsp_upload_headimg.
					if (watchInfo != null) {
						Bitmap scaledBmp = ImageUtil.scaleBitmap(photo);
						if (scaledBmp == null) {
							showToast(R.string.picture_parse_err);
						} else {
							Integer userId = UserSession.getInstance().userId;
							headBitmap = scaledBmp;
							// 上传图片
							if (SocketSender.uploadAvatar(userId, watchInfo.getUserId(), scaledBmp)) {
								showProgressDialog();
							}
						}
					}
					// The decoded bitmap is recycled once the upload has been started from the
					// scaled one.
					if (photo != null) {
						photo.recycle();
					}
					photo = null;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else if (3 == requestCode) {
			// 修改备注名称
			if (-1 == resultCode) {
				// A changed remark name is written to the chat friend and the cached watch info,
				// and WatchManager persists it.
				markName = intent.getExtras().getString("new name");
				ChatFriend watch = ChatManager.getInstance().findFriendByUserId(Integer.valueOf(watchUserId));
				watch.setMarkName(markName);
				
				WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
				if (watchInfo != null) {
					watchInfo.setMarkName(markName);
				}
				WatchManager.getInstance().save();
			}
		} else if (4 == requestCode) {// 拍照
			if (-1 == resultCode) {
				// The photo file lives on external storage, so cropping is attempted only while
				// that storage is mounted.
				if (!android.os.Environment.getExternalStorageState()
						.equals(android.os.Environment.MEDIA_MOUNTED)) {
					showToast(R.string.invalidSD);
					return;
				}
				cropPicture(photoPath);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onChoice(int buttonIndex) {
		// Handles the head dialog: 0 opens the current avatar URL in ImagePagerActivity, 1 takes a
		// photo and 2 picks one from the gallery.
		switch (buttonIndex) {
		case 0: 
			Intent intentPager = new Intent(this, ImagePagerActivity.class);
			ArrayList<String> imageList = new ArrayList<String>();
			if (watchInfo != null && ! StringUtil.isEmpty(watchInfo.getHeadUrl())) {
				imageList.add(watchInfo.getHeadUrl());
				intentPager.putExtra("image_urls", imageList);
				intentPager.putExtra("image_index", 0);
				startActivity(intentPager);
			} else {
				showToast(R.string.no_head_image);
			}
			hideSelectDialog();
			break;
		// 拍照
		case 1:
			takePhoto();
			hideSelectDialog();
			break;
		// 从相册中选择
		case 2:
			pickPhoto();
			hideSelectDialog();
			break;
		default: 	break;
		}	
		
	}
	//socket 回调
	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
		// Messages with a non-zero code are ignored entirely.
		if (message.code == 0 ) {
			if (message.opName.equals("italk.rsp_update_deviceinfo")) {
				
				ITalkNetBaseStruct.NickInfo nickInfo = (ITalkNetBaseStruct.NickInfo)message;
				// A userId of 1 in the reply is treated as success. Otherwise the reply's nickname
				// field is shown as the message.
				if (nickInfo.userId==1){
					showToast(R.string.set_watch_success);
					ChatManager chatManager = ChatManager.getInstance();
					ChatFriend freind = chatManager.findFriendByUserId(watchUserId);
					if (freind!=null){
						String newName = nameInput.getText().toString();
						String oldName = freind.getNicName();
						// When the nickname changed and the friend has no mark name, the displayed
						// name comes from the nickname, so the contact cache entry is dropped and
						// the lists are reloaded. The new nickname is then stored locally and in
						// ChatManager.
						if (newName!=null && oldName!=null &&! newName.equals(oldName)){
							if(freind.getMarkName()==null || freind.getMarkName().length()==0){
								ContactCache.remove(freind);
								chatManager.reloadFriendLists();
							}
							freind.setNicName(nameInput.getText().toString());
							chatManager.updateFriendNicName(freind.getUserId(), freind.getGrounpId(), freind.getNicName());
							markName = freind.getShowName();
						}
					}
					finish();
				}else{
					Toast.makeText(this, nickInfo.nickname, Toast.LENGTH_SHORT).show();
				}
				
			}
			// 联系人数据同步完毕
			if (needSyncFriend && message.opName.equals("italk.rsp_contacts")) {
				needSyncFriend = false;
				hideProgressDialog();
			}
			if (message.opName.equals("italk.rsp_upload_headimg")) {
				hideProgressDialog();
				// 头像上传结果
				ITalkNetBaseStruct.ModifyNameInfo info = (ITalkNetBaseStruct.ModifyNameInfo)message;
				if (info != null && info.userId == 1) {
					String newNameString = info.newName;
					watchInfo.setHeadUrl(newNameString);
					headView.setImageBitmap(headBitmap);
					showToast(R.string.upload_success);
				} else {
					showToast(R.string.parse_fail);
				}
				
			}
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		LogUtil.log(TAG, "onRestoreInstanceState():watch_userid="
				+ watchUserId);
		// Restores photoPath and watchUserId from the bundle before the views restore their own
		// state.
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogUtil.log(TAG, "onSaveInstanceState():watch_userid="
				+ watchUserId);
		// Read back by initData when the activity is recreated.
		outState.putInt("watch_userid", watchUserId);
		// Saves the pending camera file path, since the camera app may run long enough for this
		// activity to be destroyed.
		outState.putString("photo_path", photoPath);
		super.onSaveInstanceState(outState);
	}
	
	 @Override
	 protected void onDestroy() {
		 // Removes the socket listener added in onCreate, so replies no longer reach a destroyed
		 // activity.
		 super.onDestroy();
		// remove socket listener
	    SocketManager.getInstance().removeListener(this);
	 }
}
