/*
 * Exercises the settings screen against a back end started per test through AccountTestSession,
 * covering the update check, the Wi-Fi-only download switch, cache clearing and log-out. Update
 * outcomes are read from Robolectric's shadows: the latest alert dialog or toast, the download
 * manager's queued requests, and activities started from the application. A small set of helpers
 * opens the update check, presses dialog buttons and drains the main looper so posted work runs
 * before the assertions.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.elnolin.italk.R;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.AppConfig;
import com.evletix.italk.util.PreferenceUtil;
import com.zm.ccupdate.EvleTixApkUpdateDownLoad;
import com.zm.ccupdate.ZUpdatePreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import standin.BackEnd;
import standin.StandIn;

/**
 * The settings screen and the update check it offers, against the stand-in back
 * end and its update service (newest build 1.1, code 2; this build is code 1).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	/**
	 * Replaced by a fresh back end in a test that stops it, so tearDown always has a running one
	 * to stop.
	 */
	private BackEnd backEnd;
	private SettingActivity activity;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		// The Wi-Fi-only flag is set through a static call, so it is reset here and in tearDown to
		// keep one test's switch from reaching the next.
		AppConfig.setOnlyWifi(false);
		// the device's download manager, which the update download is handed to
		PackageInfo downloads = new PackageInfo();
		downloads.packageName = "com.android.providers.downloads";
		// With the downloads package installed, the device's download manager can be handed the
		// update download.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(downloads);
		activity = AccountTestSession.show(SettingActivity.class, null);
	}

	@After
	public void tearDown() {
		AppConfig.setOnlyWifi(false);
		AccountTestSession.stop(backEnd);
	}

	private ShadowDownloadManager downloads() {
		return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
	}

	private AlertDialog checkUpdate() throws Exception {
		// Toasts left by an earlier step are cleared so that only a reply to this check can end
		// the wait below.
		ShadowToast.reset();
		activity.findViewById(R.id.rl_update).performClick();
		// The check ends either with an offer dialog or with a toast, so the wait accepts either.
		StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null || ShadowToast.getLatestToast() != null);
		// Null when the check produced only a toast, as in a failed check.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idling the main looper runs what the button posted, such as enqueuing the download or
		// finishing the screen, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses the button of the settings' own confirm dialog (AlertDialog2) that shows text. */
	private static void confirm(String text) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The button is looked up by its shown text in the latest dialog's view tree; the
		// assertion message names the missing text.
		Button button = AccountTestSession.button(dialog.getWindow().getDecorView(), text);
		assertNotNull(text, button);
		button.performClick();
	}


	@Test
	public void updateOfferedAndDownloaded() throws Exception {
		AlertDialog dialog = checkUpdate();
		assertNotNull(dialog);
		assertEquals("Faster chat and a new watch list.", shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// Accepting the offer enqueues exactly one download request.
		assertEquals(1, downloads().getRequestCount());
		// The download id is kept in the update preferences, which is how the completion broadcast
		// is matched back to this download.
		long id = ZUpdatePreferencesUtils.getLong(activity, EvleTixApkUpdateDownLoad.APK_DOWNLOAD_ID);
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
		assertTrue(request.getUri().toString().endsWith("/app_manage/apk/italk-1.1.apk"));

		// the download manager saves the package and tells of it: the installer is opened on it
		// (on a device the public folder is under the storage root; Robolectric keeps them apart)
		File apk = new File(Environment.getExternalStorageDirectory(), "zupdate/italk-1.1.apk");
		apk.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(apk)) {
			// 1024 zero bytes give the installer a file to point at; only its presence matters to
			// the test.
			out.write(new byte[1024]);
		}
		// Marking the request successful and broadcasting its id is the completion the download
		// manager would send.
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at a content URI from the app's file provider, not at the raw
		// file path.
		assertEquals("content://com.elnolin.italk.provider/zupdate/italk-1.1.apk", install.getData().toString());
	}

	@Test
	public void onlyWifiSettingKeepsTheUpdateOffMobileData() throws Exception {
		// Toggling the switch sets the in-memory flag and also persists it under the isOnlyWifi
		// preference.
		activity.findViewById(R.id.btn_slide).performClick();
		assertTrue(AppConfig.isOnlyWifi());
		assertTrue(PreferenceUtil.getPreferences(activity).getBoolean("isOnlyWifi", false));

		// Accepting the offer with Wi-Fi-only on enqueues nothing and shows the Wi-Fi-only toast
		// instead.
		click(checkUpdate(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, downloads().getRequestCount());
		assertEquals(activity.getString(R.string.only_wifi_can_download), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aForcedUpdateCannotBePutOff() throws Exception {
		// a build below the lowest the service still serves
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 0;
		AlertDialog dialog = checkUpdate();
		// A forced update dialog cannot be dismissed by cancelling it.
		assertFalse(shadowOf(dialog).isCancelable());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		// Declining a forced update closes the settings screen and queues no download.
		assertTrue(activity.isFinishing());
		assertEquals(0, downloads().getRequestCount());
	}

	@Test
	public void aFailedCheckIsTold() throws Exception {
		// With the back end down, the check ends in a toast and no dialog.
		backEnd.stop();
		assertEquals(null, checkUpdate());
		assertEquals(activity.getString(R.string.check_update_fail), ShadowToast.getTextOfLatestToast());
		// Restarted so tearDown has a back end to stop.
		backEnd = AccountTestSession.start();
	}

	@Test
	public void clearCacheEmptiesTheCacheFolder() throws Exception {
		// A 4096-byte file under the cache folder's image directory, which clearing must remove.
		File cached = new File(AppConfig.cachePath, "image/old.jpg");
		cached.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(cached)) {
			out.write(new byte[4096]);
		}
		activity.findViewById(R.id.rl_clean_cache).performClick();
		confirm("确定");
		assertFalse(cached.exists());
	}

	@Test
	public void logOutForgetsThePasswordAndOpensLogin() throws Exception {
		// Logs in first so there is a stored password and a logged-in state for log-out to clear.
		AccountTestSession.login(AccountTestSession.PHONE);
		activity.findViewById(R.id.rl_exit).performClick();
		confirm("确定");
		UserSession session = UserSession.getInstance();
		// Log-out blanks the password but keeps the account, so the login screen can offer it
		// again.
		assertEquals("", session.password);
		assertEquals(AccountTestSession.PHONE, session.account);
		assertFalse(AppConfig.isLogged());
		// The login screen is started from the application context, so it is read from the
		// application's shadow rather than the activity's.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.evletix.italk.activity.LoginActivity", next.getComponent().getClassName());
	}
}
