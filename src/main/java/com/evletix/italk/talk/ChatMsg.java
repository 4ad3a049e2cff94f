/*
 * Holds one chat message of any kind (text, voice, picture, or system and notice entries) together
 * with display flags and a growable byte buffer for voice data, and implements the litesuits
 * HttpParamModel interface. Voice bytes arrive in chunks through setTmpData, which grows the
 * buffer with expandBuffer and advances mOffset. check() then reads the code set by
 * setTmpDataCode: a start code rewinds the buffer, and an end code encodes the buffered bytes into
 * a string that becomes the message data. The send time is kept as a yyyyMMddHHmmss string, which
 * getDateTime parses and getStrTime turns into a label relative to today. getViewType folds
 * direction and message type into one view index.
 */
package com.evletix.italk.talk;

import com.litesuits.http.request.param.HttpParamModel;
import com.evletix.italk.util.DateUtil;
import com.evletix.italk.util.FileUtil;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.UriUtils;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

//一个ChatMsg类包含所有消息类型中需要用到的数据
public class ChatMsg implements HttpParamModel{
	/**
	 * Values for mMsgOper; this class only stores them through setMsgOper and never interprets
	 * them.
	 */
	public static final int MSG_OPER_NORMAL = 0;
	public static final int MSG_OPER_INVATE = 1;
	public static final int MSG_OPER_GPS = 2;
	public static final int MSG_OPER_DISTURB = 3;
	public static final int MSG_OPER_CHANGEGROUP = 4;
	public static final int MSG_OPER_CHARGE = 5;

	/**
	 * None of the GROUPMSG_TYPE_* values is referenced anywhere in this class.
	 */
	public static final int GROUPMSG_TYPE_CREATE = 0; // 亲情圈创建群组
	public static final int GROUPMSG_TYPE_ADD = 1; // 亲情圈增加被关注人
	public static final int GROUPMSG_TYPE_TICK = 2; // 亲情圈踢人
	public static final int GROUPMSG_TYPE_UPDATE = 3; // 亲情圈修改备注
	public static final int GROUPMSG_TYPE_EXIT = 4; // 亲情圈退出群
	public static final int GROUPMSG_TYPE_ALTER_MASTER = 5; // 亲情圈修改管理员
	public static final int GROUPMSG_TYPE_TEXT = 6; // 文字消息
	public static final int GROUPMSG_TYPE_UPDATENOTENAME = 7; // 修改群名称
	public static final int GROUPMSG_TYPE_EXPIRE = 8; // 续费
	public static final int GROUPMSG_TYPE_DISSILVED = 9; // 解散群


	public static int MSG_TYPE_TEXT = 0;							//文本消息
	public static int MSG_TYPE_VOICE = 1;							//语音消息
	public static int MSG_TYPE_PIC = 2;								//图片消息

	/**
	 * These values are stored in mIsRecvMsg. NOTIFY, SYSTEM and RENEW continue the same 0 to 4
	 * numbering, and getViewType compares mIsRecvMsg against MSG_TYPE_RENEW.
	 */
	public static int MSG_RECV_TYPE_SEND = 0;						//发送消息
	public static int MSG_RECV_TYPE_RECV = 1;						//接收消息
	public static int MSG_TYPE_NOTIFY = 2;                          //系统提示消息
	public static int MSG_TYPE_SYSTEM = 3;                          //系统通知消息
	public static int MSG_TYPE_RENEW = 4;                           //亲情圈续费的提示信息

	public static int MSG_SEND_STATE_NORMAL = 0;					//消息发送成功
	public static int MSG_SEND_STATE_SENDING = 1;					//消息发送中
	public static int MSG_SEND_STATE_FAIL = 2;						//消息发送失败


	public static int MSG_VOICE_UNREAD = 0;							//消息未读（收听）
	public static int MSG_VOICE_READ = 1;							//消息已读（收听）


	static int nStreamId = 0;
	static int offset = 0;
	static int loop = 0;


	private int mIsRecvMsg = ChatMsg.MSG_RECV_TYPE_SEND;					//是否接收消息，0：发送消息，1：接收消息
	private int mMsgType = ChatMsg.MSG_TYPE_TEXT;							//消息类型，0： 文本消息，1： 录音消息 ，2：图片消息
	private String mDate;											//消息所属日期
	private String mstrTime;	 									//发送消息时间，格式yyyyMMddHHmmss
	private String mTitle ;											//系统消息的标题
	private String mDesc ;									 		//系统消息的摘要

	private int time ;


	//缓冲区初始大小及扩容基数
	private final int kBufferSizeIncrease = 50*1024;


