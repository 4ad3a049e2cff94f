/*
 * One do-not-disturb period as it is sent and received, with a getter and a setter for each field.
 */
package com.evletix.italk.data.api;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * 一条免打扰时段：起止时分，week 为星期的位掩码
 */
public class NoDisturbInfo implements HttpParamModel {
	private int seqid;
	private boolean open;
	/**
	 * The start and end parts are boxed, so an unset time stays null instead of reading as
	 * midnight.
	 */
	private Integer beginhour;
	private Integer beginminute;
	private Integer endhour;
	private Integer endminute;
	/**
	 * The day mask is a primitive, so no days selected reads as 0.
	 */
	private int week;

	public int getSeqid() {
		return seqid;
	}

	public void setSeqid(int seqid) {
		this.seqid = seqid;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public Integer getBeginhour() {
		return beginhour;
	}

	public void setBeginhour(Integer beginhour) {
		this.beginhour = beginhour;
	}

	public Integer getBeginminute() {
		return beginminute;
	}

	public void setBeginminute(Integer beginminute) {
		this.beginminute = beginminute;
	}

	public Integer getEndhour() {
		return endhour;
	}

	public void setEndhour(Integer endhour) {
		this.endhour = endhour;
	}

	public Integer getEndminute() {
		return endminute;
	}

	public void setEndminute(Integer endminute) {
		this.endminute = endminute;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}
}
