package com.evletix.italk.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入字符种类过滤：types 是允许的字符种类之和（DIGITS 1，LETTERS 2，SYMBOLS 4 即密码允许的
 * "@!#$%^&*.~"，OTHERS 8 其余一切如汉字、空格），255 不过滤。删掉不允许的字符后把变化交给下一个
 * watcher（可为 null）
 */
public class InputFilterWatcher implements TextWatcher {
	public static final int DIGITS = 1;
	public static final int LETTERS = 2;
	public static final int SYMBOLS = 4;
	public static final int OTHERS = 8;
	private static final String SYMBOL_CHARS = "@!#$%^&*.~";

	private final EditText editText;
	private final TextWatcher next;
	private final int types;

	public InputFilterWatcher(EditText editText, TextWatcher next, int types) {
		this.editText = editText;
		this.next = next;
		this.types = types;
	}

	private int typeOf(char c) {
		if (c >= '0' && c <= '9') {
			return DIGITS;
		}
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return LETTERS;
		}
		return SYMBOL_CHARS.indexOf(c) >= 0 ? SYMBOLS : OTHERS;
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
		for (int i = s.length() - 1; i >= 0; i--) {
			if ((typeOf(s.charAt(i)) & types) == 0) {
				// 删除会再次触发本 watcher，由最后一次（已无非法字符）交给 next
				s.delete(i, i + 1);
				editText.setSelection(Math.min(i, s.length()));
				return;
			}
		}
		if (next != null) {
			next.afterTextChanged(s);
		}
	}
}
