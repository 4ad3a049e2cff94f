/*
 * Holds four strings, two for a picture and two for audio, each with a getter and setter. No
 * getter supplies a default, so any field left unset reads null.
 */
package com.evletix.italk.data;

import com.litesuits.http.request.param.HttpParamModel;

/**
 * 咪咕音乐--资源信息
 */
public class MiGuResInfo implements HttpParamModel {
	/** 音频图片地址 */
	private String pic_url;
	/** 音频图片名称 */
	private String pic_name;
	/** 音乐url */
	private String aud_url;
	/** 音乐名称 */
	private String aud_name;
	
	public String getAud_name() {
		return aud_name;
	}
	public String getAud_url() {
		return aud_url;
	}
	public String getPic_name() {
		return pic_name;
	}
	public String getPic_url() {
		return pic_url;
	}
	public void setAud_name(String aud_name) {
		this.aud_name = aud_name;
	}
	public void setAud_url(String aud_url) {
		this.aud_url = aud_url;
	}
	public void setPic_name(String pic_name) {
		this.pic_name = pic_name;
	}
	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}
	

}
