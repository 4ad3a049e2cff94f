/*
 * Holds a white ListView of text rows with left icons inside a PopupWindow 160dp wide and as tall
 * as its content; showing the window is left to code holding the public fields.
 */
package com.evletix.italk.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 下拉菜单：每行一个图标和名称，放在 PopupWindow 的 ListView 里；由调用方显示并设置点击
 */
public class PopupMenu {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public final Context context;
	public final ListView listView;
	public final PopupWindow popupWindow;
	public ItemClickListener itemClickListener;

	public PopupMenu(Context context, String[] names, final int[] icons) {
		this.context = context;
		final float density = context.getResources().getDisplayMetrics().density;
		listView = new ListView(context);
		listView.setBackgroundColor(Color.WHITE);
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setTextColor(Color.DKGRAY);
				row.setCompoundDrawablePadding((int) (8 * density));
				// Icons pair with names by index; rows past the end of icons get resource 0, which
				// sets no icon.
				row.setCompoundDrawablesWithIntrinsicBounds(position < icons.length ? icons[position] : 0, 0, 0, 0);
				return row;
			}
		});
		// At density 3 the width is 480 px.
		popupWindow = new PopupWindow(listView, (int) (160 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
