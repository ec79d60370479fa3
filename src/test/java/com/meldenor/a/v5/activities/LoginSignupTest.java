/*
 * Drives the login screens under Robolectric. Each test launches Startup, switches its tab host to
 * the Config tab, then clicks through login, sign-up, terms or the Facebook button, and opens each
 * started screen with AppHost.follow. Login state lives in static fields of Config and
 * MeldenorV5Activity, so reset clears it before every test. The sign-up test runs as one chain:
 * its later refusal and login steps use the account that its first step created on AppHost.server.
 */
package com.meldenor.a.v5.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TabHost;

import com.meldenor.a.v5.AppHost;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.viewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/* The Config tab, then login, sign-up with the terms and the Facebook button, from the viewer's start against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginSignupTest extends AppHost {

	@Before
	public void reset() {
		// Config's login fields are static, so values left by an earlier test could otherwise
		// carry into this one.
		Config.userName = Config.password = Config.facebookToken = null;
		Config.facebookUser = false;
		// The static Facebook object and the checking and dialog flags on MeldenorV5Activity are
		// cleared for the same reason.
		MeldenorV5Activity.facebook = null;
		MeldenorV5Activity.checkingFacebook = MeldenorV5Activity.okDialogIsShowing = false;
	}

	/**
	 * Returns the activity that launch gives back; the tests keep it as the parent that later
	 * follow calls start from.
	 */
	private Activity configTab() {
		Activity lander = AppHost.launch(Startup.class);
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag("Config");
		return lander;
	}

	/**
	 * Fills the two EditTexts found by the given ids, clicks the button, then settles so the
	 * click's pending work has run before the caller asserts. Returning a lets a follow result be
	 * typed into in one expression.
	 */
	private Activity type(Activity a, int user, int password, String name, String pass, int button) {
		((EditText) a.findViewById(user)).setText(name);
		((EditText) a.findViewById(password)).setText(pass);
		a.findViewById(button).performClick();
		AppHost.settle();
		return a;
	}

	/**
	 * The Config tab's text is checked, then its contact button must start an ACTION_SEND intent
	 * whose recipient and subject come from string resources and whose body names the package.
	 */
	@Test
	public void configTabContactSendsTheSupportEmail() {
		Activity lander = configTab();
		assertTrue(AppHost.screenText(lander).contains("[tab Config]\nSettings\nLog in\nContact Meldenor\n"));
		lander.findViewById(R.id.tabConfigContactButton).performClick();
		// The click is only recorded; getNextStartedActivity returns that intent without opening
		// any mail app.
		Intent mail = shadowOf(lander).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(lander.getString(R.string.meldenorSupportEmail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(lander.getString(R.string.meldenorSupportSubject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Package name:com.meldenor.a.viewer"));
	}

	/**
	 * One user goes through sign-up, terms, a second sign-up with the same name, a wrong-password
	 * login and a right one, in that order.
	 */
	@Test
	public void signUpAgreeThenLoginAndRefusals() {
		Activity lander = configTab();
		lander.findViewById(R.id.tabConfigLoginButton).performClick();
		Activity login = AppHost.follow(lander);
		login.findViewById(R.id.btnGotoSignup).performClick();
		// Going to sign-up finishes the login screen, so following it yields the sign-up activity.
		assertTrue(login.isFinishing());
		Activity signup = AppHost.follow(login);
		// The nano clock keeps the name from clashing with one registered by an earlier test.
		String name = "ann" + System.nanoTime();
		type(signup, R.id.editSignupUsername, R.id.editSignupPassword, name, "pw1", R.id.btnSignup);
		assertTrue(signup.isFinishing());
		assertNotNull(((MyApp) signup.getApplication()).user);
		assertEquals(name, Config.userName);
		assertFalse(Config.guestUser);
		// A non-null record from AppHost.server shows that the new account reached the server.
		assertNotNull(AppHost.server.getAnswers(name));

		// The finished sign-up screen started the terms screen, whose WebView loads
		// terms_of_use.html from the assets.
		Activity terms = AppHost.follow(signup);
		assertEquals("file:///android_asset/terms_of_use.html", shadowOf((WebView) terms.findViewById(R.id.termsOfUseWebview)).getLastLoadedUrl());
		terms.findViewById(R.id.btnAgree).performClick();
		assertTrue(terms.isFinishing());
		Intent home = shadowOf(terms).getNextStartedActivity();
		assertEquals(LanderRibbonActivity.class.getName(), home.getComponent().getClassName());
		// Masking with FLAG_ACTIVITY_CLEAR_TOP checks only that flag, whatever other flags the
		// intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// the same name again is refused with the server's message, the sign-up screen stays
		lander.findViewById(R.id.tabConfigLoginButton).performClick();
		Activity again = AppHost.follow(lander);
		again.findViewById(R.id.btnGotoSignup).performClick();
		// type returns the second sign-up screen, so again now refers to it rather than to the
		// login screen that opened it.
		again = type(AppHost.follow(again), R.id.editSignupUsername, R.id.editSignupPassword, name, "other", R.id.btnSignup);
		assertEquals("The username " + name + " is already taken", ShadowToast.getTextOfLatestToast());
		assertFalse(again.isFinishing());
		// No activity was started, so the refusal left the user on this screen.
		assertNull(shadowOf(again).getNextStartedActivity());

		// a wrong password: the server's error in an OK dialog, the saved password cleared
		lander.findViewById(R.id.tabConfigLoginButton).performClick();
		login = type(AppHost.follow(lander), R.id.editUsername, R.id.editPassword, name, "bad", R.id.btnLogin);
		assertEquals("Wrong password\nOK\n", AppHost.screenText(login));
		// The login screen keeps its credentials in the "login" preferences file; mode 0 is
		// MODE_PRIVATE.
		SharedPreferences prefs = login.getSharedPreferences("login", 0);
		assertEquals(name, prefs.getString("username", null));
		assertNull(prefs.getString("password", null));
		assertFalse(login.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		((MyApp) login.getApplication()).user = null;
		type(login, R.id.editUsername, R.id.editPassword, name, "pw1", R.id.btnLogin);
		assertTrue(login.isFinishing());
		assertNotNull(((MyApp) login.getApplication()).user);
	}

	/**
	 * The Facebook button starts the connect screen, which fails. Its result is then handed back
	 * to login by hand, because Robolectric records results but does not deliver them.
	 */
	@Test
	public void facebookRefusalIsShownAndClosesTheScreens() {
		Activity lander = configTab();
		lander.findViewById(R.id.tabConfigLoginButton).performClick();
		Activity login = AppHost.follow(lander);
		login.findViewById(R.id.facebookNotButton).performClick();
		// Peeking leaves the intent queued so follow can still open it; the same intent lets
		// receiveResult find the request code later.
		Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
		assertEquals(2, shadowOf(login).peekNextStartedActivityForResult().requestCode);
		Activity fb = AppHost.follow(login);
		assertTrue(fb instanceof FacebookConnectActivity);
		assertEquals(fb.getString(R.string.unableToConnectByFacebook) + "\nOK\n", AppHost.screenText(fb));
		assertFalse(fb.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the OK click posted before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fb.isFinishing());
		Intent result = shadowOf(fb).getResultIntent();
		// A default of true makes a missing extra fail, so passing proves success was set to
		// false.
		assertFalse(result.getBooleanExtra("success", true));
		shadowOf(login).receiveResult(request, shadowOf(fb).getResultCode(), result);
		AppHost.settle();
		// Given the failed result, login finishes too and no user is signed in.
		assertTrue(login.isFinishing());
		assertNull(((MyApp) login.getApplication()).user);
	}
}
