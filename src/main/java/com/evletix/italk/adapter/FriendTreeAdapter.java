/*
 * Base adapter for the grouped contact tree. Group rows are the names in groupNames, and each
 * group's children are the list stored under that name in childrenByGroup. Every row is tagged
 * with a click type (0 for a child, 1 for a group) and its positions under resource-id tag keys,
 * so a click handler can tell from the view alone what was tapped. CheckBoxTreeAdapter extends it
 * and reads the protected fields directly.
 */
package com.evletix.italk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.util.StringUtil;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.RoundImageView;
import com.elnolin.italk.R;

import java.util.List;
import java.util.Map;

/**
 * 联系人树状adapter
 *
 */
public class FriendTreeAdapter extends BaseExpandableListAdapter {
    /**
     * Every name in this list must map to a non-null list in childrenByGroup, because getChild,
     * getChildView and getChildrenCount dereference the lookup without a check.
     */
    protected List<String> groupNames = null;
    protected Context context = null;
    protected Map<String, List<ChatFriend>> childrenByGroup = null;
    protected LayoutInflater inflater;

    public FriendTreeAdapter(Map<String, List<ChatFriend>> map, Context context, List<String> mParentString) {
        this.childrenByGroup = map;
        this.context = context;
        this.groupNames = mParentString;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, so they are not stable across data changes, matching
        // hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView_0, ViewGroup parent) {
        ChatFriend mFriend = childrenByGroup.get(groupNames.get(groupPosition)).get(childPosition);
        View convertView = convertView_0;
        if (convertView==null) {
            convertView = inflater.inflate(R.layout.address_book_item, null);
        }
        RoundImageView head = convertView.findViewById(R.id.friend_icon);
        TextView nicNameView = convertView.findViewById(R.id.nicname);

        String iconUrl = mFriend.getIconUrl();
        // Both branches go to the loader. An empty URL is passed as null, which the loader treats
        // as an empty URI, so a recycled row is rebound rather than keeping its old avatar.
        if (!StringUtil.isEmpty(iconUrl)) {
            ImageLoader.getInstance().displayImage(iconUrl, head, ImageOptions.getDisplayOptions());
        } else {
            ImageLoader.getInstance().displayImage(null, head, ImageOptions.getDisplayOptions());
        }
        nicNameView.setText(mFriend.getShowName());
        // Tags the row as a child (0) with its group and child positions. For example, the third
        // friend in the first group gets 0, 0 and 2.
        convertView.setTag(R.id.click_type, 0);
        convertView.setTag(R.id.group_pos, groupPosition);
        convertView.setTag(R.id.child_pos, childPosition);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return childrenByGroup.get(groupNames.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView_0, ViewGroup parent) {

        View convertView = convertView_0;
        if (convertView_0==null) {
            // Inflates only when no recycled view is given.
            convertView = inflater.inflate(R.layout.friends_tree_parent, null);
        }

        if (isExpanded) {
            ((ImageView) convertView.findViewById(R.id.iv_arrow)).setImageResource(R.drawable.arrow_down);
        } else {
            ((ImageView) convertView.findViewById(R.id.iv_arrow)).setImageResource(R.drawable.arrow_right);
        }
        ((TextView) convertView.findViewById(R.id.friendtree_parent_textview)).setText(groupNames.get(groupPosition));
        // Group rows get click type 1 and only a group position.
        convertView.setTag(R.id.click_type, 1);
        convertView.setTag(R.id.group_pos, groupPosition);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
