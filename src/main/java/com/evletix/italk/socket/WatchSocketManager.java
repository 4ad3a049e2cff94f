/*
 * A lazily created singleton keeping a list of SocketCallback objects. Adding one already present
 * does nothing, and removal drops it by equality.
 */
package com.evletix.italk.socket;

import java.util.ArrayList;
import java.util.List;

/**
 * 手表通讯录页面（SocketCallback）的登记处
 */
public final class WatchSocketManager {
	private static WatchSocketManager instance;

	private final List<SocketCallback> callbacks = new ArrayList<SocketCallback>();

	public static synchronized WatchSocketManager getInstance() {
		if (instance == null) {
			instance = new WatchSocketManager();
		}
		return instance;
	}

	public void addCallback(SocketCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(SocketCallback callback) {
		callbacks.remove(callback);
	}
}
