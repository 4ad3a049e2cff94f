/*
 * Robolectric tests that drive PayDetailDialogFragment with an 18-yuan order. show builds the
 * PayParams and Base64-encodes the JSON extension. It then shows the dialog in a new
 * FragmentActivity and idles the main looper so the views exist. setUp moves AppConfig.serverHost,
 * clears JifenCharge's instance and registers a receiver for the pay success and failure
 * broadcasts. tearDown undoes every global change: the host, the WeChat paid flag, the receiver
 * and the application meta-data.
 */
package com.evletix.gamecenter.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.util.AppConfig;
import com.evletix.sdk.Base64;
import com.evletix.sdk.PayParams;
import com.evletix.sdk.jifen.JifenCharge;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandIn;

/**
 * The pay dialog's own rules: what the order's extension sets (real fee, notice, default pay way)
 * and the WeChat way, which needs the app's WeChat app id and is answered unpaid.
 */
@RunWith(RobolectricTestRunner.class)
public class PayDetailDialogFragmentTest {
	/**
	 * Results are kept in arrival order, so the tests read the first broadcast at index 0 and the
	 * second at index 1.
	 */
	private final List<Intent> payResults = new CopyOnWriteArrayList<>();
	private final BroadcastReceiver results = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			payResults.add(intent);
		}
	};
	/**
	 * Captured when the instance is created, before setUp overwrites serverHost, so tearDown can
	 * put the real value back.
	 */
	private final String host = AppConfig.serverHost;
	private PayDetailDialogFragment dialog;

	@Before
	public void setUp() {
		// no pay platform here: the points query finds nobody
		AppConfig.serverHost = "127.0.0.42";
		JifenCharge.mInstance = null;
		IntentFilter filter = new IntentFilter("zmzf_pay_success");
		filter.addAction("zmzf_pay_fail");
		RuntimeEnvironment.getApplication().registerReceiver(results, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@After
	public void tearDown() {
		AppConfig.serverHost = host;
		WXAPIFactory.setPaidForTests(false);
		RuntimeEnvironment.getApplication().unregisterReceiver(results);
		// Clears the WAPP_ID that a test may have set, so it does not carry over into other tests.
		RuntimeEnvironment.getApplication().getApplicationInfo().metaData = null;
	}

	/** An order of 18 yuan as the renewal screen hands it over, with the platform's extension. */
	private void show(String reserved) {
		PayParams params = new PayParams();
		params.setBuyNum(1);
		params.setPrice(18);
		params.setProductId("1");
		params.setProductName("3 months(Amy)");
		params.setRoleId("100001");
		params.setChannel("android");
		params.setOrderID("IM1");
		// A null reserved value becomes an empty extension, which is the case of an order without
		// one.
		params.setExtension(reserved == null ? "" : Base64.encode(reserved.getBytes()));
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		dialog = new PayDetailDialogFragment();
		// The params' text is used as the fragment tag.
		dialog.show(host.getSupportFragmentManager(), params.toString());
		// Running the pending main-thread work creates the dialog and its views before the tests
		// look them up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View view(int id) {
		return dialog.getDialog().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	@Test
	public void theExtensionSetsTheRealFeeTheNoticeAndTheDefaultPayWay() {
		show("{\"realfee\":1250,\"adinfo\":\"half price today\",\"defualtpaytype\":802}");
		// payprice shows the fee taken from the extension, and needprice shows the order's own 18
		// yuan.
		assertEquals("12.00元", text(R.id.payprice));
		assertEquals("18.00元", text(R.id.needprice));
		assertEquals(View.VISIBLE, view(R.id.re_notice).getVisibility());
		assertEquals("half price today", text(R.id.tv_notice));
		// An extension whose defualtpaytype is 802 preselects the pay way shown as the WeChat
		// label.
		assertEquals("微信支付", text(R.id.tx_pay_way));
	}

	@Test
	public void anOrderWithoutExtensionIsPaidByAlipayWithNoNotice() {
		show(null);
		assertEquals(View.GONE, view(R.id.re_notice).getVisibility());
		assertEquals("支付宝", text(R.id.tx_pay_way));
	}

	@Test
	public void weChatWithoutTheAppsWeChatIdSaysSoAndDoesNotPay() throws Exception {
		show("{\"defualtpaytype\":802}");
		view(R.id.btn_confirm_pay).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No meta-data is set, so initSDK reports the missing AppID; its message becomes the
		// toast, and no broadcast is sent and no result panel is shown.
		assertEquals("微信支付未配置 AppID", ShadowToast.getTextOfLatestToast());
		assertTrue(payResults.isEmpty());
		assertEquals(View.GONE, view(R.id.lin_payresult).getVisibility());
	}

	@Test
	public void weChatAnswersUnpaidUnlessATestSaysPaid() throws Exception {
		Bundle meta = new Bundle();
		meta.putString("WAPP_ID", "wx-test");
		// Gives initSDK a WAPP_ID to find, so that the pay request is actually sent.
		RuntimeEnvironment.getApplication().getApplicationInfo().metaData = meta;
		show("{\"defualtpaytype\":802}");
		view(R.id.btn_confirm_pay).performClick();
		// With the paid flag at its default of false, the first payment ends in a failure
		// broadcast.
		StandIn.await(() -> payResults.size() == 1);
		assertEquals("zmzf_pay_fail", payResults.get(0).getAction());

		// Once the flag is set, a second click on the same dialog ends in success, with the order
		// id in the "data" bundle.
		WXAPIFactory.setPaidForTests(true);
		view(R.id.btn_confirm_pay).performClick();
		StandIn.await(() -> payResults.size() == 2);
		assertEquals("zmzf_pay_success", payResults.get(1).getAction());
		assertEquals("IM1", payResults.get(1).getBundleExtra("data").getString("orderid"));
	}
}
