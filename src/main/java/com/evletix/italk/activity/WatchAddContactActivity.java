/*
 * Provides a form that adds a named phone number as a contact of a watch user. It checks the name
 * and number, and refuses a number already in that watch's friend list. Otherwise it sends an
 * add-phone-friends request over the socket and shows progress. The watch user id comes from saved
 * state, and the intent extra then overrides it. It also handles picture results: an album or
 * camera image goes to the system cropper, and the cropped file is decoded, scaled and compressed
 * to JPEG. That image is then posted over HTTP as a head icon; on success the session's head URL
 * and the on-screen image are updated.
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
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.litesuits.http.exception.HttpException;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.content.StringBody;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;
import com.evletix.italk.net.HttpExecutor;
import com.evletix.italk.net.HttpResponseListener;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.SetHeadIconRsp;
import com.evletix.italk.data.request.JsonRequest;
import com.evletix.italk.data.request.RequestParams;
import com.evletix.italk.util.ContactCache;
import com.evletix.italk.util.ImageUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.MimeTypeUtils;
import com.evletix.italk.util.UriUtils;
import com.evletix.italk.socket.SocketCallback;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.WatchSocketManager;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.FriendList;
import com.evletix.italk.talk.FriendManager;
import com.evletix.italk.view.EditTextCallback;
import com.evletix.italk.view.LengthLimitWatcher;
import com.elnolin.italk.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class WatchAddContactActivity extends BaseActivity implements SocketCallback  {
	private static final String TAG = WatchAddContactActivity.class.getName();
	/**
	 * Set in onCreate from the "watch_userid" intent extra, which is 0 when absent; it is unboxed
	 * when saved and when a contact is added.
	 */
	Integer watchUserId;
	private ImageView headImage;
	EditText nameInput = null;
	EditText phoneInput = null;
	private TextView confirmView = null;
	// 待加好友
	ChatFriend pendingFriend = null;
	private TextView cancelView = null;
	private LinearLayout rootLayout;
	/** 头像 **/
	private int[] avatarIcons = new int[]{R.drawable.father,R.drawable.mother,R.drawable.grandpa,R.drawable.grandma,R.drawable.grandfather,R.drawable.grandmother,R.drawable.classmates,R.drawable.friends};
	private int[] relationNames = new int[]{R.string.father,R.string.mother,R.string.grandpa,R.string.grandma,R.string.grandfather,R.string.grandmother,R.string.classmate,R.string.friends};

	
