/*
 * Shows a bottom-docked payment dialog for one order and reports the outcome to the host app by
 * broadcast. onCreateDialog parses the order JSON carried in the fragment tag into payParams,
 * sizes the window and calls initViews. initViews reads payParams and its Base64 JSON extension to
 * fill the detail panel and pick the default pay way. A background thread loads the user's points
 * into jifenInfo. One click listener swaps between the detail, pay-way list, readme and result
 * panels and, on confirm, pays through Alipay, WeChat or a points exchange; each outcome shows the
 * result panel and sends "zmzf_pay_success" or "zmzf_pay_fail" with a "data" bundle.
 */
package com.evletix.gamecenter.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evletix.sdk.Base64;
import com.evletix.sdk.OrderInfo;
import com.evletix.sdk.PayParams;
import com.evletix.sdk.SDKCallbackListener;
import com.evletix.sdk.ali.AlipayCharge;
import com.evletix.sdk.jifen.JfExchangeResult;
import com.evletix.sdk.jifen.JifenCharge;
import com.evletix.sdk.jifen.JifenInfo;
import com.evletix.sdk.wxin.WXinCharge;
import com.evletix.tools.OptAnimationLoader;
import com.evletix.tools.SuccessTickView;
import com.elnolin.italk.R;

import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PayDetailDialogFragment extends DialogFragment {
	/**
	 * Set at the start of onCreateDialog; the pay callbacks use it for resources, the package
	 * name, runOnUiThread and sendBroadcast.
	 */
	Activity hostActivity;
	private TextView feeNameText;
	private TextView needPriceText;
	private TextView payPriceText;
	private TextView myJifenText;
	private TextView payWayText;
	private TextView readmeText;
	private TextView noticeText;

	private RelativeLayout payWayLayout;
	private RelativeLayout alipayLayout;
	private RelativeLayout wechatLayout;
	private RelativeLayout jifenLayout;
	private RelativeLayout noticeLayout;
	
	private Button confirmButton;

	private ImageView closeOneIcon;
	private ImageView closeTwoIcon;
	private ImageView closeThreeIcon;
	private ImageView closeFourIcon;
	private ImageView readmeIcon;

	/**
	 * The main panel; the pay-way list, readme and result panels slide in over it and it slides
	 * back in when they close.
	 */
	LinearLayout payDetailLayout;
	private LinearLayout payWayListLayout;
	private LinearLayout readmeLayout;

	/**
	 * Hidden until a pay outcome arrives; then either errorFrame or successFrame inside it is made
	 * visible.
	 */
	LinearLayout payResultLayout;
	FrameLayout errorFrame;
	FrameLayout successFrame;
	SuccessTickView successTick;
	ImageView errorX;
	View maskLeft;
	View maskRight;
	Animation errorFrameIn;
	AnimationSet errorXIn;
	AnimationSet successMaskLayout;
	Animation successBowRotate;
	/**
	 * Loaded in initViews: slideLeftToLeft with slideRightToLeft moves the detail panel out and
	 * another panel in, and slideLeftToRight with slideLeftToLeftIn reverses that.
	 */
	Animation slideLeftToLeft;
	Animation slideRightToLeft;
	Animation slideLeftToRight;
	private Animation slideLeftToLeftIn;
	
	TextView payResultText;
	/**
	 * Built in onCreateDialog from the tag JSON; if parsing that JSON throws, it is left unset.
	 */
	PayParams payParams;

	private CheckBox alipayCheck;
	private CheckBox wechatCheck;
	private CheckBox jifenCheck;
	
	/**
	 * Holds one of the PayWay constants; initViews overwrites it from the extension's default, and
	 * the pay-way rows change it.
	 */
	private int payType = PayWay.ALIPAY;
	
	/**
	 * Result of the most recent WeChat SDK init; a WeChat payment starts only when this is true.
	 */
	private boolean wxinReady = true;
	
	/**
	 * Null until the background query in onCreateDialog posts its result on the UI thread.
	 */
	private JifenInfo jifenInfo = null;
	
	/**
	 * Handles every clickable view in the dialog, routed by view id.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			switch (v.getId()) {
			// Opens the pay-way list with its check boxes matching the current payType, so exactly
			// one is ticked.
			case R.id.re_pay_way:
				payDetailLayout.startAnimation(slideLeftToLeft);
				payDetailLayout.setVisibility(View.GONE);
				payWayListLayout.startAnimation(slideRightToLeft);
				payWayListLayout.setVisibility(View.VISIBLE);
				readmeLayout.setVisibility(View.GONE);
				if (payType == PayWay.ALIPAY) {
					alipayCheck.setChecked(true);
					wechatCheck.setChecked(false);
					jifenCheck.setChecked(false);
				} else if (payType == PayWay.WECHAT) {
					alipayCheck.setChecked(false);
					wechatCheck.setChecked(true);
					jifenCheck.setChecked(false);
				} else if (payType == PayWay.JIFEN){
					alipayCheck.setChecked(false);
					wechatCheck.setChecked(false);
					jifenCheck.setChecked(true);
				}
				// The points row becomes visible only after the query has returned and its support
				// flag is nonzero; while jifenInfo is null the row keeps the hidden state
				// initViews gave it.
				if(jifenInfo != null) {
					if (jifenInfo.getIsSupport() == 0) {
						jifenLayout.setVisibility(View.GONE);
					} else {
						jifenLayout.setVisibility(View.VISIBLE);
						myJifenText.setText("可用积分" + jifenInfo.getCreditnum());
					}
				}
				break;

			// Each pay-way row slides back to the detail panel, records the choice in payType,
			// updates the label and leaves only its own box checked.
			case R.id.re_alipay:
				payDetailLayout.startAnimation(slideLeftToLeftIn);
				payDetailLayout.setVisibility(View.VISIBLE);
				payWayListLayout.startAnimation(slideLeftToRight);
				payWayListLayout.setVisibility(View.GONE);
				readmeLayout.setVisibility(View.GONE);
				payWayText.setText("支付宝");
				payType = PayWay.ALIPAY;
				alipayCheck.setChecked(true);
				wechatCheck.setChecked(false);
				jifenCheck.setChecked(false);
				break;

			case R.id.re_wechat:
				payDetailLayout.startAnimation(slideLeftToLeftIn);
				payDetailLayout.setVisibility(View.VISIBLE);
				payWayListLayout.startAnimation(slideLeftToRight);
				payWayListLayout.setVisibility(View.GONE);
				readmeLayout.setVisibility(View.GONE);
				payWayText.setText("微信支付");
				payType = PayWay.WECHAT;
				alipayCheck.setChecked(false);
				wechatCheck.setChecked(true);
				jifenCheck.setChecked(false);
				break;
				
			case R.id.re_jifei:
				payDetailLayout.startAnimation(slideLeftToLeftIn);
				payDetailLayout.setVisibility(View.VISIBLE);
				payWayListLayout.startAnimation(slideLeftToRight);
				payWayListLayout.setVisibility(View.GONE);
				readmeLayout.setVisibility(View.GONE);
				payWayText.setText("积分兑换");
				payType = PayWay.JIFEN;
				alipayCheck.setChecked(false);
				wechatCheck.setChecked(false);
				jifenCheck.setChecked(true);
				break;
				
			// Confirm dispatches on payType; each branch ends in the result panel and a broadcast.
			case R.id.btn_confirm_pay:
				if (payType == PayWay.ALIPAY) {
					// The SDK is initialised on every confirm, right before the call to pay.
					AlipayCharge.getInstance().initSDK(getActivity());
					AlipayCharge.getInstance().alipay(payParams, new SDKCallbackListener() {
						@Override
						public void callback(int resultCode, Object data) {
							// On success with a null OrderInfo the bundle stays empty but the
							// broadcast is still sent.
							OrderInfo info = (OrderInfo) data;
							String action = "";
							Bundle bundle = new Bundle();
							// Only result code 0 counts as success; any other code takes the
							// failure path.
							if (resultCode == 0) {
								action = "zmzf_pay_success";
								if (info != null) {
									bundle.putString("orderid", info.getOrderId());
									bundle.putFloat("amount", info.getOrderAmount());
									bundle.putString("feeid", payParams.getProductId());
									bundle.putString("feename", payParams.getProductName());
									bundle.putString("ext", payParams.getExtension());
								}
								payDetailLayout.startAnimation(slideLeftToLeft);
								payDetailLayout.setVisibility(View.GONE);
								payResultLayout.startAnimation(slideRightToLeft);
								payResultLayout.setVisibility(View.VISIBLE);
								successFrame.setVisibility(View.VISIBLE);
								// The first two child animations of success_mask_layout are taken
								// by index, so that set must hold at least two.
								maskLeft.startAnimation(successMaskLayout.getAnimations().get(0));
								maskRight.startAnimation(successMaskLayout.getAnimations().get(1));
								successTick.startTickAnim();
								maskRight.startAnimation(successBowRotate);
								payResultText.setText(hostActivity.getResources().getString(R.string.pay_success));
							} else {
								action = "zmzf_pay_fail";
								payDetailLayout.startAnimation(slideLeftToLeft);
								payDetailLayout.setVisibility(View.GONE);
								payResultLayout.startAnimation(slideRightToLeft);
								payResultLayout.setVisibility(View.VISIBLE);
								errorFrame.setVisibility(View.VISIBLE);
								errorFrame.startAnimation(errorFrameIn);
								errorX.startAnimation(errorXIn);
								payResultText.setText(hostActivity.getResources().getString(R.string.pay_fail));
							}
							// setPackage keeps delivery inside the host app's own package;
							// receivers read the bundle from the "data" extra.
							Intent intent = new Intent(action);
							intent.setPackage(hostActivity.getPackageName());
							intent.putExtra("data", bundle);
							hostActivity.sendBroadcast(intent);
						}
					});
				} else if (payType == PayWay.WECHAT) {
					
					// The listener passed to init only shows its String payload as a toast; the
					// return value decides whether payment proceeds.
					wxinReady = WXinCharge.getInstance().initSDK(getActivity(), new SDKCallbackListener() {

						@Override
						public void callback(int resultCode, Object data) {
							String resultContent = (String)data;
							Toast.makeText(getActivity(), resultContent, Toast.LENGTH_SHORT).show();
						}
					
					
					});
            // When init reports not ready, this click does nothing further and the dialog stays on
            // the detail panel.
            if (wxinReady) {
            	
				// Handles the result the same way as the Alipay branch: code 0 shows the success
				// panel, anything else the error panel, then broadcasts.
				WXinCharge.getInstance().wxinpay(payParams, new SDKCallbackListener() {

					@Override
					public void callback(int resultCode, Object data) {
						OrderInfo info = (OrderInfo) data;
						String action = "";
						Bundle bundle = new Bundle();
						if (resultCode == 0) {
							action = "zmzf_pay_success";
							if (info != null) {
								bundle.putString("orderid", info.getOrderId());
								bundle.putFloat("amount", info.getOrderAmount());
								bundle.putString("feeid", payParams.getProductId());
								bundle.putString("feename", payParams.getProductName());
								bundle.putString("ext", payParams.getExtension());
							}
							payDetailLayout.startAnimation(slideLeftToLeft);
							payDetailLayout.setVisibility(View.GONE);
							payResultLayout.startAnimation(slideRightToLeft);
							payResultLayout.setVisibility(View.VISIBLE);
							successFrame.setVisibility(View.VISIBLE);
							maskLeft.startAnimation(successMaskLayout.getAnimations().get(0));
							maskRight.startAnimation(successMaskLayout.getAnimations().get(1));
							successTick.startTickAnim();
							maskRight.startAnimation(successBowRotate);
							payResultText.setText(hostActivity.getResources().getString(R.string.pay_success));
						} else {
							action = "zmzf_pay_fail";
							payDetailLayout.startAnimation(slideLeftToLeft);
							payDetailLayout.setVisibility(View.GONE);
							payResultLayout.startAnimation(slideRightToLeft);
							payResultLayout.setVisibility(View.VISIBLE);
							errorFrame.setVisibility(View.VISIBLE);
							errorFrame.startAnimation(errorFrameIn);
							errorX.startAnimation(errorXIn);
							payResultText.setText(hostActivity.getResources().getString(R.string.pay_fail));
						}
						Intent intent = new Intent(action);
						intent.setPackage(hostActivity.getPackageName());
						intent.putExtra("data", bundle);
						hostActivity.sendBroadcast(intent);
					}
				});
            }
				} 
				else if(payType == PayWay.JIFEN){
					// The jifen row, and so this choice, shows only once jifenInfo has been queried.
					final String exkey = jifenInfo.getExkey();
					// The exchange runs on a worker thread and its result is posted back with
					// runOnUiThread, because showJifenResult touches views.
					new Thread(new Runnable() {
						@Override
						public void run() {
							final JfExchangeResult result = JifenCharge.getIntance().excharge(payParams, exkey);
							hostActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showJifenResult(result);
								}
							});
						}
					}).start();
				}
				break;

			// Both of these close icons dismiss the whole dialog.
			case R.id.close_one:
			case R.id.close_four:
				getDialog().dismiss();
				break;

			// Returns from the pay-way list to the detail panel without changing payType.
			case R.id.close_two:
				payDetailLayout.startAnimation(slideLeftToLeftIn);
				payDetailLayout.setVisibility(View.VISIBLE);
				payWayListLayout.startAnimation(slideLeftToRight);
				payWayListLayout.setVisibility(View.GONE);
				break;

			// Returns from the readme panel to the detail panel.
			case R.id.close_three:
				payDetailLayout.startAnimation(slideLeftToLeftIn);
				payDetailLayout.setVisibility(View.VISIBLE);
				readmeLayout.startAnimation(slideLeftToRight);
				readmeLayout.setVisibility(View.GONE);
				break;

			case R.id.ivreadme:
				payDetailLayout.startAnimation(slideLeftToLeft);
				payDetailLayout.setVisibility(View.GONE);
				readmeLayout.startAnimation(slideRightToLeft);
				readmeLayout.setVisibility(View.VISIBLE);
				break;
			}

		}
	};

	/**
	 * Needs payParams already set and the dialog's content view in place, since it finds every
	 * view inside the dialog and reads the price, name and extension.
	 */
	private void initViews(Dialog dialog) {

		payWayLayout = (RelativeLayout) dialog.findViewById(R.id.re_pay_way);
		payDetailLayout = (LinearLayout) dialog.findViewById(R.id.re_pay_detail);
		payWayListLayout = (LinearLayout) dialog.findViewById(R.id.lin_pay_way);
		readmeLayout = (LinearLayout) dialog.findViewById(R.id.lin_readme);
		payWayText = (TextView) dialog.findViewById(R.id.tx_pay_way);
		alipayLayout = (RelativeLayout) dialog.findViewById(R.id.re_alipay);
		wechatLayout = (RelativeLayout) dialog.findViewById(R.id.re_wechat);
		jifenLayout = (RelativeLayout) dialog.findViewById(R.id.re_jifei);
		noticeLayout = (RelativeLayout) dialog.findViewById(R.id.re_notice);
		feeNameText = (TextView) dialog.findViewById(R.id.feename);
		needPriceText = (TextView) dialog.findViewById(R.id.needprice);
		payPriceText = (TextView) dialog.findViewById(R.id.payprice);
		myJifenText = (TextView) dialog.findViewById(R.id.myjife);
		readmeText = (TextView) dialog.findViewById(R.id.readme);
		confirmButton = (Button) dialog.findViewById(R.id.btn_confirm_pay);
		alipayCheck = (CheckBox) dialog.findViewById(R.id.cb01);
		wechatCheck = (CheckBox) dialog.findViewById(R.id.cb02);
		jifenCheck = (CheckBox) dialog.findViewById(R.id.cb03);
		closeOneIcon = (ImageView) dialog.findViewById(R.id.close_one);
		closeTwoIcon = (ImageView) dialog.findViewById(R.id.close_two);
		closeThreeIcon = (ImageView) dialog.findViewById(R.id.close_three);
		closeFourIcon = (ImageView) dialog.findViewById(R.id.close_four);
		readmeIcon = (ImageView) dialog.findViewById(R.id.ivreadme);

		payResultLayout = (LinearLayout) dialog.findViewById(R.id.lin_payresult);
		errorFrame = (FrameLayout) dialog.findViewById(R.id.error_frame);
		// These views are looked up inside their frames rather than in the whole dialog.
		errorX = (ImageView) errorFrame.findViewById(R.id.error_x);
		successFrame = (FrameLayout) dialog.findViewById(R.id.success_frame);
		successTick = (SuccessTickView) successFrame.findViewById(R.id.success_tick);
		maskLeft = successFrame.findViewById(R.id.mask_left);
		maskRight = successFrame.findViewById(R.id.mask_right);
		payResultText = (TextView) dialog.findViewById(R.id.tv_payresult);
		noticeText = (TextView) dialog.findViewById(R.id.tv_notice);

		payWayLayout.setOnClickListener(clickListener);
		alipayLayout.setOnClickListener(clickListener);
		wechatLayout.setOnClickListener(clickListener);
		jifenLayout.setOnClickListener(clickListener);
		confirmButton.setOnClickListener(clickListener);
		closeOneIcon.setOnClickListener(clickListener);
		closeTwoIcon.setOnClickListener(clickListener);
		closeThreeIcon.setOnClickListener(clickListener);
		closeFourIcon.setOnClickListener(clickListener);
		readmeIcon.setOnClickListener(clickListener);
		readmeIcon.setVisibility(View.GONE);

		errorFrameIn = OptAnimationLoader.loadAnimation(getActivity(), R.anim.error_frame_in);
		errorXIn = (AnimationSet)OptAnimationLoader.loadAnimation(getActivity(), R.anim.error_x_in);
		// Old API levels: drop the alpha part of the error animation
		if (Build.VERSION.SDK_INT <= 10) {
			List<Animation> animList = errorXIn.getAnimations();
			int i = 0;
			// Finds the index of the first AlphaAnimation; if there is none, i ends equal to the
			// list size and nothing is removed, and only that first one is dropped.
			for (i = 0; i < animList.size(); i++) {
				if(animList.get(i) instanceof AlphaAnimation) {
					break;
				}
			}
			
			if (i < animList.size()) {
				animList.remove(i);
			}
		}
		// The result animations go through OptAnimationLoader, while the panel slides use the
		// platform AnimationUtils.
		successBowRotate = OptAnimationLoader.loadAnimation(getActivity(), R.anim.success_bow_roate);
		successMaskLayout = (AnimationSet)OptAnimationLoader.loadAnimation(getActivity(), R.anim.success_mask_layout);
		slideLeftToLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left);
		slideRightToLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_right_to_left);
		slideLeftToRight = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_right);
		slideLeftToLeftIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_left_to_left_in);
		
		// Hidden by default; the pay-way list shows it only once the points query reports support.
		jifenLayout.setVisibility(View.GONE);
		
		// The extension is Base64-encoded JSON; realfee starts as the list price in case the JSON
		// lacks the key or fails to parse.
		String jsStr = new String(Base64.decode(payParams.getExtension()));
		int rmb = payParams.getPrice();
		int realfee = rmb;
		// Pay type code from the extension; 801 selects Alipay, anything else WeChat
		int payway;
		String noticeInfo = "";
		try {
			JSONObject json = new JSONObject(jsStr);
			// Example: {"realfee":990} gives realfee 990 and setRealprice(9), since int division
			// drops the remainder.
			if(json.has("realfee")) {
				realfee = json.optInt("realfee");
			} else {
				realfee = payParams.getPrice();
			}
			payParams.setRealprice(realfee/100);
			if(json.has("adinfo")) {
				noticeInfo = json.optString("adinfo");
			} else {
				noticeInfo = "";
			}
			// The key is read with the spelling "defualtpaytype"; a missing key or a JSON parse
			// failure falls back to 801.
			if(json.has("defualtpaytype")) {
				payway = json.optInt("defualtpaytype");
			} else {
				payway = 801;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			payway = 801;
		}

		feeNameText.setText(String.valueOf(payParams.getProductName()));
		DecimalFormat f = new DecimalFormat("#.00");
		// Example: realfee 990 shows "9.00元", while needPriceText formats the raw price, so price
		// 1000 shows "1000.00元".
		payPriceText.setText(f.format(realfee / 100) + "元");
		needPriceText.setText(f.format(payParams.getPrice()) + "元");
		// The notice row appears only when the extension carries a non-empty adinfo.
		if(TextUtils.isEmpty(noticeInfo)) {
			noticeLayout.setVisibility(View.GONE);
		} else {
			noticeLayout.setVisibility(View.VISIBLE);
			noticeText.setText(noticeInfo);
		}
		// Any code other than 801 maps to WeChat; the points way is never chosen as the default
		// here.
		payType = payway == 801 ? PayWay.ALIPAY : PayWay.WECHAT;
		if (payType == PayWay.ALIPAY) {
			payWayText.setText("支付宝");
		} else if (payType == PayWay.WECHAT){
			payWayText.setText("微信支付");
		} else {
			payWayText.setText("支付宝");
		}
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		hostActivity = getActivity();
		String data = getTag();
		Log.d("zf", "tag:" + data);
		try {
			JSONObject dataJson = new JSONObject(data);
			int buyNum = dataJson.optInt("buyNum");
			int appid = dataJson.optInt("appid");
			int price = dataJson.optInt("price");
			String productId = dataJson.optString("productId");
			String productName = dataJson.optString("productName");
			String roleId = dataJson.optString("roleId");
			String extension = dataJson.optString("extension");
			String channel = dataJson.optString("channel");
			String orderID = dataJson.optString("orderID");
			
			payParams = new PayParams();
			payParams.setBuyNum(buyNum);
			payParams.setPrice(price);
			payParams.setProductId(productId);
			payParams.setProductName(productName);
			payParams.setProductDesc(productName);
			payParams.setRoleId(roleId);
			payParams.setExtension(extension);
			payParams.setAppid(appid);
			payParams.setChannel(channel);
			payParams.setOrderID(orderID);

		}  catch(JSONException e) {
			e.printStackTrace();
		}

		// Touching outside and the default cancel are both disabled; the back key is handled by
		// the key listener below instead.
		Dialog dialog = new Dialog(getActivity(), R.style.BottomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.fragment_pay_detail);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		Window window = dialog.getWindow();
		window.setWindowAnimations(R.style.AnimBottom);
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		// In rotation 0 the dialog takes three fifths of the display height, e.g. 1920 px gives
		// 1152 px; every other rotation uses the full height.
		if (hostActivity.getWindowManager().getDefaultDisplay().getRotation() == Surface.ROTATION_0){
			wlp.height = getActivity().getWindowManager().getDefaultDisplay().getHeight() * 3 / 5;
		} else {
			wlp.height = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		}
		window.setAttributes(wlp);
		// Must follow setContentView, since initViews looks up views in the dialog's content.
		initViews(dialog);
		// The points the user may spend on this order, asked off the main thread.
		final PayParams queried = payParams;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JifenInfo info = JifenCharge.getIntance().getQuery(queried);
				hostActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						jifenInfo = info;
					}
				});
			}
		}).start();
		// Only the first back press (repeat count 0) dismisses; returning true consumes it, and
		// every other key passes through.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)  {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					getDialog().dismiss();
					return true;
				}
				return false;
			}
		});

		return dialog;
	}

	/**
	 * Result 1 is an exchange done: the result panel and the broadcast as for the other pay ways.
	 */
	private void showJifenResult(JfExchangeResult result) {
		// A null result counts as a failure, the same as any result code other than 1.
		boolean done = result != null && result.result == 1;
		Bundle bundle = new Bundle();
		payDetailLayout.startAnimation(slideLeftToLeft);
		payDetailLayout.setVisibility(View.GONE);
		payResultLayout.startAnimation(slideRightToLeft);
		payResultLayout.setVisibility(View.VISIBLE);
		if (done) {
			// On success the bundle takes the order ID from payParams and carries no amount,
			// unlike the Alipay and WeChat bundles.
			bundle.putString("orderid", payParams.getOrderID());
			bundle.putString("feeid", payParams.getProductId());
			bundle.putString("feename", payParams.getProductName());
			bundle.putString("ext", payParams.getExtension());
			successFrame.setVisibility(View.VISIBLE);
			successTick.startTickAnim();
		} else {
			errorFrame.setVisibility(View.VISIBLE);
			errorFrame.startAnimation(errorFrameIn);
			errorX.startAnimation(errorXIn);
			// The failure toast appears only when the result carries a non-empty tip.
			if (result != null && !TextUtils.isEmpty(result.tip)) {
				Toast.makeText(hostActivity, result.tip, Toast.LENGTH_SHORT).show();
			}
		}
		payResultText.setText(hostActivity.getResources().getString(done ? R.string.pay_success : R.string.pay_fail));
		// Uses the same action names and "data" extra as the other pay ways, so one receiver can
		// handle all three.
		Intent intent = new Intent(done ? "zmzf_pay_success" : "zmzf_pay_fail");
		intent.setPackage(hostActivity.getPackageName());
		intent.putExtra("data", bundle);
		hostActivity.sendBroadcast(intent);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Integer codes stored in payType and compared in the click listener and initViews.
	 */
	static final class PayWay {
		protected PayWay(){};
		public static final int ALIPAY = 1;
		public static final int WECHAT = 2;
		public static final int JIFEN = 3;
		private static final int[] ALL = {ALIPAY, WECHAT, JIFEN};
	}
	
}
