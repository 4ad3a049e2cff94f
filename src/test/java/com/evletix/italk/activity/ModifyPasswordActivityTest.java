/*
 * Robolectric tests of ModifyPasswordActivity against the local BackEnd started by
 * AccountTestSession, opened with the account's number in the "number" extra. requestCode clicks
 * the code button and reads the sent code back from BackEnd, and submit fills the form and waits
 * for a result. The tests cover a good reset, a wrong code, local form checks and an unknown
 * number.
 */
package com.evletix.italk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.BackEnd;
import standin.StandIn;

/**
 * Resetting a forgotten password: LoginActivity hands the typed number on to this screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ModifyPasswordActivityTest {
	/**
	 * The number AccountTestSession registers, so the back end already knows it.
	 */
	private static final String PHONE = AccountTestSession.PHONE;
	private BackEnd backEnd;
	private ModifyPasswordActivity activity;

	@Before
	public void setUp() throws Exception {
		backEnd = AccountTestSession.start();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ModifyPasswordActivity.class).putExtra("number", PHONE);
		activity = AccountTestSession.show(ModifyPasswordActivity.class, intent);
	}

	@After
	public void tearDown() {
		AccountTestSession.stop(backEnd);
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	/** Asks for a code and waits for the countdown that a sent code starts; the code from the log. */
	private String requestCode() throws Exception {
		Button getCode = (Button) activity.findViewById(R.id.btn_get_verify_code);
		getCode.performClick();
		// The button is disabled once a code was sent and the countdown began, so this waits for
		// the send to finish before the code is read.
		StandIn.await(() -> !getCode.isEnabled());
		return backEnd.verifyCode(PHONE, 1);
	}

	private void submit(String code, String password, String confirm) throws Exception {
		field(R.id.et_verify_code).setText(code);
		field(R.id.et_password).setText(password);
		field(R.id.et_password2).setText(confirm);
		// Cleared so a toast left over from requestCode cannot satisfy the wait below.
		ShadowToast.reset();
		activity.findViewById(R.id.btn_modify_password).performClick();
		// Waits for either outcome: success finishes the screen, a refusal shows a toast.
		StandIn.await(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null);
	}

	@Test
	public void resetWithTheTextedCodeThenLogInWithTheNewPassword() throws Exception {
		assertEquals(PHONE, field(R.id.et_number).getText().toString());
		submit(requestCode(), "newpass1", "newpass1");
		assertTrue(activity.isFinishing());
		// The session keeps the new password in PasswordEncoder's encoded form, not as typed.
		assertEquals(PasswordEncoder.encode("newpass1"), UserSession.getInstance().password);
		assertEquals(activity.getString(R.string.reset_psd), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aWrongCodeIsRefusedByTheServer() throws Exception {
		String code = requestCode();
		// Picks a six-digit code sure to differ from the real one: if the real one is "000000",
		// "000001" is sent instead.
		submit(code.equals("000000") ? "000001" : "000000", "newpass1", "newpass1");
		assertFalse(activity.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.modify_password_fail)));
	}

	@Test
	public void passwordRulesAreCheckedBeforeSending() throws Exception {
		submit("123456", "abc 12", "abc 12");
		assertNotNull(field(R.id.et_password).getError());
		// Cleared so the next check shows that the second submission alone sets no error on this
		// field.
		field(R.id.et_password).setError(null);
		submit("123456", "newpass1", "newpass2");
		assertNull(field(R.id.et_password).getError());
		// The password itself passes, but the two entries differ, so the error lands on the
		// confirmation field.
		assertNotNull(field(R.id.et_password2).getError());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void noCodeForAnUnknownNumber() throws Exception {
		field(R.id.et_number).setText("13700000000");
		activity.findViewById(R.id.btn_get_verify_code).performClick();
		StandIn.await(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.get_code_fail)));
		// No code was sent, so no countdown has disabled the button.
		assertTrue(activity.findViewById(R.id.btn_get_verify_code).isEnabled());
	}
}
