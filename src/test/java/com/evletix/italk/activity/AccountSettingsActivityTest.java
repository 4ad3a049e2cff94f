/*
 * Robolectric tests of AccountSettingsActivity against an in-process back end. setUp starts the
 * back end, logs in the shared test phone and shows the screen; tearDown destroys the screens and
 * stops the back end. The gallery, camera and crop apps never run. Instead, the tests read the
 * intents the screen starts through its shadow and feed results back with receiveResult, writing
 * real JPEG files where the screen expects them. The avatar tests cover the pick, crop and upload
 * chain, a cancelled crop, and an activity recreated between capture and result. The nickname test
 * goes through AlterNicknameActivity.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolin.italk.R;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.BackEnd;
import standin.StandIn;

/**
 * The account settings screen: a new avatar from the gallery, cropped and uploaded, and a
 * new nickname. Gallery and crop are the device's; their results are handed back here.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsActivityTest {
	private BackEnd backEnd;
	private AccountSettingsActivity activity;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		AccountTestSession.login(AccountTestSession.PHONE);
		activity = AccountTestSession.show(AccountSettingsActivity.class, null);
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}


	/**
	 * Writes a blank 300x200 JPEG at quality 90, creating the parent directories first, so a
	 * readable picture exists at that path.
	 */
	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	/** Chooses a picture from the gallery through the header's action sheet; the crop asked for. */
	private Intent pickFromTheGallery() throws Exception {
		ShadowActivity shadow = shadowOf(activity);
		activity.findViewById(R.id.iv_head).performClick();
		// The action-sheet buttons have no ids, so the button is found by its label.
		AccountTestSession.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册中选择").performClick();
		// getNextStartedActivityForResult removes the intent it returns, so the next call in this
		// method sees the crop request.
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File chosen = picture(new File(AppConfig.PHOTO_DIR, "chosen.jpg"));
		// The gallery's reply carries a file URI; the screen must answer with a crop request for
		// that same URI.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));

		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(chosen), crop.getData());
		return crop;
	}

	@Test
	public void avatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
		Intent crop = pickFromTheGallery();
		// Plays the crop app by writing a picture to the request's EXTRA_OUTPUT path before
		// reporting success with no data intent.
		picture(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);

		// The upload runs in the background; its toast is the sign that it has finished.
		StandIn.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.upload_success), ShadowToast.getTextOfLatestToast());
		String url = UserSession.getInstance().headUrl;
		// After upload, headUrl points to the server's head path on port 9039.
		assertTrue(url, url.startsWith("http://" + AppConfig.serverHost + ":9039/dev_manage/head/"));
	}

	@Test
	public void aCancelledCropUploadsNothing() throws Exception {
		String before = UserSession.getInstance().headUrl;
		shadowOf(activity).receiveResult(pickFromTheGallery(), Activity.RESULT_CANCELED, null);
		// There is nothing to wait for in a cancel, so the test polls for up to one second for a
		// stray toast and then expects none.
		long end = System.currentTimeMillis() + 1000;
		StandIn.await(() -> ShadowToast.getLatestToast() != null || System.currentTimeMillis() > end);
		assertNull(ShadowToast.getLatestToast());
		assertEquals(before, UserSession.getInstance().headUrl);
	}

	@Test
	public void aPhotoTakenWhileTheScreenTurnsIsCropped() throws Exception {
		// Marks external storage as mounted before the camera option is chosen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Built here rather than through AccountTestSession.show, so the test destroys this
		// controller itself at the end.
		ActivityController<AccountSettingsActivity> screen = Robolectric.buildActivity(AccountSettingsActivity.class).setup();
		screen.get().findViewById(R.id.iv_head).performClick();
		AccountTestSession.button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "拍照").performClick();
		Intent capture = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

		// recreate builds a new activity instance, as a screen rotation does; the result is
		// delivered to that new instance.
		AccountSettingsActivity turned = screen.recreate().get();
		shadowOf(turned).receiveResult(capture, Activity.RESULT_OK, null);
		Intent crop = shadowOf(turned).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop request uses the capture's output URI, so the new instance still knew where the
		// photo was written.
		assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		screen.destroy();
	}

	@Test
	public void newNicknameIsSavedOnTheServerAndShown() throws Exception {
		ListView list = (ListView) activity.findViewById(R.id.lv_account_settings);
		// Row 1 of the settings list opens the nickname editor.
		list.performItemClick(null, 1, 1);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(AlterNicknameActivity.class.getName(), next.getComponent().getClassName());

		AlterNicknameActivity alter = AccountTestSession.show(AlterNicknameActivity.class, next);
		EditText input = (EditText) alter.findViewById(R.id.et_nickname);
		// The editor starts filled with the logged-in account's current nickname.
		assertEquals("Dad", input.getText().toString());
		// Input made only of spaces is refused with a toast, and the editor stays open.
		input.setText("  ");
		alter.findViewById(R.id.btn_text).performClick();
		assertEquals(alter.getString(R.string.nickname_null_tip), ShadowToast.getTextOfLatestToast());

		input.setText("Papa");
		alter.findViewById(R.id.btn_text).performClick();
		// The editor finishes only after the server has accepted the new name.
		StandIn.await(alter::isFinishing);
		assertEquals("Papa", UserSession.getInstance().nickname);
		// the back end gives the new name at the next login
		AccountTestSession.logout();
		assertEquals("Papa", AccountTestSession.login(AccountTestSession.PHONE).nickname);

		// Calling onResume again refreshes the list from the session, so row 1 now shows the new
		// name.
		activity.onResume();
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Papa", ((TextView) row.findViewById(R.id.iv_value)).getText().toString());
	}
}
