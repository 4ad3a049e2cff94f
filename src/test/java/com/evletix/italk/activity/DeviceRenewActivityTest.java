/*
 * Drives DeviceRenewActivity under Robolectric against a PayBackEnd that each test starts, with or
 * without a pay platform, and collects the pay results it broadcasts. Each test calls start, then
 * open, which waits until both watches' rows have arrived. renew picks a watch's fee point, and
 * payDialog waits for the PayDetailDialogFragment, whose tag is a JSON string holding the order's
 * orderID and roleId. tearDown destroys the screen, clears PayTask's paid flag, unregisters the
 * receiver and stops the server, so it needs start to have run first.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.elnolin.italk.R;
import com.evletix.gamecenter.pay.PayDetailDialogFragment;
import com.evletix.italk.socket.ITalkNetBaseStruct;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import paystandin.PayPlatform;
import standin.StandIn;

/**
 * Renewal from the screen the account tab and the main screen open: the watches' service
 * state from the back end, a fee point for a watch, its order from the pay platform and the pay
 * dialog, whose pay services answer unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRenewActivityTest {
	/**
	 * Written by the receiver and polled by the waits, so it is a copy-on-write list; entries keep
	 * arrival order and tests index them as the first and second result.
	 */
	private final List<Intent> payResults = new CopyOnWriteArrayList<>();
	/**
	 * Keeps every intent of the two pay actions filtered in start, success or failure alike.
	 */
	private final BroadcastReceiver results = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			payResults.add(intent);
		}
	};
	private PayBackEnd server;
	private ActivityController<DeviceRenewActivity> screen;

	/**
	 * With withPayPlatform false no order can be made, as the last test shows by its failure toast
	 * and missing dialog.
	 */
	private void start(boolean withPayPlatform) throws Exception {
		server = PayBackEnd.start(withPayPlatform);
		IntentFilter filter = new IntentFilter("zmzf_pay_success");
		filter.addAction("zmzf_pay_fail");
		RuntimeEnvironment.getApplication().registerReceiver(results, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		// Null when a test failed before open built the activity.
		if (screen != null) {
			screen.destroy();
		}
		// The paid flag is static, so a test that set it true would otherwise make the next test's
		// payment succeed.
		PayTask.setPaidForTests(false);
		RuntimeEnvironment.getApplication().unregisterReceiver(results);
		server.stop();
	}

	private DeviceRenewActivity open() throws InterruptedException {
		screen = Robolectric.buildActivity(DeviceRenewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DeviceRenewActivity.class)).setup();
		DeviceRenewActivity activity = screen.get();
		// The back end serves two watches, EXPIRED_WATCH and WATCH; their rows come
		// asynchronously, so the test waits for both before touching the list.
		StandIn.await(() -> activity.adapter.getCount() == 2);
		return activity;
	}

	/**
	 * Finds a watch's position by its device id rather than assuming the order the server gives; a
	 * missing watch fails the test.
	 */
	private static int row(DeviceRenewActivity activity, int watch) {
		for (int i = 0; i < activity.renewItems.size(); i++) {
			if (activity.renewItems.get(i).deviceId == watch) {
				return i;
			}
		}
		throw new AssertionError("no row for " + watch);
	}

	private static View rowView(DeviceRenewActivity activity, int watch) {
		ListView list = activity.findViewById(R.id.lv_device_renew);
		// Asks the adapter for a new view with nothing to recycle, so the row reflects the current
		// item whatever the ListView has laid out.
		return activity.adapter.getView(row(activity, watch), null, list);
	}

	/** Taps the watch's row and confirms the popup's preselected fee point. */
	private static void renew(DeviceRenewActivity activity, int watch) {
		ListView list = activity.findViewById(R.id.lv_device_renew);
		int at = row(activity, watch);
		list.performItemClick(rowView(activity, watch), at, at);
		// dialogView belongs to the popup the item click opens, so the click must come first.
		activity.dialogView.findViewById(R.id.btn_confirm).performClick();
	}

	private static PayDetailDialogFragment payDialog(DeviceRenewActivity activity) throws InterruptedException {
		// The dialog only opens once the order request has come back.
		StandIn.await(() -> dialogOf(activity) != null);
		return dialogOf(activity);
	}

	private static PayDetailDialogFragment dialogOf(DeviceRenewActivity activity) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof PayDetailDialogFragment) {
				return (PayDetailDialogFragment) f;
			}
		}
		return null;
	}

	private static String text(PayDetailDialogFragment dialog, int id) {
		// The fields live in the fragment's own dialog window, not in the activity's layout.
		return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void renewingAnEndedWatchOrdersItsServiceAndTheUnpaidOrderFails() throws Exception {
		start(true);
		DeviceRenewActivity activity = open();
		TextView ended = rowView(activity, PayBackEnd.EXPIRED_WATCH).findViewById(R.id.tv_name);
		// An ended watch's name gets a suffix and turns red, while a running one keeps its plain
		// name and shows its end date.
		assertEquals("Amy(已到期)", ended.getText().toString());
		assertEquals(Color.RED, ended.getCurrentTextColor());
		TextView running = rowView(activity, PayBackEnd.WATCH).findViewById(R.id.tv_name);
		assertEquals("Tom", running.getText().toString());
		assertEquals("2037-12-31",
				((TextView) rowView(activity, PayBackEnd.WATCH).findViewById(R.id.tv_limit_time)).getText().toString());

		renew(activity, PayBackEnd.EXPIRED_WATCH);
		PayDetailDialogFragment dialog = payDialog(activity);
		JSONObject params = new JSONObject(dialog.getTag());
		PayPlatform.Order order = server.pay.order(params.getString("orderID"));
		// The platform keeps the fee as 1800 hundredths, which the dialog shows as 18.00.
		assertEquals(1800, order.fee);
		assertEquals("1", order.feeId);
		assertEquals("3 months(Amy)", text(dialog, R.id.feename));
		assertEquals("18.00元", text(dialog, R.id.payprice));
		assertEquals("支付宝", text(dialog, R.id.tx_pay_way));

		// PayTask's paid flag is still false here, so the payment answers with a failure
		// broadcast.
		dialog.getDialog().findViewById(R.id.btn_confirm_pay).performClick();
		StandIn.await(() -> !payResults.isEmpty());
		assertEquals("zmzf_pay_fail", payResults.get(0).getAction());
		assertEquals("支付失败", text(dialog, R.id.tv_payresult));
	}

	@Test
	public void aPaidOrderIsBroadcastAndTheListAskedAgain() throws Exception {
		start(true);
		DeviceRenewActivity activity = open();
		renew(activity, PayBackEnd.WATCH);
		PayDetailDialogFragment dialog = payDialog(activity);
		// Counts the device-list answers served so far, so a new request after payment can be told
		// apart from the one made at open.
		long asked = server.count(ITalkNetBaseStruct.DeviceItemListRsp.class);

		PayTask.setPaidForTests(true);
		dialog.getDialog().findViewById(R.id.btn_confirm_pay).performClick();
		// The success broadcast and the list request can arrive in either order, so the wait
		// covers both.
		StandIn.await(() -> !payResults.isEmpty() && server.count(ITalkNetBaseStruct.DeviceItemListRsp.class) > asked);
		assertEquals("zmzf_pay_success", payResults.get(0).getAction());
		assertEquals(new JSONObject(dialog.getTag()).getString("orderID"),
				payResults.get(0).getBundleExtra("data").getString("orderid"));
		assertEquals("支付成功", text(dialog, R.id.tv_payresult));
		assertTrue(server.count(ITalkNetBaseStruct.DeviceItemListRsp.class) > asked);
	}

	/** The points the pay platform keeps for the user pay the order once they are enough. */
	@Test
	public void pointsPayTheOrderOnceTheUserHasEnough() throws Exception {
		start(true);
		DeviceRenewActivity activity = open();
		renew(activity, PayBackEnd.EXPIRED_WATCH);
		PayDetailDialogFragment dialog = payDialog(activity);
		View jifen = dialog.getDialog().findViewById(R.id.re_jifei);
		// The tap sits inside the condition, so it is repeated until the points option is shown.
		StandIn.await(() -> {
			dialog.getDialog().findViewById(R.id.re_pay_way).performClick();
			return jifen.getVisibility() == View.VISIBLE;
		});
		assertEquals("可用积分0", text(dialog, R.id.myjife));
		jifen.performClick();
		assertEquals("积分兑换", text(dialog, R.id.tx_pay_way));

		View confirm = dialog.getDialog().findViewById(R.id.btn_confirm_pay);
		confirm.performClick();
		// With 0 points the payment fails and a toast says the points are not enough.
		StandIn.await(() -> !payResults.isEmpty());
		assertEquals("zmzf_pay_fail", payResults.get(0).getAction());
		assertEquals("积分不足", ShadowToast.getTextOfLatestToast());

		String user = new JSONObject(dialog.getTag()).getString("roleId");
		// 5000 points less the 1800 the order costs leaves the 3200 checked below.
		server.pay.addPoints(user, 5000);
		confirm.performClick();
		StandIn.await(() -> payResults.size() == 2);
		assertEquals("zmzf_pay_success", payResults.get(1).getAction());
		assertEquals(3200, server.pay.pointsOf(user));
	}

	@Test
	public void thePopupOffersOnlyTheFeePointsOfTheWatchsCategory() throws Exception {
		start(true);
		DeviceRenewActivity activity = open();
		// The second fee point gets another category, leaving one offer for this watch, which the
		// popup preselects.
		activity.feePoints.get(1).pointType = 7;
		ListView list = activity.findViewById(R.id.lv_device_renew);
		int at = row(activity, PayBackEnd.WATCH);
		// Only the popup is inspected, so its confirm button is not tapped.
		list.performItemClick(rowView(activity, PayBackEnd.WATCH), at, at);

		RadioGroup offers = activity.dialogView.findViewById(R.id.rg);
		assertEquals(1, offers.getChildCount());
		assertEquals("3 months", ((RadioButton) offers.getChildAt(0)).getText().toString());
		assertTrue(((RadioButton) offers.getChildAt(0)).isChecked());
	}

	@Test
	public void withoutAnOrderNoPayDialogOpens() throws Exception {
		// No pay platform means no order: the popup stays open and no pay dialog is added.
		start(false);
		DeviceRenewActivity activity = open();
		renew(activity, PayBackEnd.EXPIRED_WATCH);
		StandIn.await(() -> "获取订单失败，请重试...".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("获取订单失败，请重试...", ShadowToast.getTextOfLatestToast());
		assertNull(dialogOf(activity));
		assertNotNull(activity.popupWindow);
	}
}
