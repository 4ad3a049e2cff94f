/*
 * Pages through full-size images, one fragment per URL, using a FragmentStatePagerAdapter.
 */
package com.evletix.italk.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.evletix.italk.fragment.ImageViewFragment;
import com.elnolin.italk.R;

import java.util.ArrayList;

/**
 * 查看大图：附加值 "image_urls" 里的图片一张一页，从 "image_index" 那一页开始（超出范围时停在最近的一页）；点图片关闭
 */
public class ImagePagerActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		// May be null when the extra is missing. getCount then reports zero pages, so getItem is
		// never called.
		final ArrayList<String> urls = getIntent().getStringArrayListExtra("image_urls");
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return ImageViewFragment.newInstance(urls.get(position));
			}

			@Override
			public int getCount() {
				return urls == null ? 0 : urls.size();
			}
		});
		// ViewPager keeps the requested index within the page range.
		pager.setCurrentItem(getIntent().getIntExtra("image_index", 0));
	}
}
