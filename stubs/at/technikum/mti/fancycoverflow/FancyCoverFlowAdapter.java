package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Stand-in (see FancyCoverFlow): each cover is a column of bindItemView (the picture, built anew
 * each time: null is passed for the view) above createItemView (its caption).
 */
public abstract class FancyCoverFlowAdapter extends BaseAdapter {
	public Context mContext;

	public abstract View createItemView(int position);

	public abstract View bindItemView(int position, View view);

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout column = new LinearLayout(parent.getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		column.addView(bindItemView(position, null));
		column.addView(createItemView(position));
		return column;
	}
}
