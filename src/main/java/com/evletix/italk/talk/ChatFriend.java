/*
 * Holds one chat contact, either a person or, through the ChatGroup subclass, a group, as plain
 * fields read and written through getters and setters. It also derives display text. getShowName
 * picks the remark name, then the nickname, then a numeric id. setLastChatTime turns a digit
 * timestamp into a short label kept in mLastTime. getLastMsg wraps certain stored messages in
 * brackets. The class doubles as a Comparator that moves the logged-in user, read from
 * UserSession, ahead of everyone else, and it implements HttpParamModel from the litesuits http
 * library.
 */
package com.evletix.italk.talk;

import android.text.TextUtils;

import com.litesuits.http.request.param.HttpParamModel;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.CollectionUtil;
import com.evletix.italk.util.DateUtil;

import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

/**
 * 聊天联系人
 *
 */
public class ChatFriend implements HttpParamModel, Comparator<ChatFriend> {
	/**
	 * 联系人类型：好友
	 */
	public final static int TYPE_FRIEND = 0;
	/**
	 * Package-private, unlike TYPE_FRIEND, so only code in this package can refer to the stranger
	 * value.
	 */
	final static int TYPE_STRANGER = 1;

	/**
	 * 聊天方式：公聊
	 */
	public static final int CHAT_PUBLIC = 0;
	/**
	 * 聊天方式：私聊
	 */
	public static final int CHAT_PRIVATE = 1;

	/**
	 * 设备类型：手机
	 */
	public static final int DEVICE_PHONE = 0;

	/**
	 * 设备类型：手表
	 */
	public static final int DEVICE_WACTH = 1;

	/**
	 * MTK手表
	 */
	public static final int DEVICE_MTK = 4;

	/**
	 * Toy
	 */
	public static final int DEVICE_TOY = 5;

	/**
	 * Values for mShowNicname; new contacts start with DO_SHOW_NICNAME.
	 */
	public static final int NO_SHOW_NICNAME = 0;
	public static final int DO_SHOW_NICNAME = 1;
	
	/**
	 * Protected so subclasses such as ChatGroup can set the type in their constructor.
	 */
	protected int mFriendType = TYPE_FRIEND;
	/**
	 * Stays -1 until set; getShowName falls back to mGrounpId whenever this is not positive.
	 */
	private int mUserId = -1;// italkId
	private int mGrounpId = 0;// grounpId
	private int mDeviceType = 0; // 设备类型 : 0手机 1 手表
	private int mChatMode = CHAT_PRIVATE;
	private boolean mPhoneFriend = false;
	private String mNicName = "";
	private String mMarkName = "";
	private String mIconUrl = "";
	private String mLastMsg = "";
	private String mLastTime = "";
	private int mUnreadMsgCount = 0;
	/**
	 * Numeric form of the timestamp parsed by setLastChatTime, returned by getChatTime.
	 */
	private long mTime = 0;
	private String mPinYin = null;// 姓名拼音
	private String mPhoneNumber = null;// 联系人手机号码
	private String mShortPhoneNum = null;// 短号
	private int mShowNicname = DO_SHOW_NICNAME;// 好友界面是否显示NicName
	private int mBindUserid = 0;// 绑定设备的id
	private int mHomeGrounpId = 0;//亲情号

	private int bindType = 0;
	
	public ChatFriend() {

	}

	public int getBindType() {
		return bindType;
	}

	public void setBindType(int bindType) {
		this.bindType = bindType;
	}

	public int getBindUserid() {
		return mBindUserid;
	}

	public void setBindUserid(int userid) {
		mBindUserid = userid;
	}

	public int getChatMode() {
		return mChatMode;
	}

	public long getChatTime() {
		return mTime;
	}

	public int getDeviceType() {
		return mDeviceType;
	}

	public int getFriendType() {
		return mFriendType;
	}

	public int getGrounpId() {
		return mGrounpId;
	}
	

	public int getHomeGrounpId() {
		return mHomeGrounpId;
	}

