package com.calledor.wgc2022;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calledor.wgc2022.atv.AtvIntro;
import com.calledor.wgc2022.util.SPUtil;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.apache.commons.httpclient.Cookie;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import eventserver.EventServer;
import eventserver.ExampleHosts;

/** Shared by every test and StartApp: the stand-in server, a login, the intro, waiting for answers, screens, rows, alerts. */
public final class Host {

	/**
	 * Only static helpers; never instantiated.
	 */
	private Host() {
	}

	/** Starts the stand-in server with its seed and routes the app's *.example hosts to it. */
	public static void start() {
		ExampleHosts.install();
		EventServer.reset();
	}

	/**
	 * Runs the main looper and moves its clock 50 ms a step (so the app's timers fire meanwhile) until the
	 * condition holds; gives up after 15 s of wall-clock time.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline uses wall-clock time because idleFor moves only the looper's clock, and
		// network answers arrive on real threads.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// A 50 ms step lets delayed posts, such as a 10 s refresh, fire after 200 steps.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				// Gives background threads real time to answer between steps.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits for the next Intent started by any context (Robolectric keeps one shared queue) and returns it. */
	public static Intent waitForNext(Activity activity) {
		// The lambda cannot assign a local, so the array carries the value out.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Runs the action, then waits until it has shown a progress dialog and every progress dialog shown
	 * since has closed (the answers, and the requests they chain, were handled).
	 */
	public static <T> T settle(Supplier<T> action) {
		// Only dialogs shown from here on count; the condition turns true once at least one
		// progress dialog has appeared and all of them have closed, so it cannot pass before the
		// request starts.
		int before = ShadowDialog.getShownDialogs().size();
		T result = action.get();
		waitFor(() -> {
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			boolean any = false;
			for (Dialog d : shown.subList(before, shown.size()))
				if (d instanceof ProgressDialog) {
					if (d.isShowing())
						return false;
					any = true;
				}
			return any;
		});
		return result;
	}

	/** Launches AtvIntro as the launcher does, answers the mobile-data notice with OK and returns the next started Intent. */
	public static Intent startIntro() {
		// The launcher Intent makes the intro take its normal start path.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity intro = Robolectric.buildActivity(AtvIntro.class, launch).setup().get();
		Intent[] next = new Intent[1];
		waitFor(() -> {
			AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
			if (a != null && a.isShowing())
				a.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // android.R.id.button2
			return (next[0] = shadowOf(intro).getNextStartedActivity()) != null;
		});
		assertTrue(intro.isFinishing());
		return next[0];
	}

	/** Stores what the app stores after a login, for the seeded user with this id, with a live session. */
	public static void logIn(int id) throws JSONException {
		Context c = RuntimeEnvironment.getApplication();
		JSONObject u = new JSONObject(EventServer.get("users", id));
		SPUtil sp = SPUtil.getInstance();
		// The cookie holds a session the server has just issued for that email, so requests count
		// as logged in.
		sp.setCookie(c, new Cookie[] { new Cookie("api.example", EventServer.COOKIE, EventServer.login(u.getString("email")), "/", null, false) });
		sp.setIsLogin(c, true);
		sp.setUserInfo(c, u);
		sp.setUserID(c, u.getString("email"));
		sp.setUserNumber(c, id);
		sp.setUserLevel(c, u.getInt("admin_level"));
	}

	/** Binds row i as the list draws it and taps it (or its view id). */
	public static void tap(ListView list, int i, int id) {
		// A null convertView makes the adapter bind a fresh row, so the listeners set in getView
		// are the ones tapped.
		View row = list.getAdapter().getView(i, null, list);
		(id == 0 ? row : row.findViewById(id)).performClick();
	}

	/** The message of the latest alert while it shows, else "". */
	public static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Also "" once the alert has been dismissed.
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	/** Creates, starts and resumes the screen that the Intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		assertNotNull(intent.getComponent());
		try {
			// The unchecked cast fails with ClassCastException at the caller's assignment if the
			// type does not match.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The visible texts of a view tree, one a line. */
	public static String texts(View view) {
		// Invisible and gone subtrees add nothing, so a hidden count leaves no line.
		if (view.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}
}
