/*
 * Lazily created singleton for the logged-in user. getInstance loads the saved values from the
 * session preferences on first use, so AppConfig's context must be ready by then. setLoginResponse
 * and update change memory only, so save must be called to persist, while saveLoaction saves at
 * once. secret, loginType, deviceToken, userType, balance and audioMode are never stored.
 */
package com.evletix.italk.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.evletix.italk.util.AppConfig;

import proto.ItalkProtos;
import protocol.Messages;

/**
 * 当前登录用户：账号、密码、服务器给的身份和令牌，保存在配置文件 session 里
 */
public class UserSession {
	private static UserSession instance;

	/**
	 * 登录用的手机号
	 */
	public String account;
	public String password;
	public Integer userId;
	public String nickname;
	public String headUrl;
	public String token;
	public String sessionKey;
	public String secret;
	public int loginType;
	public String deviceToken;
	public int userType;
	public int balance;
	/**
	 * 当前用户的聊天文件子目录：用户号加分隔符
	 */
	public String userDir;
	public String latitude;
	public String longitude;
	/**
	 * 语音播放方式：3 为听筒，其他为扬声器
	 */
	public int audioMode;

	/**
	 * synchronized so two threads cannot each build and load their own instance.
	 */
	public static synchronized UserSession getInstance() {
		if (instance == null) {
			instance = new UserSession();
			instance.load();
		}
		return instance;
	}

	private static SharedPreferences preferences() {
		return AppConfig.getContext().getSharedPreferences("session", Context.MODE_PRIVATE);
	}

	private void load() {
		SharedPreferences sp = preferences();
		account = sp.getString("account", null);
		password = sp.getString("password", null);
		// contains is checked because getInt cannot express absence, so no saved id gives null
		// rather than 0.
		userId = sp.contains("userId") ? sp.getInt("userId", 0) : null;
		nickname = sp.getString("nickname", null);
		headUrl = sp.getString("headUrl", null);
		token = sp.getString("token", null);
		sessionKey = sp.getString("sessionKey", null);
		latitude = sp.getString("latitude", null);
		longitude = sp.getString("longitude", null);
		// userDir follows userId. Example: id 42 gives "42/", and no id gives null.
		userDir = userId == null ? null : userId + "/";
	}

	public UserSession save() {
		SharedPreferences.Editor editor = preferences().edit();
		editor.putString("account", account);
		editor.putString("password", password);
		if (userId != null) {
			editor.putInt("userId", userId);
		} else {
			editor.remove("userId");
		}
		editor.putString("nickname", nickname);
		editor.putString("headUrl", headUrl);
		editor.putString("token", token);
		editor.putString("sessionKey", sessionKey);
		editor.putString("latitude", latitude);
		editor.putString("longitude", longitude);
		// commit writes synchronously and blocks until the values are stored.
		editor.commit();
		// Recomputed here because userId may have been set directly before saving.
		userDir = userId == null ? null : userId + "/";
		return this;
	}

	/**
	 * 自动登录（启动页）的应答：记下服务器给的身份和令牌
	 */
	public UserSession setLoginResponse(ItalkProtos.LoginResponse rsp) {
		return login(rsp.getUserId(), rsp.getToken(), rsp.getSessionKey(), rsp.getNickname(), rsp.getHeadUrl());
	}

	/**
	 * 登录页的登录应答：记下服务器给的身份和令牌
	 */
	public UserSession update(Messages.LoginResponse rsp) {
		return login(rsp.getUserId(), rsp.getToken(), rsp.getSessionKey(), rsp.getNickname(), rsp.getHeadUrl());
	}

	private UserSession login(int userId, String token, String sessionKey, String nickname, String headUrl) {
		this.userId = userId;
		this.token = token;
		this.sessionKey = sessionKey;
		this.nickname = nickname;
		this.headUrl = headUrl;
		// userId is a primitive parameter here, so userDir is never null after a login.
		userDir = userId + "/";
		return this;
	}

	/**
	 * 记下手机最近的位置，附近的人按它搜索
	 */
	public void saveLoaction(String latitude, String longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		// save writes every field, not only the location.
		save();
	}
}
