/*
 * Robolectric tests of RegisterActivity against the local BackEnd. requestCode types a number,
 * clicks for a code and waits for the toast that either outcome shows; fill types the rest of the
 * form and clicks register without waiting. The tests cover a full registration and login, a
 * number already registered, local form checks and a wrong code.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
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
 * Registering a new account: a code texted to the number, then the account; the new
 * account logs in.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	/**
	 * A number the back end does not yet know, so a code can be sent to it.
	 */
	private static final String NUMBER = "13911112222";
	private BackEnd backEnd;
	private RegisterActivity activity;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		activity = AccountTestSession.show(RegisterActivity.class, null);
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private void requestCode(String number) throws Exception {
		field(R.id.et_number).setText(number);
		// Cleared so a toast from earlier cannot end the wait.
		ShadowToast.reset();
		activity.findViewById(R.id.btn_get_verify_code).performClick();
		StandIn.await(() -> ShadowToast.getLatestToast() != null);
	}

	/**
	 * Does not wait after the click; each caller waits for what its case brings, or checks field
	 * errors at once.
	 */
	private void fill(String code, String nickname, String password, String confirm) {
		field(R.id.et_verify_code).setText(code);
		field(R.id.et_nickname).setText(nickname);
		field(R.id.et_password).setText(password);
		field(R.id.et_password2).setText(confirm);
		ShadowToast.reset();
		activity.findViewById(R.id.btn_register).performClick();
	}

	@Test
	public void registerWithTheTextedCodeThenLogIn() throws Exception {
		requestCode(NUMBER);
		assertEquals(activity.getString(R.string.get_code_success), ShadowToast.getTextOfLatestToast());
		// A sent code starts the countdown, which disables the button.
		assertFalse(((Button) activity.findViewById(R.id.btn_get_verify_code)).isEnabled());
		// The code the back end holds for this number is read back and entered, with matching
		// passwords.
		fill(backEnd.verifyCode(NUMBER, 0), "Mum", AccountTestSession.PASSWORD, AccountTestSession.PASSWORD);
		StandIn.await(activity::isFinishing);
		assertEquals(activity.getString(R.string.register_success), ShadowToast.getTextOfLatestToast());
		UserSession session = UserSession.getInstance();
		assertEquals(NUMBER, session.account);
		assertEquals(PasswordEncoder.encode(AccountTestSession.PASSWORD), session.password);

		// Logging in again loads the nickname from the server into the same session object.
		AccountTestSession.login(NUMBER);
		assertEquals("Mum", session.nickname);
	}

	@Test
	public void aRegisteredNumberGetsNoCode() throws Exception {
		requestCode(AccountTestSession.PHONE);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.get_code_fail)));
		// No code was sent, so the button stays enabled.
		assertTrue(((Button) activity.findViewById(R.id.btn_get_verify_code)).isEnabled());
	}

	@Test
	public void theFormIsCheckedBeforeSending() throws Exception {
		field(R.id.et_number).setText(NUMBER);
		// An empty nickname, mismatched passwords and an empty code each set an error on their own
		// field.
		fill("123456", "", "abc123", "abc123");
		assertNotNull(field(R.id.et_nickname).getError());
		fill("123456", "Mum", "abc123", "abc124");
		assertNotNull(field(R.id.et_password2).getError());
		fill("", "Mum", "abc123", "abc123");
		assertNotNull(field(R.id.et_verify_code).getError());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void aWrongCodeIsRefused() throws Exception {
		requestCode(NUMBER);
		String code = backEnd.verifyCode(NUMBER, 0);
		// Chosen to differ from the real code: "000001" if the real one is "000000".
		fill(code.equals("000000") ? "000001" : "000000", "Mum", "abc123", "abc123");
		StandIn.await(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.register_fail)));
		assertFalse(activity.isFinishing());
	}
}
