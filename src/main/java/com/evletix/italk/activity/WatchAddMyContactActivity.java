/*
 * Offers three ways to add a contact to a watch's phone book, each handing the watch id to the
 * next screen.
 */
package com.evletix.italk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evletix.italk.manager.UserSession;
import com.elnolin.italk.R;

/**
 * 往手表号码本里加联系人：加我自己的号码、带头像的电话联系人，或新建一个联系人
 */
public class WatchAddMyContactActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	private int watchUserId;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_common_list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBar(R.string.add_my_contact);
		watchUserId = getIntent().getIntExtra("watch_userid", 0);
		// The list is fixed and never empty, so the no-data view is hidden.
		findViewById(R.id.no_data).setVisibility(View.GONE);
		ListView list = (ListView) findViewById(R.id.tv_content);
		list.setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_1, new String[] {
				getString(R.string.add_my_contact), getString(R.string.add_telephone_contact),
				getString(R.string.create_contact) }));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 opens the create screen with the user's own account filled in, position 1 the
		// phone-contact screen, and position 2 the create screen empty.
		Intent intent = new Intent(this, position == 1 ? WatchAddContactActivity.class : CreateContactActivity.class);
		intent.putExtra("watch_userid", watchUserId);
		if (position == 0) {
			intent.putExtra("phone_number", UserSession.getInstance().account);
		}
		startActivity(intent);
		// Finishing here means Back from the next screen skips this menu.
		finish();
	}
}
