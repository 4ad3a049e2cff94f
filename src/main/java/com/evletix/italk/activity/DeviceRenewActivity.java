/*
 * Lists the user's devices with their expiry state and takes a renewal purchase from device choice
 * to a payment dialog. onCreate wires the list and its popup, registers for socket messages and
 * pay broadcasts, and sends a user-state request. Socket replies arrive in onReceive: the device
 * item list reply fills renewItems and feePoints, device info replies update expiry text, and the
 * charge reply builds PayParams. Tapping a device opens a popup of fee points from that device's
 * category. Confirm sends the request whose reply starts RenewOrderTask, which fetches an order
 * off the main thread and shows PayDetailDialogFragment; a pay-success broadcast repeats the
 * user-state request.
 */
package com.evletix.italk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.evletix.gamecenter.pay.PayDetailDialogFragment;
import com.evletix.italk.data.DeviceItem;
import com.evletix.italk.data.FeePoint;
import com.evletix.italk.data.WatchInfoRsp;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.manager.WatchManager;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.LogUtil;
import com.evletix.italk.util.ProgressHelper;
import com.evletix.italk.socket.ITalkNetBaseStruct;
import com.evletix.italk.socket.SocketListener;
import com.evletix.italk.socket.SocketManager;
import com.evletix.italk.socket.SocketSender;
import com.evletix.italk.talk.ChatFriend;
import com.evletix.italk.view.ImageOptions;
import com.evletix.italk.view.MyListView;
import com.evletix.italk.view.RoundImageView;
import com.evletix.sdk.Base64;
import com.evletix.sdk.IMOrder;
import com.evletix.sdk.IMOrderUtils;
import com.evletix.sdk.PayParams;
import com.elnolin.italk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DeviceRenewActivity extends BaseActivity implements SocketListener 
{
	private MyListView listView;
	Context context;

	PayParams payParams;
	private ProgressHelper helper;
	private List<ChatFriend> friends = new ArrayList<ChatFriend>();
	View dialogView = null;
	android.widget.PopupWindow popupWindow = null;
	/**
	 * Rows shown by adapter, rebuilt from each non-empty device item list reply and patched in
	 * place by device info replies.
	 */
	List<RenewItem> renewItems = new ArrayList<RenewItem>();
	/**
	 * Fee points from the latest reply that carried any; the field is pointed at the reply's own
	 * list, and each popup filters it by pointType.
	 */
	List<FeePoint> feePoints = new ArrayList<FeePoint>();
	/**
	 * Fee point that confirm charges and that the charge reply prices; it is set on a list reply,
	 * on an item click and on a radio tap.
	 */
	FeePoint selectedFeePoint;
	/**
	 * Device the popup was opened for; 0 means none, and confirm refuses it.
	 */
	int selectedDeviceId = 0;
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_device_renew;
	}
	@Override
	protected void onCreate(Bundle bundle)
    {
		 super.onCreate(bundle);
		 context = this;
		 helper = new ProgressHelper(this);
		 this.setTitleBar(R.string.device_renew);
		 listView = (MyListView)findViewById(R.id.lv_device_renew);
		 adapter = new RenewAdapter();
		 listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				RenewItem item = renewItems.get(position);
				// This stays set after the popup closes, because the charge reply looks up the
				// watch by this id.
				selectedDeviceId = item.deviceId;
				// Preselect the first fee point of this device's category so that confirm has a
				// value even if the user never taps a radio button.
				selectedFeePoint = null;
				if (feePoints != null && feePoints.size() > 0) {
					for (FeePoint fp : feePoints) {
						if (fp.pointType == item.feePointId) {
							selectedFeePoint = fp;
							break;
						}
					}
				}
				try {
					// A fresh view and popup are built on every click and replace the previous
					// references; the popup fills the screen and is focusable, so it takes all
					// touches while shown.
					dialogView = getLayoutInflater().inflate(
							R.layout.dialog_feepoint, null);
					popupWindow = new PopupWindow(dialogView,
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT, true);
					popupWindow.setOutsideTouchable(false);
					dialogView.setFocusableInTouchMode(true);
					dialogView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupWindow.dismiss();
						}
					});
					RadioGroup radG = ((RadioGroup) dialogView.findViewById(R.id.rg));
					// only fee points of this device's category are offered
					for(int i = 0; i < feePoints.size(); i++) {
						// Each radio button's id and tag are its index in the full feePoints list,
						// not its position among the shown buttons, and the click closure captures
						// that index. For example, with point types [1,2,1] and an item of type 1,
						// the buttons get ids 0 and 2.
						if(item.feePointId == feePoints.get(i).pointType) {
							final int index = i;
							RadioButton btn = new RadioButton(DeviceRenewActivity.this);
							btn.setButtonDrawable(R.drawable.checkbox);
							btn.setPadding(10, 0, 0, 10);
							btn.setText(feePoints.get(i).address);
							btn.setTag(i);
							btn.setId(i);
							btn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									selectedFeePoint = feePoints.get(index);
								}
							});
							radG.addView(btn, ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
							// Only the button for the default selectedFeePoint above starts
							// checked.
							if(feePoints.get(i) == selectedFeePoint) {
								btn.setChecked(true);
							}
						}
					}
					TextView tv_desc = (TextView) dialogView.findViewById(R.id.tv_feepoint_desc);
					long curTime = System.currentTimeMillis();
					long serverTime = AppConfig.getServerTime();
					// expireState comes from DeviceItem.status: 2 shows the expired tip in red, 1
					// shows the near-expiry tip in blue, and any other value shows the plain title
					// in black.
					if (item.expireState == 2) {
						tv_desc.setText(item.title+"("+getResources().getString(R.string.time_over_tips)+")\n"+item.expireText);
						tv_desc.setTextColor(Color.RED);
					}else if(item.expireState == 1) {
						tv_desc.setText(item.title+"("+getResources().getString(R.string.time_over_near_tips)+")\n"+item.expireText);
						tv_desc.setTextColor(Color.BLUE);
					}else {
						tv_desc.setText(item.title+"\n"+item.expireText);
						tv_desc.setTextColor(Color.BLACK);
					}
					dialogView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// selectedFeePoint is null here only if no fee point matched this
							// device's category, so such a device can never be charged.
							if (selectedFeePoint == null) {
								showToast(R.string.set_feepoint_tips);
								return;
							}
							if(selectedDeviceId == 0) {
								showToast(R.string.set_device_tips);
								return;
							}
							// The popup is dismissed and progress shown only when the send reports
							// success; otherwise the popup stays open. The reply is handled under
							// italk.rsp_devicecharge_ext in onReceive.
							if( SocketSender.sendQuadFlag(UserSession.getInstance().userId,selectedDeviceId,selectedFeePoint.pointId)) {
								popupWindow.dismiss();
								showProgressDialog();
							}
						}
					});
					if (popupWindow != null && !popupWindow.isShowing()) {
						popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
						popupWindow.setFocusable(true);
					}
				}catch(Exception e) {

				}
			}
		});

		 // Requests the user's state and shows progress when the send succeeds; the same call runs
		 // again on each pay-success broadcast.
		 checkPayResult();
		// Each registration here is undone in onDestroy, so the two must stay paired.
		SocketManager.getInstance().addListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("zmzf_pay_success");
		filter.addAction("zmzf_pay_fail");
		this.registerReceiver(payResultReceiver, filter);
    }
	 /**
	  * Shared with the order task: onPreExecute creates it only when it is null, and onPostExecute
	  * and onDestroy dismiss and clear it.
	  */
	 private ProgressDialog progressDialog = null;
	private RenewOrderTask orderTask = null;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no order dialog is
		// shown on a destroyed activity.
		if (orderTask != null) {
			orderTask.cancel(true);
			orderTask = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		SocketManager.getInstance().removeListener(this);
		this.unregisterReceiver(payResultReceiver);
	}

	private BroadcastReceiver payResultReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the success action triggers a refresh; the fail action is registered but has no
			// branch here.
			if ("zmzf_pay_success".equals(action)) {
				checkPayResult();
			}
		}

	};
	private void checkPayResult() {
		if(SocketSender.sendUserState(UserSession.getInstance().userId)) {
			showProgressDialog();
		}
	}
	@Override
	public void onReceive(Context context, ITalkNetBaseStruct.BaseMessage message) {
		if (message == null)
			return;
		if (message.code == 0) {
			if (message.opName != null
					&& message.opName.equals("italk.rsp_deviceitem_list")) {
				hideProgressDialog();
				ITalkNetBaseStruct.DeviceItemListRsp rs = (ITalkNetBaseStruct.DeviceItemListRsp) message;
				if (rs != null) {
					// An empty or missing item list keeps the old rows instead of clearing them.
					if (rs.items != null && rs.items.size() > 0) {
                        renewItems.clear();
						for (DeviceItem item : rs.items) {
							RenewItem renewItem = new RenewItem();
							renewItem.deviceId = item.deviceId;
							renewItem.ownerId =item.ownerId;
							renewItem.iconUrl = item.icon;
							renewItem.title = item.name;
							renewItem.expireText = item.alias;
							renewItem.expireState = item.status;
							renewItem.feePointId = item.type;
							renewItems.add(renewItem);
						}

					}
					if (rs.feePoints != null && rs.feePoints.size() > 0) {
						synchronized (this) {
							if (feePoints.size() > 0) {
								feePoints.clear();
							}
							feePoints = rs.feePoints;
							// After a list reply the default is the first fee point of any
							// category; an item click then replaces it with the first one from
							// that item's category.
							selectedFeePoint = feePoints.get(0);
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
			if (message.opName != null
					&& message.opName.equals("italk.rsp_devicecharge_ext")) {
				hideProgressDialog();
				ITalkNetBaseStruct.DeviceSettingInfo rs = (ITalkNetBaseStruct.DeviceSettingInfo) message;
				WatchManager rgr = WatchManager.getInstance();

				WatchInfoRsp watch = rgr.getWatchInfo(selectedDeviceId);
				// A payment starts only when the watch is known locally and the reply's deviceId
				// field equals 1; otherwise only the progress dialog is hidden.
				if(watch != null && rs != null && rs.deviceId == 1) {

					LogUtil.log("italk", "charge curfee:" + selectedFeePoint.toString());

					// The reply's settingValue becomes the role id, and its settingExtra becomes
					// the extension sent with the order request.
					String roleID = String.valueOf(rs.settingValue);
					int price = selectedFeePoint.fee;
					int appid = selectedFeePoint.appId;

					String productid = String.valueOf(selectedFeePoint.pointId);
					String productname = selectedFeePoint.address +"(" + watch.getShowName() +")";
					String extension = rs.settingExtra;

					Intent intent = new Intent();
					intent.putExtra("num", 1);
					intent.putExtra("price", price);
					intent.putExtra("appid", appid);
					intent.putExtra("feeid", productid);
					intent.putExtra("feename", productname);
					intent.putExtra("uid", roleID);
					intent.putExtra("channel", "android");
					intent.putExtra("ext", extension);

					payParams = new PayParams();
					payParams.setBuyNum(1);
					// PayParams gets the fee divided by 100 with integer division, so a fee of
					// 1250 gives 12.
					payParams.setPrice(price / 100);
					payParams.setProductId(productid);
					payParams.setProductName(productname);
					payParams.setProductDesc(productname);
					payParams.setRoleId(roleID);
					payParams.setExtension(extension);
					payParams.setAppid(appid);
					payParams.setChannel("android");
					// The task is kept so onDestroy can cancel it; a second charge reply replaces
					// the reference.
					orderTask = new RenewOrderTask();
					orderTask.execute(new PayParams[]{payParams});
				}
			}
			if (message.opName != null
					&& message.opName.equals("italk.rsp_deviceinfo")) {
				ITalkNetBaseStruct.GetDeviceInfoRsp rs = (ITalkNetBaseStruct.GetDeviceInfoRsp)message;
				if(rs != null && rs.result == 1) {
					// Every row whose deviceId equals the reply's userid gets the new expiry text;
					// no progress dialog is hidden for this reply.
					Iterator<RenewItem> iter = renewItems.iterator();
					while(iter.hasNext()) {
						RenewItem item = iter.next();
						if(rs.userid == item.deviceId) {
							item.expireText = rs.extra;
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Raw AsyncTask: execute receives a PayParams array, which Java passes as the varargs array
	 * itself, so doInBackground can cast args back to PayParams[].
	 */
	final class RenewOrderTask extends AsyncTask
	{
		private PayParams payParams;
		@Override
		protected Object doInBackground(Object[] args) {
			payParams = ((PayParams[])args)[0];
			// Runs off the main thread; a null order means the request failed, and onPostExecute
			// reports that with a toast.
			IMOrder order = IMOrderUtils.getOrder(payParams, context);
			return order;
		}
		@Override
		protected void onPostExecute(Object result) {
			IMOrder order = (IMOrder)result;
			// Uses the object passed to execute for this task.
			PayParams params = payParams;
			if (order == null) {
				Toast.makeText(context, "获取订单失败，请重试...", Toast.LENGTH_SHORT).show();
			}else {
				// The order's reserved string is Base64-encoded into the extension, replacing the
				// one from the charge reply; the fragment tag is the params' string form.
				params.setOrderID(order.getOrder());
				params.setExtension(Base64.encode(order.getReserved().getBytes()));
				params.setPayNotifyUrl(order.getNotifyurl());
				PayDetailDialogFragment dialog = new PayDetailDialogFragment();
				dialog.show(getSupportFragmentManager(), params.toString());
			}
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		@Override
		protected void onPreExecute() {
            // Skipped when a dialog already exists, so dialogs do not stack. The cancel listener
            // is empty, so backing out hides the dialog but leaves the task running.
            if (progressDialog == null) {
    			progressDialog = new ProgressDialog((Activity)context);
    			progressDialog.setIndeterminate(true);
    			progressDialog.setCancelable(true);
    			progressDialog.setMessage("正在获取订单号，请稍后...");
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    				@Override
    				public void onCancel(DialogInterface dialog) {
    				}
    			});
    			progressDialog.show();
            }
		}
	}
	  public final class RenewAdapter extends BaseAdapter
	    {


	        @Override
	        public int getCount()
	        {
	            return renewItems == null ? 0 : renewItems.size();
	        }

	        @Override
	        public Object getItem(int arg0)
	        {
	            return renewItems.get(arg0);
	        }

	        @Override
	        public long getItemId(int arg0)
	        {

	            return arg0;
	        }

	        @Override
	        public View getView(int pos, View convertView, ViewGroup group)
	        {

	            View view = null;

	            // A recycled row is reused as it is; a new one is inflated only when none is
	            // offered.
	            if (convertView == null)
	            {
	                view = LayoutInflater.from(getApplicationContext()).inflate(
	                        R.layout.device_renew_item, null);
	            }
	            else
	            {
	                view = convertView;
	            }

	            RoundImageView iconView = (RoundImageView)view.findViewById(R.id.iv_icon);
	    		TextView nameTv = (TextView)view.findViewById(R.id.tv_name);
	    		TextView limitTimeTv = (TextView)view.findViewById(R.id.tv_limit_time);
	            
	    		if(renewItems != null){
	    			RenewItem item = (RenewItem)renewItems.get(pos);
					ImageLoader.getInstance().displayImage(item.iconUrl, iconView, ImageOptions.getDisplayOptions());
	    			nameTv.setText(item.title);
	    			limitTimeTv.setText(item.expireText);
	    			long curTime = System.currentTimeMillis();
		       		long serverTime = AppConfig.getServerTime();
		       		// Uses the same expireState mapping as the popup, but here the name alone
		       		// carries the tip, and the expiry text goes to its own view.
		       		if (item.expireState == 2) {
		       			nameTv.setText(item.title+"("+getResources().getString(R.string.time_over_tips)+")");
		       			nameTv.setTextColor(Color.RED);
		       		}else if(item.expireState == 1) {
		       			nameTv.setText(item.title+"("+getResources().getString(R.string.time_over_near_tips)+")");
		       			nameTv.setTextColor(Color.BLUE);
		       		}else {
		       			nameTv.setText(item.title);
		       			nameTv.setTextColor(Color.BLACK);
		       		}
		       		view.findViewById(R.id.btn_renew);
	    		}
				
	            return view;
	        }

	    }
	  /**
	   * Row model filled from a DeviceItem: expireText from alias, expireState from status, and
	   * feePointId from type, which is matched against FeePoint.pointType.
	   */
	  final class RenewItem {
		public int deviceId;
		public int ownerId;
		public String iconUrl;
		public String expireText;
		public String title;
		public int expireState;
		public int feePointId;
	  }
	@Override
	protected void onResume()
    {
        super.onResume();
    }
	RenewAdapter adapter;
}
