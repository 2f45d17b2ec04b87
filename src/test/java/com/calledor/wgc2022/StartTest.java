/*
 * Starts AtvIntro through Host.startIntro and checks which screen it hands over to. With nothing
 * saved it is the login gate; with saved credentials it is the agreement or main screen. When the
 * server's Android version is newer it shows the update popup, whose OK opens the store. Saved
 * credentials go into SPUtil before the start, and the intro's login writes the user number and
 * level back.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.calledor.wgc2022.atv.AtvIntro;
import com.calledor.wgc2022.atv.module.AtvAgree;
import com.calledor.wgc2022.atv.module.AtvAppMain;
import com.calledor.wgc2022.atv.user.AtvUserLoginGate;
import com.calledor.wgc2022.util.SPUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import eventserver.EventServer;

/** AtvIntro as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Host.start();
	}

	private static String start() {
		// Returns the class name of the screen the intro hands over to.
		return Host.startIntro().getComponent().getClassName();
	}

	@Test
	public void freshInstallReachesLoginGate() {
		assertEquals(AtvUserLoginGate.class.getName(), start());
	}

	@Test
	public void savedLoginReachesAgreementOrMain() {
		// A plain activity serves only as a Context for SPUtil.
		Activity a = Robolectric.setupActivity(Activity.class);
		SPUtil.getInstance().setUserID(a, "new@wgc.example");
		SPUtil.getInstance().setUserPW(a, "new12345");
		SPUtil.getInstance().setIsLogin(a, true);
		// A user who has not agreed yet lands on the agreement screen, and user number 2 is
		// stored.
		assertEquals(AtvAgree.class.getName(), start());
		assertEquals(2, SPUtil.getInstance().getUserNumber(a));

		SPUtil.getInstance().setUserID(a, "member@wgc.example");
		SPUtil.getInstance().setUserPW(a, "member123");
		// The login flag is still set, so only the credentials change; this member reaches main
		// with level 51.
		assertEquals(AtvAppMain.class.getName(), start());
		assertEquals(51, SPUtil.getInstance().getUserLevel(a));
	}

	@Test
	public void newerServerVersionShowsUpdatePopup() {
		EventServer.set("app", 1, "version_android", "9.0.0");
		// The intro is built directly so the test can handle its dialogs, since a newer server
		// version holds it on the update popup.
		Activity intro = Robolectric.buildActivity(AtvIntro.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The wait dismisses the mobile-data alert each time it shows, and ends when a dialog with
		// tvok is showing.
		Host.waitFor(() -> {
			AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
			if (a != null && a.isShowing())
				a.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // the mobile-data notice
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.tvok) != null;
		});
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(Host.texts(popup.getWindow().getDecorView()).contains("A new version"));
		popup.findViewById(R.id.tvok).performClick();
		// OK opens the store page for the app's package, and the intro finishes.
		Intent market = Host.waitForNext(intro);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.calledor.wgc2022"), market.getData());
		assertTrue(intro.isFinishing());
	}
}
