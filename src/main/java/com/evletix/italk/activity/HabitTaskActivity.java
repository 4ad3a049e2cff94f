/*
 * Keeps a per-watch list of daily habit tasks in the private "habits" preferences. The list is
 * stored as a JSON string array under the watch user id. onCreate loads the list, the add dialog
 * and long-press change it, and every change goes through save, which writes and then re-sorts and
 * redraws via refresh.
 */
package com.evletix.italk.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evletix.italk.util.StringUtil;
import com.elnolin.italk.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * 手表的习惯任务：每天某个时刻要做的事（如 "07:30 刷牙"），按时刻排序，长按删除。
 * 没有把它们发给手表的请求，所以按手表存在本机配置 habits 里
 */
public class HabitTaskActivity extends BaseActivity implements AdapterView.OnItemLongClickListener {
	/**
	 * The watch user id as a string, so a missing extra gives "0".
	 */
	private String key;
	/**
	 * The adapter wraps this same list, so sorting or editing it and calling notifyDataSetChanged
	 * is enough to redraw.
	 */
	private final ArrayList<String> tasks = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private View noData;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_common_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		key = String.valueOf(getIntent().getIntExtra("watch_userid", 0));
		TextView addButton = (TextView) setTitleBar(R.string.watch_habit).addRightView(R.layout.layout_btn_text)
				.findViewById(R.id.btn_text);
		addButton.setText(R.string.add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddDialog();
			}
		});
		noData = findViewById(R.id.no_data);
		ListView list = (ListView) findViewById(R.id.tv_content);
		adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, tasks);
		list.setAdapter(adapter);
		list.setOnItemLongClickListener(this);
		String saved = getSharedPreferences("habits", Context.MODE_PRIVATE).getString(key, "[]");
		// The "[]" default gives an empty list for a watch with nothing stored.
		tasks.addAll(Arrays.asList(new Gson().fromJson(saved, String[].class)));
		refresh();
	}

	private void showAddDialog() {
		View view = getLayoutInflater().inflate(R.layout.dialog_habit_task, null);
		final TimePicker timePicker = (TimePicker) view.findViewById(R.id.tp_habit);
		final EditText textInput = (EditText) view.findViewById(R.id.et_habit);
		timePicker.setIs24HourView(true);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.watch_habit).setView(view)
				.setPositiveButton(R.string.ok, null).show();
		// 内容为空时留着对话框
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = textInput.getText().toString().trim();
				if (StringUtil.isEmpty(text)) {
					showToast(R.string.habit_task_null);
					return;
				}
				// Hours and minutes are zero-padded in 24-hour form, for example 7:05 gives "07:05
				// brush teeth", so sorting the plain strings orders tasks by time.
				tasks.add(String.format("%02d:%02d %s", timePicker.getCurrentHour(), timePicker.getCurrentMinute(), text));
				save();
				dialog.dismiss();
			}
		});
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is valid for tasks because the list was already sorted when it was drawn.
		// Returning true consumes the long press so no click follows.
		tasks.remove(position);
		save();
		return true;
	}

	private void save() {
		// commit writes synchronously before the list is redrawn.
		getSharedPreferences("habits", Context.MODE_PRIVATE).edit().putString(key, new Gson().toJson(tasks)).commit();
		refresh();
	}

	private void refresh() {
		// Sorting lexicographically works because of the fixed "HH:MM " prefix: "07:30 …" comes
		// before "21:00 …".
		Collections.sort(tasks);
		adapter.notifyDataSetChanged();
		noData.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
	}
}
