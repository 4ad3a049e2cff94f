/*
 * Either logs in again over HTTP with the saved credentials and reopens the socket, or tears the
 * session down and returns to the login screen. relogin reopens the socket whatever the HTTP
 * outcome, clearing the closed flag first. resetLogin sets that flag before disconnecting, so
 * neither a scheduled nor a network-triggered reconnect revives the session.
 */
package com.evletix.italk.receiver;

import android.content.Context;
import android.content.Intent;

import com.evletix.italk.FWApplication;
import com.evletix.italk.http.LoginApi;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ConnectionState;
import com.evletix.italk.socket.SocketConnection;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.util.ActivityTracker;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.AppUtil;
import com.google.protobuf.InvalidProtocolBufferException;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.response.Response;

import proto.ItalkProtos;

/**
 * 重新登录和退出登录
 */
public final class ReLoginReceiver {
	private static final String LOGIN_ACTIVITY = "com.evletix.italk.activity.LoginActivity";

	/**
	 * 连接因在别处登录或网络错误而关闭后，用保存的账号密码重新登录（同启动页），再连接并上线
	 */
	public static void relogin() {
		final Context context = FWApplication.getAppContext();
		UserSession session = UserSession.getInstance();
		LoginApi.login(session.account, session.password, AppUtil.getAppVersion(context), new HttpListener<byte[]>() {
			@Override
			public void onSuccess(byte[] t, Response<byte[]> response) {
				try {
					ItalkProtos.LoginResponse loginResponse = ItalkProtos.LoginResponse.parseFrom(t);
					// Only a positive result code replaces the saved session. A zero or negative
					// code, or a body that fails to parse, keeps the old one and still falls
					// through to connect.
					if (loginResponse.getResultCode() > 0) {
						UserSession.getInstance().setLoginResponse(loginResponse).save();
					}
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
				connect(context);
			}

			@Override
			public void onFailure(HttpException e, Response<byte[]> response) {
				connect(context);
			}
		});
	}

	private static void connect(Context context) {
		if (SocketConnection.connection != null) {
			// Clears a closed flag left by resetLogin, because scheduleReconnect, the pending
			// retry and NetStatusReceiver all do nothing while it is set.
			SocketConnection.connection.closed = false;
		}
		SocketConnection.getInstance(context).connect();
	}

	/**
	 * 退出登录：关闭连接和聊天库，关掉所有界面，回到登录界面
	 */
	public static void resetLogin() {
		Context context = FWApplication.getAppContext();
		if (SocketConnection.connection != null) {
			SocketConnection.connection.closed = true;
			SocketConnection.connection.disconnect();
		}
		ConnectionState.getInstance().reset();
		AppConfig.setLoggedIn(false);
		ChatManager.getInstance().closeDb();
		ChatManager.release();
		ActivityTracker.finishAll();
		Intent intent = new Intent().setClassName(context, LOGIN_ACTIVITY);
		// Needed because the activity is started from the application context, not from an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
