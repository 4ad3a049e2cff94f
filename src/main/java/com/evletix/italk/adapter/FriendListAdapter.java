/*
 * Shows a flat, selectable friend list. Each row has an avatar, a name and a checkbox image chosen
 * from a caller-owned map keyed by user id. State 0 shows checked, 1 shows empty, and any other
 * value shows disabled. The caller changes the boxes by updating the map and refreshing the list.
 */
package com.evletix.italk.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.RoundImageView;
import com.elnolin.italk.R;

import java.util.HashMap;
import java.util.List;

public final class FriendListAdapter extends BaseAdapter {

    private Context context = null;
    private List<ChatFriend> friends = null;
    /**
     * This is the caller's map, held by reference.
     */
    private HashMap<Integer,Integer> checkStates = null;

    public FriendListAdapter(List<ChatFriend> friends,Context context,HashMap<Integer,Integer> checkStates){
        this.friends = friends;
        this.context = context;
        this.checkStates = checkStates;
    }
    @Override
    public int getCount() {
        return friends.size();
    }

    @Override
    public Object getItem(int i) {
        return friends.get(i);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View item, ViewGroup parent) {
        ChatFriend mFriend = friends.get(position);
        if (item == null) {
            item = LayoutInflater.from(context).inflate(R.layout.address_book_item, null);
        }
        RoundImageView head = item.findViewById(R.id.friend_icon);
        TextView nicNameView = item.findViewById(R.id.nicname);
        ImageView isOnLine = item.findViewById(R.id.checkBox);
        isOnLine.setVisibility(View.VISIBLE);
        // The Integer from the map is unboxed for the comparison, so every listed friend's user id
        // must have an entry, or a NullPointerException is thrown.
        if(checkStates.get(mFriend.getUserId()) == 0){
            isOnLine.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_box_checked));
        }else if(checkStates.get(mFriend.getUserId()) == 1){
            isOnLine.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_box_empty));
        }
        else{
            isOnLine.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_box_disable));
        }
        nicNameView.setText(mFriend.getShowName());
        ImageLoader.getInstance().displayImage(mFriend.getIconUrl(), head, ImageOptions.getDisplayOptions());
        return item;
    }
}
