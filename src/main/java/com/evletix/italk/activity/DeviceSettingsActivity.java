/*
 * Shows a fixed four-row settings menu for one watch, whose id arrives as the watch_userid extra,
 * and opens the screen for the tapped row. Titles come from titleResIds and values from items,
 * which holds empty strings, both indexed by the same position. Rows 0 to 2 open
 * WatchLEDSetingActivity with mode 1, 2 or 3, and row 3 opens NoDisturbActivity, each passing the
 * watch id. As a socket listener, added in onCreate and removed in onDestroy, it hides the
 * progress dialog on certain replies and shows a toast on one.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatManager;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener, SocketListener {
	
    private static final String className = DeviceSettingsActivity.class.getName();
    private List<String> items;
    private TextView descView;
    private SettingsAdapter adapter;
    private ListView listView;
    /**
     * A message with what 0 shows the progress dialog; every other value is ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 0) {
                showProgressDialog();
            }
        }
    };
    /**
     * The order must match items and the position cases in onItemClick. getView indexes this array
     * by position, so items must not have more entries than it does.
     */
    private final int[] titleResIds = {
            R.string.watch_light_setting,
            R.string.watch_vol_setting,
            R.string.watch_resetgroup_setting,
            R.string.watch_no_disturb
    };
    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_watch_settings;
    }
    /**
     * Stays 0 when the extra is missing or the intent is null, and is forwarded unchanged to each
     * screen opened from here.
     */
    private int watchUserId = 0;
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        Intent intent = getIntent();
        if(intent != null) {
            watchUserId = intent.getIntExtra("watch_userid",0);
        }
        setTitleBar(R.string.watch_setting);
        listView = (ListView) findViewById(R.id.lv_watch_settings);
        listView.setOnItemClickListener(this);
        descView = (TextView) findViewById(R.id.tv_desc);
        // Four empty values, one per title, so each row shows its title with a blank value.
        items  = new ArrayList<String>();
        items.add("");
        items.add("");
        items.add("");
        items.add("");
        adapter = new SettingsAdapter();
        listView.setAdapter(adapter);
        // The description is set only when ChatManager finds the watch among its friends;
        // otherwise the layout's own text remains.
        ChatFriend friend = ChatManager.getInstance().findFriendByUserId(this.watchUserId);
        if(friend != null && descView != null) {
            String descHtml = String.format(this.getString(R.string.device_setting_tips),friend.getShowName());
            descView.setText(Html.fromHtml(descHtml));
        }
        SocketManager.getInstance().addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SocketManager.getInstance().removeListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0: {
                // Rows 0 to 2 share one activity and differ only in the mode extra.
                Intent intent = new Intent(this, WatchLEDSetingActivity.class);
                intent.putExtra("watch_userid",watchUserId);
                intent.putExtra("mode",1);//亮度模式
                startActivity(intent);
            }
            break;
            case 1:{
                Intent intent = new Intent(this, WatchLEDSetingActivity.class);
                intent.putExtra("watch_userid", watchUserId);
                intent.putExtra("mode",2);//音量模式
                startActivity(intent);
            }
            break;
            case 2:{
                Intent intent = new Intent(this, WatchLEDSetingActivity.class);
                intent.putExtra("watch_userid",watchUserId);
                intent.putExtra("mode",3);//重置模式
                startActivity(intent);
            }
            break;
            // Row 3 falls through to default, which only breaks, so no other case runs.
            case 3:{
                Intent intent = new Intent(this, NoDisturbActivity.class);
                intent.putExtra("watch_userid",watchUserId);
                startActivity(intent);
            }
            default:
                break;
        }
    }

    @Override
    public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage obj)
    {
        // A code 0 reply for the head image upload only hides the progress dialog.
        if(obj.code == 0) {
            if(obj.opName.equals("italk.rsp_upload_headimg")) {
                hideProgressDialog();

            }
        }

        // Code 15 messages are read as ContactInfo. Progress is hidden for every one, but the
        // toast shows only when userId is 1 and type is 8.
        if(obj.code == 15) {
            hideProgressDialog();
            ITalkNetBaseStruct.ContactInfo rs = (ITalkNetBaseStruct.ContactInfo)obj;
            if(rs != null) {
                if(rs.userId == 1 && rs.type == 8) {
                    showToast(R.string.power_off_success);
                }
            }
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();

    }

    private final class SettingsViewHolder {
        TextView titleView;
        TextView valueView;
        ImageView arrowView;
    }
    private final class SettingsAdapter extends BaseAdapter {

        public SettingsAdapter() {
        }

        @Override
        public int getCount() {
            return items == null?0:items.size();
        }

        @Override
        public Object getItem(int location) {
            return items.get(location);
        }

        @Override
        public long getItemId(int location) {
           return location;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            SettingsViewHolder holder;
            // The holder is stored as the view tag on inflate and read back on recycle, so every
            // row view from this adapter carries one.
            if(convertView == null) {
                view = LayoutInflater.from(DeviceSettingsActivity.this).inflate(R.layout.listitem_account_setting,null);
                holder =new SettingsViewHolder();
                holder.titleView = (TextView)view.findViewById(R.id.iv_icon);
                holder.valueView = (TextView)view.findViewById(R.id.iv_value);
                holder.arrowView = (ImageView)view.findViewById(R.id.iv_list_go);
                view.setTag(holder);
            }else {
                view = convertView;
                holder = (SettingsViewHolder)view.getTag();
            }
            holder.titleView.setText(titleResIds[position]);
            holder.valueView.setText(items.get(position));
            holder.arrowView.setVisibility(View.VISIBLE);
            return view;
        }
    }
}
