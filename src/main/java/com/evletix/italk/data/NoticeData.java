/*
 * Adds a notice's time, url, id, title, body text and read flag to BaseRsp; a new instance starts
 * with id -1 and flag 0, which equals NOTICE_UNREAD.
 */
package com.evletix.italk.data;

import com.evletix.italk.data.api.BaseRsp;

/**
 * 资讯实体类
 */
public class NoticeData extends BaseRsp{
	public static final int NOTICE_UNREAD = 0;
	public static final int NOTICE_READ = 1;
	private int time;//资讯发布时间
	private String url;//资讯地址
    private int mTipsId = -1;//资讯Id
	private String title;//资讯主题
	private String text;//资讯内容
	private int flag = 0;//资讯读取标记
	
	public int getFlag() {
		return flag;
	}
	/**
	 * Widens the int field to long, while setTime accepts only int.
	 */
	public long getTime() {
		return time;
	}
	/**
	 * The body and heading accessors read and write the text and title fields.
	 */
	public String getTipsBody() {
		return text;
	}
	public String getTipsHeading() {
		return title;
	}
	public String getUrl() {
		return url;
	}
	public int getmTipsId() {
		return mTipsId;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public void setTipsBody(String body) {
		this.text = body;
	}
	public void setTipsHeading(String title) {
		this.title = title;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setmTipsId(int mTipsId) {
		this.mTipsId = mTipsId;
	}


}
