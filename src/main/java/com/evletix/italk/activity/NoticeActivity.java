/*
 * Lists the notices held by NoticeManager, marking unread ones with an unread icon and a dot
 * badge. Tapping a notice opens its url in NoticeDetailActivity. The tap also marks the notice
 * read and saves it through NoticeManager, and onResume refreshes the list so the change shows on
 * return.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.italk.FWApplication;
import com.evletix.italk.data.NoticeData;
import com.evletix.italk.talk.notice.NoticeManager;
import com.evletix.italk.util.DateUtil;
import com.evletix.italk.util.DensityUtil;
import com.elnolin.italk.R;

import java.util.Date;
import java.util.List;

public class NoticeActivity extends BaseActivity {
  /**
   * Points at NoticeManager's own notices list, so changes made to its entries here are seen by
   * the manager too.
   */
  List<NoticeData> mNotices;
  private ListView mListView;
  private NoticeAdapter mAdapter;
  private Context mContext;
  String mUrl;

  @Override
  protected int getLayoutId() {
    return R.layout.tips_layout;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitleBar(R.string.software_tip);
    mListView = (ListView) findViewById(R.id.lv_tips);
    mAdapter = new NoticeAdapter();
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Sent as the "url" extra, which NoticeDetailActivity loads.
        mUrl = mNotices.get(position).getUrl();
        Intent intent = new Intent();
        intent.putExtra("url", mUrl);
        intent.setClass(NoticeActivity.this, NoticeDetailActivity.class);
        startActivity(intent);
        // The read flag is set after the detail screen is started and saved through
        // NoticeManager, so the state outlasts this screen.
        mNotices.get(position).setFlag(NoticeData.NOTICE_READ);
        NoticeManager.getInstance().updateNotice(mNotices.get(position));
      }
    });
    // Assigned after the adapter is attached; until then getCount and getItem treat the null list
    // as empty.
    mNotices = NoticeManager.getInstance().notices;
    mAdapter.notifyDataSetChanged();
    mContext = this;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Redraws on each return, so a notice marked read on tap shows its read icon and loses its
    // badge.
    mAdapter.notifyDataSetChanged();
  }

  private final class NoticeAdapter extends BaseAdapter {
    public NoticeAdapter() {
    }

    @Override
    public final int getCount() {
      return mNotices == null ? 0 : mNotices.size();
    }

    @Override
    public final Object getItem(int position) {
      return mNotices == null ? null : mNotices.get(position);
    }

    @Override
    public final long getItemId(int position) {
      return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
      NoticeViewHolder holder;
      if (convertView == null) {
        // A new row is inflated and its views cached in a holder; a recycled row reuses the holder
        // from its tag.
        convertView = LayoutInflater.from(NoticeActivity.this).inflate(R.layout.software_tips_item, null);
        holder = new NoticeViewHolder();
        holder.icon = ((ImageView) convertView.findViewById(R.id.tips_icon));
        holder.heading = ((TextView) convertView.findViewById(R.id.tips_heading));
        holder.body = ((TextView) convertView.findViewById(R.id.main_body));
        holder.time = ((TextView) convertView.findViewById(R.id.tips_time));
        convertView.setTag(holder);
      }
      else {
        holder = (NoticeViewHolder) convertView.getTag();
      }
      NoticeData noticeData = mNotices.get(position);
      long l = noticeData.getTime();
      if (noticeData.getFlag()==NoticeData.NOTICE_UNREAD) {
        holder.icon.setImageResource(R.drawable.notice_unread);
      } else {
        holder.icon.setImageResource(R.drawable.notice_read);
      }
      // notice time is in seconds
      String str = DateUtil.format("yyyy-MM-dd", new Date(l * 1000L));
      holder.body.setText(noticeData.getTipsBody());
      holder.time.setText(str);
      holder.heading.setText(noticeData.getTipsHeading());
      // The badge is created once per holder and attached to the row's icon; recycled rows reuse
      // it and only change its visibility.
      if (holder.badge == null) {
        com.jauker.widget.BadgeView qtabBadge = new com.jauker.widget.BadgeView(FWApplication.getAppContext());
        // 8 dp is converted to pixels, so the dot keeps the same physical size on every screen
        // density.
        int i = DensityUtil.dpToPx(FWApplication.getAppContext(), 8.0F);
        qtabBadge.setWidth(i);
        qtabBadge.setHeight(i);
        qtabBadge.setHideOnNull(false);
        qtabBadge.setBadgeGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        qtabBadge.setTargetView(holder.icon);
        qtabBadge.setBadgeMargin(36, 0, 0, 18);

        holder.badge = qtabBadge;
      }
      // Shown only for unread notices.
      if (noticeData.getFlag()==NoticeData.NOTICE_UNREAD) {
        holder.badge.setVisibility(View.VISIBLE);
      } else {
        holder.badge.setVisibility(View.GONE);
      }
      return convertView;
    }
  }

  private final class NoticeViewHolder {
    ImageView icon;
    TextView heading;
    TextView body;
    TextView time;
    com.jauker.widget.BadgeView badge;

    private NoticeViewHolder() {
    }
  }
}
