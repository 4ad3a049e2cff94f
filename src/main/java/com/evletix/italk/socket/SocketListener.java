/*
 * Callback that receives each parsed socket message together with a Context.
 */
package com.evletix.italk.socket;

import android.content.Context;

/**
 * 收到一个解析好的 socket 消息
 */
public interface SocketListener {
	void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message);
}
