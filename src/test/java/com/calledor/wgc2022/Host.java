package com.calledor.wgc2022;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import eventserver.EventServer;
import eventserver.ExampleHosts;

/** Shared by every test and StartApp: the stand-in server, waiting for its answers, the next screen. */
public final class Host {

	private Host() {
	}

	/** Starts the stand-in server with its seed and routes the app's *.example hosts to it. */
	public static void start() {
		ExampleHosts.install();
		EventServer.reset();
	}

	/** Runs the main looper (and its clock, by steps of 50 ms) until the condition holds, 15 s at most. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the screen starts another one, and returns that Intent. */
	public static Intent waitForNext(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Creates, starts and resumes the screen that the Intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		assertNotNull(intent.getComponent());
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The visible texts of a view tree, one a line. */
	public static String texts(View view) {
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
