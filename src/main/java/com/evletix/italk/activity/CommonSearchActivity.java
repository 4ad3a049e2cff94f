/*
 * Search screen that turns the title bar into a search field with a cancel button that finishes
 * the activity. On every text change it calls search and shows the list when the result is
 * non-null, hiding it otherwise.
 */
package com.evletix.italk.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.italk.view.LengthLimitWatcher;
import com.evletix.italk.view.InputFilterWatcher;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

public class CommonSearchActivity extends BaseActivity {
	protected ListView listView = null;
	private EditText searchEditText = null;
	private TextView cancelButton = null;

	/**
	 * Returning any non-null object shows listView and null hides it; this default always hides.
	 */
	protected Object search(String key) {
		return null;
	}

	@Override
	public int getLayoutId() {
		// A positive id makes BaseActivity create the title bar; setTitleBar() returns null
		// without it, and onCreate would then fail on setSearchMode.
		return R.layout.activity_search_app;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setTitleBar() passes 0, which refreshes the bar without changing the title.
		TitleBar titleBar = setTitleBar().setSearchMode(true);
		searchEditText = (EditText)titleBar.getSearchView().findViewById(R.id.edit_search);
		cancelButton = (TextView) titleBar.addRightView(R.layout.layout_btn_text)
				.findViewById(R.id.btn_text);
		cancelButton.setText(getResources().getString(R.string.cancel));
		listView = (ListView) findViewById(R.id.listview_soft);

		searchEditText.addTextChangedListener(new LengthLimitWatcher(searchEditText,
				new InputFilterWatcher(searchEditText, new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// Runs on every change, including an empty string when the field is
						// cleared.
						Object result = search(s.toString());
						if (null != result) {
							listView.setVisibility(View.VISIBLE);
						}
						else{
							listView.setVisibility(View.GONE);
						}
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				}, 255), getResources().getInteger(R.integer.search_limit)));

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
