/*
 * A lazily created singleton holding two public flags; resetLogin calls reset, which clears only
 * loggedIn.
 */
package com.evletix.italk.socket;

/**
 * 长连接的登录状态。connected：已登录过，断线时要重连；loggedIn：本次连接已上线
 */
public final class ConnectionState {
	private static ConnectionState instance;

	public boolean connected;
	public boolean loggedIn;

	public static synchronized ConnectionState getInstance() {
		if (instance == null) {
			instance = new ConnectionState();
		}
		return instance;
	}

	/**
	 * 连接断开：本次上线作废，connected 不变，重连与否由它决定
	 */
	public void reset() {
		loggedIn = false;
	}
}
