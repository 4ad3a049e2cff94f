/*
 * Checks the add-friends screens against a back end started fresh for each test. Each menu row's
 * click is checked for the activity it starts. The phone-contacts list is filled from a local
 * contacts provider, and its item clicks are checked by the toast each one gives. The common
 * search screen is checked for its hidden list and its finishing button. setUp registers one other
 * account and logs in before any screen is shown, and tearDown stops the back end so no state
 * carries into the next test.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elnolin.italk.R;
import com.zbar.lib.WatchBindCaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BackEnd;
import standin.StandIn;

/**
 * The ways to add a friend: search, own code, scanning, nearby users and the phone's
 * contacts, where a contact with an account is asked; and the search screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AddFriendsActivityTest {
	/**
	 * The same digits as the first contacts row without its spaces, so that row belongs to an
	 * account and the second row does not.
	 */
	private static final String MUM = "13911110000";
	private BackEnd backEnd;

	/** The phone's contacts: the device's provider, with two entries. */
	public static final class PhoneBook extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The columns are whatever projection the screen asks for, and each row fills them in
			// order, name then number; MatrixCursor.addRow throws if the projection does not have
			// exactly two columns.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "Mum", "139 1111 0000" });
			cursor.addRow(new Object[] { "Plumber", "137 0000 0000" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		// The back end has to run before an account can be registered on it; logging in last makes
		// the phone's account the current session for the screens.
		backEnd = AccountTestSession.start();
		AccountTestSession.register(backEnd, MUM, "Mum");
		AccountTestSession.login(AccountTestSession.PHONE);
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	@Test
	public void eachRowOpensItsScreen() throws Exception {
		AddFriendsActivity screen = AccountTestSession.show(AddFriendsActivity.class, null);
		int[] rows = { R.id.view_search, R.id.my_qrcode, R.id.view_saoyisao, R.id.view_nearyfriends,
				R.id.view_phonecontacts };
		Class<?>[] next = { AddFriendActivity.class, MyQRCodeActivity.class, WatchBindCaptureActivity.class,
				NearFriendActivity.class, PhoneContactsActivity.class };
		// rows and next are parallel arrays, so a click on rows[i] must start next[i]; both arrays
		// need the same order and length.
		for (int i = 0; i < rows.length; i++) {
			screen.findViewById(rows[i]).performClick();
			// getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
			// only the activity its own click started.
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertEquals(next[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void aPhoneContactWithAnAccountIsAsked() throws Exception {
		// Registering the provider under the contacts authority makes PhoneBook answer the
		// screen's query, which gives the list exactly two rows.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		PhoneContactsActivity screen = AccountTestSession.show(PhoneContactsActivity.class, null);
		ListView list = (ListView) screen.findViewById(R.id.tv_content);
		assertEquals(2, list.getAdapter().getCount());

		// Position 1 is the Plumber row, whose number has no account; position 0 is Mum's row.
		list.performItemClick(null, 1, 1);
		// The answer arrives after a round trip to the back end, so the test waits for a toast
		// instead of reading one at once.
		StandIn.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(screen.getString(R.string.contact_not_registered), ShadowToast.getTextOfLatestToast());
		// Clearing the old toast makes the next wait hold until a new toast appears.
		ShadowToast.reset();
		list.performItemClick(null, 0, 0);
		StandIn.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals(screen.getString(R.string.verify_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSearchListShowsOnlyForAResult() throws Exception {
		CommonSearchActivity screen = AccountTestSession.show(CommonSearchActivity.class, null);
		EditText input = (EditText) screen.findViewById(R.id.edit_search);
		input.setText("mum");
		// the plain search screen finds nothing itself
		assertEquals(View.GONE, screen.listView.getVisibility());
		screen.findViewById(R.id.btn_text).performClick();
		// The text button closes the screen instead of starting a search.
		assertTrue(screen.isFinishing());
	}
}
