/*
 * Lets the user move a watch to another intercom group. onCreate asks for the watch's group list,
 * the list reply fills the screen, and a tap sends a join for that group. The join reply closes
 * the screen on success.
 */
package com.evletix.italk.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evletix.italk.manager.UserSession;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatGroup;
import com.evletix.italk.util.StringUtil;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 切换手表的对讲组：列出手表可用的对讲组（req_devicegrouplist），点一个让手表加入它（req_devicegroup_join）
 */
public class SwitchGroupActivity extends BaseActivity implements SocketListener, AdapterView.OnItemClickListener {
	private int watchUserId;
	/**
	 * Kept parallel to the adapter, which has no backing list of its own. Both are filled in the
	 * same loop, so a tapped position maps to groups.get(position).
	 */
	private final List<ChatGroup> groups = new ArrayList<ChatGroup>();
	private ArrayAdapter<String> adapter;
	private View noData;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_common_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.watch_switch_group);
		watchUserId = getIntent().getIntExtra("watch_userid", 0);
		noData = findViewById(R.id.no_data);
		ListView list = (ListView) findViewById(R.id.tv_content);
		adapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// The listener is added before the request goes out so the reply is not missed.
		SocketManager.getInstance().addListener(this);
		if (SocketSender.sendPairNotice(UserSession.getInstance().userId, watchUserId)) {
			showProgressDialog();
		}
	}

	@Override
	protected void onDestroy() {
		SocketManager.getInstance().removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (SocketSender.sendTripleStatus(UserSession.getInstance().userId, watchUserId,
				groups.get(position).getGrounpId())) {
			showProgressDialog();
		}
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
		if (message.code != 0) {
			return;
		}
		if (message.opName.equals("italk.rsp_devicegrouplist")) {
			hideProgressDialog();
			ITalkNetBaseStruct.GroupListRsp rsp = (ITalkNetBaseStruct.GroupListRsp) message;
			groups.clear();
			adapter.clear();
			// A result other than 1 leaves the list empty and shows the no-data view.
			if (rsp.result == 1) {
				for (ChatGroup group : rsp.groups) {
					groups.add(group);
					adapter.add(group.getShowName());
				}
			}
			noData.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
		}
		if (message.opName.equals("italk.rsp_devicegroup_join")) {
			hideProgressDialog();
			ITalkNetBaseStruct.DeviceAliasInfo rsp = (ITalkNetBaseStruct.DeviceAliasInfo) message;
			// A deviceId of 1 means the join succeeded. Otherwise any server message is shown in
			// brackets after the failure text.
			if (rsp.deviceId == 1) {
				showToast(R.string.change_group_success);
				finish();
			} else if (!StringUtil.isEmpty(rsp.msg)) {
				showToast(null, getString(R.string.change_group_fail) + "[" + rsp.msg + "]");
			} else {
				showToast(R.string.change_group_fail);
			}
		}
	}
}
