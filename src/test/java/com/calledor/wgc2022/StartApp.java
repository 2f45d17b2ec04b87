package com.calledor.wgc2022;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;

import com.calledor.wgc2022.atv.AtvIntro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): launches AtvIntro as the launcher does, against the stand-in server,
 * waits until it hands over, and prints the screen it reached with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Host.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity intro = Robolectric.buildActivity(AtvIntro.class, launch).setup().get();

		Intent[] next = new Intent[1];
		Host.waitFor(() -> {
			// 모바일 데이터만 있을 때의 와이파이 안내는 사용자처럼 확인을 누른다
			Dialog d = ShadowDialog.getLatestDialog();
			if (d != null && d.isShowing() && d.findViewById(android.R.id.button2) != null)
				((Button) d.findViewById(android.R.id.button2)).performClick();
			return (next[0] = shadowOf(intro).getNextStartedActivity()) != null;
		});
		Activity screen = Host.open(next[0]);
		System.out.println("Reached " + screen.getClass().getSimpleName() + ":\n"
				+ Host.texts(screen.getWindow().getDecorView()));
	}
}