	//数据相关
	private int mTmpDataSize;
	/**
	 * Count of valid voice bytes at the start of mTmpData; anything past it is stale data from
	 * earlier recordings.
	 */
	private int mOffset = 0;											//当前缓冲区写入偏移
	private byte[] mTmpData = new byte[kBufferSizeIncrease];
	/**
	 * Set through setTmpDataCode and read by check(). Codes 1 and 4 rewind the buffer, codes 3 and
	 * 6 encode it, and any other value leaves it alone.
	 */
	private int mTmpDataCode ;



	private String mData = "";										//文本消息内容



	private int mUserId = 0;										//消息关联用户ID


	private int mGroupId = 0;										//群组ID
	private int mMsgState = 0;										//消息状态
	private int mRcdTime = 0;										//录音时长
	/**
	 * -1 means no picture index has been assigned.
	 */
	private int mPicIndex = -1;										//图片消息中的图片索引号



	private boolean mIsShowTime = false;							//是否显示时间

	private int mMsgId = 0;											//消息ID


	private int mMsgSendState = 0;									//消息发送状态，0:发送成功，1：发送中，2：发送失败
	private int mTextLength = 0;									//文本长度
	private int mDeviceType = 0;									//设备类型
	private int mMsgOper = 0; // 消息操作类型，见MSG_OPER_*
	private int deviceUserid = 0;
	private boolean isPlayVoice;
	private boolean isMonitor = false; //是否监听聊天


	public ChatMsg(){
		mTmpData = new byte[kBufferSizeIncrease];
	}

	//按需扩大缓冲区，新容量为原长度的整数倍
	private void expandBuffer(final int nExpand)
	{
		// Falls back to 51200 when the buffer is null or zero-length, so the multiplying loop
		// below never starts from zero.
		int nBufferLen = mTmpData != null && mTmpData.length != 0 ? mTmpData.length : kBufferSizeIncrease;
		// Total bytes that must fit: those already written plus the incoming chunk.
		int nLeastCount = mOffset + nExpand;
		LogUtil.log("italk", "expandBuffer lenght =" + nBufferLen + " expand =" + nExpand + " mOffset=" + mOffset + " leastCount=" + nLeastCount);
		if(nLeastCount > nBufferLen)
		{
			// Finds the smallest multiple of the current length, two or more, that holds
			// nLeastCount. For example, with a 51200-byte buffer, mOffset 40000 and a 20000-byte
			// chunk, 60000 needs nTimes 2, giving 102400.
			int nTimes = 1;
			while(nBufferLen * ++nTimes < nLeastCount)
			{
			}
			byte[] bsTmp = new byte[nBufferLen * nTimes];
			// Copies only the valid mOffset bytes; the old tail is stale.
			if (mTmpData != null && mTmpData.length > 0)
				System.arraycopy(mTmpData, 0, bsTmp, 0, mOffset);
			mTmpData = bsTmp;
		} else if(mTmpData == null || mTmpData.length == 0){ 			//缓冲区为空时新建一份
			mTmpData = new byte[kBufferSizeIncrease];
		}
	}





	/**
	 * 根据录音开始和结束的标记处理缓存的音频数据
	 */
	public void check(){

		//录音开始
		if (mTmpDataCode == 1 || mTmpDataCode == 4){
			// Only rewinds mOffset; the old bytes stay in place and are overwritten by the next
			// chunks.
			resetTmpData();
		}


		//录音结束
		if (mTmpDataCode == 3 || mTmpDataCode == 6)
		{
			// The current millisecond timestamp is used as the file name.
			String fileName = Long.toString(System.currentTimeMillis());	//文件的命名取自时间戳
			// getTmpData supplies a copy of just the buffered bytes, and the encoded string
			// returned becomes the message data.
			String data = UriUtils.encodeVoiceData(getTmpData(), fileName, mUserId,0,MSG_TYPE_VOICE);
			// setData fills mRcdTime only if mMsgType is already MSG_TYPE_VOICE, so the type must
			// be set before the end code is processed.
			setData(data);
		}


	}
	public String getData() {
		return mData;
	}
	public String getDate() {
		return mDate;
	}
	public long getDateTime(){
		// Reads the yyyyMMddHHmmss digits as one decimal number, not as epoch milliseconds.
		// Long.parseLong throws NumberFormatException if mstrTime is null or not all digits.
		return Long.parseLong(mstrTime);
	}

	public String getDesc(){
		return mDesc;
	}

	public int getDeviceUserid() {
		return deviceUserid;
	}

	public int getGrounpId()
	{
		return mGroupId;
	}

	public int getMsgComeFrom()
	{
		return mIsRecvMsg;
	}

	public int getMsgId(){
		return mMsgId;
	}
	public int getMsgOper(){
		return mMsgOper;
	}


	public String getMsgSendDate() {
		return mstrTime;
	}

