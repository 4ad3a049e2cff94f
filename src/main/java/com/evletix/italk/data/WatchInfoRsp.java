/*
 * Holds one watch's profile, either parsed from data or built with only an id. WatchManager saves
 * a list of these with Gson, so the field names are the stored keys. Most accessors are plain.
 * getShowName chooses the name to display, getBirthday turns the number into text, and isOnline
 * boxes the primitive flag.
 */
package com.evletix.italk.data;

/**
 * 一块手表的资料：身份、显示名、亲情号码、身体数据、电量、在线和续费状态
 */
public class WatchInfoRsp {
	private Integer userId;
	private String name;
	/**
	 * 备注名，有值时代替昵称显示
	 */
	private String markName;
	private String headUrl;
	private String watchMobile;
	private Integer age;
	private Integer sex;
	/**
	 * 生日，如 20150305
	 */
	private Integer birthday;
	private Integer grade;
	private Integer stature;
	private Integer weight;
	private Integer step;
	private Integer power;
	/**
	 * This is a primitive, so a value that is missing reads as false.
	 */
	private boolean online;
	/**
	 * 续费标志：大于 0 时需要续费，2 为已到期
	 */
	private int renewflag;
	private int bindType;
	private int homeGroupId;
	/**
	 * 创建手表群组的用户
	 */
	private int creator;
	private String endTime;

	/**
	 * Only userId is set here. Every other field starts as null, false or 0 until a setter runs.
	 */
	public WatchInfoRsp(Integer userId) {
		this.userId = userId;
	}

	public Integer getUserId() {
		return userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setMarkName(String markName) {
		this.markName = markName;
	}

	/**
	 * 备注名优先，其次昵称，都没有时为手表号
	 */
	public String getShowName() {
		// An empty markName counts as absent, so the check falls through to name.
		if (markName != null && markName.length() > 0) {
			return markName;
		}
		if (name != null && name.length() > 0) {
			return name;
		}
		// Example: with no names and userId 1024 the result is "1024". With a null userId it is
		// "null".
		return String.valueOf(userId);
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	public String getWatchMobile() {
		return watchMobile;
	}

	public void setWatchMobile(String watchMobile) {
		this.watchMobile = watchMobile;
	}

	public Integer getAge() {
		return age;
	}

	public Integer getSex() {
		return sex;
	}

	public void setSex(Integer sex) {
		this.sex = sex;
	}

	/**
	 * 显示用的生日文字，如 "20150305"；没有时为 null
	 */
	public String getBirthday() {
		return birthday == null ? null : String.valueOf(birthday);
	}

	public void setBirthday(Integer birthday) {
		this.birthday = birthday;
	}

	public Integer getGrade() {
		return grade;
	}

	public void setGrade(Integer grade) {
		this.grade = grade;
	}

	public Integer getStature() {
		return stature;
	}

	public void setStature(Integer stature) {
		this.stature = stature;
	}

	public Integer getWeight() {
		return weight;
	}

	public void setWeight(Integer weight) {
		this.weight = weight;
	}

	public Integer getStep() {
		return step;
	}

	public Integer getPower() {
		return power;
	}

	public void setPower(Integer power) {
		this.power = power;
	}

	/**
	 * Boxes the primitive field, so the result is never null.
	 */
	public Boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public int getRenewflag() {
		return renewflag;
	}

	public void setRenewflag(int renewflag) {
		this.renewflag = renewflag;
	}

	public int getBindType() {
		return bindType;
	}

	public void setBindType(int bindType) {
		this.bindType = bindType;
	}

	public int getHomeGroupId() {
		return homeGroupId;
	}

	public void setHomeGroupId(int homeGroupId) {
		this.homeGroupId = homeGroupId;
	}

	public void setCreator(int creator) {
		this.creator = creator;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
