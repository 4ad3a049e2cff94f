package com.evletix.italk.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 把 EditText 的文字变化转交给下一个 watcher（可为 null），供外层 LengthLimitWatcher 包装
 */
public class EditTextCallback implements TextWatcher {
	private final TextWatcher next;

	public EditTextCallback(EditText editText, TextWatcher next) {
		this.next = next;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (next != null) {
			next.beforeTextChanged(s, start, count, after);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (next != null) {
			next.onTextChanged(s, start, before, count);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (next != null) {
			next.afterTextChanged(s);
		}
	}
}
