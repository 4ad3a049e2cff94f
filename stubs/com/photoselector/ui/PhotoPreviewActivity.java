package com.photoselector.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.photoselector.model.PhotoModel;

import java.util.List;

/**
 * Stand-in for the photo picker library's (com.photoselector) preview screen: the pictures of
 * "photos" one a page, opened at "position".
 */
public class PhotoPreviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final List<PhotoModel> photos = (List<PhotoModel>) getIntent().getSerializableExtra("photos");
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return photos == null ? 0 : photos.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView page = new ImageView(PhotoPreviewActivity.this);
				page.setImageBitmap(PhotoSelectorActivity.decode(photos.get(position).getOriginalPath(), 1280));
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object page) {
				container.removeView((View) page);
			}

			@Override
			public boolean isViewFromObject(View view, Object page) {
				return view == page;
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra("position", 0));
		setContentView(pager);
	}
}
