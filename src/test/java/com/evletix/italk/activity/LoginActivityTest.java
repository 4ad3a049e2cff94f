/*
 * Drives the login screen under Robolectric against a test back end. The session is preset to the
 * known phone number with no password or user id, so the screen opens with the number filled in
 * and nobody logged in. logIn types both fields, clears earlier toasts and presses login. It then
 * waits until the screen finishes or a toast appears and returns the screen that was started, or
 * null. The other tests check that fields are validated before any request and that the register
 * and reset screens receive the typed number.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.elnolin.italk.R;
import com.evletix.italk.manager.UserSession;
import com.evletix.italk.util.PasswordEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.BackEnd;
import standin.StandIn;

/**
 * Logging in with phone and password, and the ways on to registering and
 * resetting a password.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private BackEnd backEnd;
	private LoginActivity activity;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		UserSession session = UserSession.getInstance();
		// The stored number is what the screen fills in, and the null user id is how the tests
		// tell that no login happened.
		session.account = AccountTestSession.PHONE;
		session.password = null;
		session.userId = null;
		activity = AccountTestSession.show(LoginActivity.class, null);
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private Intent logIn(String number, String password) throws Exception {
		field(R.id.et_number).setText(number);
		field(R.id.et_password).setText(password);
		// Clears earlier toasts, so the wait below reacts only to this attempt's toast.
		ShadowToast.reset();
		activity.findViewById(R.id.btn_login).performClick();
		StandIn.await(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
		// Null when the login failed, since the screen then starts nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void rightPasswordOpensTheMainScreenAndKeepsTheAccount() throws Exception {
		// the stored number is filled in
		assertEquals(AccountTestSession.PHONE, field(R.id.et_number).getText().toString());
		Intent main = logIn(AccountTestSession.PHONE, AccountTestSession.PASSWORD);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		UserSession session = UserSession.getInstance();
		assertTrue(session.userId > 0);
		// The session keeps the encoded password, not the typed one.
		assertEquals(PasswordEncoder.encode(AccountTestSession.PASSWORD), session.password);
		assertEquals("Dad", session.nickname);
	}

	@Test
	public void aWrongPasswordStaysWithTheServersReason() throws Exception {
		assertNull(logIn(AccountTestSession.PHONE, "654321"));
		assertFalse(activity.isFinishing());
		// The toast is the local failure text followed by the server's reason in square brackets.
		assertEquals(activity.getString(R.string.login_fail) + "[wrong phone number or password]",
				ShadowToast.getTextOfLatestToast());
		assertNull(UserSession.getInstance().userId);
	}

	@Test
	public void numberAndPasswordAreCheckedBeforeSending() throws Exception {
		// A five-digit number is flagged on its field and the password is not checked on that
		// click.
		field(R.id.et_number).setText("12345");
		field(R.id.et_password).setText(AccountTestSession.PASSWORD);
		activity.findViewById(R.id.btn_login).performClick();
		assertNotNull(field(R.id.et_number).getError());
		field(R.id.et_number).setText(AccountTestSession.PHONE);
		field(R.id.et_password).setText("abc");
		activity.findViewById(R.id.btn_login).performClick();
		assertNotNull(field(R.id.et_password).getError());
		// Waits up to one second for any toast; if none appears, no request was answered and the
		// user id stays null.
		long end = System.currentTimeMillis() + 1000;
		StandIn.await(() -> ShadowToast.getLatestToast() != null || System.currentTimeMillis() > end);
		assertNull(ShadowToast.getLatestToast());
		assertNull(UserSession.getInstance().userId);
	}

	@Test
	public void registerAndForgottenPasswordTakeTheTypedNumber() throws Exception {
		// Both links pass the typed number, not the stored one, as the "number" extra.
		field(R.id.et_number).setText("13911112222");
		activity.findViewById(R.id.tv_register).performClick();
		Intent register = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		assertEquals("13911112222", register.getStringExtra("number"));
		activity.findViewById(R.id.tv_forget_password).performClick();
		Intent reset = shadowOf(activity).getNextStartedActivity();
		assertEquals(ModifyPasswordActivity.class.getName(), reset.getComponent().getClassName());
		assertEquals("13911112222", reset.getStringExtra("number"));
	}
}
