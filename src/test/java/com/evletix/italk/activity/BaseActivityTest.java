/*
 * Tests BaseActivity's shared helpers through HelpActivity, with a newly built and fully set-up
 * activity for each test. It covers the title bar, the confirm and connection popups and their
 * delays, the picture and group pickers, the progress dialog, and the record-permission flows.
 * Each permission is granted or denied on the application's shadow before the call under test.
 * Popups posted with a delay only appear once the main looper is idled past that delay.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.italk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * BaseActivity under a real screen (HelpActivity): its custom title bar, its popups and the
 * record-permission check on the way back from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	private ActivityController<HelpActivity> controller;
	private HelpActivity activity;

	@Before
	public void start() {
		// setup runs create, start and resume, so the views and the title bar exist before any
		// test touches them.
		controller = Robolectric.buildActivity(HelpActivity.class).setup();
		activity = controller.get();
	}

	@Test
	public void titleBarShowsTitleAndBackClosesHelp() {
		TextView title = (TextView) activity.findViewById(R.id.title_txt);
		assertEquals(activity.getString(R.string.title_help), title.getText().toString());
		View back = activity.findViewById(R.id.title_back);
		// The back view is GONE, yet performClick still runs its listener, because visibility does
		// not stop a programmatic click.
		assertEquals(View.GONE, back.getVisibility());

		// the title bar's back goes to the help screen's own back while it is on top
		back.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void confirmDialogShowsMessageAndCancelCloses() {
		// A one-element array lets the anonymous listener record the click.
		final boolean[] confirmed = {false};
		activity.showDialog(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmed[0] = true;
			}
		}, "解除绑定?");
		View content = activity.dialog.getContentView();
		assertTrue(activity.dialog.isShowing());
		assertEquals("解除绑定?", ((TextView) content.findViewById(R.id.tv_dialog)).getText().toString());

		content.findViewById(R.id.btn_ok).performClick();
		assertTrue(confirmed[0]);
		// Ok runs the given listener; cancel closes the popup and sets activity.dialog to null.
		content.findViewById(R.id.btn_cancel).performClick();
		assertNull(activity.dialog);
	}

	@Test
	public void connectionPopupsShowAfterTheirDelay() {
		activity.showNetErrorDialog(R.string.title_help);
		activity.showNetConnectDialog(R.string.title_store);
		// Both popups are posted with a delay, so nothing shows at first. After 100 ms the error
		// popup shows but the reconnect popup does not; after 100 ms more it does. The reconnect
		// delay is therefore longer than the error delay and at most 200 ms.
		assertFalse(activity.dialog.isShowing());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(activity.dialog.isShowing());
		assertFalse(activity.dialogReconnet.isShowing());
		View content = activity.dialog.getContentView();
		// The error popup hides its cancel button and shows the string passed in.
		assertEquals(View.GONE, content.findViewById(R.id.btn_cancel).getVisibility());
		assertEquals(activity.getString(R.string.title_help),
				((TextView) content.findViewById(R.id.tv_dialog)).getText().toString());

		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(activity.dialogReconnet.isShowing());
		assertEquals(activity.getString(R.string.title_store),
				((TextView) activity.dialogReconnet.getContentView().findViewById(R.id.tv_dialog)).getText().toString());
		activity.dismissNetConnectDialog();
		assertNull(activity.dialogReconnet);
	}

	@Test
	public void pictureAndGroupPickersHandOnTheChoice() {
		// picked[0] takes the id of the clicked view and picked[1] the chosen group position; -1
		// means no group has been chosen yet.
		final int[] picked = {0, -1};
		activity.showSelectDialog(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				picked[0] = v.getId();
			}
		});
		// The latest dialog is the picture picker that was just shown.
		Dialog pictures = ShadowDialog.getLatestDialog();
		assertTrue(pictures.isShowing());
		pictures.findViewById(R.id.tv_photo).performClick();
		assertEquals(R.id.tv_photo, picked[0]);

		activity.showGroupSelectDialog(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				picked[1] = position;
			}
		}, new String[]{"family", "class"});
		ListView groups = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.group_list);
		assertEquals(2, groups.getAdapter().getCount());
		// Clicking position 1, the second of the two names, should pass 1 to the listener.
		groups.performItemClick(null, 1, 1);
		assertEquals(1, picked[1]);
	}

	@Test
	public void progressDialogShowsAndHides() {
		activity.showProgressDialog(false);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// hideProgressDialog has to dismiss the same dialog that showProgressDialog put up, which
		// is the latest dialog.
		activity.hideProgressDialog();
		assertFalse(progress.isShowing());
	}

	@Test
	public void backFromSettingsWithoutRecordPermissionAsksAgain() {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		// Result code 123 is the return from the settings screen. With recording denied, the ask
		// dialog comes back; with it granted, no dialog appears and a toast confirms.
		activity.onActivityResult(123, 0, null);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(ask);
		assertTrue(ask.isShowing());
		assertEquals("请在-应用设置-权限-中，允许云对讲使用录音权限", shadowOf(ask).getMessage().toString());
	}

	@Test
	public void backFromSettingsWithRecordPermissionConfirms() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		activity.onActivityResult(123, 0, null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("权限获取成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingRecordPermissionAsksAndCancelLeaves() {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		activity.checkSelfPermission();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("语音聊天，需要获取录音权限；\n否则，您将无法正常使用对讲功能", shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The negative button's effect runs through the looper, so the looper is idled before
		// checking that the activity is finishing.
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void missingRecordPermissionAsksAndOpenRequestsIt() {
		shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
		activity.checkSelfPermission();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the positive button's handler issue the permission request before it is
		// read.
		ShadowLooper.idleMainLooper();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(321, request.requestCode);
		assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
	}
}
