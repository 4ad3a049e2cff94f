/*
 * Holds one friend request: requester and target IDs, avatar URL, nickname, request text, message
 * ID, device type and a processing state. It implements the litesuits HttpParamModel interface,
 * and its getters and setters store and return values without checks.
 */
package com.evletix.italk.talk;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * @ClassName: FriendVerification
  * @Description: 申请加好友数据模型
 */
public class FriendVerification implements HttpParamModel
{

	/**
	 * States for mVerificationState: 0 unhandled, 1 accepted, 2 read by the other side.
	 * setVerificationState accepts any int.
	 */
	public static int VERIFICATION_UN_PASS = 0;							//消息未处理
	public static int VERIFICATION_PASS = 1;								//好友消息验证已通过
	public static int VERIFICATION_READ = 2;							//对端消息已读

	/**
	 * IDs of -1 and null strings mark values not yet set, and the getters return them unchanged.
	 */
	private int mUserId = -1;											//用户ID
	private int mFriendId = -1;											//好友ID
	private String mIconUrl = null;										//头像URL
	private String mNicname = null;										//昵称
	private int mVerificationState = VERIFICATION_UN_PASS;				//验证状态

	private String mVerificationMsg = null;								//验证信息
	private int mMsgId = 0;												//消息ID
	private int mDevice_type = 0;										//设备类型


	public int getDevice_type() {
		return mDevice_type;
	}

	public int getFriendId() {
		return mFriendId;
	}

	public String getIconUrl() {
		return mIconUrl;
	}

	public int getMsgId() {
		return mMsgId;
	}

	public String getNicname() {
		return mNicname;
	}

	public int getUserId() {
		return mUserId;
	}

	public String getVerificationMsg() {
		return mVerificationMsg;
	}

	public int getVerificationState() {
		return mVerificationState;
	}
	public void setDevice_type(int deviceType) {
		mDevice_type = deviceType;
	}
	public void setFriendId(int friendId) {
		this.mFriendId = friendId;
	}
	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}
	public void setMsgId(int mMsgId) {
		this.mMsgId = mMsgId;
	}

	public void setNicname(String nicname) {
		this.mNicname = nicname;
	}
	public void setUserId(int userId) {
		this.mUserId= userId;
	}
	public void setVerificationMsg(String verificationMsg) {
		this.mVerificationMsg = verificationMsg;
	}

	public void setVerificationState(int verificationState) {
		this.mVerificationState = verificationState;
	}
}
