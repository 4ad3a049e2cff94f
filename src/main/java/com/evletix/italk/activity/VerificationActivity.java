/*
 * Shows the friend-verification entries that belong to one user id and keeps them in step with the
 * shared list in ChatManager. The user id is taken from saved state, then from intent extras, then
 * from the session, and is saved again on rotation. A long press deletes an entry from the
 * database table, the shared list and this screen. The accept button sends a pair request over the
 * socket. Socket replies either merge synced entries into the list or mark an accepted entry as
 * passed. Leaving the screen turns unread entries into read ones and stores that state.
 */
package com.evletix.italk.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatDatabase;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.DbManager;
import com.evletix.italk.talk.FriendVerification;
import com.evletix.italk.talk.FriendVerificationComparator;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.RoundImageView;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VerificationActivity extends BaseActivity implements SocketListener{
	private static final String TAG = VerificationActivity.class.getName();
	private ListView listView = null; 
	/**
	 * Holds the same FriendVerification objects as ChatManager's shared list, so any state set on
	 * an entry here also changes the shared entry.
	 */
	List<FriendVerification> verifications = null;
	private Context appContext = null;
	
	@Override
	protected int getLayoutId() {
		return R.layout.activity_common_list;
	} 

	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Rows are inflated with this context, not with the activity.
		appContext = this.getApplicationContext();
		
		// Must run before the title check below, because it is what sets userId.
		loadVerifications(savedInstanceState);
		
		// The logged-in user's own list gets the verification title; a list opened for any other
		// user id gets the watch-message title.
		if(userId == UserSession.getInstance().userId){
			setTitleBar(R.string.title_verification);
		}else{
			setTitleBar(R.string.title_watch_message);
		}
		listView = (ListView) findViewById(R.id.tv_content);
		TextView noDataView = (TextView) findViewById(R.id.no_data);
	
		if (listView != null) { 
			// The no_data view is shown whenever the adapter reports zero entries.
			listView.setEmptyView(noDataView);
			adapter = new VerificationListAdapter();
			listView.setAdapter(adapter);			
			adapter.notifyDataSetChanged(); 
		}
		//添加控件上一些事件
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View view,
                    final int position, long id) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(
                        VerificationActivity.this);
				String[] items = new String[] { getResources().getString(
                        R.string.delete) };
                dialog.setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                switch (which) {
                                case 0: // 删除验证消息
                                	// The position captured at long-press time picks the entry to
                                	// delete.
                                	FriendVerification ver = verifications.get(position);
                                	// 删除本地验证数据行
                                	DbManager dbManager = ChatManager.getInstance().dbManager;
                                	// The database row is deleted only when a helper exists,
                                	// matching both user_id and friend_id; the in-memory removals
                                	// below happen either way.
                                	if (dbManager.dbHelper != null) {
                                		ChatDatabase chatDatabase = dbManager.dbHelper;
                                		String[] args = {Integer.toString(ver.getUserId()), Integer.toString(ver.getFriendId())};
                                		chatDatabase.db.delete("tverification", "user_id=? and friend_id=?", args);
                                	}
                                	
            						// Removing it from the shared list keeps a later reload from
            						// bringing the entry back.
            						ChatManager.getInstance().verifications.remove(ver);
            						
                                	int statu = ver.getVerificationState();
                                    
                                	verifications.remove(ver);
                                	
                                	adapter.notifyDataSetChanged();
                                	
                                    break;
                                default:
                                    break;
                                }
                            }
                        });
                dialog.show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
		// Starts delivery of socket replies to onReceive; onDestroy removes the listener again.
		SocketManager.getInstance().addListener(this);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		SocketManager.getInstance().removeListener(this);
	}
	
	@Override
	  protected void onPause() {
		// 页面切换时未验证信息改为已读
		
		for(FriendVerification ver: verifications){
			// Only entries still UN_PASS change; they become READ in memory and through
			// ChatManager, while PASS entries stay as they are.
			if(ver.getVerificationState() == FriendVerification.VERIFICATION_UN_PASS){
				ver.setVerificationState(FriendVerification.VERIFICATION_READ);
				ChatManager.getInstance().updateVerificationState(ver.getUserId(), ver.getFriendId(), ver.getVerificationState());
			}
		}
		
		super.onPause();
	  }

	/**
	 * Whose verifications are listed; it is 0 until loadVerifications sets it.
	 */
	private int userId = 0;
	
	/**
	 * Rebuilds the list from scratch: it uses the saved bundle, else the intent extras. A bundle
	 * without "user_id" and a null bundle both fall back to the session user id.
	 */
	private void loadVerifications(Bundle savedInstanceState) {
		Bundle bundle = savedInstanceState;
		if(bundle == null){
			bundle = this.getIntent().getExtras();
		}
		
		if(verifications == null){
			verifications = new ArrayList<FriendVerification>();
		}
		// Clearing first means a second call from onRestoreInstanceState does not add duplicate
		// entries.
		verifications.clear();
		
		if(bundle != null){
			userId = bundle.getInt("user_id",
					UserSession.getInstance().userId);
		}else{
			userId = UserSession.getInstance().userId;
		}
		
		for(FriendVerification ver : ChatManager.getInstance().verifications){
			if(ver.getUserId() == userId)
				verifications.add(ver);
		}

	}
	
	VerificationListAdapter adapter = null;
	
    @Override
    protected void onStart() {
          super.onStart();
    }
    
	/**
	 * Adapts the verifications list; the item id is just the position.
	 */
	public final class VerificationListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return verifications.size();
		}

		@Override
		public Object getItem(int position) {
			return verifications.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@TargetApi(16)
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			FriendVerification verification = verifications.get(position);
			
			// Recycled rows are reused, so every view property below is set on each call.
			if (convertView == null) {
				convertView = LayoutInflater.from(appContext).inflate(
						R.layout.listitem_watch_message, null);
			}
			// The tv_verify_message view gets the verification text, and tv_nickname gets the
			// nickname with a device icon on its right.
			TextView tvNick = (TextView)convertView.findViewById(R.id.tv_verify_message);
			tvNick.setText(verification.getVerificationMsg());
			
			TextView tvMessage = (TextView)convertView.findViewById(R.id.tv_nickname);
			tvMessage.setText(verification.getNicname());
			// Device type 0 shows the phone icon, 1 the watch, 4 the mtk icon and 5 the toy icon.
			// Any other value clears the drawable, so a recycled row does not keep an old icon.
			if(verification.getDevice_type() == 0){
				tvMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_phone4, 0);
			}else if(verification.getDevice_type() == 1){
				tvMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_watch4, 0);
			}else if(verification.getDevice_type() == 4){
				tvMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_mtk, 0);
			}else if(verification.getDevice_type() == 5){
				tvMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_toy, 0);
			}else{
				tvMessage.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			
			RoundImageView ivHead = ((RoundImageView)convertView.findViewById(R.id.imageView1));
			//聊天头像用户的URL
    		String icon = verification.getIconUrl();
			ImageLoader.getInstance().displayImage(icon, ivHead, ImageOptions.getDisplayOptions());
    		
			
			Button btnAccept = (Button)convertView.findViewById(R.id.btn_positive);
			Button btnRefuse = (Button)convertView.findViewById(R.id.btn_negative);
			
			// The refuse button is always hidden; only accept is offered.
			btnRefuse.setVisibility(View.GONE);
			// Any state other than PASS, including READ, gives an enabled accept button. PASS
			// shows a disabled "accepted" label with no background.
			if(verification.getVerificationState()!=FriendVerification.VERIFICATION_PASS){
				btnAccept.setVisibility(View.VISIBLE);
				btnAccept.setEnabled(true);
				btnAccept.setBackground(VerificationActivity.this.getResources().getDrawable(R.drawable.btn_edging));
				btnAccept.setTextColor(VerificationActivity.this.getResources().getColor(R.color.titlebg));
				btnAccept.setText(R.string.verification_accept);
			}else{
				btnAccept.setEnabled(false);
				btnAccept.setBackground(null);
				btnAccept.setTextColor(VerificationActivity.this.getResources().getColor(R.color.textcolor3));
				btnAccept.setVisibility(View.VISIBLE);
				btnAccept.setText(R.string.verification_accepted);
			}
			
			btnAccept.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				FriendVerification ver = verifications.get(position);
    				// Sends a pair request from the session user to the entry's friend id. The
    				// progress dialog opens only if the send reports success, and it is hidden
    				// when the italk.rsp_agreeaddfriend reply arrives.
    				boolean result = SocketSender.sendUserPair(UserSession.getInstance().userId.intValue(), ver.getFriendId());
    				if(result){
    					VerificationActivity.this.showProgressDialog();	
    				}	
    			}
    		});
			return convertView;
		}
	}
	
	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage base) {
		// Replies with a nonzero code are ignored.
		if(base.code==0){
			if(base.opName.equals("italk.rsp_messagelist")){
				//新的验证消息
				ITalkNetBaseStruct.SyncDataRsp dataRsp = (ITalkNetBaseStruct.SyncDataRsp)base;

				// This local list shadows the field, which is why the code below uses
				// this.verifications for the screen's list.
				List<FriendVerification> verifications = dataRsp.verifications;
				
				if(verifications!=null&&verifications.size()>0){
					for(FriendVerification ver : verifications){
						boolean isExists = false;
						for(FriendVerification localVer : this.verifications){
							// An entry with the same user id and friend id is updated in place.
							// For example, an incoming (5, 9) refreshes a local (5, 9). Unmatched
							// entries are added only when they belong to this screen's userId.
							if( (localVer.getUserId() == ver.getUserId()) && (localVer.getFriendId() == ver.getFriendId())){
								isExists = true;
								localVer.setMsgId(ver.getMsgId());
								localVer.setIconUrl(ver.getIconUrl());
								localVer.setNicname(ver.getNicname());
								localVer.setVerificationMsg(ver.getVerificationMsg());
								localVer.setVerificationState(ver.getVerificationState());
								break;
							}
						}
						if(!isExists && ver.getUserId() == userId){
							this.verifications.add(ver);
						}
					}
					//Verification Message显示的排序
					Collections.sort(this.verifications, new FriendVerificationComparator());
					adapter.notifyDataSetChanged();
				}
			}
			
			if(base.opName.equals("italk.rsp_agreeaddfriend")){
				// 处理回执
				hideProgressDialog();				
				ITalkNetBaseStruct.FriendInfoItem friendItem = (ITalkNetBaseStruct.FriendInfoItem)base;
				// In this reply, userId equal to 1 means success; status and type are then matched
				// against an entry's user id and friend id.
				if(friendItem.userId==1){//成功
					LogUtil.log("italk", "AddFriendConfirmRecv:"+friendItem.type+" "+friendItem.status);
					for(FriendVerification ver : this.verifications){
						LogUtil.log("italk", "AddFriendConfirmRecv111:"+ver.getFriendId()+" "+ver.getUserId());
						// Only the first matching entry is marked PASS.
						if(ver.getUserId() == friendItem.status && ver.getFriendId() == friendItem.type){
							ver.setVerificationState(FriendVerification.VERIFICATION_PASS);
							adapter.notifyDataSetChanged();
							break;
						}
					}
					  
				}
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		LogUtil.log(TAG, "onRestoreInstanceState():user_id="+
				userId);
		// Reloads before super so that userId and the list come from the saved "user_id".
		loadVerifications(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		LogUtil.log(TAG, "onSaveInstanceState():user_id="+
				userId);
		// Stored under the key that loadVerifications reads, so a recreated screen lists the same
		// user.
		outState.putInt("user_id", userId);
		super.onSaveInstanceState(outState);
	}
}
