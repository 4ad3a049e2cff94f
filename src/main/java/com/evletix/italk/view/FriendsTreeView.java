/*
 * ExpandableListView holding section data in two public collections: friendMap maps each section
 * name to its friend list, and parentStrings keeps names in first-add order; the getters return
 * those same live collections.
 */
package com.evletix.italk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

import com.evletix.italk.talk.ChatFriend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 好友分组树：按加入顺序记下各分组名和分组的好友，供 adapter 展示
 */
public class FriendsTreeView extends ExpandableListView {
	public final Map<String, List<ChatFriend>> friendMap = new HashMap<String, List<ChatFriend>>();
	public final List<String> parentStrings = new ArrayList<String>();

	public FriendsTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addSection(String name, List<ChatFriend> friends) {
		// Re-adding a name replaces its list but keeps its original place in the order.
		if (!friendMap.containsKey(name)) {
			parentStrings.add(name);
		}
		friendMap.put(name, friends);
	}

	public Map<String, List<ChatFriend>> getMap() {
		return friendMap;
	}

	public List<String> getParentStrings() {
		return parentStrings;
	}
}
