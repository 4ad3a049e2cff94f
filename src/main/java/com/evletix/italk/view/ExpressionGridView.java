/*
 * GridView for a page of faces whose long-click shows an enlarged copy of the pressed cell's image
 * in a PopupWindow above it and fires onPreviewStart; the next UP or CANCEL it receives dismisses
 * the popup and fires onPreviewEnd. No preview appears while no PreviewListener is set.
 */
package com.evletix.italk.view;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.evletix.italk.talk.FaceItem;

import java.util.List;

/**
 * 一页表情格子；长按某个表情时在它上方放大预览，松手收起，并通过 PreviewListener 通知开始和结束
 */
public class ExpressionGridView extends GridView {

	public interface PreviewListener {
		void onPreviewStart();

		void onPreviewEnd();
	}

	private final List<FaceItem> faces;
	private PreviewListener previewListener;
	private PopupWindow preview;

	public ExpressionGridView(Context context, List<FaceItem> faces) {
		super(context);
		this.faces = faces;
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long click; positions at or past faces.size() give
				// false without calling showPreview.
				return position < ExpressionGridView.this.faces.size() && showPreview(view);
			}
		});
	}

	public void setShowExpressionPreview(PreviewListener listener) {
		previewListener = listener;
	}

	/**
	 * Depth-first search returning the first ImageView in the cell, or the cell itself if it is
	 * one.
	 */
	private static ImageView findImage(View view) {
		if (view instanceof ImageView) {
			return (ImageView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ImageView found = findImage(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private boolean showPreview(View item) {
		ImageView face = findImage(item);
		if (previewListener == null || face == null || face.getDrawable() == null) {
			return false;
		}
		ImageView big = new ImageView(getContext());
		// Copying through the constant state gives the popup its own Drawable instance instead of
		// sharing the cell's; without a constant state the original drawable is used.
		big.setImageDrawable(face.getDrawable().getConstantState() != null
				? face.getDrawable().getConstantState().newDrawable() : face.getDrawable());
		int size = item.getWidth() * 2;
		preview = new PopupWindow(big, size, size, false);
		int[] location = new int[2];
		item.getLocationInWindow(location);
		// The popup is a square twice the cell width, shifted left by half a cell to center it and
		// up by its own size; a 60 px cell at (100, 400) gives a 120 px popup at (70, 280).
		preview.showAtLocation(this, Gravity.NO_GRAVITY, location[0] - item.getWidth() / 2, location[1] - size);
		previewListener.onPreviewStart();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (preview != null && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			preview.dismiss();
			preview = null;
			previewListener.onPreviewEnd();
		}
		return super.onTouchEvent(ev);
	}
}
