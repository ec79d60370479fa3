/*
 * Test base class that plays the Android host under Robolectric. One API server per test class is
 * started before the tests and its URL put into Config.apiUrl; before each test, apiUrl is set
 * back to it and Config.bundle is cleared. launch starts the launcher, and follow then settles the
 * app and builds each newly started activity, keeping controller on the newest. settle runs
 * started IntentServices and the main looper until things stay quiet. screen, screenText and
 * screenshot read what is visible, preferring a showing dialog.
 */
package com.meldenor.a.v5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.ViewAnimator;
import android.widget.TextView;

import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.viewer.R;
import com.meldenor.server.MeldenorApiServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowViewGroup;

/* The host's part that Android plays for the app under Robolectric: starts what the app starts and lets its background work finish. */
public class AppHost {

	/* Robolectric's ShadowViewAnimator keeps its own displayed index, which removeView does not move as ViewAnimator does
	 * (the lander's cleanUpFlipper would then show the previous page): the real ViewAnimator runs (robolectric.properties). */
	@Implements(ViewAnimator.class)
	public static class RealViewAnimator extends ShadowViewGroup {
	}

	/**
	 * Static, so every test in the class shares one server; stopServer runs after the last test.
	 */
	public static MeldenorApiServer server;
	public static ActivityController<? extends Activity> controller;

	@BeforeClass
	public static void startServer() throws IOException {
		server = MeldenorApiServer.start();
		Config.apiUrl = server.getUrl();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetApp() {
		// Tests point Config.apiUrl at an unreachable address; resetting it here keeps that from
		// leaking into the next test.
		Config.apiUrl = server.getUrl();
		Config.bundle = null;
	}

	public static Activity launch(Class<? extends Activity> launcher) {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start and resume, as a launch from the home
		// screen would.
		controller = Robolectric.buildActivity(launcher, main).setup();
		return follow(controller.get());
	}

	/* Runs the started services and background work, then opens the activities the app started, until none is left. */
	@SuppressWarnings("unchecked")
	public static Activity follow(Activity current) {
		Application app = RuntimeEnvironment.getApplication();
		while (true) {
			// Settling first lets activities started from posted work or services show up as the
			// next started activity.
			settle();
			Intent next = shadowOf(app).getNextStartedActivity();
			// Only the newest activity is returned; earlier ones stay created but are no longer
			// followed.
			if (next == null) return current;
			try {
				controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
				current = controller.get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static void settle() {
		Application app = RuntimeEnvironment.getApplication();
		// quiet counts rounds in a row with no started service and an idle main looper; eight such
		// rounds end the loop, so an idle app still waits about 1.2 s of real time.
		for (int quiet = 0; quiet < 8; ) {
			Intent service = shadowOf(app).getNextStartedService();
			if (service != null) {
				quiet = 0;
				try {
					// Each service runs synchronously through create, handleIntent and destroy,
					// and its work may start more services or post to the main looper.
					Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(service.getComponent().getClassName()), service).create().handleIntent().destroy();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
			}
			// Read before idleFor, so a round that had queued tasks counts as busy even if it
			// empties the queue.
			boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
			// Advancing the looper clock by 150 ms also runs delayed posts that come due, while
			// the sleep gives background threads real time to finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			quiet = idle ? quiet + 1 : 0;
			try {
				Thread.sleep(150);
			} catch (InterruptedException e) {
				// An interrupt ends settling at once, without the remaining quiet rounds.
				return;
			}
		}
	}

	/* Robolectric's TabHost keeps every tab's content visible: show only the current tab's, as Android does. */
	public static View screen(Activity activity) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
		TabHost tabHost = (TabHost) activity.findViewById(R.id.tabHost);
		if (tabHost != null) {
			ShadowTabHost tabs = shadowOf(tabHost);
			// The condition stops the loop at once when the current tag has no tab spec.
			for (int i = 0; tabs.getSpecByTag(tabHost.getCurrentTabTag()) != null && i < tabHost.getTabContentView().getChildCount(); i++) {
				View content = tabHost.getTabContentView().getChildAt(i);
				// Only the child whose id matches the current spec's content view id stays
				// visible.
				content.setVisibility(content.getId() == shadowOf(tabs.getSpecByTag(tabHost.getCurrentTabTag())).getContentViewId() ? View.VISIBLE : View.GONE);
			}
		}
		return activity.getWindow().getDecorView();
	}

	/* The texts shown: those of the showing dialog, else of the activity's window. */
	public static String screenText(Activity activity) {
		StringBuilder out = new StringBuilder();
		TabHost tabHost = (TabHost) activity.findViewById(R.id.tabHost);
		// The tab line comes first, e.g. "[tab Search]\n", then the texts of the visible window.
		if (tabHost != null) out.append("[tab ").append(tabHost.getCurrentTabTag()).append("]\n");
		collect(screen(activity), out);
		return out.toString();
	}

	private static void collect(View v, StringBuilder out) {
		// isShown also checks the ancestors, so a hidden subtree is skipped whole.
		if (!v.isShown()) return;
		// Each non-empty TextView adds one line, in depth-first order.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
		}
	}

	public static File screenshot(Activity activity, String name) throws IOException {
		View root = screen(activity);
		// Lays the root out again at its current size so draw paints the up-to-date view tree.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(root.getLeft(), root.getTop(), root.getRight(), root.getBottom());
		// Bitmap.createBitmap rejects a zero width or height, so an unlaid-out view still gives a
		// 1×1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Relative to the working directory; the "target" folder has to exist or the write throws.
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
