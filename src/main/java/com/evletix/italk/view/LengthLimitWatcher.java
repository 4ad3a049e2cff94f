package com.evletix.italk.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 输入长度限制：超过 limit 个字符时删掉刚输入的多余部分，再把变化交给下一个 watcher（可为 null）
 */
public class LengthLimitWatcher implements TextWatcher {
	private final EditText editText;
	private final TextWatcher next;
	private final int limit;
	private int changeStart;
	private int changeCount;

	public LengthLimitWatcher(EditText editText, TextWatcher next, int limit) {
		this.editText = editText;
		this.next = next;
		this.limit = limit;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		if (next != null) {
			next.beforeTextChanged(s, start, count, after);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		changeStart = start;
		changeCount = count;
		if (next != null) {
			next.onTextChanged(s, start, before, count);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		int over = s.length() - limit;
		if (over > 0) {
			// 优先删掉本次新输入的字符；删除会再次触发本 watcher，由那一次交给 next
			int end = changeStart + changeCount;
			int start = Math.max(changeStart, end - over);
			if (end > s.length() || start >= end) {
				start = limit;
				end = s.length();
			}
			s.delete(start, end);
			editText.setSelection(Math.min(start, s.length()));
			return;
		}
		if (next != null) {
			next.afterTextChanged(s);
		}
	}
}
