/*
 * Dialog without a title bar and with a transparent window background; create is a plain
 * constructor shortcut.
 */
package com.evletix.italk.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

/**
 * 无标题、透明背景的加载对话框，内容由调用方 setContentView 给出
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context) {
		super(context);
		// Window features must be requested before content is added, so this runs in the
		// constructor.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public static LoadingDialog create(Context context) {
		return new LoadingDialog(context);
	}
}
