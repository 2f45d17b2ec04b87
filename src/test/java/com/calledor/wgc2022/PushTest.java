/*
 * Checks the push paths from start to finish. These are the FCM token, its storage and its upload
 * as device_key at login, and FCM data messages that become a notification and a badge broadcast.
 * They also include C2DM registration and message broadcasts, the AtvC2DM popup's branches, and
 * the schedule alarm set at login and cancelled at logout. Services are built directly with
 * Robolectric and driven through onNewToken or startCommand. A broadcast is followed by running
 * the service it started, because Robolectric only records started services. Login goes through
 * the intro with saved credentials, which is the path that sends the token and sets alarms.
 */
package com.calledor.wgc2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.calledor.wgc2022.atv.AtvIntro;
import com.calledor.wgc2022.atv.event.AtvEventSettingMain;
import com.calledor.wgc2022.atv.message.AtvMessageTalk;
import com.calledor.wgc2022.atv.module.talk.AtvTalkDetail;
import com.calledor.wgc2022.gcm.AtvC2DM;
import com.calledor.wgc2022.gcm.C2DMIntentService;
import com.calledor.wgc2022.gcm.FCMMessagingService;
import com.calledor.wgc2022.util.DBHelper;
import com.calledor.wgc2022.util.SPUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import eventserver.EventServer;

