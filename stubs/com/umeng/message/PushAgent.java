// Stand-in for the Umeng push SDK (com.umeng.message): its served build needs native code and the
// maker's push servers, which can't be had here. It registers nothing and delivers no messages.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static PushAgent instance;

	private PushAgent() {
	}

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null) {
			instance = new PushAgent();
		}
		return instance;
	}

	public void setDebugMode(boolean debug) {
	}

	/**
	 * No push server is reachable: registration always fails through the callback.
	 */
	public void register(IUmengRegisterCallback callback) {
		callback.onFailure("unavailable", "push service stand-in");
	}

	public void onAppStart() {
	}
}
