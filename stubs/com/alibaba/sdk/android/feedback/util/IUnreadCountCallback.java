// Part of the stand-in for the Alibaba feedback SDK (see impl/FeedbackAPI).
package com.alibaba.sdk.android.feedback.util;

public interface IUnreadCountCallback {
	void onSuccess(int count);

	void onError(int code, String msg);
}
