/*
 * Process-wide static settings. init must run with a Context before getContext, isNetworkAvailable
 * or any preference-based code is used. The directories are fixed when the class loads, and the
 * server clock is kept as an offset in seconds.
 */
package com.evletix.italk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * 全局配置：目录、开关、服务器地址和时间差
 */
public class AppConfig {
	/**
	 * 服务器地址：所有 socket 和 HTTP 地址都由它拼出；系统属性 italk.server.host 可改它
	 */
	public static String serverHost = System.getProperty("italk.server.host", "127.0.0.1");
	/**
	 * 长连接端口，系统属性 italk.socket.port 可改它
	 */
	public static int socketPort = Integer.getInteger("italk.socket.port", 9900);

	/**
	 * Read from external storage when the class loads. cachePath and PHOTO_DIR are built from it
	 * at that moment, so reassigning rootDir later doesn't move them.
	 */
	public static String rootDir = Environment.getExternalStorageDirectory().getPath()
			+ File.separator + "italk" + File.separator;
	public static String cachePath = rootDir + "cache" + File.separator;
	public static String PHOTO_DIR = rootDir + "photo" + File.separator;

	public static boolean analyticsEnabled = false;
	public static boolean pushEnabled = false;
	public static boolean mediaDebug = false;

	private static boolean debug = false;
	private static boolean onlyWifi = false;
	private static boolean loggedIn = false;
	/**
	 * 服务器时间减本机时间，单位秒
	 */
	private static long timeOffset = 0;
	private static Context context;

	public static void init(Context ctx) {
		// Keeps the application Context rather than the caller's, so the static field doesn't hold
		// on to an Activity.
		context = ctx.getApplicationContext();
		// mkdirs leaves folders that already exist as they are.
		new File(cachePath).mkdirs();
		new File(PHOTO_DIR).mkdirs();
	}

	/**
	 * init 时记下的应用 Context
	 */
	public static Context getContext() {
		return context;
	}

	public static boolean isDebug() {
		return debug;
	}

	public static boolean isOnlyWifi() {
		return onlyWifi;
	}

	public static void setOnlyWifi(boolean only) {
		onlyWifi = only;
	}

	public static boolean isLogged() {
		return loggedIn;
	}

	public static void setLoggedIn(boolean logged) {
		loggedIn = logged;
	}

	public static long getServerTimeOffset() {
		return timeOffset;
	}

	public static void setTimeOffset(long offset) {
		timeOffset = offset;
	}

	/**
	 * 服务器当前时间，单位毫秒
	 */
	public static long getServerTime() {
		// The offset in seconds becomes milliseconds, so an offset of 30 adds 30000 ms to the
		// local clock.
		return System.currentTimeMillis() + timeOffset * 1000L;
	}

	/**
	 * 有已连接的网络
	 */
	public static boolean isNetworkAvailable() {
		// Returns false before init, because there is no Context to ask.
		if (context == null) {
			return false;
		}
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
