/*
 * Draws contact rows in the grouped contact tree with a device-type icon and a checkbox image;
 * group rows come from the parent adapter. Each row's checkbox picture is read from a caller-owned
 * map keyed by user id. State 0 shows checked, 1 shows empty, and any other value or a missing
 * entry shows disabled. To change a box, the caller updates that map and refreshes the list.
 */
package com.evletix.italk.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.RoundImageView;
import com.elnolin.italk.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 带勾选状态的联系人树状adapter
 *
 */
public final class CheckBoxTreeAdapter extends FriendTreeAdapter {
    /**
     * This is the caller's map, held by reference. Keys are user ids and values are the states
     * described above.
     */
    private HashMap<Integer,Integer> checkStates = null;

    public CheckBoxTreeAdapter(Map<String, List<ChatFriend>> childrenByGroup,Context context,List<String> mParentString,HashMap<Integer,Integer> checkStates) {
        super(childrenByGroup,context,mParentString);
        this.checkStates = checkStates;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView_0, ViewGroup parent) {
        ChatFriend mFriend = null;
        View convertView = convertView_0;
        // If either the group names or the children map is null, or the looked-up child is null,
        // the method returns a null view instead of a row.
        if (groupNames == null || childrenByGroup == null) {
            convertView = null;
        } else {
            // Finds the child by taking the group's name at groupPosition, then the child list
            // stored under that name, then the entry at childPosition.
            mFriend = childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
            LogUtil.debug("italk", "CheckBoxTreeAdapter map:" + childrenByGroup.get(groupNames.get(groupPosition)).size() + "mParentString:" + groupNames);
            if (mFriend == null) {
                convertView = null;
            } else {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.address_book_item, null);
                }
                RoundImageView head = convertView.findViewById(R.id.friend_icon);
                TextView nicNameView = convertView.findViewById(R.id.nicname);
                ImageView deviceType = convertView.findViewById(R.id.iv_device_type);
                // Visibility is reset on every bind because a recycled row may have been GONE.
                // Types 0, 1, 4 and 5 each get their own icon, and any other type hides the icon.
                deviceType.setVisibility(View.VISIBLE);
                if (mFriend.getDeviceType() == 0){
                    deviceType.setImageResource(R.drawable.ic_phone4);
                    deviceType.setVisibility(View.VISIBLE);
                } else if (mFriend.getDeviceType() == 1){
                    deviceType.setImageResource(R.drawable.ic_watch4);
                    deviceType.setVisibility(View.VISIBLE);
                } else if (mFriend.getDeviceType() == 4){
                    deviceType.setImageResource(R.drawable.ic_mtk);
                    deviceType.setVisibility(View.VISIBLE);
                } else if (mFriend.getDeviceType() == 5){
                    deviceType.setImageResource(R.drawable.ic_toy);
                    deviceType.setVisibility(View.VISIBLE);
                }else {
                    deviceType.setVisibility(View.GONE);
                }

                String iconUrl = mFriend.getIconUrl();
                ImageLoader.getInstance().displayImage(iconUrl, head, ImageOptions.getDisplayOptions());

                nicNameView.setText(mFriend.getShowName());
                // Despite the variable name, this is the checkbox image view.
                ImageView isOnLine = convertView.findViewById(R.id.checkBox);
                isOnLine.setVisibility(View.VISIBLE);

                // The lookup uses the user id. For example, a friend with id 42 and state 1 gets
                // the empty box, and a friend with no entry gets the disabled box.
                Integer checkState = checkStates.get(mFriend.getUserId());
                if(checkState != null){
                    if(checkState == 0){
                        isOnLine.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_box_checked));
                    }else if(checkState == 1){
                        isOnLine.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_box_empty));
                    }else{
                        isOnLine.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_box_disable));
                    }
                }else{
                    isOnLine.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_box_disable));
                }
            }
        }

        // Unlike the parent's row, this one sets no click-type or position tags.
        return convertView;
    }
}
