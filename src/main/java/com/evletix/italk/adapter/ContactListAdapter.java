/*
 * Feeds a pinned-header expandable contact list in which groups.get(i) holds the rows under
 * section title groupNames[i]. While scrolling, the list view records list-position-to-section
 * pairs through setSectionPosition and reads them back through getSectionPosition. It asks
 * getPinnedHeaderState whether to hide, show or push the header, and calls configurePinnedHeader
 * to write the section title. A child row is either a single friend or a group chat. A group chat
 * has user id -1 and a positive group id, and it is cast to ChatGroup for its composite avatar and
 * owner badge.
 */
package com.evletix.italk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.italk.util.GroupAvatarLoader;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.talk.ChatManager;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.PinnedHeaderExpandableListView;
import com.elnolin.italk.R;

import java.util.HashMap;
import java.util.List;

public final class ContactListAdapter extends BaseExpandableListAdapter implements PinnedHeaderExpandableListView.PinnedHeaderAdapter {
    private Context context;
    /**
     * This list runs parallel to groupNames. getGroupCount counts names, so this list needs an
     * entry for every name.
     */
    private List<List<ChatFriend>> groups;
    private String[] groupNames;
    private LayoutInflater inflater;
    /**
     * Used only to ask whether a group is expanded when choosing the pinned-header state.
     */
    private PinnedHeaderExpandableListView listView;

    public ContactListAdapter(List<List<ChatFriend>> groups, String[] groupNames, Context context, PinnedHeaderExpandableListView listView){
        this.groups = groups;
        this.groupNames = groupNames;
        this.context = context;
        this.listView = listView;
        this.inflater = LayoutInflater.from(this.context);
    }

    /**
     * Written on every child bind. ChildHolder does not override equals, so each recycled holder
     * keeps one entry, which is overwritten with the user id of the latest row bound to it.
     */
    private HashMap<ChildHolder,Integer> holderUserIds = new HashMap<ChildHolder,Integer>();
    /**
     * Inflates a row once and stores itself as the view's tag, so recycled views skip the
     * findViewById calls. deviceIcon is the view with id checkBox.
     */
    private final class ChildHolder{
        View view;
        public TextView nameView;
        ImageView avatar;
        ChatFriend friend;
        ImageView deviceIcon;
        public ChildHolder(LayoutInflater inflater){
            view = inflater.inflate(R.layout.address_book_item, null);
            view.setTag(this);
            avatar = view.findViewById(R.id.friend_icon);
            avatar.setBackgroundColor(Color.WHITE);
            nameView = view.findViewById(R.id.nicname);
            deviceIcon = view.findViewById(R.id.checkBox);
        }
    }

    /**
     * The group-row counterpart of ChildHolder, also stored as its view's tag.
     */
    private final class GroupHolder{
        View view;
        ImageView icon;
        TextView title,countView;
        String groupName;
        int count;
        public GroupHolder(LayoutInflater inflater){
            view = inflater.inflate(R.layout.group, null);
            view.setTag(this);
            icon =  view.findViewById(R.id.groupIcon);
            title = view.findViewById(R.id.groupto);
            countView = view.findViewById(R.id.tv_count);
        }
    }

    /**
     * Group index to its open state as the fragment sets it: 0 expanded, 1 collapsed.
     */
    private SparseIntArray groupStates = new SparseIntArray();

    public void setGroupState(int groupPosition, int state) {
        groupStates.put(groupPosition, state);
    }

    /**
     * Maps a list position to a group index. setSectionPosition fills it and getSectionPosition
     * reads it.
     */
    private SparseIntArray sectionPositions = new SparseIntArray();

    /**
     * 根据列表位置回调
     */
    @Override
    public int getSectionPosition(int position) {//分组索引
        // A negative position clears the whole cache. A position never recorded returns 0, the
        // first group.
        int section = 0;
        if (position < 0) {
            sectionPositions.clear();
        } else if (sectionPositions.indexOfKey(position) >= 0) {
            section = sectionPositions.get(position);
        }
        return section;
    }

    @Override
    public int getPinnedHeaderState(int groupPosition, int childPosition) {//固定头是否显示状态: 0 隐藏, 1 显示, 2 上推
        // A negative group hides the header. The last-child test comes before the collapsed test.
        // For a group with 3 children, child 2 returns 2 (push). For an empty group the count is
        // 0, so the group row's childPosition of -1 also matches and returns 2.
        if (groupPosition < 0) {
            return 0;
        }
        if (childPosition == getChildrenCount(groupPosition) - 1) {
            return 2;
        }
        if (childPosition == -1 && !listView.isGroupExpanded(groupPosition)) {
            return 0;
        }
        return 1;
    }

    @Override
    public void configurePinnedHeader(View header, int groupPosition) {//设置固定头内容
        // groupPosition must be a valid index, and the header layout must contain a groupto view.
        String groupName = groupNames[groupPosition];
        TextView groupNameView = header.findViewById(R.id.groupto);
        groupNameView.setText(groupName);
    }

