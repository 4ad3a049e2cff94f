/*
 * Shows the geofences stored for one watched device, lets the user open, add or delete them, and
 * switches fence alerts on or off through socket requests. The list is loaded from the cache in
 * onCreateView and again in onResume, and it is replaced or edited when onReceive gets fence
 * replies from SocketManager. The fragment listens to SocketManager between onCreateView and
 * onDestroyView. The on/off state lives in preferences under the key userId-watchUserId:
 * updateToggle copies it onto the switch, and only onReceive writes it, so the stored state
 * follows server replies rather than the user's tap.
 */
package com.evletix.italk.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.app.AlertDialog;

import com.leaking.slideswitch.ToggleButton;
import com.evletix.italk.FWApplication;
import com.evletix.italk.activity.LbsActivity;
import com.evletix.italk.activity.SetRailActivity;
import com.evletix.italk.cache.CacheManager;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.data.RailData;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.PreferenceHelper;
import com.evletix.italk.util.PreferenceUtil;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.view.TitleBar;
import com.elnolin.italk.R;

import java.util.ArrayList;

public class RailFragment extends BaseFragment implements
		LbsActivity.LocationCallback, SocketListener {

	private static final String TAG = RailFragment.class.getSimpleName();

	/**
	 * Set from getActivity on every onCreateView; used for preferences, the delete dialog and
	 * inflating rows.
	 */
	Context context;

	/**
	 * Backing list for RailAdapter, which reads this field on every call, so reassigning it before
	 * notifyDataSetChanged is enough to refresh the list. It becomes null if the cache or a reply
	 * returns null, and getCount treats that as empty.
	 */
	ArrayList<RailData> rails = new ArrayList<RailData>();

	/**
	 * Bundle.getInt returns 0 when the "watch_userid" argument is absent.
	 */
	Integer watchUserId;

	ToggleButton toggleButton;

	private ListView listView;

	private LinearLayout addRailLayout;

	private RailAdapter adapter;

	/**
	 * Scratch holder shared by all getView calls; it is only meaningful during one call.
	 */
	private RailHolder holder;

	private View rootView;

	private CacheManager dbHelper;

	/**
	 * Default coordinates passed to SetRailActivity when adding a fence. They are replaced once
	 * onLocationUpdate delivers a fix.
	 */
	Double lat = 39.915168;

	Double lng = 116.403875;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		// Read on every call, even when rootView is reused.
		watchUserId = getArguments().getInt("watch_userid");
		// rootView survives onDestroyView, so the views and listeners are built only on the first
		// call; later calls just return it and register the socket listener again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_rail, null);
			TitleBar titleBar = new TitleBar(getActivity(), rootView);
			titleBar.setTitle(R.string.rail_option);
			toggleButton = (ToggleButton) rootView.findViewById(R.id.btn_slide);
			listView = (ListView) rootView.findViewById(R.id.listview_rail);
			addRailLayout = (LinearLayout) rootView.findViewById(R.id.add_rail);
			updateToggle();
			dbHelper = FWApplication.getInstance().getCacheManager();
			// The cached list replaces the initial empty one, and the divider under the list shows
			// only when at least one fence exists.
			rails.clear();
			rails = dbHelper.getRailList(watchUserId);
			if (rails != null && rails.size() > 0) {
				rootView.findViewById(R.id.rail_divider).setVisibility(
						View.VISIBLE);
			} else {
				rootView.findViewById(R.id.rail_divider).setVisibility(
						View.GONE);
			}
			adapter = new RailAdapter();
			listView.setAdapter(adapter);
			// Adding a fence opens SetRailActivity with the latest fix from onLocationUpdate, or
			// with the default coordinates if no fix has arrived.
			addRailLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getActivity(),
							SetRailActivity.class);
					intent.putExtra("watch_userid", watchUserId);
					intent.putExtra("lat", lat);
					intent.putExtra("lng", lng);
					startActivity(intent);
				}
			});
			// Turning the switch on with no fences is refused and the switch is flipped back.
			// Otherwise op 3 (enable) or op 4 (disable) is sent, and preferences stay unchanged
			// until onReceive handles the reply. A failed reply for op 3 or 4 resets the switch
			// from the stored state.
			toggleButton.setOnToggleChanged(new ToggleButton.OnToggleChanged() {
				@Override
				public void onToggle(boolean on) {

					if (on) {
						if (rails.size() == 0) {
							showToast(R.string.add_rail_please);
							toggleButton.setToggleOff();
						} else {
							SocketSender.sendRecordData(UserSession.getInstance().userId, watchUserId,
									3, null);
						}
					} else {
						SocketSender.sendRecordData(UserSession.getInstance().userId, watchUserId,
								4, null);
					}
				}
			});

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// position indexes rails directly, matching getItemId, which returns the
					// position.
					RailData rail = rails.get(position);
					Intent intent = new Intent(getActivity(),
							SetRailActivity.class);
					intent.putExtra("watch_userid", watchUserId);
					intent.putExtra("rail_name", rail.getRailName());
					intent.putExtra("lat", rail.latitude);
					intent.putExtra("lng", rail.longitude);
					intent.putExtra("railid", rail.railId);
					intent.putExtra("radius", rail.getRadius());
					intent.putExtra("railappuserid", rail.railAppUserId);
					intent.putExtra("railaddr", rail.getAddress());
					intent.putExtra("rail", rail);
					startActivity(intent);

				}
			});

			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
											   View view, int position, long id) {
					// Nothing is removed locally here: confirming sends op 2 with the fence, and
					// the row only disappears when onReceive handles the delete reply. Returning
					// true consumes the long press, so the item click does not also fire.
					final RailData rail = rails.get(position);
					AlertDialog dialog = new AlertDialog.Builder(context)
							.setTitle("提示").setMessage("确认删除此围栏？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									if (rail != null) {
										SocketSender.sendRecordData(UserSession.getInstance().userId,
												watchUserId, 2, rail);
									}

								}
							}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (dialog != null) {
										dialog.dismiss();
									}
								}
							}).create();
					// The dialog can be closed only with its buttons.
					dialog.setCancelable(false);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					return true;
				}
			});

		}

		// Registered on every onCreateView and removed in onDestroyView, which keeps registration
		// and removal paired even though rootView is reused.
		SocketManager.getInstance().addListener(this);
		return rootView;
	}

	@Override
	public void onDestroyView() {
		SocketManager.getInstance().removeListener(this);
		super.onDestroyView();
	}

	@Override
	public void onLocationUpdate(Double lat, Double lng, Integer locType,
			String address, Integer floor) {

		// A fix with either coordinate null is ignored, so the previous or default position is
		// kept.
		if (lat != null && lng != null) {
			this.lat = lat;
			this.lng = lng;
		}
	}

	@Override
	protected void onVisible() {
		super.onVisible();
	}

	@Override
	public void onResume() {
		// Reloads from the cache each time the fragment resumes, for example on return from
		// SetRailActivity, so the list shows what the cache holds at that moment.
		rails.clear();
		rails = dbHelper.getRailList(watchUserId);
		View divider = rootView.findViewById(R.id.rail_divider);
		if (rails != null && rails.size() > 0) {
			divider.setVisibility(View.VISIBLE);
		} else {
			divider.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage msg) {

		// Only messages with code 0 are handled; all others are ignored.
		if (msg.code == 0) {
			LogUtil.log(TAG, "onReceive :" + msg.opName);
			// A fence list reply stores hasMore under the same key as the switch state, so
			// updateToggle shows it. It then replaces rails with the server's fences, without
			// touching the cache or the divider.
			if (msg.opName.equals("italk.rsp_device_fence")) {
				ITalkNetBaseStruct.DeviceFenceListRsp rsp = (ITalkNetBaseStruct.DeviceFenceListRsp) msg;

				if (rsp != null) {
					PreferenceHelper prefs = PreferenceUtil
							.getPreferences(this.context);
					prefs.put(UserSession.getInstance().userId + "-" + watchUserId,
							rsp.hasMore);
					updateToggle();
					rails = rsp.fences;
					adapter.notifyDataSetChanged();
				}

			}

			if (msg.opName.equals("italk.rsp_device_fence_oper")) {
				ITalkNetBaseStruct.RailOperRsp rsp = (ITalkNetBaseStruct.RailOperRsp) msg;
				LogUtil.log("italk", "RailFragment RailOperRsp:" + rsp.toString()
						+ " mWatchUserId=" + watchUserId);
				if (rsp == null) {
					return;
				}

				// A failed operation changes nothing except that enable and disable resync the
				// switch, which undoes the user's tap.
				if (rsp.result != 1) {
					if (rsp.opType == 3 || rsp.opType == 4) {
						updateToggle();
					}
					return;
				}

				// Replies for another device are dropped. This check runs after the result check,
				// so a failed enable or disable reply for any device still resyncs this switch.
				if (rsp.deviceId != watchUserId.intValue()) {
					return;
				}

				// opType: 0 add, 1 update, 2 delete, 3 enable, 4 disable
				if (rsp.opType == 0) {
					// An add only appends the returned fence to the in-memory list. The divider
					// can be shown here but is never hidden.
					rails.add(rsp.railInfo);
					View divider = rootView.findViewById(R.id.rail_divider);
					if (rails != null && rails.size() > 0) {
						divider.setVisibility(View.VISIBLE);
					}
					adapter.notifyDataSetChanged();
				} else if (rsp.opType == 1) {
					// An update copies the new values onto the fence with the same railId, stores
					// the radius as text and the current user as the owner. If no fence matches,
					// the list stays as it was.
					for (RailData rail : rails) {
						if (rail.railId == rsp.railInfo.railId) {
							rail.railName = rsp.railInfo.getRailName();
							rail.railAppUserId = UserSession.getInstance().userId;
							rail.latitude = rsp.railInfo.latitude;
							rail.longitude = rsp.railInfo.longitude;
							rail.radius = String.valueOf(rsp.railInfo.getRadius());
							break;
						}
					}
					adapter.notifyDataSetChanged();
				} else if (rsp.opType == 2) {
					if (rsp.railInfo != null) {
						// A delete removes the row from the cache's rail table and then reloads
						// the list from it, so the list on screen matches the database.
						CacheManager.db.delete("rail", "watch_userid =? and railid = ?",
								new String[]{watchUserId.toString(),
										String.valueOf(rsp.railInfo.railId)});
						rails.clear();
						rails = dbHelper.getRailList(watchUserId);
						View divider = rootView.findViewById(R.id.rail_divider);
						if (rails != null && rails.size() > 0) {
							divider.setVisibility(View.VISIBLE);
						} else {
							divider.setVisibility(View.GONE);
						}
						adapter.notifyDataSetChanged();
					}
				} else if (rsp.opType == 3) {
					// Enable and disable store the new state and then redraw the switch. Disable
					// also sets the "<userId>success<watchUserId>" key to false, for example
					// "12success34" for user 12 watching device 34.
					PreferenceUtil.getPreferences(this.context).put(
							UserSession.getInstance().userId + "-" + watchUserId, true);
					updateToggle();
				} else if (rsp.opType == 4) {
					PreferenceHelper prefs = PreferenceUtil
							.getPreferences(this.context);
					prefs.put(UserSession.getInstance().userId + "-" + watchUserId,
							false);
					updateToggle();
					prefs.put(
							UserSession.getInstance().userId + "success"
									+ watchUserId, false);
				}
			}
		}
	}

	/**
	 * Reads this user and device's flag, defaulting to off, and sets the switch to match; for user
	 * 12 watching device 34 the key is "12-34". It needs toggleButton, so it can only run after
	 * onCreateView has found that view.
	 */
	private void updateToggle() {
		boolean isToggleOn = PreferenceUtil.getPreferences(context).getBoolean(
				UserSession.getInstance().userId + "-" + watchUserId, false);
		if (isToggleOn) {
			LogUtil.log(TAG, "setToggleOn");
			toggleButton.setToggleOn();
		} else {
			LogUtil.log(TAG, "setToggleOff");
			toggleButton.setToggleOff();
		}
	}

	private final class RailHolder {
		TextView nameView;
		TextView radiusView;
		ImageButton deleteButton;
	}

	private final class RailAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as empty.
			return rails == null ? 0 : rails.size();
		}

		@Override
		public Object getItem(int position) {
			return rails.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled: a new row keeps its views in a RailHolder stored as its tag, and
			// a reused row gets them back from the tag. Deletion is done by long-pressing the row.
			if (convertView == null) {
				holder = new RailHolder();
				convertView = View.inflate(context, R.layout.listitem_rail,
						null);
				holder.radiusView = (TextView) convertView
						.findViewById(R.id.tv_radius);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.tv_railname);
				holder.deleteButton = (ImageButton) convertView
						.findViewById(R.id.ib_delete_rail);
				convertView.setTag(holder);
			} else {
				holder = (RailHolder) convertView.getTag();
			}
			RailData rail = rails.get(position);
			// The radius text is built as the radius label, then the value, then the unit string.
			holder.radiusView.setText(getResources().getString(R.string.radius)
					+ rail.getRadius() + getResources().getString(R.string.mi));
			holder.nameView.setText(rail.getRailName());
			return convertView;
		}
	}

}
