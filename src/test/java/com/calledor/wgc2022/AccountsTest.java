/*
 * Drives the visitor account screens under Robolectric against the EventServer fixture. Each test
 * builds activities, types into fields, clicks buttons and checks toasts, alerts, view visibility,
 * activity results and stored user data. Host.start runs before every test. Steps that follow a
 * server call are awaited with Host.waitFor on a condition. A result that one screen passes back
 * to the screen that opened it is handed over by hand with receiveResult.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calledor.wgc2022.atv.module.AtvAgree;
import com.calledor.wgc2022.atv.user.AtvUserJoin1;
import com.calledor.wgc2022.atv.user.AtvUserLogin;
import com.calledor.wgc2022.atv.user.AtvUserLoginGate;
import com.calledor.wgc2022.atv.user.AtvUserPWEdit;
import com.calledor.wgc2022.util.LangUtil;
import com.calledor.wgc2022.util.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eventserver.EventServer;

/** Visitor login, join, find ID, password mail, password change. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	@Before
	public void setUp() {
		Host.start();
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		// performClick alone does not check the enabled state, so the assert makes a test fail
		// wherever a user could not have tapped.
		assertTrue(a.findViewById(id).isEnabled());
		a.findViewById(id).performClick();
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void waitForToast(String text) {
		Host.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Resetting drops the matched toast, so a later wait for the same text cannot pass on this
		// old one.
		ShadowToast.reset();
	}

	/** The visitor screen as the gate opens it. */
	private static AtvUserLogin openLogin() {
		return Robolectric.buildActivity(AtvUserLogin.class).setup().get();
	}

	/** Logs in on the visitor screen and waits until it hands back RESULT_OK. */
	private static void logIn(AtvUserLogin login, String id, String pw) {
		type(login, R.id.edtid, id);
		type(login, R.id.edtpass, pw);
		click(login, R.id.btnok);
		Host.waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void visitorLogsInAndGateOpensAgreement() {
		AtvUserLoginGate gate = Robolectric.buildActivity(AtvUserLoginGate.class).setup().get();
		click(gate, R.id.btnvisitor);
		// The intent the gate started for a result is kept, so the same intent can be answered
		// through receiveResult later.
		Intent it = shadowOf(gate).getNextStartedActivityForResult().intent;
		AtvUserLogin login = Host.open(it);

		type(login, R.id.edtid, "new@wgc.example");
		type(login, R.id.edtpass, "wrong");
		click(login, R.id.btnok);
		// A wrong password only shows the error text and keeps the screen open.
		Host.waitFor(() -> shown(login, R.id.tverror));
		assertFalse(login.isFinishing());

		logIn(login, "new@wgc.example", "new12345");
		// After login, the stored user number is the fixture's record for this account.
		assertEquals(2, SPUtil.getInstance().getUserNumber(login));
		// Answering the gate's request with RESULT_OK makes the gate start the agreement screen
		// next.
		shadowOf(gate).receiveResult(it, Activity.RESULT_OK, null);
		assertEquals(AtvAgree.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void joinCreatesLogsInAndHandsBackThroughLogin() {
		AtvUserLogin login = openLogin();
		click(login, R.id.btnjoin);
		Intent it = shadowOf(login).getNextStartedActivityForResult().intent;
		AtvUserJoin1 join = Host.open(it);

		type(join, R.id.edtid, "mina@wgc.example");
		type(join, R.id.edtpass, "guest123");
		type(join, R.id.edtpasscheck, "guest123");
		type(join, R.id.edtname, "Mina");
		click(join, R.id.btnjoin);
		Host.waitFor(join::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
		// The new account is saved as record 6 with admin level 51, the level the main-screen
		// tests treat as a member.
		assertTrue(EventServer.get("users", 6).contains("\"admin_level\":51"));
		assertEquals(6, SPUtil.getInstance().getUserNumber(join));

		// When the login screen receives the join screen's OK, it finishes with RESULT_OK too,
		// passing the result on.
		shadowOf(login).receiveResult(it, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void joinRefusesMissingFieldsDifferentPasswordsAndTakenId() {
		AtvUserJoin1 join = Robolectric.buildActivity(AtvUserJoin1.class).setup().get();
		click(join, R.id.btnjoin);
		assertEquals("need input id", ShadowToast.getTextOfLatestToast());
		type(join, R.id.edtid, "member@wgc.example");
		click(join, R.id.btnjoin);
		assertEquals("need input password", ShadowToast.getTextOfLatestToast());

		type(join, R.id.edtpass, "abc123");
		type(join, R.id.edtpasscheck, "abc124");
		click(join, R.id.btnjoin);
		// The password mismatch is asserted without waiting, so it is caught before any server
		// call.
		assertTrue(shown(join, R.id.tvpasserror));

		type(join, R.id.edtpasscheck, "abc123");
		click(join, R.id.btnjoin);
		// A taken id shows its error only after the server answers, and the earlier password error
		// is cleared by then.
		Host.waitFor(() -> shown(join, R.id.tviderror));
		assertFalse(shown(join, R.id.tvpasserror));
		assertFalse(join.isFinishing());

		// a sign-up the server fails, then a sign-up whose login is refused: each says so
		type(join, R.id.edtid, "mina@wgc.example");
		EventServer.set("app", 1, "fail POST user", 500);
		click(join, R.id.btnjoin);
		waitForToast(LangUtil.getStringFromRes(join, R.string.alert_system));
		// The sign-up failure is switched back off, so that in the next try only the login step is
		// refused.
		EventServer.set("app", 1, "fail POST user", 0);
		EventServer.set("app", 1, "fail POST auth/login", 410);
		click(join, R.id.btnjoin);
		waitForToast("Please confirm your e-mail, then log in.");
		assertFalse(join.isFinishing());
	}

	@Test
	public void findIdSendsMailOrSaysNotRegistered() {
		AtvUserLogin login = openLogin();
		click(login, R.id.button1);
		Activity find = Host.open(shadowOf(login).getNextStartedActivity());
		// The send button stays disabled until an address has been entered.
		assertFalse(find.findViewById(R.id.btnok).isEnabled());

		type(find, R.id.edtemail1, "minjun");
		click(find, R.id.ivselect);
		// Picking the first entry of the domain chooser fills the second mail field.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("mail.example", ((TextView) find.findViewById(R.id.edtemail2)).getText().toString());
		click(find, R.id.btnok);
		waitForToast("We have forwarded the content to that email.");

		click(find, R.id.ivselect);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// Item 3 of the chooser leaves the button disabled until a domain is typed in.
		assertFalse(find.findViewById(R.id.btnok).isEnabled());
		type(find, R.id.edtemail2, "nowhere.example");
		click(find, R.id.btnok);
		waitForToast("Registered email does not exist.");
	}

	@Test
	public void passwordMailIsSentOrIdNotRegistered() {
		AtvUserLogin login = openLogin();
		click(login, R.id.button2);
		Activity find = Host.open(shadowOf(login).getNextStartedActivity());
		assertFalse(find.findViewById(R.id.btnok).isEnabled());

		type(find, R.id.edtemail, "member@wgc.example");
		click(find, R.id.btnok);
		waitForToast("We have forwarded the content to that email.");

		type(find, R.id.edtemail, "nobody@wgc.example");
		click(find, R.id.btnok);
		waitForToast("Registered ID does not exist.");
	}

	@Test
	public void passwordChangeChecksOldOneThenNewOneLogsIn() {
		logIn(openLogin(), "member@wgc.example", "member123");
		AtvUserPWEdit edit = Robolectric.buildActivity(AtvUserPWEdit.class).setup().get();
		String wrong = edit.getString(R.string.pw_wrong);

		type(edit, R.id.edtPW0, "member999");
		type(edit, R.id.edtPW1, "newpass1");
		type(edit, R.id.edtPW2, "newpass1");
		// With all three fields filled but the old password not yet checked, the button is still
		// disabled.
		assertFalse(edit.findViewById(R.id.btnEdit).isEnabled());
		edit.findViewById(R.id.edtPW0).requestFocus();
		// Moving focus away from the old-password field runs its check, which alerts pw_wrong and
		// empties that field.
		edit.findViewById(R.id.edtPW1).requestFocus();
		assertEquals(wrong, Host.alert());
		assertEquals("", ((TextView) edit.findViewById(R.id.edtPW0)).getText().toString());
		type(edit, R.id.edtPW2, "newpass2");
		edit.findViewById(R.id.edtPW2).requestFocus();
		// Leaving the confirmation field compares it with the new password and alerts on a
		// mismatch.
		edit.findViewById(R.id.edtPW1).requestFocus();
		assertEquals(edit.getString(R.string.alert_non_equals_pw), Host.alert());
		type(edit, R.id.edtPW1, "newpass1");
		type(edit, R.id.edtPW2, "newpass1");

		type(edit, R.id.edtPW0, "member123");
		click(edit, R.id.btnEdit);
		String ok = edit.getString(R.string.edit_ok1);
		Host.waitFor(() -> ok.equals(Host.alert()));
		// Confirming the success alert finishes the screen, and the new password is then stored
		// locally.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(edit::isFinishing);
		assertEquals("newpass1", SPUtil.getInstance().getUserPW(edit));

		// Logging in again with the new password shows the server took the change.
		logIn(openLogin(), "member@wgc.example", "newpass1");
	}
}
