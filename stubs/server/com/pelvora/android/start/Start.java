package com.pelvora.android.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command (README): runs the app's launcher screen under Robolectric, the
 * Android host here, against the stand-in server, and prints what the screen shows.
 */
public class Start {
	public static void main(final String[] args) {
		final Result result = JUnitCore.runClasses(StartScreen.class);
		for (final Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
