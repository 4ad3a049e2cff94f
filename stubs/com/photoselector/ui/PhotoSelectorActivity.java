package com.photoselector.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.photoselector.model.PhotoModel;

import java.util.ArrayList;

/**
 * Stand-in for the photo picker library's (com.photoselector, not served by a registry) picking
 * screen: the device's pictures (MediaStore), newest first, in a grid; a tap picks or drops one,
 * and the button hands the picked ones back, in the order they were picked, under "photos".
 */
public class PhotoSelectorActivity extends Activity implements AdapterView.OnItemClickListener {
	private final ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
	private final ArrayList<PhotoModel> picked = new ArrayList<PhotoModel>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				photos.add(new PhotoModel(cursor.getString(0)));
			}
			cursor.close();
		}
		GridView grid = new GridView(this);
		grid.setNumColumns(3);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return photos.size();
			}

			@Override
			public Object getItem(int position) {
				return photos.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView cell = convertView == null ? new ImageView(PhotoSelectorActivity.this) : (ImageView) convertView;
				cell.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
				cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.setPadding(8, 8, 8, 8);
				cell.setImageBitmap(decode(photos.get(position).getOriginalPath(), 240));
				cell.setBackgroundColor(picked.contains(photos.get(position)) ? Color.rgb(0x2E, 0x7D, 0x32) : Color.TRANSPARENT);
				return cell;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(this);
		Button done = new Button(this);
		done.setText("完成");
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (picked.isEmpty()) {
					setResult(RESULT_CANCELED);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("photos", picked));
				}
				finish();
			}
		});
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PhotoModel photo = photos.get(position);
		if (!picked.remove(photo)) {
			picked.add(photo);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * The picture scaled down by a power of two until its longer side is at most maxSide; null when
	 * the file is no picture.
	 */
	static Bitmap decode(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSide) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
