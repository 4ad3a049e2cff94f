/*
 * A lazily created singleton holding the listener list. Adding a listener that is already
 * registered does nothing, so each one appears once, in registration order.
 */
package com.evletix.italk.socket;

import java.util.ArrayList;
import java.util.List;

/**
 * SocketListener 的登记处；SocketMessageReceiver 把每个消息依次交给 listeners
 */
public final class SocketManager {
	private static SocketManager instance;

	public final List<SocketListener> listeners = new ArrayList<SocketListener>();

	public static synchronized SocketManager getInstance() {
		if (instance == null) {
			instance = new SocketManager();
		}
		return instance;
	}

	public void addListener(SocketListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(SocketListener listener) {
		listeners.remove(listener);
	}

	public int listenerCount() {
		return listeners.size();
	}
}
