/*
 * Launches either the viewer or the single-topic app, chosen by the "app" system property with
 * "viewer" as the default, and prints the resulting screen's text and a screenshot path. It then
 * pauses and resumes that screen's controller, as when the user leaves and comes back, settles,
 * and prints the same screen again.
 */
package com.meldenor.a.v5;

import android.app.Activity;

import com.meldenor.a.v5.activities.Startup;
import com.meldenor.a.v5.single.activities.MeldenorV5SingleStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/* The start of either program (-Dapp=viewer or -Dapp=single): the API stand-in, then the launcher as Android starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHost {

	@Test
	public void start() throws Exception {
		String app = System.getProperty("app", "viewer");
		Activity screen = AppHost.launch("single".equals(app) ? MeldenorV5SingleStartActivity.class : Startup.class);
		System.out.println("== " + app + ": " + screen.getClass().getSimpleName() + " ==");
		System.out.print(AppHost.screenText(screen));
		System.out.println("== screenshot: " + AppHost.screenshot(screen, "start-" + app).getAbsolutePath());
		// controller belongs to the last activity that follow built, which is the one held in
		// screen.
		AppHost.controller.pause().resume();
		AppHost.settle();
		System.out.println("== " + app + ", after the user leaves and comes back: " + screen.getClass().getSimpleName() + " ==");
		System.out.print(AppHost.screenText(screen));
		System.out.println("== screenshot: " + AppHost.screenshot(screen, "start-" + app + "-2").getAbsolutePath());
	}
}