    @Override
    public void setSectionPosition(int listPosition, int sectionPosition) {//用来在setOnScrollListener-onScroll中记录分组索引
        // Negative list positions are ignored, so nothing is recorded for them.
        if (listPosition < 0) {
            return;
        } else {
            sectionPositions.put(listPosition, sectionPosition);
            return;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every id is 0, which is consistent with hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The holder is obtained before the bounds check. A childPosition past the end of the list
        // returns null.
        ChildHolder holder = null;
        if(convertView != null){
            holder = (ChildHolder) convertView.getTag();
        } else {
            holder = new ChildHolder(inflater);
        }
        if(childPosition>=groups.get(groupPosition).size()){
            return null;
        }
        ChatFriend mFriend = groups.get(groupPosition).get(childPosition);
        holderUserIds.put(holder, mFriend.getUserId());

        holder.friend = mFriend;
        // Loads the avatar from a URL for plain contacts (group id <= 0) and for entries with both
        // ids positive. Otherwise the entry must be a ChatGroup, and its members' avatars are
        // combined.
        if((holder.friend.getGrounpId() > 0) && (holder.friend.getUserId() > 0) || (holder.friend.getGrounpId() <= 0)){
            ImageLoader.getInstance().displayImage(holder.friend.getIconUrl(), holder.avatar, ImageOptions.getDisplayOptions());
        }else {
            GroupAvatarLoader.load(((ChatGroup) (holder.friend)).getMembers(),holder.avatar, holder.friend.getGrounpId());
        }
        String friendID = String.valueOf(holder.friend.getUserId());
        String friendName = holder.friend.getShowName();
        holder.nameView.setText(friendName);
        // Clears compound drawables that a recycled row may carry.
        holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Group chats hide the device icon. For other rows, type 0 shows the phone icon only when
        // the nickname is non-null, types 1, 4 and 5 get their own icons, and the rest hide it.
        if(holder.friend.getGrounpId() > 0 && (holder.friend.getUserId() == -1)){
            holder.deviceIcon.setVisibility(View.GONE);
            holder.nameView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }else {
            if ((holder.friend.getDeviceType() == 0) && (holder.friend.getNicName() != null)){
                holder.deviceIcon.setVisibility(View.VISIBLE);
                holder.deviceIcon.setImageResource(R.drawable.ic_phone4);
            }else if(holder.friend.getDeviceType() == 1){
                holder.deviceIcon.setVisibility(View.VISIBLE);
                holder.deviceIcon.setImageResource(R.drawable.ic_watch4);
            }else if(holder.friend.getDeviceType() == 4){
                holder.deviceIcon.setVisibility(View.VISIBLE);
                holder.deviceIcon.setImageResource(R.drawable.ic_mtk);
            }else if (holder.friend.getDeviceType() == 5){
                holder.deviceIcon.setVisibility(View.VISIBLE);
                holder.deviceIcon.setImageResource(R.drawable.ic_toy);
            }else {
                holder.deviceIcon.setVisibility(View.GONE);
            }
        }
        // For a type-0 group chat, this replaces the hidden device icon with the admin badge when
        // ChatManager finds a friend whose home group is this group. Otherwise the icon stays
        // hidden.
        if ((holder.friend.getUserId() == -1) && (holder.friend.getGrounpId() > 0)) {
            ChatGroup mChatGroup = (ChatGroup) holder.friend;
            if (mChatGroup != null && mChatGroup.getGroupType() == 0) {
                ChatFriend selfFriend = ChatManager.getInstance().findFriendByHomeGroupId(holder.friend.getGrounpId());
                if (selfFriend != null) {//群主;
                    holder.deviceIcon.setVisibility(View.VISIBLE);
                    holder.deviceIcon.setImageResource(R.drawable.contact_group_admin);
                } else {
                    holder.deviceIcon.setVisibility(View.GONE);
                }
            }
        }

        return holder.view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 for a null outer list or a null group entry.
        return groups == null ? 0:(groups.get(groupPosition) == null ? 0: groups.get(groupPosition).size());
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames[groupPosition];
    }

    @Override
    public int getGroupCount() {
        return groupNames == null?0: groupNames.length;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder = null;
        if(convertView != null){
            holder = (GroupHolder) convertView.getTag();
        } else {
            holder = new GroupHolder(inflater);
        }
        holder.groupName =  groupNames[groupPosition];
        // Needs a non-null list at groupPosition, since size() is called directly.
        holder.count = groups.get(groupPosition).size();
        // The arrow points down when the group is expanded and right when it is collapsed.
        holder.icon.setImageResource(isExpanded?R.drawable.arrow_down:R.drawable.arrow_right);
        holder.title.setText(holder.groupName);
        holder.countView.setText(holder.count+"");
        return holder.view;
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