/** Push token, FCM and C2DM messages, and the schedule alarms. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SPUtil sp = SPUtil.getInstance();

	@Before
	public void setUp() {
		Host.start();
	}

	/** The intro stores the FCM token and its auto-login sends it as device_key; onNewToken replaces it. */
	@Test
	public void tokenStoredAndSentAtLogin() throws Exception {
		// Before any login the new token is only stored locally.
		Robolectric.setupService(FCMMessagingService.class).onNewToken("token-1"); // fresh install, not logged in
		assertEquals("token-1", sp.getRegistPushFCMKey(app));
		loginThroughIntro();
		// Logging in through the intro replaces the stored token with Firebase's current one and
		// sends it as user 3's device_key.
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		assertEquals(token, sp.getRegistPushFCMKey(app));
		assertEquals(token, new JSONObject(EventServer.get("users", 3)).getString("device_key"));

		Robolectric.setupService(FCMMessagingService.class).onNewToken("token-2");
		assertEquals("token-2", sp.getRegistPushFCMKey(app));
	}

	/** A data message posts its notification on channel wgc2022, opening the intro, and the badge. */
	@Test
	public void fcmMessagePostsNotification() {
		// The extras form a data message; the badge arrives as the string 3 and is broadcast as
		// the int 3.
		Intent push = new Intent().putExtra("message", "Hall B opens").putExtra("badge", "3");
		Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);

		Notification n = notifications().get(0);
		assertEquals("wgc2022", n.getChannelId());
		assertEquals("Hall B opens", shadowOf(n).getContentText());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(AtvIntro.class.getName(), open.getComponent().getClassName());
		// The notification opens the intro with is_message set, so the intro knows it was started
		// from a push.
		assertTrue(open.getBooleanExtra("is_message", false));
		Intent badge = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(3, badge.getIntExtra("badge_count", 0));
	}

	/** The registration id is stored; a message's notification opens AtvC2DM, whose OK opens the talk. */
	@Test
	public void c2dmRegistrationAndMessage() {
		// The login flag is needed because AtvC2DM finishes at once when logged out, as the
		// branches test shows.
		sp.setIsLogin(app, true);
		deliverC2DM(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		// Registration is handled in the service, so the test waits for the stored id.
		Host.waitFor(() -> "reg-1".equals(sp.getRegistPushKey(app)));

		deliverC2DM(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New reply")
				.putExtra("photo_1", "/uploads/feed_1.png").putExtra("push_type_id", "1").putExtra("document_id", "7"));
		Host.waitFor(() -> !notifications().isEmpty());
		Activity popup = Host.open(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("New reply", ((TextView) d.findViewById(R.id.tvMessage)).getText().toString());
		Host.waitFor(() -> ((ImageView) d.findViewById(R.id.ivImage)).getDrawable() != null);

		d.findViewById(R.id.btnOk).performClick();
		Intent next = shadowOf(popup).getNextStartedActivity();
		assertEquals(AtvTalkDetail.class.getName(), next.getComponent().getClassName());
		assertEquals("7", next.getStringExtra("document_id"));
	}

	/** AtvC2DM: OK by push type (3 message), the intro when it is the task's base; close; no login. */
	@Test
	public void c2dmPopupBranches() {
		sp.setIsLogin(app, true);
		// Push type 3 opens the message talk with the sender's user id.
		assertEquals(AtvMessageTalk.class.getName(), okOpens(new Intent().putExtra("push_type_id", "3").putExtra("from_user_id", "1")));

		Activity closed = popup(new Intent().putExtra("message", "m"));
		ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
		assertTrue(closed.isFinishing());

		// When AtvC2DM is the base of the only running task, OK opens the intro instead of the
		// target screen.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = task.topActivity = new ComponentName(app, AtvC2DM.class);
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
		assertEquals(AtvIntro.class.getName(), okOpens(new Intent().putExtra("push_type_id", "1")));

		sp.setIsLogin(app, false);
		// Logged out, the popup finishes without showing anything.
		assertTrue(popup(new Intent().putExtra("message", "m")).isFinishing());
	}

	/** A saved schedule with an alarm gets a one-shot alarm at its start less the alarm; it shows the message; logout cancels it. */
	@Test
	public void scheduleAlarmSetShownAndCancelled() throws Exception {
		Calendar day = Calendar.getInstance();
		// The schedule is dated a year ahead so its alarm time is in the future when login sets
		// it.
		day.add(Calendar.YEAR, 1);
		DBHelper db = new DBHelper(app);
		db.addScheduleForDetail(1, new JSONObject().put("id", 5).put("name", "Keynote").put("location", "Hall A")
				.put("date", String.format(Locale.US, "%tF", day)).put("begin_at", "9:30").put("end_at", "10:30"));
		db.updateSchedule_isMySchedule(5, 1);
		// A 30-minute alarm is written straight into the table before login reads it.
		db.getWritableDatabase().execSQL("update tblSchedule set alarm_time = ? where id = ?", new Object[] { 30, 5 });
		db.close();
		loginThroughIntro();

		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		ShadowAlarmManager.ScheduledAlarm alarm = scheduleAlarm(alarms);
		assertEquals(0, alarm.interval);
		Calendar at = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 9, 0);
		// Start 9:30 minus 30 minutes gives 9:00 on that day. The comparison is in whole seconds
		// to ignore milliseconds.
		assertEquals(at.getTimeInMillis() / 1000, alarm.triggerAtTime / 1000);

		alarms.fireAlarm(alarm);
		Intent[] shown = new Intent[1];
		// A one-element array lets the lambda hand the started intent out.
		Host.waitFor(() -> (shown[0] = shadowOf(app).getNextStartedActivity()) != null);
		Host.open(shown[0]);
		// The alert shows the schedule's name, place and start time.
		assertEquals("알림:Keynote이 Hall A에서 09:30에 시작합니다.", Host.alert());

		Activity setting = Host.open(new Intent(app, AtvEventSettingMain.class));
		setting.findViewById(R.id.lllogout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tvok).performClick();
		Host.waitFor(setting::isFinishing);
		// After logout no RTC_WAKEUP alarm remains.
		assertNull(scheduleAlarm(alarms));
	}

	/**
	 * Saves user 3's credentials with the login flag set, then starts the intro, which logs in
	 * with them.
	 */
	private void loginThroughIntro() {
		sp.setIsLogin(app, true);
		sp.setUserID(app, "member@wgc.example");
		sp.setUserPW(app, "member123");
		Host.startIntro();
	}

	/**
	 * Returns the first RTC_WAKEUP alarm or null, ignoring alarms of other types.
	 */
	private ShadowAlarmManager.ScheduledAlarm scheduleAlarm(ShadowAlarmManager alarms) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (a.type == AlarmManager.RTC_WAKEUP)
				return a;
		return null;
	}

	private List<Notification> notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** Delivers a C2DM broadcast as the host does, then runs the service it starts. */
	private void deliverC2DM(Intent intent) {
		// The ordered broadcast reaches the C2DM receiver, which starts the service. The service
		// is then run by hand.
		app.sendOrderedBroadcast(intent, null);
		Intent[] started = new Intent[1];
		Host.waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
		Robolectric.buildIntentService(C2DMIntentService.class, started[0]).create().startCommand(0, 1);
	}

	private Activity popup(Intent extras) {
		// setClass keeps the given extras and points the intent at the popup.
		return Host.open(extras.setClass(app, AtvC2DM.class));
	}

	private String okOpens(Intent extras) {
		Activity popup = popup(extras);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		// Returns the class of the screen started by the popup's OK button.
		return shadowOf(popup).getNextStartedActivity().getComponent().getClassName();
	}
}