	public void setHomeGrounpId(int homeGrounpId) {
		this.mHomeGrounpId = homeGrounpId;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public String getLastChatTime() {
		// Returns null whenever no last message is held, even if a time label was computed
		// earlier.
		if (mLastMsg == null) {
			return null;
		}
		return mLastTime;
	}

	public String getLastMsg() {
		// When the stored message is a key in ChatManager.friendMap, CollectionUtil's display text
		// for it is shown in square brackets instead of the raw text.
		if (ChatManager.friendMap.containsKey(mLastMsg)) {
			return "["
					+ CollectionUtil.getDisplayText(mLastMsg)
					+ "]";
		} else {
			return mLastMsg;
		}
	}

	public String getMarkName() {
		return mMarkName;
	}

	public String getNicName() {
		return mNicName;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public String getPinYin() {
		return mPinYin;
	}
	
	public String getShortPhoneNum() {
		return mShortPhoneNum;
	}

	/**
	 * 显示名 若存在备注名，优先返回备注名 否则，返回昵称 若都为空，返回italkid或群组id
	 * 
	 * @return 显示在界面上的联系人姓名
	 */
	public String getShowName() {
		// Empty strings count as missing. With no remark name, no nickname, user id -1 and group
		// id 42, the result is "42".
		if (mMarkName != null && mMarkName.length() > 0) {
			return mMarkName;
		} else if (mNicName != null && mNicName.length() > 0) {
			return mNicName;
		} else {
			return (mUserId > 0) ? Integer.toString(mUserId) : Integer
					.toString(mGrounpId);
		}
	}

	/**
	 * 聊天界面是否显示联系人的nicName
	 */
	public int getShowNicnameType() {
		return mShowNicname;
	}

	public int getUnreadMsgCount() {
		return mUnreadMsgCount;
	}

	public int getUserId() {
		return mUserId;
	}

	public boolean isPhoneFriend() {
		return mPhoneFriend;
	}

	public void setChatMode(int chatMode) {
		this.mChatMode = chatMode;
	}

	public void setDeviceType(int i) {
		this.mDeviceType = i;
	}

	public void setFriendType(int type) {
		mFriendType = type;
	}

	public void setGrounpId(int grounpId) {
		this.mGrounpId = grounpId;
	}

	public void setIconUrl(String url) {
		mIconUrl = url;
	}

	public void setLastChatTime(String lastTime) {
		// Non-numeric input throws NumberFormatException before any field changes. A numeric
		// string shorter than 12 digits sets mTime and then throws from substring, leaving
		// mLastTime unchanged. Valid input is laid out as yyyyMMddHHmm.
		mTime = Long.parseLong(lastTime);
		Calendar now = Calendar.getInstance();
		// Today's date is taken in the fixed GMT+8 zone, not the device zone.
		now.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
		String y1 = String.valueOf(now.get(Calendar.YEAR));
		// Calendar months are zero-based, hence the +1. These parts are not zero-padded, unlike
		// those cut from lastTime, and DateUtil.daysBetween receives both forms.
		String m1 = String.valueOf(now.get(Calendar.MONTH) + 1);
		String d1 = String.valueOf(now.get(Calendar.DAY_OF_MONTH));

		String day = lastTime.substring(6, 8);
		String year = lastTime.substring(0, 4);
		String month = lastTime.substring(4, 6);
		String hour = lastTime.substring(8, 10);
		String minu = lastTime.substring(10, 12);
		String date = year + "-" + month + "-" + day;
		String date2 = y1 + "-" + m1 + "-" + d1;
		// A result of 0 gives HH:mm, so hour 09 and minute 05 give 09:05. A result of 1 gives 昨天
		// (yesterday). Any other value up to 7, negatives included, gives a weekday name, and
		// larger values give the yyyy-MM-dd date.
		long days = DateUtil.daysBetween(date, date2);
		if (days == 0) {
			mLastTime = (hour + ":" + minu);
		} else if (days == 1) {
			mLastTime = "昨天";
		} else if (days <= 7) {
			// 一周内显示星期几
			switch (DateUtil.dayOfWeek(date)) {
				// dayOfWeek codes run from 1 = Sunday to 7 = Saturday; any other code leaves
				// mLastTime null.
				case 1:
					mLastTime = "星期日";
					break;
				case 2:
					mLastTime = "星期一";
					break;
				case 3:
					mLastTime = "星期二";
					break;
				case 4:
					mLastTime = "星期三";
					break;
				case 5:
					mLastTime = "星期四";
					break;
				case 6:
					mLastTime = "星期五";
					break;
				case 7:
					mLastTime = "星期六";
					break;
				default:
					mLastTime = null;
					break;
			}
		} else {
			mLastTime = date;
		}
	}

	public void setLastMsg(String msg) {
		mLastMsg = msg;
	}

	public void setLastMsg(String msg, int msgType) {
		// Picture and voice messages store a fixed bracketed placeholder and ignore msg; all other
		// types store msg as given.
		if (msgType == ChatMsg.MSG_TYPE_PIC) {
			mLastMsg = "[图片]";
		} else if (msgType == ChatMsg.MSG_TYPE_VOICE) {
			mLastMsg = "[语音]";
		} else {
			msgType = ChatMsg.MSG_TYPE_RENEW;
			mLastMsg = msg;
		}
	}

	public void setMarkName(String markName) {
		if (markName != null && !TextUtils.isEmpty(markName)) {
			// The literal text NULL is stored as a real null; null and empty input are stored
			// unchanged.
			if (markName.equals("NULL")) {
				mMarkName = null;
			} else {
				mMarkName = markName;
			}
		} else {
			mMarkName = markName;
		}
	}

	public void setNicName(String nicName) {
		mNicName = nicName;
	}

	public void setPhoneFriend(boolean isPhoneFriend) {
		this.mPhoneFriend = isPhoneFriend;
	}

	public void setPhoneNumber(String number) {
		mPhoneNumber = number;
	}

	public void setPinYin(String pinYin) {
		mPinYin = pinYin;
	}
	
	public void setShortPhoneNum(String shortPhoneNum) {
		this.mShortPhoneNum = shortPhoneNum;
	}

	/**
	 * 设置聊天界面联系人是否显示nicName
	 * 
	 * @param showNicname
	 */
	public void setShowNicnameType(int showNicname) {
		this.mShowNicname = showNicname;
	}

	public void setUnreadMsgCount(int count) {
		mUnreadMsgCount = count;
	}

	public void setUserId(int userId) {
		this.mUserId = userId;
	}

	@Override
	public String toString() {
		return "ChatFriend{" +
				"mFriendType=" + mFriendType +
				", mUserId=" + mUserId +
				", mGrounpId=" + mGrounpId +
				", mDeviceType=" + mDeviceType +
				", mChatMode=" + mChatMode +
				", mPhoneFriend=" + mPhoneFriend +
				", mNicName='" + mNicName + '\'' +
				", mMarkName='" + mMarkName + '\'' +
				", mIconUrl='" + mIconUrl + '\'' +
				", mLastMsg='" + mLastMsg + '\'' +
				", mLastTime='" + mLastTime + '\'' +
				", mUnreadMsgCount=" + mUnreadMsgCount +
				", mTime=" + mTime +
				", mPinYin='" + mPinYin + '\'' +
				", mPhoneNumber='" + mPhoneNumber + '\'' +
				", mShortPhoneNum='" + mShortPhoneNum + '\'' +
				", mShowNicname=" + mShowNicname +
				", mBindUserid=" + mBindUserid +
				", mHomeGrounpId=" + mHomeGrounpId +
				'}';
	}

	@Override
	public int compare(ChatFriend arg0, ChatFriend arg1) {
		// Only the current session user is ordered, ahead of everyone else. All other pairs
		// compare equal, so the stable Collections.sort keeps their existing order.
		int myUserId = UserSession.getInstance().userId;
		if (arg0.getUserId() == myUserId) {
			return -1;
		} else if (arg1.getUserId() == myUserId) {
			return 1;
		}
		return 0;
	}
}