/**
 * 加载状态
 * @param savedInstanceState
 */
	private void initData(Bundle savedInstanceState) {
		Bundle bundle = savedInstanceState;
		if(bundle!=null){
			// A saved bundle without this key yields 0; a null bundle leaves the field unchanged.
			watchUserId = bundle.getInt("watch_userid");
		}
		LogUtil.log(TAG, "initData():watch_userid="+
				watchUserId);
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		LogUtil.log(TAG, "onRestoreInstanceState():watch_userid="+
				watchUserId);
		initData(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		LogUtil.log(TAG, "onSaveInstanceState():watch_userid="+
				watchUserId);
		// Saved under the key that initData reads back on restore.
		outState.putInt("watch_userid", watchUserId);		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.family_num;
	}

	  @Override
	  protected void onCreate(Bundle savedInstanceState){
		    super.onCreate(savedInstanceState);			
		    
			  initData(savedInstanceState);
				Intent intent = getIntent();
				if (intent != null) {
					// This runs after initData, so whenever an intent exists its extra replaces
					// any restored value.
					watchUserId = intent.getIntExtra("watch_userid", 0);
				}
				setTitleBar(R.string.add_telephone_contact);			
				headImage =(ImageView) findViewById(R.id.head_pic);
				nameInput = (EditText) findViewById(R.id.et_name);
				// Limits the name field to the length given by the nick_name_limit resource.
				nameInput
				.addTextChangedListener(new LengthLimitWatcher(nameInput,
						new EditTextCallback(nameInput, null),
						getResources().getInteger(R.integer.nick_name_limit)));	
				
				phoneInput = (EditText) findViewById(R.id.et_phone);						
				confirmView = (TextView) findViewById(R.id.text_confirm);				
				cancelView = (TextView) findViewById(R.id.camera_cancel);										
				rootLayout = (LinearLayout)findViewById(R.id.activity_main);
				rootLayout.setOnTouchListener(new View.OnTouchListener(){ 
					@Override  
					public boolean onTouch(View v, MotionEvent event) {  
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						// Touching the root layout hides the soft keyboard, using the window token
						// of the view that has focus.
						return imm.hideSoftInputFromWindow(WatchAddContactActivity.this.getCurrentFocus().getWindowToken(), 0);
					}  
				}); 		
				cancelView.setOnClickListener(new View.OnClickListener(){					
					@Override
					public void onClick(View v) {
						finish();
					}					
				});
				confirmView.setOnClickListener(new View.OnClickListener(){					
					@Override
					public void onClick(View v) {
						// Checks run in order and only the first failure shows a toast: empty
						// name, empty phone, then a trimmed name longer than 32 characters. A name
						// of "  abc  " trims to length 3 and passes.
						if (TextUtils.isEmpty(nameInput.getText())) {
							showToast(R.string.name_null);
						}else if((TextUtils.isEmpty(phoneInput.getText()))){
							showToast(R.string.phone_null);
						}else if (nameInput.getText().toString()
								.trim().length() > 32) {
							showToast(R.string.name_long);
						}else{
							int userId = UserSession.getInstance().userId.intValue();
							int watchUserId = WatchAddContactActivity.this.watchUserId;
							FriendList friendList = FriendManager.getInstance().getFriendList(watchUserId);
							// When no friend list is cached for the watch, ChatManager is notified
							// and the lookup is tried once more.
							if (friendList == null) {
								ChatManager.getInstance().notifyFriendsChanged(
										watchUserId);
								friendList = FriendManager.getInstance().getFriendList(watchUserId);
							}
							// 重复检查
							String phoneNumber = phoneInput.getText().toString();							
							// The duplicate check uses the number exactly as typed, with no
							// trimming.
							if (friendList.findFriendByPhone(phoneNumber) != null) {
							// 该手机号已经是独立好友
							showToast(R.string.phone_isfriend);
							} else {
								// Builds a ChatFriend flagged as a phone friend that carries the
								// mark name and number. The matching applicant message adds the
								// pinyin of the name.
								ChatFriend phoneFriend = new ChatFriend();
								phoneFriend.setPhoneFriend(true);
								ArrayList<ITalkNetBaseStruct.ApplicantMessage> applicants = new ArrayList<ITalkNetBaseStruct.ApplicantMessage>();
								ITalkNetBaseStruct.ApplicantMessage phoneItem = new ITalkNetBaseStruct.ApplicantMessage();
								phoneItem.phonename = nameInput.getText()
										.toString();
								phoneItem.phoneNum = phoneNumber;
								phoneItem.pinyin = ContactCache
										.toPinyin(phoneItem.phonename);
								phoneFriend.setPhoneNumber(phoneItem.phoneNum);
								phoneFriend.setMarkName(phoneItem.phonename);
					
								pendingFriend = phoneFriend;
								applicants.add(phoneItem);
								// Sends a one-item applicant list from the session user for the
								// watch; progress is shown only if the send reports success.
								boolean result = SocketSender.sendAddPhoneFriends(
										userId,
										watchUserId, applicants);
								if (result) {
									showProgressDialog();
								}
							}
						}
					}
				});		
				// Registers for watch socket callbacks; onDestroy removes the registration.
				WatchSocketManager.getInstance().addCallback(this);
			}
	
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			//Photo Album
			   if(requestCode == 0){
				   if(RESULT_OK == resultCode){
					   // Request code 0 is the album pick: the returned URI is resolved to a file
					   // path, and an empty path shows the not-found toast.
					   String path = UriUtils.getPath(
								this, data.getData());
						if (!TextUtils.isEmpty(path)) {
							startCrop(path);
							dialog.dismiss();
						} else {
							showToast(R.string.find_no_file);
						}
				}
			} else if (1 == requestCode) {// 图像裁剪获取照片
				if (RESULT_OK == resultCode) {
					Bitmap bitmap = null;

					try {
						// Request code 1 is the crop result, read from cropUri as set by
						// startCrop. The stream is closed in finally, and read errors are only
						// printed, leaving bitmap null.
						InputStream in = getContentResolver()
								.openInputStream(cropUri);
						try {
							bitmap = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					bitmap = ImageUtil.scaleBitmap(bitmap);
					// A null result after scaling shows the parse-error toast, and nothing is
					// uploaded.
					if (null == bitmap) {
						showToast(R.string.picture_parse_err);
					} else {// 上传头像
						// The upload endpoint is built from the configured server host.
						String url="http://" + com.evletix.italk.util.AppConfig.serverHost + ":9039/dev_manage/second/set_head";
						Integer userId = UserSession.getInstance().userId;
						UploadHeadCallback callback = new UploadHeadCallback(
								bitmap);

						String accessToken = UserSession.getInstance().token;
						LinkedHashMap<String, String> params = RequestParams
								.createHeaders();
						// Both app_userid and watch_userid carry the session user id, along with
						// head_type "app" and the session token.
						params.put("app_userid", userId.toString());
						params.put("watch_userid",userId.toString());
						params.put("head_type", "app");
						params.put("token", accessToken);
						
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						// The image is compressed as a JPEG at quality 100. Its bytes and the
						// session key are encoded by buildBody into a string body, then posted
						// asynchronously with UploadHeadCallback handling the reply.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						JsonRequest<SetHeadIconRsp> request = new JsonRequest<SetHeadIconRsp>(
								url,
								SetHeadIconRsp.class)
								.setMethod(HttpMethods.Post)
								.setHeaders(params)
								.setHttpBody(
										new StringBody(RequestParams
												.buildBody(UserSession.getInstance()
														.sessionKey,
														bos.toByteArray())))
								.setHttpListener(callback);
						HttpExecutor.getInstance().executeAsync(request);
					}
				}
			} else if (3 == requestCode) {// 使用照相机获取照片
				if (RESULT_OK == resultCode) {
					String state = Environment.getExternalStorageState();
					// Request code 3 is the camera: it crops photoPath only when external storage
					// is mounted, and otherwise returns after a toast without calling super.
					if (state.equals(Environment.MEDIA_MOUNTED)) {
						startCrop(photoPath);
						dialog.dismiss();
					} else {
						showToast(R.string.invalidSD);
						return;
					}
				}
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
		private String photoPath;
		private Uri cropUri;
		/**
		 * 设置剪切照片参数
		 * 
		 * @param path
		 */
		private void startCrop(String path) {
			try {
				// 调用系统自带剪裁图片功能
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
				intent.putExtra("scaleUpIfNeeded", true); // 去黑边
				cropUri = Uri.parse("file:///"
						+ Environment.getExternalStorageDirectory().getPath()
						+ "/small.jpg");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, cropUri);

				// Bitmap格式为JPEG
				intent.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.toString());

				// 返回数据
				startActivityForResult(intent, 1);
			} catch (ActivityNotFoundException anfe) {
				showToast(R.string.picture_cut_err);
			}
		}
		
		/**
		 * Keeps the uploaded bitmap so that a successful reply can show it in headImage without
		 * decoding it again.
		 */
		private final class UploadHeadCallback extends HttpResponseListener {
			private Bitmap bitmap;

			public UploadHeadCallback(Bitmap nbitmap) {
				this.bitmap = nbitmap;
			}
			

			@Override
			public void onStart(AbstractRequest request) {
				// The progress shown here is hidden again in onEnd, onFailure and onSuccess.
				showProgressDialog();
				super.onStart(request);
			}

			@Override
			public void onEnd(Response response) {
				hideProgressDialog();

				// 成功标识位
				if (response.isConnectSuccess()) {
					LogUtil.log(TAG, "uploadHead.onEnd():" + response.toString());
				} else {
					showToast(R.string.upload_fail);
				}
				super.onEnd(response);
			}

			@Override
			public void onFailure(HttpException e, Response arg1) {
				hideProgressDialog();
				showToast(R.string.upload_fail);
				super.onFailure(e, arg1);
			}

			@Override
			public void onSuccess(Object response, Response arg1) {

				SetHeadIconRsp headRsp = (SetHeadIconRsp) response;
				hideProgressDialog();
				// A null reply or a result of 0 or less counts as a parse failure. Otherwise the
				// returned head URL goes into the session and the bitmap is displayed.
				if (headRsp == null || headRsp.getResult() <= 0) {
					showToast(R.string.parse_fail);
				} else {
					String headUrl = headRsp.getHeadUrl();
					UserSession.getInstance().headUrl = headUrl;
					headImage.setImageBitmap(bitmap);
					showToast(R.string.upload_success);
				}
				super.onSuccess(response, arg1);
			}

		}

		@Override
		protected void onDestroy() {
			super.onDestroy();
			WatchSocketManager.getInstance().removeCallback(this);
		}

		@Override
		protected void onStart() {
			super.onStart();
		}
}
