/*
 * Holds a device's details in private fields, each with one getter and setter that only return or
 * assign the value, with no checks or conversion. The numeric fields are int, so a field never set
 * reads 0 and cannot be told apart from a real 0. The String fields stay null until they are set.
 */
package com.evletix.italk.data;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * 功能描述：device info
 */
public class WatchDeviceInfo implements HttpParamModel {
	private int age;
	private int capability;
	private String company;
	private int free_space;
	private String head_url;
	private int max_ram;
	private String mobile;
	private String model;
	private String nickname;
	private String os;
	private int scrn_height;
	private String scrn_type;
	private int scrn_width;
	private int sex;
	private int version;
	private int watch_userid;

	public int getAge() {
		return age;
	}

	public int getCapability() {
		return capability;
	}

	public String getCompany() {
		return company;
	}

	/**
	 * Returns the int field boxed as an Integer, so the result is never null even though the type
	 * allows null; setFree_space takes a plain int.
	 */
	public Integer getFree_space() {
		return free_space;
	}

	public String getHead_url() {
		return head_url;
	}

	public int getMax_ram() {
		return max_ram;
	}

	public String getMobile() {
		return mobile;
	}

	public String getModel() {
		return model;
	}

	public String getNickname() {
		return nickname;
	}

	public String getOs() {
		return os;
	}

	public int getScrn_height() {
		return scrn_height;
	}

	public String getScrn_type() {
		return scrn_type;
	}

	public int getScrn_width() {
		return scrn_width;
	}

	public int getSex() {
		return sex;
	}

	public int getVersion() {
		return version;
	}

	public int getWatch_userid() {
		return watch_userid;
	}

	public void setAge(int age) {
		this.age = age;
	}

	public void setCapability(int capability) {
		this.capability = capability;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setFree_space(int free_space) {
		this.free_space = free_space;
	}

	public void setHead_url(String head_url) {
		this.head_url = head_url;
	}

	public void setMax_ram(int max_ram) {
		this.max_ram = max_ram;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public void setScrn_height(int scrn_height) {
		this.scrn_height = scrn_height;
	}

	public void setScrn_type(String scrn_type) {
		this.scrn_type = scrn_type;
	}

	public void setScrn_width(int scrn_width) {
		this.scrn_width = scrn_width;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setWatch_userid(int watch_userid) {
		this.watch_userid = watch_userid;
	}

}
