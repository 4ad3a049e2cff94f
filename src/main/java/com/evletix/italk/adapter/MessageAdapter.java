/*
 * Turns a list of ChatMsg objects into rows of a chat list and plays voice messages in place.
 * getView picks a holder subclass from the message's view type, reuses the holder stored in the
 * view's tag when a row is recycled, sets its msg and calls bind. Every holder inflates the same
 * row layout and shows only the send, receive or system section it needs. The VoicePlayer inner
 * class, playVoice and imageMsgIds share the current playing message and view, and imageMsgIds
 * lets the player find a message's animation view again after rows are recycled. Bind and click
 * code also reads shared state from ChatActivity.instance, ChatManager and UserSession.
 */
package com.evletix.italk.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.activity.AccountSettingsActivity;
import com.evletix.italk.activity.AddGroupMemberActivity;
import com.evletix.italk.activity.ChatActivity;
import com.evletix.italk.activity.DeviceRenewActivity;
import com.evletix.italk.activity.FriendDetailActivity;
import com.evletix.italk.activity.LbsActivity;
import com.evletix.italk.activity.NoDisturbActivity;
import com.evletix.italk.activity.StrangerDetailActivity;
import com.evletix.italk.activity.SwitchGroupActivity;
import com.evletix.italk.activity.WatchBindToContactActivity;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.CollectionUtil;
import com.evletix.italk.util.DensityUtil;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.talk.ChatDatabase;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.ChatMsg;
import com.evletix.italk.talk.DbManager;
import com.evletix.italk.view.ChatImageView;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.RoundImageView;
import com.elnolin.italk.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public final class MessageAdapter extends BaseAdapter {
	/**
	 * Set by playVoice each time playback starts and used there to request transient audio focus;
	 * the stop paths fetch their own AudioManager instead of reading this field.
	 */
	private AudioManager audioManager;
	Context context;
	/**
	 * Holds the caller's list by reference, so the caller's changes appear after
	 * notifyDataSetChanged; the voice click listeners and the auto-play search also read it at
	 * click or completion time.
	 */
	List<ChatMsg> msgs;
	private LayoutInflater inflater;
	public MessageAdapter(Context context, List<ChatMsg> msgs) {
		this.context=context;
		this.msgs=msgs;
		inflater=LayoutInflater.from(context);
	}
	//从listview中查询已存在的imageview
	public final ImageView findImageView(ChatMsg msg){
		// Scans every animation view that a voice holder has bound and returns the first one whose
		// stored id equals the message id; it returns null when no visible row is showing that
		// message.
		for(ImageView iv : imageMsgIds.keySet()){
			Integer msgId=imageMsgIds.get(iv);
			if(msgId==null) continue;
			if(msgId.intValue() == msg.getMsgId()){
				return iv;
			}
		}
		return null;
	}
	//语音播放
	public final class VoicePlayer implements OnCompletionListener{
		/**
		 * One MediaPlayer is reused for every voice message: playVoice calls reset before each new
		 * data source.
		 */
		public MediaPlayer player=new MediaPlayer();
		
		public VoicePlayer() {
			// Registering this object means onCompletion runs when a clip ends, which drives
			// auto-play of the next unread message.
			player.setOnCompletionListener(this);
		}
		
		public final boolean isPlaying(){
			// Reports playing when the MediaPlayer is running, and also when the current message
			// is still flagged as playing (the flag stays true after completion until
			// resetPlayingView clears it).
			if(player.isPlaying()) return true;
			if(playingMsg!=null&&playingMsg.isPlayVoice()){
				return true;
			}
			return false;
			
		}
		
		/**
		 * 播放结束,重置语音播放标识
		 */
		public final void resetPlayingView() {
			// Clears the message's playing flag and, when its row is visible, swaps the animation
			// back to the still icon for that side. With no visible row, only the flag changes and
			// bind later draws the still icon.
			if(playingMsg!=null){
				playingMsg.setPlayVoice(false);
				ImageView iv=findImageView(playingMsg);

				if(iv!=null){
					if(playingMsg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_RECV){
						iv.setImageResource(R.drawable.voice_play_left);//左侧播放图片
					}else{
						iv.setImageResource(R.drawable.voice_play_right);//右侧播放图片
					}
				}
				
			}
		}
		
		/**
		 * 停止播放
		 */
		public final void stop(){
			// Stops the player and drops audio focus only while it is running; the view reset
			// below runs in every case.
			if(player.isPlaying()){
				player.stop();
				AudioManager am=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
				am.abandonAudioFocus(null); 
				am.setMode(AudioManager.MODE_NORMAL);
			}
			resetPlayingView();
		}
		//Called when the end of a media source has been reached during playback.
		@Override
		public final void onCompletion(MediaPlayer mp) {
			// Stops the frame animation before stop() swaps the drawable, so the old animation
			// does not keep running.
			if(playingView!=null){
				if(playingView.getDrawable() instanceof AnimationDrawable){
					AnimationDrawable anim=(AnimationDrawable)playingView.getDrawable();
					if(anim!=null){
						anim.stop();
					}
				}
			}
			// After a clip ends the player is no longer running, so this call only resets the
			// row's icon and flag.
			stop();	
			// With no current message there is nothing to continue from, so only speaker mode is
			// restored.
			if(playingMsg==null){
				if(ChatActivity.instance!=null){
					ChatActivity.instance.setSpeakerMode(true);
				}
			}else{
				int playedMsgId=playingMsg.getMsgId();
				int dataSize=msgs.size();
				//尝试找寻下一条需要自动播放的语音消息
				ChatMsg cm=null;
				// Only a finished received message starts the search for the next clip, so a clip
				// the user sent never chains into further playback.
				if(playingMsg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_RECV){
					int start=-1;
					for(int i=0,size=msgs.size();i<size;i++){//找该msg在msgs中的位置
						ChatMsg msg=msgs.get(i);
						if(playedMsgId==msg.getMsgId()){
							start=i;
							break;
						}
					}
					if(start>=0){
						// The scan begins at the finished message itself, but playVoice already
						// marked it read, so the first match is a later received, unread voice
						// message.
						for(int i=start;i<dataSize;i++){//从该msg在msgs中的位置后找能播的语音
							ChatMsg msg=msgs.get(i);
							if(msg.getMsgType()==ChatMsg.MSG_TYPE_VOICE&&msg.getMsgState()==ChatMsg.MSG_VOICE_UNREAD&&msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_RECV){
								cm=msg;
								break;
							}
						}
					}
				}
				//找到需播放语音
				if(cm!=null){
					// The next message's row may be scrolled away; findImageView then gives null
					// and playVoice plays the clip without animating a row.
					ImageView playView=findImageView(cm);
					playVoice(cm, playView);
				}else{
					
					// End of the chain: focus is released, the current message is cleared so the
					// next tap starts fresh, and speaker mode is turned back on.
					AudioManager am=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
					am.abandonAudioFocus(null); 
					playingMsg=null;
					if(ChatActivity.instance!=null){
						ChatActivity.instance.setSpeakerMode(true);
					}
					
				}
			}
		}
		
		/**
		 * The message being played and the animation view it was started from, written by
		 * playVoice and read by the completion and reset code.
		 */
		ChatMsg playingMsg;
		ImageView playingView;
	}
	public final void playVoice(final ChatMsg msg,ImageView iv){ 
		
		// The player is created on the first play request, so voicePlayer stays null until a voice
		// message is tapped.
		if(voicePlayer==null){
			voicePlayer=new VoicePlayer();
		}
		
		// The first play of an unread message marks it read both in memory and in the database,
		// which is also why auto-play skips it later.
		if(msg.getMsgState()==ChatMsg.MSG_VOICE_UNREAD){
			msg.setMsgState(ChatMsg.MSG_VOICE_READ);
			DbManager dbManager=ChatManager.getInstance().dbManager;
			if(dbManager.dbHelper!=null){
				ChatDatabase database=dbManager.dbHelper;
				int msgId=msg.getMsgId();
				int msgState=msg.getMsgState();
				ContentValues values=new ContentValues();
				String[] args={Integer.toString(msgId)};
				values.put("msg_state", Integer.valueOf(msgState));
				// Writes the new state into the msg_state column of the tchat row whose _id is the
				// message id; this is skipped when the database helper is null.
				database.db.update("tchat", values, "_id=?", args);
			}
			
			if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_RECV){
				if(iv!=null){
					// The unread dot is found two parents above the animation view in the row
					// layout, so changing that nesting changes where this lookup lands.
					View cl=(View) iv.getParent().getParent();
					View circle=cl.findViewById(R.id.iv_voice_circle);
					circle.setVisibility(View.INVISIBLE);
				}
			}		
		}
		// Asks for transient focus on the music stream before playback starts, and this happens on
		// every tap, including the tap that stops playback.
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(null, 
				AudioManager.STREAM_MUSIC,
				AudioManager.AUDIOFOCUS_GAIN_TRANSIENT); 
		
		ChatActivity act=ChatActivity.instance;
		if(act!=null){
			// Speaker mode is requested for every user type except 3, which gets false.
			boolean change=UserSession.getInstance().userType!=3;
			act.setSpeakerMode(change);
		}
		if(voicePlayer.playingMsg!=null){
			int msgId=voicePlayer.playingMsg.getMsgId();
			// Tapping the message that is already current acts as a toggle: playback stops, the
			// current message is cleared, and nothing new starts.
			if(msgId==msg.getMsgId()){//结束正在播放的语音
				voicePlayer.stop();
				voicePlayer.playingMsg=null;
				return;
			}else{//关闭语音播放效果
				voicePlayer.playingMsg.getMsgId();
				// A different message was current: its row goes back to the still icon before the
				// new clip takes over the shared player.
				if(voicePlayer.isPlaying()){
					voicePlayer.resetPlayingView();
				}
			}
		}
		voicePlayer.playingMsg=msg;
		try {
			// reset returns the shared player to idle so a new source can be set; prepare is
			// synchronous, so it blocks until the file is ready.
			voicePlayer.player.reset();
			voicePlayer.player.setDataSource(msg.getData());
			voicePlayer.player.prepare();
			float v=0.5f;
			// Both channels play at half of the stream volume.
			voicePlayer.player.setVolume(v, v);
			voicePlayer.player.start();
			// The playing flag lets bind restart the animation if this row is recycled and bound
			// again during playback.
			msg.setPlayVoice(true);
			voicePlayer.playingView=iv;
			if(voicePlayer.playingView!=null){
				if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_RECV){
					voicePlayer.playingView.setImageResource(R.drawable.anim_voice_play_left);//左侧播放图片
				}else{
					voicePlayer.playingView.setImageResource(R.drawable.anim_voice_play_right);//右侧播放图片
				}
				// The animated drawable set above is started here; with no view given, none of
				// this runs.
				AnimationDrawable	anim=(AnimationDrawable)voicePlayer.playingView.getDrawable();
				if(anim!=null){
					anim.start();
				}
			}
			
		} catch (Exception e) {
			// Any failure while setting up or starting the clip stops playback and releases audio
			// focus.
			stopVoice();
			e.printStackTrace();
		}
	}
	/**
	 * Created lazily by playVoice; null until the first voice message is played.
	 */
	public VoicePlayer voicePlayer;
	public final boolean isVoicePlaying(){
		// Checks only the MediaPlayer, unlike VoicePlayer.isPlaying, which also counts the
		// message's playing flag.
		return voicePlayer!=null?voicePlayer.player.isPlaying():false;
	}
	/**
	 * Stops through the player and then releases focus and sets normal audio mode again, so these
	 * run even when the player was already idle.
	 */
	public final void stopVoice(){
		if(voicePlayer!=null){
			voicePlayer.stop();
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 
			am.abandonAudioFocus(null);
			am.setMode(AudioManager.MODE_NORMAL);//设置无通讯模式状态
		}
	}
	@Override
	public final int getCount() {
		
		return msgs.size();
	}

	@Override
	public final Object getItem(int arg0) {
		return msgs.get(arg0);
	}

	@Override
	public final long getItemId(int arg0) {
		// The position is used as the id, so ids are not stable when messages are inserted or
		// removed.
		return arg0;
	}

	@Override
	public final int getItemViewType(int position) {
		// A null entry is treated as type 0; otherwise the message chooses its own row type.
		ChatMsg msg=msgs.get(position);
		if(msg==null) return 0;
		return msg.getViewType();
	}

	@Override
	public final int getViewTypeCount() {
		// Types 0 to 8 are allowed; 7 and any unmatched value fall to the plain ChatViewHolder in
		// getView.
		return 9;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) {
		// New rows get a holder made for their type; recycled rows reuse the holder in the view's
		// tag, which is correct because the list only recycles views of the same view type.
		ChatViewHolder holder=null;
		final ChatMsg msg=msgs.get(position);
		
		if(convertView==null){
			switch(getItemViewType(position)){
				case 0:{
					holder=new TextRightHolder();
					break;
				}
				case 1:{
					holder=new VoiceRightHolder();
					break;
				}
				case 2:{
					holder=new PicRightHolder();
					break;
				}
				case 3:{
					holder=new TextLeftHolder();
					break;
				}
				case 4:{
					holder=new VoiceLeftHolder();
					break;
				}
				case 5:{
					holder=new PicLeftHolder();
					break;
				}
				case 6:{
					holder=new NotifyHolder();
					break;
				}
				case 8:{
					holder=new SystemHolder();
					break;
				}
				default:{
					holder=new ChatViewHolder();
					break;
				}
			}
			
		}else{
			holder=(ChatViewHolder)convertView.getTag();
		}
		// The message must be set before bind, since every bind reads holder.msg.
		holder.msg=msg;
		holder.msgType=msg.getMsgType();
		holder.bind(position);
		return holder.itemView;
	}
	
	private final class TextRightHolder extends ChatViewHolder{
		public TextRightHolder() {
			super();
			// Marks this holder as the sending side, so the base bind never shows a nickname for
			// it.
			this.msgSide=ChatMsg.MSG_RECV_TYPE_SEND;//msg.comeform,默认为右侧
		}
		
		@Override
		public final void bind(final int position) {
			super.bind(position);
			recvLayout.setVisibility(View.GONE);
			sendLayout.setVisibility(View.VISIBLE);
			voiceCircle.setVisibility(View.INVISIBLE);
			systemLayout.setVisibility(View.GONE);
			// The status icon shows nothing for a normal send, a loading animation while sending,
			// and a tap-to-retry icon for any other state.
			if(msg.getMsgSendState()==ChatMsg.MSG_SEND_STATE_NORMAL){
				rightAnim.setVisibility(View.INVISIBLE);
			}else if(msg.getMsgSendState()==ChatMsg.MSG_SEND_STATE_SENDING){
				rightAnim.setVisibility(View.VISIBLE);
				rightAnim.setImageResource(R.drawable.chat_loading);
				
				AnimationDrawable anim=(AnimationDrawable)rightAnim.getDrawable();
				// The animation is only started when not already running, so rebinding the same
				// row during a send does not restart it.
				if(!anim.isRunning()){
					anim.start();
				}
			}else{
				rightAnim.setVisibility(View.VISIBLE);
				rightAnim.setImageResource(R.drawable.fb_msg_tip);
				// A retry is only taken when the state is failed at click time: the message is
				// handed back to the chat screen, stored as sending, updated in memory, and the
				// list is refreshed so the loading icon appears.
				rightAnim.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(msg.getMsgSendState()==ChatMsg.MSG_SEND_STATE_FAIL){
							ChatActivity.instance.addMessage(msg);
							ChatManager.getInstance().updateMsgSendState(msg.getMsgId(), ChatMsg.MSG_SEND_STATE_SENDING);
							msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);
							notifyDataSetChanged();
						}
					}
				});
			}
			if(msg.getMsgType()==ChatMsg.MSG_TYPE_TEXT){
				// When the whole text is a key in friendMap, the message is a face sticker: the
				// mapped image name is turned into a resource id and shown as a GIF instead of the
				// text.
				String imgName=ChatManager.getInstance().friendMap.get(msg.getData());
				if(imgName!=null){
					int resId=0;
					resId=CollectionUtil.getFaceResId(imgName, msg.getData(),context);
					
					rightText.setVisibility(View.GONE);
					rightGif.setVisibility(View.VISIBLE);
					rightGif.setImageResource(resId);
				}else{
					rightText.setVisibility(View.VISIBLE);
					rightGif.setVisibility(View.GONE);
				}
				rightImage.setVisibility(View.GONE);
				// The text is set even when the GIF is shown, so the hidden TextView still holds
				// the message.
				rightText.setText(msg.getData());
				rightDuration.setText("");
				// Clears any compound drawables left on the recycled view by a voice message.
				rightText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			ChatFriend friend=null;
			// For received messages the sender is looked up in the current friend or the current
			// group first, then among all friends, and with no match a blank URI makes the image
			// loader use its default display options.
			if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_RECV){
				if(ChatActivity.instance.isFriendChat()){
					friend=ChatManager.getInstance().currentFriend;
				}else{
					//找群成员
					friend=ChatManager.getInstance().currentGroup.getMemberByUserId(msg.getUserId());
					
				}
				
				if(friend==null) friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
				if(friend==null){
					ImageLoader.getInstance().displayImage("", rightHead,ImageOptions.getDisplayOptions());
				}else{
					if(!StringUtil.isEmpty(friend.getIconUrl())){
						ImageLoader.getInstance().displayImage(friend.getIconUrl(), rightHead,ImageOptions.getDisplayOptions());
						
					}else{
						rightHead.setImageResource(R.drawable.default_head);
					}
				}
			}else{//发送方为自己
				ImageLoader.getInstance().displayImage(UserSession.getInstance().headUrl, rightHead,ImageOptions.getDisplayOptions());
				
			}
			final ChatFriend clickFriend=friend;
			// Tapping your own avatar opens account settings; for a received message the tap does
			// nothing when no sender was found at bind time.
			rightHead.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_SEND){
						intent.setClass(context, AccountSettingsActivity.class);
					}else{
						if(clickFriend==null) return;
						intent.putExtra("user_id", UserSession.getInstance().userId.intValue());
						// A known friend opens the friend detail screen; otherwise the group
						// member found now, or else the sender found at bind time, opens the
						// stranger detail screen.
						ChatFriend friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
						if(friend==null){
							ChatManager cm=ChatManager.getInstance();
							ChatGroup group=cm.currentGroup;
							if(group!=null){
								friend=group.getMemberByUserId(msg.getUserId());
							}
							if(friend!=null){//为群成员
								intent.putExtra("friend", friend);
								intent.setClass(context, StrangerDetailActivity.class);
							}else{
								intent.putExtra("friend", clickFriend);
								intent.setClass(context, StrangerDetailActivity.class);
							}
							
						}else{
							// The extra keys are read by the target screen under exactly these
							// spellings, including groud_id.
							intent.putExtra("friend_id", msg.getUserId());
							intent.putExtra("groud_id", msg.getGrounpId());
							intent.setClass(context, FriendDetailActivity.class);
						}
					}
					context.startActivity(intent);
				}
			});
			// The time row shows the time when the message asks for it; when the sender field
			// equals the notify type, the message text is shown in its place.
			if(msg.isShowTime()||msg.getMsgComeFrom()==ChatMsg.MSG_TYPE_NOTIFY){
				timeText.setVisibility(View.VISIBLE);
				if(msg.getMsgComeFrom()!=ChatMsg.MSG_TYPE_NOTIFY){
					timeText.setText(msg.getStrTime());
				}else{
					timeText.setText(msg.getData());
				}
			}else{
				timeText.setVisibility(View.GONE);
			}
		}
	}
	private final class SystemHolder extends ChatViewHolder{
		public SystemHolder() {
			super();
			// Only the system section is visible in this holder; bind never changes these
			// visibilities.
			recvLayout.setVisibility(View.GONE);
			sendLayout.setVisibility(View.GONE);
			systemLayout.setVisibility(View.VISIBLE);
		}
		
		@Override
		public final void bind(final int position) {
			// bind does not call the base bind, so no nickname logic runs for system rows.
			timeText.setText(msg.getStrTime());
			systemTitle.setText(msg.getSysTitle());
			systemTime.setText(msg.getStrTime());
			// The content is parsed as HTML, so tags in the message text are rendered as
			// formatting.
			systemContent.setText(Html.fromHtml(msg.getData()));
			// Any tap on the system card opens the device renew screen, whatever the message says.
			systemLayout.setOnClickListener(new OnClickListener() {
			
					@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(context, DeviceRenewActivity.class);
					context.startActivity(intent);
				}
			});
		}
	
	}
	private final class NotifyHolder extends ChatViewHolder{
		public NotifyHolder() {
			super();
			// Notify rows hide all three bubble sections and use only the time line to show the
			// message.
			recvLayout.setVisibility(View.GONE);
			sendLayout.setVisibility(View.GONE);
			systemLayout.setVisibility(View.GONE);
		}
		
		@Override
		public final void bind(final int position) {
			// The plain text is set first; it is replaced by a spannable when an action link
			// applies.
			timeText.setText(msg.getData());
			if(msg.getMsgComeFrom()==ChatMsg.MSG_TYPE_NOTIFY){
				// An action link is added only to notify-type messages whose operation code is
				// non-zero; codes 1 to 5 each pick a label.
				if(msg.getMsgOper()!=0){
					String text="";
					SpannableString span=null;
					switch(msg.getMsgOper()){				
						case 1:{
							text="立即邀请";
							break;
						}
						case 2:{
							text="查看定位";
							break;
						}
						case 3:{
							text="查看静音时刻表";
							break;				
						}
						case 4:{
							text="切换对讲组";
							break;
						}
						case 5:{
							text="立即充值";
							break;
						}
					}
					// The clickable part is the label appended at the end: with 10 characters of
					// text and a 4 character label, both spans cover characters 10 to 14. A code
					// outside 1 to 5 leaves the label empty, so the spans cover no characters.
					String content=msg.getData()+text;
					span=new SpannableString(content);
					span.setSpan(new ClickableSpan() {
						
						@Override
						public void onClick(View arg0) {
							Intent intent=new Intent();
							// Every action gets the group id; the cases then choose the target
							// screen and add the device user id where needed.
							intent.putExtra("group_id", msg.getGrounpId());
							
							switch(msg.getMsgOper()){
								
								case 1:{
									ChatGroup group=ChatManager.getInstance().findGroupById(msg.getGrounpId());
									if(group!=null){
										intent.putExtra("group_type", group.getGroupType());
									}
									// For code 1, a group of type 0 goes to the watch binding
									// screen, and any other or unknown group goes to the add
									// member screen.
									if(group!=null&&group.getGroupType()==0){
										intent.setClass(context, WatchBindToContactActivity.class);
									}else{
										intent.setClass(context, AddGroupMemberActivity.class);
									}
									break;
								}
								case 2:{
									intent.setClass(context, LbsActivity.class);
									intent.putExtra("watch_userid", msg.getDeviceUserid());
									intent.putExtra("mode", 0);
									break;
								}
								case 3:{
									intent.setClass(context, NoDisturbActivity.class);
									intent.putExtra("watch_userid", msg.getDeviceUserid());
									break;				
								}
								case 4:{
									intent.setClass(context, SwitchGroupActivity.class);
									intent.putExtra("watch_userid", msg.getDeviceUserid());
									break;
								}
								case 5:{
									intent.setClass(context, DeviceRenewActivity.class);
									break;
								}
							}
							context.startActivity(intent);
						}
						
					}, content.length()-text.length(), content.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					// Colours the same range blue so the link stands out from the notice text.
					span.setSpan(new ForegroundColorSpan(Color.BLUE),content.length()-text.length(), content.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					
					timeText.setText(span);
					// LinkMovementMethod lets the ClickableSpan receive taps inside the TextView.
					timeText.setMovementMethod(LinkMovementMethod.getInstance());
				}
			}
			
		}
	
	}
	
	
	private final class VoiceLeftHolder extends ChatViewHolder{
		/**
		 * The left-side animation view for this row; bind registers it in imageMsgIds so the
		 * player can find it again.
		 */
		ImageView voiceAnimLeft;
		public VoiceLeftHolder() {
			super();
			msgSide=ChatMsg.MSG_RECV_TYPE_RECV;
			voiceAnimLeft=(ImageView)itemView.findViewById(R.id.iv_voice_anim_left);
			voiceAnimLeft.setVisibility(View.VISIBLE);
		}
		
		@Override
		public final void bind(final int position) {
			super.bind(position);
			sendLayout.setVisibility(View.GONE);
			recvLayout.setVisibility(View.VISIBLE);
			systemLayout.setVisibility(View.GONE);
			if(msg.getMsgType()==ChatMsg.MSG_TYPE_VOICE){
				int maxRecordMs=ChatActivity.instance.maxRecordMs;
				// Duration is capped at maxRecordMs in seconds and raised to at least 1 before it is shown or
				// used for width.
				if(msg.getRcdTime()>maxRecordMs/1000){
					msg.setRcdTime(maxRecordMs/1000);
				}
				
				if(msg.getRcdTime()<=0) msg.setRcdTime(1);
				if(msg.getMsgState()==ChatMsg.MSG_VOICE_UNREAD){
					voiceCircle.setVisibility(View.VISIBLE);
				}else{
					voiceCircle.setVisibility(View.INVISIBLE);
				}
				//计算长度
				float baseWidth=DensityUtil.dpToPx(context, 60f);
				// Bubble width grows with duration: under 3 seconds it stays at the 60dp base, and
				// from 3 seconds on it follows a quadratic, clipped to the chat_max_length
				// dimension.
				float maxWidth=context.getResources().getDimension(R.dimen.chat_max_length);
				float x=ChatActivity.instance.maxRecordMs/1000f;
				int seconds=msg.getRcdTime();
				int textWidth=(int)baseWidth;
				if(seconds>=3){
					//二次函数计算语音长度
					//0<s<=2时,y==baseWidth
					//2<s<=max时, y = as2 + bs + c
					float a=(4*x+baseWidth-maxWidth)/(4+x*x);
					float b=-2*a*x;
					float c=baseWidth-4*a-2*b;
					float y=c+(b*seconds+a*seconds*seconds);
					// The clip keeps the result within maxWidth for any set of dimensions.
					if(y>maxWidth) y=maxWidth;
					textWidth=(int)y;
				}
				// The width is stored on the message and then read back when it is applied to the
				// text bubble.
				msg.setTextLength(textWidth);
				leftText.setVisibility(View.VISIBLE);
				leftImage.setVisibility(View.GONE);
				
				leftText.setText("");
				leftGif.setVisibility(View.GONE);
				leftDuration.setText(msg.getRcdTime() + "\"");
				// Monitor recordings replace the duration text with a labelled form of the same
				// seconds.
				if(msg.isMonitor()){
					leftDuration.setText("监听语音"+msg.getRcdTime()+"\"");
				}
				leftText.setWidth(msg.getTextLength());
				
				// The listener reads the message from the list at click time by position, not the
				// message captured at bind time.
				leftText.setOnClickListener(new OnClickListener() {
					
					@Override
					public void	onClick(View v) {
						ChatMsg currentMsg=msgs.get(position);
						playVoice(currentMsg, voiceAnimLeft);
					}
				});
				// Rows bound while their message plays get the animated drawable, and it is
				// started only when the player reports playing and the animation is not already
				// running.
				if(!msg.isPlayVoice()){
					voiceAnimLeft.setImageResource(R.drawable.voice_play_left);//左侧播放图片
				}else{
					voiceAnimLeft.setImageResource(R.drawable.anim_voice_play_left);//左侧播放图片
					Drawable drawable=voiceAnimLeft.getDrawable();
					if(drawable instanceof AnimationDrawable){
						AnimationDrawable	anim=(AnimationDrawable)drawable;
						boolean isPlaying=voicePlayer.isPlaying()&&!anim.isRunning();
						if(isPlaying) anim.start();
					}
				}
				
				// Registers this view under the bound message id; since the view is the map key, a
				// recycled view is remapped to its newest message.
				imageMsgIds.put(voiceAnimLeft, msg.getMsgId());
			}
			ChatFriend friend=null;
			if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_RECV){
				if(ChatActivity.instance.isFriendChat()){
					friend=ChatManager.getInstance().currentFriend;
				}else{
					//找群成员
					friend=ChatManager.getInstance().currentGroup.getMemberByUserId(msg.getUserId());
					
				}	
				
				if(friend==null) friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
				if(friend==null){
					ImageLoader.getInstance().displayImage("", leftHead,ImageOptions.getDisplayOptions());
				}else{
					if(!StringUtil.isEmpty(friend.getIconUrl())){
						ImageLoader.getInstance().displayImage(friend.getIconUrl(), leftHead,ImageOptions.getDisplayOptions());
						
					}else{
						leftHead.setImageResource(R.drawable.default_head);
					}
				}
			}else{//发送方为自己
				ImageLoader.getInstance().displayImage(UserSession.getInstance().headUrl, leftHead,ImageOptions.getDisplayOptions());
				
			}
			final ChatFriend clickFriend=friend;
			leftHead.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_SEND){
						intent.setClass(context, AccountSettingsActivity.class);
					}else{
						if(clickFriend==null) return;
						intent.putExtra("user_id", UserSession.getInstance().userId.intValue());
						ChatFriend friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
						if(friend==null){
							ChatManager cm=ChatManager.getInstance();
							ChatGroup group=cm.currentGroup;
							if(group!=null){
								friend=group.getMemberByUserId(msg.getUserId());
							}
							if(friend!=null){//为群成员
								intent.putExtra("friend", friend);
								intent.setClass(context, StrangerDetailActivity.class);
							}else{
								intent.putExtra("friend", clickFriend);
								intent.setClass(context, StrangerDetailActivity.class);
							}
							
						}else{
							intent.putExtra("friend_id", msg.getUserId());
							intent.putExtra("groud_id", msg.getGrounpId());
							intent.setClass(context, FriendDetailActivity.class);
						}
					}
					context.startActivity(intent);
				}
			});
			
			if(msg.isShowTime()||msg.getMsgComeFrom()==ChatMsg.MSG_TYPE_NOTIFY){
				timeText.setVisibility(View.VISIBLE);
				if(msg.getMsgComeFrom()!=ChatMsg.MSG_TYPE_NOTIFY){
					timeText.setText(msg.getStrTime());
				}else{
					timeText.setText(msg.getData());
				}
			}else{
				timeText.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Right-side voice rows for messages you sent; same layout and width rule as the left side,
	 * without the unread dot.
	 */
	private final class VoiceRightHolder extends ChatViewHolder{
		ImageView voiceAnimRight;
		public VoiceRightHolder() {
			super();
			msgSide=ChatMsg.MSG_RECV_TYPE_SEND;
			voiceAnimRight=(ImageView)itemView.findViewById(R.id.iv_voice_anim_right);
			voiceAnimRight.setVisibility(View.VISIBLE);
		}
		
		@Override
		public final void bind(final int position) {
			super.bind(position);
			recvLayout.setVisibility(View.GONE);
			sendLayout.setVisibility(View.VISIBLE);
			voiceCircle.setVisibility(View.INVISIBLE);
			systemLayout.setVisibility(View.GONE);
			if(msg.getMsgSendState()==ChatMsg.MSG_SEND_STATE_NORMAL){
				rightAnim.setVisibility(View.INVISIBLE);
			}else if(msg.getMsgSendState()==ChatMsg.MSG_SEND_STATE_SENDING){
				rightAnim.setVisibility(View.VISIBLE);
				rightAnim.setImageResource(R.drawable.chat_loading);
				
				AnimationDrawable anim=(AnimationDrawable)rightAnim.getDrawable();
				// The loading animation is started on every bind here, without the running check
				// used in the text holder.
				anim.start();
			}else{
				rightAnim.setVisibility(View.VISIBLE);
				rightAnim.setImageResource(R.drawable.fb_msg_tip);
				rightAnim.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(msg.getMsgSendState()==ChatMsg.MSG_SEND_STATE_FAIL){
							ChatActivity.instance.addMessage(msg);
							ChatManager.getInstance().updateMsgSendState(msg.getMsgId(), ChatMsg.MSG_SEND_STATE_SENDING);
							msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);
							notifyDataSetChanged();
						}
					}
				});
			}
			if(msg.getMsgType()==ChatMsg.MSG_TYPE_VOICE){
				int maxRecordMs=ChatActivity.instance.maxRecordMs;
				// Duration is only capped here; unlike the left holder, it is not raised to at
				// least 1.
				if(msg.getRcdTime()>maxRecordMs/1000){
					msg.setRcdTime(maxRecordMs/1000);
				}
				//计算长度
				float baseWidth=DensityUtil.dpToPx(context, 60f);
				float maxWidth=context.getResources().getDimension(R.dimen.chat_max_length);
				float x=ChatActivity.instance.maxRecordMs/1000f;
				int seconds=msg.getRcdTime();
				int textWidth=(int)baseWidth;
				// Same quadratic as the left voice holder: base width for clips under 3 seconds,
				// vertex at the maximum duration, clipped to maxWidth.
				if(seconds>=3){
					//二次函数计算语音长度
					//0<s<=2时,y==baseWidth
					//2<s<=max时, y = as2 + bs + c
					float a=(4*x+baseWidth-maxWidth)/(4+x*x);
					float b=-2*a*x;
					float c=baseWidth-4*a-2*b;
					float y=c+(b*seconds+a*seconds*seconds);
					if(y>maxWidth) y=maxWidth;
					textWidth=(int)y;
				}
				msg.setTextLength(textWidth);
				rightText.setVisibility(View.VISIBLE);
				rightText.setWidth(msg.getTextLength());
				rightImage.setVisibility(View.GONE);
				rightText.setText("");
				rightGif.setVisibility(View.GONE);
				rightDuration.setText(msg.getRcdTime() + "\"");
				
				rightText.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View	v) {
						// Reads the message at click time by position, as the left holder does.
						ChatMsg currentMsg=msgs.get(position);
						playVoice(currentMsg, voiceAnimRight);
					}
				});
				if(!msg.isPlayVoice()){
					voiceAnimRight.setImageResource(R.drawable.voice_play_right);//右边播放图片
				}else{
					voiceAnimRight.setImageResource(R.drawable.anim_voice_play_right);//右边播放图片
					Drawable drawable=voiceAnimRight.getDrawable();
					if(drawable instanceof AnimationDrawable){
						AnimationDrawable	anim=(AnimationDrawable)drawable;
						boolean isPlaying=voicePlayer.isPlaying()&&!anim.isRunning();
						if(isPlaying) anim.start();
					}
				}
				
				// Maps the right animation view to this message id for findImageView.
				imageMsgIds.put(voiceAnimRight, msg.getMsgId());
			}
			ChatFriend friend=null;
			if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_RECV){
				if(ChatActivity.instance.isFriendChat()){
					friend=ChatManager.getInstance().currentFriend;
				}else{
					//找群成员
					friend=ChatManager.getInstance().currentGroup.getMemberByUserId(msg.getUserId());
					
				}
				
				if(friend==null) friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
				if(friend==null){
					ImageLoader.getInstance().displayImage("", rightHead,ImageOptions.getDisplayOptions());
				}else{
					if(!StringUtil.isEmpty(friend.getIconUrl())){
						ImageLoader.getInstance().displayImage(friend.getIconUrl(), rightHead,ImageOptions.getDisplayOptions());
						
					}else{
						rightHead.setImageResource(R.drawable.default_head);
					}
				}
			}else{//发送方为自己
				ImageLoader.getInstance().displayImage(UserSession.getInstance().headUrl, rightHead,ImageOptions.getDisplayOptions());
				
			}
			final ChatFriend clickFriend=friend;
			rightHead.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_SEND){
						intent.setClass(context, AccountSettingsActivity.class);
					}else{
						if(clickFriend==null) return;
						intent.putExtra("user_id", UserSession.getInstance().userId.intValue());
						ChatFriend friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
						if(friend==null){
							ChatManager cm=ChatManager.getInstance();
							ChatGroup group=cm.currentGroup;
							if(group!=null){
								friend=group.getMemberByUserId(msg.getUserId());
							}
							if(friend!=null){//为群成员（陌生人）
								intent.putExtra("friend", friend);
								intent.setClass(context, StrangerDetailActivity.class);
							}else{
								intent.putExtra("friend", clickFriend);
								intent.setClass(context, StrangerDetailActivity.class);
							}
							
						}else{
							intent.putExtra("friend_id", msg.getUserId());
							intent.putExtra("groud_id", msg.getGrounpId());
							intent.setClass(context, FriendDetailActivity.class);
						}
					}
					context.startActivity(intent);
				}
			});
			if(msg.isShowTime()||msg.getMsgComeFrom()==ChatMsg.MSG_TYPE_NOTIFY){
				timeText.setVisibility(View.VISIBLE);
				if(msg.getMsgComeFrom()!=ChatMsg.MSG_TYPE_NOTIFY){
					timeText.setText(msg.getStrTime());
				}else{
					timeText.setText(msg.getData());
				}
			}else{
				timeText.setVisibility(View.GONE);
			}
		}
	}
	
	
	private final class PicLeftHolder extends ChatViewHolder{
		public PicLeftHolder() {
			super();
			msgSide=ChatMsg.MSG_RECV_TYPE_RECV;
		}
		
		@Override
		public final void bind(final int position) {
			super.bind(position);
			sendLayout.setVisibility(View.GONE);
			recvLayout.setVisibility(View.VISIBLE);
			voiceCircle.setVisibility(View.INVISIBLE);
			if(msg.getMsgType()==ChatMsg.MSG_TYPE_PIC){
				leftGif.setVisibility(View.GONE);
				leftText.setVisibility(View.GONE);
				leftImage.setVisibility(View.VISIBLE);
				leftDuration.setText("");
				// The picture index is captured at bind time and passed to the photo preview when
				// the image is tapped.
				final int picIndex=msg.getPicMsgIndex();
				
				// The index is also stored as the image view's tag.
				leftImage.setTag(picIndex);
				leftImage.loadImage(msg.getData());
				leftImage.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						ChatActivity.instance.openPhotoPreview(picIndex);
					}
				});
			}
			ChatFriend friend=null;
			if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_RECV){
				if(ChatActivity.instance.isFriendChat()){
					friend=ChatManager.getInstance().currentFriend;
				}else{
					friend=ChatManager.getInstance().currentGroup.getMemberByUserId(msg.getUserId());
					
				}
				
				if(friend==null) friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
				if(friend==null){
					ImageLoader.getInstance().displayImage("", leftHead,ImageOptions.getDisplayOptions());
				}else{
					if(!StringUtil.isEmpty(friend.getIconUrl())){
						ImageLoader.getInstance().displayImage(friend.getIconUrl(), leftHead,ImageOptions.getDisplayOptions());
						
					}else{
						leftHead.setImageResource(R.drawable.default_head);
					}
				}
			}else{
				ImageLoader.getInstance().displayImage(UserSession.getInstance().headUrl, leftHead,ImageOptions.getDisplayOptions());
				
			}
			final ChatFriend clickFriend=friend;
			leftHead.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_SEND){
						intent.setClass(context, AccountSettingsActivity.class);
					}else{
						if(clickFriend==null) return;
						intent.putExtra("user_id", UserSession.getInstance().userId.intValue());
						ChatFriend friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
						if(friend==null){
							ChatManager cm=ChatManager.getInstance();
							ChatGroup group=cm.currentGroup;
							if(group!=null){
								friend=group.getMemberByUserId(msg.getUserId());
							}
							if(friend!=null){//为群成员（陌生人）
								intent.putExtra("friend", friend);
								intent.setClass(context, StrangerDetailActivity.class);
							}else{
								intent.putExtra("friend", clickFriend);
								intent.setClass(context, StrangerDetailActivity.class);
							}
							
						}else{
							intent.putExtra("friend_id", msg.getUserId());
							intent.putExtra("groud_id", msg.getGrounpId());
							intent.setClass(context, FriendDetailActivity.class);
						}
					}
					context.startActivity(intent);
				}
			});
			if(msg.isShowTime()||msg.getMsgComeFrom()==ChatMsg.MSG_TYPE_NOTIFY){
				timeText.setVisibility(View.VISIBLE);
				if(msg.getMsgComeFrom()!=ChatMsg.MSG_TYPE_NOTIFY){
					timeText.setText(msg.getStrTime());
				}else{
					timeText.setText(msg.getData());
				}
			}else{
				timeText.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Picture rows for sent messages: send-state icon and retry as in the text holder, then the
	 * image and the avatar.
	 */
	private final class PicRightHolder extends ChatViewHolder{
		public PicRightHolder() {
			super();
			msgSide=ChatMsg.MSG_RECV_TYPE_SEND;
		}
		
		@Override
		public final void bind(final int position) {
			super.bind(position);
			recvLayout.setVisibility(View.GONE);
			sendLayout.setVisibility(View.VISIBLE);
			voiceCircle.setVisibility(View.INVISIBLE);
			if(msg.getMsgSendState()==ChatMsg.MSG_SEND_STATE_NORMAL){
				rightAnim.setVisibility(View.INVISIBLE);
			}else if(msg.getMsgSendState()==ChatMsg.MSG_SEND_STATE_SENDING){
				rightAnim.setVisibility(View.VISIBLE);
				rightAnim.setImageResource(R.drawable.chat_loading);
				
				AnimationDrawable anim=(AnimationDrawable)rightAnim.getDrawable();
				anim.start();
			}else{
				rightAnim.setVisibility(View.VISIBLE);
				rightAnim.setImageResource(R.drawable.fb_msg_tip);
				rightAnim.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if(msg.getMsgSendState()==ChatMsg.MSG_SEND_STATE_FAIL){
							ChatActivity.instance.addMessage(msg);
							ChatManager.getInstance().updateMsgSendState(msg.getMsgId(), ChatMsg.MSG_SEND_STATE_SENDING);
							msg.setMsgSendState(ChatMsg.MSG_SEND_STATE_SENDING);
							notifyDataSetChanged();
						}
					}
				});
			}
			if(msg.getMsgType()==ChatMsg.MSG_TYPE_PIC){
				rightGif.setVisibility(View.GONE);
				rightText.setVisibility(View.GONE);
				rightImage.setVisibility(View.VISIBLE);
				rightDuration.setText("");
				final int picIndex=msg.getPicMsgIndex();
				
				// loadImage is given the message data, which the picture rows use as the image
				// source.
				rightImage.loadImage(msg.getData());
				rightImage.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						ChatActivity.instance.openPhotoPreview(picIndex);
					}
				});
			}
			ChatFriend friend=null;
			if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_RECV){
				if(ChatActivity.instance.isFriendChat()){
					friend=ChatManager.getInstance().currentFriend;
				}else{
					//找群成员
					friend=ChatManager.getInstance().currentGroup.getMemberByUserId(msg.getUserId());
					
				}
				
				if(friend==null) friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
				if(friend==null){
					ImageLoader.getInstance().displayImage("", rightHead,ImageOptions.getDisplayOptions());
				}else{
					if(!StringUtil.isEmpty(friend.getIconUrl())){
						ImageLoader.getInstance().displayImage(friend.getIconUrl(), rightHead,ImageOptions.getDisplayOptions());
						
					}else{
						rightHead.setImageResource(R.drawable.default_head);
					}
				}
			}else{//发送方为自己
				ImageLoader.getInstance().displayImage(UserSession.getInstance().headUrl, rightHead,ImageOptions.getDisplayOptions());
				
			}
			final ChatFriend clickFriend=friend;
			rightHead.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_SEND){
						intent.setClass(context, AccountSettingsActivity.class);
					}else{
						if(clickFriend==null) return;
						intent.putExtra("user_id", UserSession.getInstance().userId.intValue());
						ChatFriend friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
						if(friend==null){
							ChatManager cm=ChatManager.getInstance();
							ChatGroup group=cm.currentGroup;
							if(group!=null){
								friend=group.getMemberByUserId(msg.getUserId());
							}
							if(friend!=null){//为群成员（陌生人）
								intent.putExtra("friend", friend);
								intent.setClass(context, StrangerDetailActivity.class);
							}else{
								intent.putExtra("friend", clickFriend);
								intent.setClass(context, StrangerDetailActivity.class);
							}
							
						}else{
							intent.putExtra("friend_id", msg.getUserId());
							intent.putExtra("groud_id", msg.getGrounpId());
							intent.setClass(context, FriendDetailActivity.class);
						}
					}
					context.startActivity(intent);
				}
			});
			if(msg.isShowTime()||msg.getMsgComeFrom()==ChatMsg.MSG_TYPE_NOTIFY){
				timeText.setVisibility(View.VISIBLE);
				if(msg.getMsgComeFrom()!=ChatMsg.MSG_TYPE_NOTIFY){
					timeText.setText(msg.getStrTime());
				}else{
					timeText.setText(msg.getData());
				}
			}else{
				timeText.setVisibility(View.GONE);
			}
		}
	}
	private final class TextLeftHolder extends ChatViewHolder{
		public TextLeftHolder() {
			super();
			msgSide=ChatMsg.MSG_RECV_TYPE_RECV;
		}
		
		@Override
		public final void bind(final int position) {
			super.bind(position);
			sendLayout.setVisibility(View.GONE);
			recvLayout.setVisibility(View.VISIBLE);
			voiceCircle.setVisibility(View.INVISIBLE);
			if(msg.getMsgType()==ChatMsg.MSG_TYPE_TEXT){
				// Uses containsKey, where the right-side text holder tests for a non-null value;
				// both show the face GIF when the text is a friendMap key.
				if(ChatManager.getInstance().friendMap.containsKey(msg.getData())){
					String imgName=ChatManager.getInstance().friendMap.get(msg.getData());
					int resId=0;
					resId=CollectionUtil.getFaceResId(imgName, msg.getData(),context);
					
					leftText.setVisibility(View.GONE);
					leftGif.setVisibility(View.VISIBLE);
					leftGif.setImageResource(resId);
					
				}else{
					leftText.setVisibility(View.VISIBLE);
					leftGif.setVisibility(View.GONE);
				}
				leftImage.setVisibility(View.GONE);
				leftText.setText(msg.getData());
				leftDuration.setText("");
				leftText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			ChatFriend friend=null;
			if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_RECV){
				if(ChatActivity.instance.isFriendChat()){
					friend=ChatManager.getInstance().currentFriend;
				}else{
					//找群成员
					friend=ChatManager.getInstance().currentGroup.getMemberByUserId(msg.getUserId());
					
				}
				
				if(friend==null) friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
				if(friend==null){
					ImageLoader.getInstance().displayImage("", leftHead,ImageOptions.getDisplayOptions());
				}else{
					if(!StringUtil.isEmpty(friend.getIconUrl())){
						ImageLoader.getInstance().displayImage(friend.getIconUrl(), leftHead,ImageOptions.getDisplayOptions());
					}else{
						leftHead.setImageResource(R.drawable.default_head);
					}
				}
			}else{
				ImageLoader.getInstance().displayImage(UserSession.getInstance().headUrl, leftHead,ImageOptions.getDisplayOptions());
			}
			final ChatFriend clickFriend=friend;
			
			leftHead.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					if(msg.getMsgComeFrom()==ChatMsg.MSG_RECV_TYPE_SEND){
						intent.setClass(context, AccountSettingsActivity.class);
					}else{
						if(clickFriend==null) return;
						intent.putExtra("user_id", UserSession.getInstance().userId.intValue());
						ChatFriend friend=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
						if(friend==null){
							ChatManager cm=ChatManager.getInstance();
							ChatGroup group=cm.currentGroup;
							if(group!=null){
								friend=group.getMemberByUserId(msg.getUserId());
							}
							if(friend!=null){//为群成员（陌生人）
								intent.putExtra("friend", friend);
								intent.setClass(context, StrangerDetailActivity.class);
							}else{
								intent.putExtra("friend", clickFriend);
								intent.setClass(context, StrangerDetailActivity.class);
							}
							
						}else{
							intent.putExtra("friend_id", msg.getUserId());
							intent.putExtra("groud_id", msg.getGrounpId());
							intent.setClass(context, FriendDetailActivity.class);
						}
					}
					context.startActivity(intent);
				}
			});
			if(msg.isShowTime()||msg.getMsgComeFrom()==ChatMsg.MSG_TYPE_NOTIFY){
				timeText.setVisibility(View.VISIBLE);
				if(msg.getMsgComeFrom()!=ChatMsg.MSG_TYPE_NOTIFY){
					timeText.setText(msg.getStrTime());
				}else{
					timeText.setText(msg.getData());
				}
			}else{
				timeText.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Base holder: inflates the row once, keeps references to all its child views, and shows the
	 * sender nickname for received group messages; the subclasses set msgSide and toggle the
	 * sections.
	 */
	class ChatViewHolder{
		public ChatMsg msg;
		/**
		 * Set by subclass constructors to the send or receive constant; the base bind shows a
		 * nickname only for the receive value.
		 */
		public int msgSide;//用于判断该消息是哪方发过来的或者是哪方处理的
		public View itemView;
		public TextView timeText;
		public TextView leftText;
		public TextView rightText;
		public TextView nickname;
		public GifImageView leftGif;
		public GifImageView rightGif;
		public View recvLayout;
		public View sendLayout;
		public View systemLayout;
		public ImageView voiceCircle;
		public TextView leftDuration;
		public TextView rightDuration;
		public ChatImageView leftImage;
		public ChatImageView rightImage;
		public RoundImageView leftHead;
		public RoundImageView rightHead;
		public ImageView leftAnim;
		public ImageView rightAnim;
		public TextView systemTime;
		public RoundImageView systemIcon;
		public TextView systemTitle;
		public TextView systemContent;
		
		public int msgType;
		public ChatViewHolder() {
			// Every row type inflates this same layout, so each holder must set the visibility of
			// the sections it does not use.
			itemView=inflater.inflate(R.layout.list_chat_item, null);
			// The tag lets getView get this holder back from a recycled convertView.
			itemView.setTag(this);
			
			timeText=(TextView)itemView.findViewById(R.id.tv_sendtime);
			leftText=(TextView)itemView.findViewById(R.id.tv_chatcontent_left);
			rightText=(TextView)itemView.findViewById(R.id.tv_chatcontent_right);
			nickname =(TextView)itemView.findViewById(R.id.nicname);
			leftGif=(GifImageView)itemView.findViewById(R.id.gv_gif_left);
			rightGif=(GifImageView)itemView.findViewById(R.id.gv_gif_right);
			recvLayout=itemView.findViewById(R.id.rl_recv);
			sendLayout=itemView.findViewById(R.id.rl_send_right);
			systemLayout=itemView.findViewById(R.id.rl_system_msg);
			voiceCircle=(ImageView)itemView.findViewById(R.id.iv_voice_circle);
			leftDuration=(TextView)itemView.findViewById(R.id.rcd_time_left);//展示语音播放时间的
			rightDuration=(TextView)itemView.findViewById(R.id.rcd_time_right);//展示语音播放时间的
			leftImage=(ChatImageView)itemView.findViewById(R.id.tv_image_left);
			rightImage=(ChatImageView)itemView.findViewById(R.id.tv_image_right);
			leftHead=(RoundImageView)itemView.findViewById(R.id.chat_head_left);
			rightHead=(RoundImageView)itemView.findViewById(R.id.chat_head_right);
			leftAnim=(ImageView)itemView.findViewById(R.id.iv_anim_left);
			rightAnim=(ImageView)itemView.findViewById(R.id.iv_anim_right);
			
			systemIcon=(RoundImageView)itemView.findViewById(R.id.system_msg_icon);
			systemTitle=(TextView)itemView.findViewById(R.id.system_msg_title);
			systemContent=(TextView)itemView.findViewById(R.id.system_msg_content);
			systemTime=(TextView)itemView.findViewById(R.id.system_msg_time);
			
		}
		/**
		 * bindData
		 * @param position
		 */
		public void bind(int position){
			// The nickname is handled only for received rows in group chat; in friend chat its
			// visibility is left as it was.
			if(msgSide==ChatMsg.MSG_RECV_TYPE_RECV){
				if(!ChatActivity.instance.isFriendChat()){
					// With activity state 1 and a current group, the name comes from the group
					// member or else the friend list; a device type of 1 adds the watch icon.
					if(ChatActivity.instance.state==1){
						nickname.setVisibility(View.VISIBLE);
						if(ChatManager.getInstance().currentGroup !=null){
							ChatFriend cf=ChatManager.getInstance().currentGroup.getMemberByUserId(msg.getUserId());
							if(cf==null){
								cf=ChatManager.getInstance().findFriendByUserId(msg.getUserId());
							}
							
							if(cf!=null){
								if (cf.getDeviceType() == 1) {
									nickname.setCompoundDrawablesWithIntrinsicBounds(R.drawable.main_tab_watch_p,0, 0, 0);
								} else {
									nickname.setCompoundDrawablesWithIntrinsicBounds(0,0, 0, 0);
								}
								nickname.setText(cf.getShowName());
								// Returning here keeps the nickname visible; only the paths that
								// reach the end hide it.
								return;
							}
							nickname.setCompoundDrawablesWithIntrinsicBounds(0,0, 0, 0);
							// With no matching member or friend, a fixed placeholder name is shown
							// with no icon.
							nickname.setText("未命名");
							return;
						}
						
					}
					// Reached when the state is not 1 or there is no current group, so the
					// nickname is hidden.
					nickname.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Maps each voice animation view to the id of the message it was last bound to; filled by the
	 * voice holders' bind and searched by findImageView.
	 */
	private final Map<ImageView,Integer> imageMsgIds=new HashMap<ImageView,Integer>();
}
