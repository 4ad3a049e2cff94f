/*
 * Lists the members of a watch's home chat group and lets the user give one of them the group
 * master role for that watch. onCreate registers the socket listener and attaches an empty
 * adapter, then sends a request with the user id and the home group id. The
 * "italk.rsp_groupmember" reply fills the shared friends list, and the adapter draws each entry
 * with a reset button. Clicking a button sends the member, the watch and the current master. The
 * "italk.rsp_reset_devicemaster" reply then either closes the screen or shows the returned text.
 * onDestroy removes the listener.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.util.DensityUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.view.ImageOptions;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.List;

public class WatchGroupResetContactActivity extends BaseActivity implements SocketListener{
	
	/**
	 * Stays null when there is no intent, which the click handler checks for; onReceive calls
	 * intValue on it directly.
	 */
	private Integer watchUserId;
	private static final String logTag = WatchGroupResetContactActivity.class.getName();
	private ListView contactList;
	/**
	 * Null until the first member reply arrives; getCount reports 0 for null, so the list starts
	 * empty.
	 */
	private ArrayList<FriendItem> friends;
	private ContactAdapter adapter;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_watch_bind_to_contact;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent != null){
			// A missing extra gives 0, so the watch info lookups below find nothing for it.
			watchUserId = intent.getIntExtra("watch_userid", 0);
			LogUtil.log(logTag,"mWatchUserId"+watchUserId);
		}
		
		// Registered before the member request at the end of onCreate is sent, so the reply
		// reaches onReceive.
		SocketManager.getInstance().addListener(this);
        
        setTitleBar(R.string.watch_switch_group);
        
        contactList = (ListView)findViewById(R.id.contact_list);
        
        contactList.setDivider(getResources().getDrawable(R.drawable.list_divider));
        // The divider is one dp tall, turned into pixels for this screen's density.
        int height = DensityUtil.dpToPx(this, 1.0F);
        contactList.setDividerHeight(height);
        contactList.setHeaderDividersEnabled(false);
		contactList.setFooterDividersEnabled(false);
		contactList.setVerticalScrollBarEnabled(false);
		
		adapter = new ContactAdapter();
        contactList.setAdapter(adapter);
		
		// the family group's members, whose reply fills the list
		WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
		// With no cached info for the watch no request is sent, and the list stays empty.
		if (watchInfo != null) {
			SocketSender.sendPairZero(UserSession.getInstance().userId, watchInfo.getHomeGroupId());
		}
	}


	@Override
	protected void onDestroy() {
		
		SocketManager.getInstance().removeListener(this);
		super.onDestroy();
	}
	/**
	 * Wraps one group member as a row of the list.
	 */
	private static final class FriendItem{
		public FriendItem(ChatFriend f){
			this.friend = f;
		}
		ChatFriend friend;
		boolean selected = false;
	}
	
	private final class ContactAdapter extends BaseAdapter{
		@Override
		public final int getCount() {
			return friends == null ? 0:friends.size();
		}

		@Override
		public final Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public final long getItemId(int position) {
			// The position doubles as the id, since members carry no separate row key here.
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// A fresh row builds its own holder and views; a recycled row gets its holder back
			// from the view tag.
			if(convertView == null){
				vh = new ViewHolder();
			}else{
				vh = (ViewHolder)convertView.getTag();
			}
			// The holder's item is reassigned on each bind, so its single click listener acts on
			// the member now shown in that row.
			vh.item = friends.get(position);
			
			// An empty icon URL falls back to the default head image instead of a load.
			if(!StringUtil.isEmpty(vh.item.friend.getIconUrl())){
				ImageLoader.getInstance().displayImage(vh.item.friend.getIconUrl(), vh.iconView, ImageOptions.getDisplayOptions());
			}else{
				vh.iconView.setImageResource(R.drawable.default_head);
			}
			vh.nameView.setText(vh.item.friend.getShowName());
			
			//reset button
			vh.bindButton.setEnabled(true);
			vh.bindButton.setText(getResources().getString(R.string.reset));
			return vh.itemView;
		}
		
	}
	/**
	 * Inflates one row and stores itself as the row's tag, which lets getView reuse it for
	 * recycled views.
	 */
	private final class ViewHolder{
		View itemView;
		ImageView iconView;
		TextView nameView;
		Button bindButton;
		FriendItem item;
		public ViewHolder(){
			itemView = View.inflate(WatchGroupResetContactActivity.this, R.layout.listitem_bind_to_contact, null);
			itemView.setTag(this);
			iconView = (ImageView)itemView.findViewById(R.id.iv_icon);
			nameView = (TextView) itemView.findViewById(R.id.tv_mark_name);
			bindButton = (Button) itemView.findViewById(R.id.btn_bind);
			
			bindButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					Integer toUserId = UserSession.getInstance().userId;
					// Nothing is sent until both the watch id and a bound member exist.
					if(watchUserId != null && item != null){
						WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
						LogUtil.log(logTag, "watchInfo"+ watchInfo);
						if(watchInfo != null){
							int homeGrounpId = watchInfo.getHomeGroupId();
							// The group master id comes from the locally known group with the
							// watch's home group id; if that group isn't found, the click does
							// nothing.
							ChatGroup chatRoom = ChatManager.getInstance().findGroupById(homeGrounpId);
							if(chatRoom != null){
								int masterId = chatRoom.getGroupMasterId();
								// Sends the chosen member's user id, the watch id and the current
								// master id; the progress dialog appears only if the send reports
								// true.
								boolean bol = SocketSender.sendTripleValue(item.friend.getUserId(),watchUserId.intValue(),masterId);
								if(bol){
									showProgressDialog();
								}
							}
							
						}
					}
				}
			});
			
			
		}
	}
	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg) {
		// Messages with any code other than 0 are ignored.
		if(msg.code == 0){
			if(msg.opName.equals("italk.rsp_groupmember")){
				ITalkNetBaseStruct.GroupMemberListRsp groupMemberListRsp = (ITalkNetBaseStruct.GroupMemberListRsp)msg;
				// Only result 1 updates the list.
				if(groupMemberListRsp != null && groupMemberListRsp.result == 1){
					List<FriendItem> fis = new ArrayList<FriendItem>();
					for (ChatFriend chatfriend : groupMemberListRsp.members) {
						// Leaves out the watch and the current user; e.g. members 5 (watch), 7
						// (self) and 9 leave just 9.
						if(chatfriend.getUserId() != watchUserId.intValue() && chatfriend.getUserId() != UserSession.getInstance().userId.intValue())
						fis.add(new FriendItem(chatfriend));
					}
					WatchInfoRsp watchInfo = WatchManager.getInstance().getWatchInfo(watchUserId);
					
					
					// Members are saved under the home group id only when that id is positive.
					if(watchInfo != null && watchInfo.getHomeGroupId() > 0){
						int grounpId = watchInfo .getHomeGroupId();
						for (FriendItem friend : fis) {
							ChatManager.getInstance().saveFriend(grounpId, friend.friend);
						}					
					}
						// The list is created once and then refilled in place, so the adapter
						// keeps reading the same object.
						if(friends == null)	friends = new ArrayList<FriendItem>();
						friends.clear();
						friends.addAll(fis);
						adapter.notifyDataSetChanged();
					}
				}
			
			
			if(msg.opName.equals("italk.rsp_reset_devicemaster")){
				hideProgressDialog();
				ITalkNetBaseStruct.DeviceMasterInfo masterInfo = (ITalkNetBaseStruct.DeviceMasterInfo)msg;
				// deviceId 1 counts as success: a toast, then the screen closes. Any other value
				// shows masterName as the message.
				if(masterInfo != null && masterInfo.deviceId == 1){
					showToast(null, "转让成功");
					finish();
				}else {
					showToast(null, masterInfo.masterName);
				}
				
			}
			
			
		}
	}


}
