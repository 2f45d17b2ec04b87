/*
 * Opens the main screen the way the intro and agreement screens do, for the staff user by default.
 * The tests check the start page URL and the splash, then the notice popup with its
 * don't-show-today choice. They also check that app: links in the web page open screens for
 * results with fixed request codes, clear notifications and send a logged-out user back to the
 * gate. Dialogs are followed through ShadowDialog's latest dialog, and timed closing is awaited
 * through Host.waitFor or by idling the main looper.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calledor.wgc2022.atv.event.AtvEventSettingMain;
import com.calledor.wgc2022.atv.module.AtvAppMain;
import com.calledor.wgc2022.atv.module.talk.AtvTalkList;
import com.calledor.wgc2022.atv.user.AtvUserLoginGate;
import com.calledor.wgc2022.atv.user.AtvUserProfile;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import eventserver.EventServer;

/** The main screen, as AtvIntro / AtvAgree open it for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class AppMainTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.logIn(1); // staff, level 30
	}

	private static AtvAppMain open() {
		Intent it = new Intent().putExtra("is_message", false).putExtra("is_scheme", false);
		return Robolectric.buildActivity(AtvAppMain.class, it).setup().get();
	}

	/** Waits for the next dialog after the given one; returns it once it has shown. */
	private static Dialog nextDialog(Dialog after) {
		// The condition skips the dialog already seen, so a splash that is still the latest is not
		// returned again; null is passed for the first dialog.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != after);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void splashThenNoticeUnlessDismissedToday() {
		AtvAppMain main = open();
		// The start page is loaded with the logged-in user's email and id as query values.
		assertEquals("https://app-server.example/web/gas/start_page?email=staff@wgc.example&user_id=1",
				shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
		Dialog splash = nextDialog(null);
		View photo = ((ViewPager) splash.findViewById(R.id.pager)).getChildAt(0);
		Host.waitFor(() -> photo.getTag() != null);
		// The splash tag can be any of the three event splash photos, so a pattern is matched
		// instead of one URL.
		assertTrue(((String) photo.getTag()).matches("https://files.example/uploads/event_splash_[123].png"));
		Host.waitFor(() -> !splash.isShowing()); // closes after 3 s
		Dialog notice = ShadowDialog.getLatestDialog();
		assertNotSame(splash, notice);
		assertTrue(notice.isShowing());
		View image = ((ViewPager) notice.findViewById(R.id.pager)).getChildAt(0);
		Host.waitFor(() -> "https://files.example/uploads/event_notice.png".equals(image.getTag()));
		notice.findViewById(R.id.ivcheck).performClick(); // don't show again today
		notice.findViewById(R.id.ivclose).performClick();

		// Reopening the screen on the same day shows only the splash: after it closes it is still
		// the latest dialog, so no notice followed.
		open();
		Dialog again = nextDialog(notice);
		Host.waitFor(() -> !again.isShowing());
		assertSame(again, ShadowDialog.getLatestDialog());
	}

	@Test
	public void eventWithoutSplashPhotosStillShowsTheNotice() {
		// Clearing all three splash photos still lets the splash open and close, with the notice
		// showing after it.
		for (int i = 1; i <= 3; i++)
			EventServer.set("events", 1, "photo_" + i, "");
		open();
		Dialog splash = nextDialog(null);
		Host.waitFor(() -> !splash.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pageCommandsOpenScreensAndClearBadge() {
		AtvAppMain main = open();
		WebView web = main.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		ShadowActivity s = shadowOf(main);

		// Each app: command is consumed (true) and starts its screen for a result, with request
		// codes 1 for settings, 3 for the feed and 2 for the profile.
		assertTrue(client.shouldOverrideUrlLoading(web, "app:open_user_settings"));
		ShadowActivity.IntentForResult settings = s.getNextStartedActivityForResult();
		assertEquals(AtvEventSettingMain.class.getName(), settings.intent.getComponent().getClassName());
		assertEquals(1, settings.requestCode);
		assertTrue(client.shouldOverrideUrlLoading(web, "app:open_live_feed"));
		ShadowActivity.IntentForResult feed = s.getNextStartedActivityForResult();
		assertEquals(AtvTalkList.class.getName(), feed.intent.getComponent().getClassName());
		assertEquals(3, feed.requestCode);
		assertTrue(client.shouldOverrideUrlLoading(web, "app:open_profile"));
		ShadowActivity.IntentForResult profile = s.getNextStartedActivityForResult();
		assertEquals(AtvUserProfile.class.getName(), profile.intent.getComponent().getClassName());
		assertEquals(2, profile.requestCode);

		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// A posted notification is cleared by the badge_count:0 command.
		nm.notify(7, new Notification());
		assertTrue(client.shouldOverrideUrlLoading(web, "app:badge_count:0"));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void memberGetsNoProfileAndLoggedOutPageGoesToGate() throws Exception {
		// Logging in as user 3 here replaces the staff login from setUp.
		Host.logIn(3); // level 51
		AtvAppMain main = open();
		WebView web = main.findViewById(R.id.webview);
		WebViewClient client = shadowOf(web).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(web, "app:open_profile"));
		// The profile command starts nothing for a member.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(web, "app:error_not_logged"));
		assertEquals(AtvUserLoginGate.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		Dialog splash = nextDialog(null);
		// Idling 4 s passes the splash's 3 s timer, and the splash stays the latest dialog because
		// the screen has finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertSame(splash, ShadowDialog.getLatestDialog()); // no notice popup over the finished screen
	}
}