	public int getMsgSendState() {
		return mMsgSendState;
	}

	public int getMsgState() {
		return mMsgState;
	}
	public int getMsgType() {
		return mMsgType;
	}

	public int getPicMsgIndex(){
		return mPicIndex;
	}

	public int getRcdTime() {
		return mRcdTime;
	}

	/****************************************
	 * 逻辑说明：根据mstrTime（格式yyyyMMddHHmmss）生成显示用的时间字符串
	 * 1、 与当前时间同一天，则HH:MM   2、 相差1天，则“昨天 HH:MM”
	 * 3、 相差7天以内，则“星期 HH:MM”   4、 其他 yyyy-MM-dd HH:MM
	 * ****************************************
	 */
	public String getStrTime() {
		String strReturn = "";
		// Strings shorter than 12 characters get an empty label, since minutes are needed.
		if(mstrTime.length() >= 12) //至少精确到分
		{
			Calendar C = Calendar.getInstance();
			// Today is taken in the GMT+8 zone whatever the device zone, and its month and day are
			// not zero-padded.
			C.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			String strYearNow = String.valueOf(C.get(Calendar.YEAR));
			String strMonthNow = String.valueOf(C.get(Calendar.MONTH) + 1);
			String strDayNow = String.valueOf(C.get(Calendar.DAY_OF_MONTH));

			// Fixed positions: year 0-4, month 4-6, day 6-8, hour 8-10, minute 10-12; seconds are
			// ignored.
			String strDay = mstrTime.substring(6, 8);
			String strYear = mstrTime.substring(0, 4);
			String strMonth = mstrTime.substring(4, 6);
			String strHour = mstrTime.substring(8, 10);
			String strMin = mstrTime.substring(10, 12);

			String strTimeMsg = strYear + "-" + strMonth + "-" + strDay;  //转换成yyyy-MM-dd的格式
			String strTmeNow = strYearNow + "-" + strMonthNow + "-" + strDayNow;

			// The day gap chooses the format: 0 gives HH:mm, 1 gives 昨天 HH:mm, up to 7 gives the
			// weekday, and anything else gives the full date.
			long range = DateUtil.daysBetween(strTimeMsg, strTmeNow);
			long weekday = 0;

			if(range == 0)
			{
				strReturn = strHour+":"+strMin;	//当前时间差为0，则直接显示小时和分钟信息

			}else{
				if(range == 1)
				{
					strReturn = "昨天"+" "+strHour+":"+strMin;
				}else if(range <= 7){
					weekday = DateUtil.dayOfWeek(strTimeMsg);//当前距离一周以内，显示星期几
					String weekNo = null;
					// Maps 1 through 7 to Sunday through Saturday.
					switch((int)weekday)
					{
					case 1:
						weekNo = "星期日";
						break;
					case 2:
						weekNo = "星期一";
						break;
					case 3:
						weekNo = "星期二";
						break;
					case 4:
						weekNo = "星期三";
						break;
					case 5:
						weekNo = "星期四";
						break;
					case 6:
						weekNo = "星期五";
						break;
					case 7:
						weekNo = "星期六";
						break;
					default: break;
					}
					strReturn = weekNo+" "+strHour+":"+strMin;
				}else{
					strReturn = strTimeMsg+" "+strHour+":"+strMin;
				}
			}
		}
		return strReturn;
	}

	public String getSysTitle(){
		return mTitle;
	}


	public int getTextLength()
	{
		return mTextLength;
	}


	/*********获取音频数据*******/
	public byte[] getTmpData()
	{
		LogUtil.log("italk", "getTmpData mOffset=" + mOffset);
		// Returns a copy of only the valid bytes, and an empty array when mOffset is 0. The buffer
		// is untouched, so repeated calls return the same bytes until a reset or more data is
		// appended.
		byte[] buf = mOffset == 0 ? new byte[0] : new byte[mOffset];
		System.arraycopy(mTmpData, 0, buf, 0, mOffset);
		return buf;
	}

	public int getTmpDataCode(){
		return mTmpDataCode;
	}

	public int getUserId()
	{
		return mUserId;
	}

	public int getViewType()
	{
		// Sent messages map to their type (0 to 2), received ones to 3 plus their type (a received
		// picture gives 5), MSG_TYPE_RENEW gives 8, and any other source, such as notify or
		// system, gives 6.
		if(getMsgComeFrom()  == MSG_RECV_TYPE_SEND)		 //发送的消息
		{
			return getMsgType();						//获取消息的类型
		}else if(getMsgComeFrom() == MSG_RECV_TYPE_RECV){

			return 3+getMsgType();
		}else if(getMsgComeFrom() == MSG_TYPE_RENEW){ //亲情圈续费显示类型

			return 8;
		}
		else{
			return 6;

		}

	}


