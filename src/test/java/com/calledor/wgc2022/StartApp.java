package com.calledor.wgc2022;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): launches AtvIntro as the launcher does, against the stand-in server,
 * waits until it hands over, and prints the screen it reached with its visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Host.start();
		// Opens the screen the intro handed over to and prints its visible texts to standard
		// output.
		Activity screen = Host.open(Host.startIntro());
		System.out.println("Reached " + screen.getClass().getSimpleName() + ":\n"
				+ Host.texts(screen.getWindow().getDecorView()));
	}
}
