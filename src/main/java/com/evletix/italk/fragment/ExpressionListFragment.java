/*
 * Expression picker used with ChatActivity that reads ChatManager.friendMap, sorts its entries
 * with ExpressionComparator and lays them out eight per page. Each page is a grid in a swipeable
 * pager with a circle indicator. onCreateView creates the lists and pager adapter that
 * dispatchStart then fills, so that order is required. Tapping a cell reports its FaceItem to
 * listener. A long-press preview toggles long-press mode on both the pager and
 * ChatActivity.instance.
 */
package com.evletix.italk.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.viewpagerindicator.CirclePageIndicator;
import com.evletix.italk.activity.ChatActivity;
import com.evletix.italk.adapter.FaceAdapter;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.talk.ExpressionComparator;
import com.evletix.italk.talk.FaceItem;
import com.evletix.italk.view.ExpressionGridView;
import com.evletix.italk.view.ExpressionViewPager;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public final class ExpressionListFragment extends BaseFragment implements AdapterView.OnItemClickListener {


    private View rootView = null;
    private ExpressionViewPager pager = null;
    private ExpressionPagerAdapter pagerAdapter = null;
    /**
     * Holds one FaceItem list per page; pages.get(i) backs the grid at views.get(i).
     */
    private List<List<FaceItem>> pages = null;
    private List<BaseAdapter> adapters = null;
    private Context context = null;
    /**
     * viewpager里面的gridview集合
     */
    private List<View> views = null;
    /**
     * Receives the tapped item; while it is null, taps are ignored.
     */
    public OnExpressionSelectedListener listener = null;
    private ExpressionComparator comparator;

    /**
     * Separate from BaseFragment's private dispatchStart. It is called only from onCreateView,
     * after pages, views, pagerAdapter and context exist.
     */
    private void dispatchStart() {
        comparator = new ExpressionComparator();
        adapters = new ArrayList<BaseAdapter>();
        FaceAdapter faceAdapter = null;
        List<FaceItem> l = null;

        // Shared by every grid. While a preview shows, the pager and the chat activity are both
        // set to long-press mode, and both are reset when it ends.
        final ExpressionGridView.PreviewListener previewListener =
                new ExpressionGridView.PreviewListener() {
                    @Override
                    public void onPreviewStart() {
                        pager.setIsItemLongPress(true);
                        ChatActivity.instance.setExpressionLongPress(true);
                    }

                    @Override
                    public void onPreviewEnd() {
                        pager.setIsItemLongPress(false);
                        ChatActivity.instance.setExpressionLongPress(false);
                    }
                };

        ChatManager chatManager = ChatManager.getInstance();

        HashMap<String, String> mapFrieds = chatManager.friendMap;
        ArrayList<FaceItem> frieds = new ArrayList<FaceItem>();
        // Each map entry becomes a FaceItem with the same key and value. The list is then sorted,
        // because HashMap iteration order is unspecified.
        Set<String> set = mapFrieds.keySet();
        for (String key : set) {
            FaceItem faceItem = new FaceItem();
            faceItem.key = key;
            faceItem.value = mapFrieds.get(key);
            frieds.add(faceItem);
        }
        Collections.sort(frieds, comparator);

        // length counts items on the current page. At 0 a new page and grid are created, and it
        // wraps after 8. So 19 items give pages of 8, 8 and 3, with no empty trailing page.
        int length = 0;
        for (FaceItem item : frieds) {
            if (length == 0) {
                l = new ArrayList<FaceItem>();
                pages.add(l);
                ExpressionGridView gridView = new ExpressionGridView(context, l);
                gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                gridView.setOnItemClickListener(this);
                // Four columns at eight items per page give at most two rows.
                gridView.setNumColumns(4);
                gridView.setBackgroundColor(0);
                gridView.setHorizontalSpacing(10);
                gridView.setVerticalSpacing(5);
                gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                gridView.setCacheColorHint(0);
                gridView.setPadding(5, 0, 5, 0);
                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                gridView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                gridView.setGravity(Gravity.CENTER);
                gridView.setShowExpressionPreview(previewListener);
                // A view keeps a single item click listener, so this one is what handles taps. It
                // picks the item from the page the pager currently shows, by position within that
                // page.
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        List<FaceItem> mList = pages.get(pager.getCurrentItem());

                        FaceItem item = mList.get(position);
                        if (listener != null && item != null) {
                            listener.onExpressionSelected(item);
                        }
                    }
                });

                faceAdapter = new FaceAdapter(context, l);
                gridView.setAdapter(faceAdapter);
                adapters.add(faceAdapter);
                views.add(gridView);

                // Notified as each page is added, so getCount reflects the new grid.
                pagerAdapter.notifyDataSetChanged();
            }

            l.add(item);
            length++;
            if (length == 8)
                length = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pages are built only on the first call. Later calls reuse rootView and detach it from
        // any previous parent.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_show_express, null, false);
            context = inflater.getContext();
            views = new ArrayList<View>();
            pages = new ArrayList<List<FaceItem>>();
            pager = (ExpressionViewPager) rootView.findViewById(R.id.pager);
            pagerAdapter = new ExpressionPagerAdapter();
            pager.setAdapter(pagerAdapter);
            CirclePageIndicator indicator = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
            indicator.setViewPager(pager);
            indicator.setFillColor(getResources().getColor(R.color.titlebg));
            indicator.setPageColor(Color.GRAY);

            dispatchStart();
        }

        ViewGroup p = (ViewGroup) rootView.getParent();
        if (p != null) {
            p.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }

    public interface OnExpressionSelectedListener {
        public void onExpressionSelected(FaceItem item);
    }

    /**
     * Pages are the grid views held in views. Each page object is the view itself, which
     * isViewFromObject compares by identity.
     */
    public final class ExpressionPagerAdapter extends PagerAdapter {

        /**
         * Removes that position's grid from the pager container; the grid stays in views for
         * reuse.
         */
        @Override
        public void destroyItem(View view, int position, Object object) {
            ((ViewPager) view).removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(View view, int position) {
            ((ViewPager) view).addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
