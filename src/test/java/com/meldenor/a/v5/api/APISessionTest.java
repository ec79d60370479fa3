package com.meldenor.a.v5.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meldenor.a.v5.AppHost;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;

import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* A call that requires a session signs in first (a guest, then the saved credentials); searches through TP0006. */
@RunWith(RobolectricTestRunner.class)
public class APISessionTest extends AppHost {

	/* a search with no session yet, as after a new start (an empty cookie store like MyApp's) */
	private static APIResult search(String word) {
		// A new context with an empty cookie store on every call, so each search starts without a
		// session cookie and has to sign in by itself.
		HttpContext context = new BasicHttpContext();
		context.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
		return new TP0006(Config.apiUrl, word, context, RuntimeEnvironment.getApplication()).run();
	}

	@Test
	public void signsInAsAGuestThenWithTheSavedCredentials() {
		// No saved name or password and no Facebook user, so the first call has to sign up a
		// guest.
		Config.userName = Config.password = null;
		Config.facebookUser = false;
		APIResult found = search("solar system");
		assertTrue(found.isSuccess());
		assertEquals(1, found.getJson().get("topics").size());
		assertEquals("103", found.getJson().get("topics").get(0).get("id").getTextValue());
		// The name the guest sign-in left in Config; the later steps expect this same name back.
		String guest = Config.userName;
		assertTrue(guest.startsWith("guest"));
		assertTrue(Config.guestUser);
		assertNotNull(AppHost.server.getAnswers(guest));

		// the next start loads the saved guest and logs in with it: no new guest
		Config.userName = Config.password = null;
		// This restores the name and password saved by the guest sign-in, so the next call logs in
		// with them.
		Config.loadUserToSharedPrefs(RuntimeEnvironment.getApplication());
		APIResult none = search("zebra");
		assertTrue(none.isSuccess());
		assertEquals(0, none.getJson().get("topics").size());
		assertEquals(guest, Config.userName);

		// a saved password the server refuses leaves the call without a session
		Config.password = "wrong";
		APIResult refused = search("solar");
		assertFalse(refused.isSuccess());
		// The refusal comes back as a network error, not as a failed JSON reply.
		assertTrue(refused.isNetworkError());
		assertEquals(guest, Config.userName);

		// a reply that is no JSON is a failure with the generic message
		APIResult garbled = new APIResult("<html>", "r", 0);
		assertFalse(garbled.isSuccess());
		assertEquals("Error", garbled.getErrorMessage());
	}
}
