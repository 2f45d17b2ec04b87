/*
 * Drives the login gate by typing an ID and a password and clicking as a user would, against the
 * EventServer reset before each test. The OK button is enabled only once both fields have text.
 * The keep-login checkbox decides whether the login flag is stored, and Host.startIntro then shows
 * where a relaunch leads. A refused login leaves the gate open with nothing stored.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;

import com.calledor.wgc2022.atv.module.AtvAgree;
import com.calledor.wgc2022.atv.module.AtvAppMain;
import com.calledor.wgc2022.atv.user.AtvUserLoginGate;
import com.calledor.wgc2022.util.JSONUtil;
import com.calledor.wgc2022.util.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The login gate, typed and clicked as a user does. */
@RunWith(RobolectricTestRunner.class)
public class LoginGateTest {

	/**
	 * A fresh gate for each test, built after the server reset.
	 */
	private AtvUserLoginGate gate;

	@Before
	public void setUp() {
		Host.start();
		gate = Robolectric.buildActivity(AtvUserLoginGate.class).setup().get();
	}

	private void logIn(String id, String pw, boolean keep) {
		Button ok = gate.findViewById(R.id.btnok);
		((EditText) gate.findViewById(R.id.edtid)).setText(id);
		// With only the ID typed, OK stays disabled.
		assertFalse(ok.isEnabled());
		((EditText) gate.findViewById(R.id.edtpass)).setText(pw);
		assertTrue(ok.isEnabled());
		if (keep)
			gate.findViewById(R.id.ivcheckbox).performClick();
		ok.performClick();
	}

	@Test
	public void keptLoginReachesAgreementAndNextStartLogsIn() {
		// The kept login leads to the agreement screen and stores the user, number 2 at level 50,
		// with the login flag set.
		logIn("new@wgc.example", "new12345", true);
		assertEquals(AtvAgree.class.getName(), Host.waitForNext(gate).getComponent().getClassName());
		assertTrue(gate.isFinishing());
		SPUtil sp = SPUtil.getInstance();
		assertEquals("new@wgc.example", JSONUtil.getString(sp.getUserInfo(gate), "email"));
		assertEquals(2, sp.getUserNumber(gate));
		assertEquals(50, sp.getUserLevel(gate));
		assertTrue(sp.getIsLogin(gate));
		// On relaunch the stored flag takes the intro straight to the agreement screen.
		assertEquals(AtvAgree.class.getName(), Host.startIntro().getComponent().getClassName());
	}

	@Test
	public void unkeptLoginReachesMainAndNextStartShowsGate() {
		logIn("member@wgc.example", "member123", false);
		assertEquals(AtvAppMain.class.getName(), Host.waitForNext(gate).getComponent().getClassName());
		assertEquals(3, SPUtil.getInstance().getUserNumber(gate));
		// Without keep, the user number is still stored but the login flag is not, so the relaunch
		// goes back to the gate.
		assertFalse(SPUtil.getInstance().getIsLogin(gate));
		assertEquals(AtvUserLoginGate.class.getName(), Host.startIntro().getComponent().getClassName());
	}

	@Test
	public void refusedLoginStays() {
		logIn("member@wgc.example", "wrong", true);
		// The latest dialog is the login progress dialog; once it closes, the refusal has been
		// handled.
		Host.waitFor(() -> {
			Dialog progress = ShadowDialog.getLatestDialog();
			return progress != null && !progress.isShowing();
		});
		assertNull(shadowOf(gate).getNextStartedActivity());
		assertFalse(gate.isFinishing());
		// No user is stored, and the number stays at its default of 0.
		assertEquals(0, SPUtil.getInstance().getUserNumber(gate));
	}
}