	public int getmDeviceType() {
		return mDeviceType;
	}


	public boolean isMonitor() {
		return isMonitor;
	}


	public boolean isPlayVoice() {
		return isPlayVoice;
	}


	public boolean isShowTime() {
		return mIsShowTime;
	}

	public void resetTmpData()
	{
		// Neither clears nor shrinks the buffer; its capacity is kept for the next recording.
		mOffset = 0;
	}

	public void setData(String data) {
		// Duration is derived from the data string only for voice messages; other types keep their
		// current mRcdTime.
		if(mMsgType == MSG_TYPE_VOICE){
			mRcdTime = FileUtil.getVoiceDuration(data);
		}
		mData = data;
	}
	public void setDesc(String desc){
		mDesc = desc;
	}


	public void setDeviceUserid(int deviceUserid) {
		this.deviceUserid = deviceUserid;
	}

	public void setGrounpId(int groundId)
	{
		mGroupId = groundId;
	}

	public void setMonitor(boolean isMonitor) {
		this.isMonitor = isMonitor;
	}

	/****set message from where*******/
	public void setMsgComeFrom(int msgComeForm)
	{
		mIsRecvMsg = msgComeForm;
	}
	public void setMsgId(int msgId) {
		this.mMsgId = msgId;
	}


	public void setMsgOper(int mMsgOper) {
		this.mMsgOper = mMsgOper;
	}


	public void setMsgSendState(int mSendState) {
		this.mMsgSendState = mSendState;
	}
	public void setMsgState(int nMsgState) {
		this.mMsgState = nMsgState;
	}

	public void setMsgType(int mMsgType) {
		this.mMsgType = mMsgType;
	}

	public void setPicMsgIndex(int nPicIndex){
		mPicIndex = nPicIndex;
	}


	public void setPlayVoice(boolean isPlayVoice) {
		this.isPlayVoice = isPlayVoice;
	}

	public void setRcdTime(int time) {
		mRcdTime = time;
	}

	public void setShowTime(boolean bShowTime) {
		mIsShowTime = bShowTime;
	}
	public void setSysTitle(String title){
		mTitle = title;
	}

	public void setTextLength(int nLength)
	{
		mTextLength = nLength;
	}

	public void setTime(long date){
		// Takes epoch milliseconds, and SimpleDateFormat renders them in the JVM default time
		// zone.
		Date d = new Date(date);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		setTime(sdf.format(d));				//值的时间格式为yyyyMMddHHmmss
	}
	public void setTime(String time){
		mstrTime = time;
	}
	//在这里数据被放置到了buffer中
	public void setTmpData(byte[] data)
	{
		// Null or empty chunks are ignored.
		if (data != null && data.length > 0) {
			int nLength = data.length;
			// The buffer is grown first so that the copy at mOffset fits.
			expandBuffer(nLength);
			System.arraycopy(data, 0, mTmpData, mOffset, nLength);
			// The offset advances only after the copy, so the next chunk lands right after this
			// one.
			mOffset += nLength;
		}
	}
	public void setTmpDataCode(int code){
		mTmpDataCode = code;
	}
	public void setUserId(int userId)
	{
		mUserId = userId;
	}

	public void setmDeviceType(int mDeviceType) {
		this.mDeviceType = mDeviceType;
	}
	@Override
	public String toString() {
		// Reports the buffer length, not its contents.
		return "ChatMsg{" +
				"mIsRecvMsg=" + mIsRecvMsg +
				", mMsgType=" + mMsgType +
				", mDate='" + mDate + '\'' +
				", mstrTime='" + mstrTime + '\'' +
				", time=" + time +
				", kBufferSizeIncrease=" + kBufferSizeIncrease +
				", mTmpDataSize=" + mTmpDataSize +
				", mOffset=" + mOffset +
				", mTmpDataLength=" + mTmpData.length +
				", mTmpDataCode=" + mTmpDataCode +
				", mData='" + mData + '\'' +
				", mUserId=" + mUserId +
				", mGroupId=" + mGroupId +
				", mMsgState=" + mMsgState +
				", mRcdTime=" + mRcdTime +
				", mPicIndex=" + mPicIndex +
				", mIsShowTime=" + mIsShowTime +
				", mMsgId=" + mMsgId +
				", mMsgSendState=" + mMsgSendState +
				", mTextLength=" + mTextLength +
				", mDeviceType=" + mDeviceType +
				", mMsgOper=" + mMsgOper +
				", deviceUserid=" + deviceUserid +
				", isPlayVoice=" + isPlayVoice +
				", isMonitor=" + isMonitor +
				", mTitle='" + mTitle + '\'' +
				", mDesc='" + mDesc + '\'' +
				'}';
	}
}
