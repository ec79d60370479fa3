/*
 * Abstract base for the API request classes. Subclasses supply run and requireSession and send
 * requests through get or either form of post, all of which end in execute. execute builds a new
 * HttpClient for every call but passes the shared HttpContext, so cookies set during signIn are
 * sent with later requests. Any non-2xx status, any body that is not a JSON object with a success
 * field, and any exception are logged and returned as an empty APIResult instead of being thrown.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.JsonNode;

/* Base of the Meldenor API calls: requests go to api_url through the shared HttpContext, whose cookie store
 * keeps the session; a call that requires a session signs in first when there is none (or on a 401). */
public abstract class API {

	/**
	 * Runtime simple name of the subclass, used as the log tag.
	 */
	protected String TAG = getClass().getSimpleName();
	/**
	 * Copied unchanged into each successful APIResult; the base class never assigns it.
	 */
	protected int what;
	protected Context context;
	protected HttpContext httpContext;
	/**
	 * Drawn once per instance, so every result from the same object carries the same requestId.
	 */
	protected String requestId = UUID.randomUUID().toString();
	private String apiUrl;

	public API(String api_url, HttpContext httpContext, Context context) {
		// Drops one trailing slash so that apiUrl + request does not double it; for example, a
		// base ending in /api/ becomes one ending in /api.
		this.apiUrl = api_url.endsWith("/") ? api_url.substring(0, api_url.length() - 1) : api_url;
		this.httpContext = httpContext;
		this.context = context;
	}

	protected abstract Boolean requireSession();

	public abstract APIResult run();

	/* retry: the request is already a retry after signing in, don't sign in again */
	protected APIResult get(String request, boolean retry) throws Exception {
		return execute(new HttpGet(apiUrl + request), retry);
	}

	protected APIResult post(String request, String json, boolean retry) throws Exception {
		HttpPost post = new HttpPost(apiUrl + request);
		post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
		return execute(post, retry);
	}

	/**
	 * The form-encoded post always passes retry as false, so it may sign in first and still retry
	 * once after a 401.
	 */
	protected APIResult post(String request, Hashtable<String, String> data) throws Exception {
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : data.entrySet()) {
			pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		HttpPost post = new HttpPost(apiUrl + request);
		// Keys and values are encoded as UTF-8, and pair order follows the Hashtable's iteration
		// order.
		post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		return execute(post, false);
	}

	/**
	 * Each request gets a new client that waits 20000 ms to connect and 30000 ms for data.
	 */
	protected HttpClient getHttpClient(Context context) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 30000);
		return new DefaultHttpClient(params);
	}

	private APIResult execute(HttpRequestBase request, boolean retry) {
		try {
			// Signs in before sending when a session is required and the cookie store is empty. If
			// the context has no cookie store, the resulting exception is caught below and yields
			// an empty result.
			if (!retry && requireSession()
					&& ((CookieStore) httpContext.getAttribute(HttpClientContext.COOKIE_STORE)).getCookies().isEmpty()) {
				signIn();
				// Marks the request as a retry, so a 401 right after a fresh sign-in does not
				// trigger a second sign-in.
				retry = true;
			}
			HttpResponse response = getHttpClient(context).execute(request, httpContext);
			int status = response.getStatusLine().getStatusCode();
			// Reading the entity fully consumes the response before any second request is made on
			// it.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status == 401 && !retry && requireSession()) {
				signIn();
				// reset lets the same request object be executed again.
				request.reset();
				return execute(request, true);
			}
			// status / 100 == 2 accepts 200 to 299; for example, 404 gives 4, so json stays null
			// and the reply is logged.
			JsonNode json = status / 100 == 2 ? JsonUtils.mapper().readValue(body, JsonNode.class) : null;
			// A 2xx reply still counts as a failure unless it is a JSON object that has a success
			// field.
			if (json == null || !json.isObject() || json.get("success") == null) {
				MeldenorLog.Log("e", TAG, request.getURI().toString(), context, "HTTP " + status + ": " + body);
				return new APIResult();
			}
			return new APIResult(json, requestId, what);
		} catch (Exception e) {
			MeldenorLog.Log("e", TAG, request.getURI().toString(), context, e);
			return new APIResult();
		}
	}

	/* saved Facebook token, else saved username and password, else a new guest account */
	private void signIn() {
		// Locking on API.class means only one sign-in runs at a time across all instances.
		synchronized (API.class) {
			// The login classes get the base URL with its trailing slash put back.
			String url = apiUrl + "/";
			if (Config.facebookUser && Config.facebookToken != null && Config.facebookToken.length() > 0) {
				new FacebookLogin(url, Config.facebookToken, httpContext, context).run();
			} else if (Config.userName != null && Config.password != null) {
				new Login(url, Config.userName, Config.password, httpContext, context).run();
			} else {
				// The guest name is "guest" followed by the first 12 hex digits of a random UUID,
				// 17 characters in all.
				String name = "guest" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
				// The password is a second random UUID, and the country comes from the default
				// locale.
				new Register(url, name, UUID.randomUUID().toString(), true, Locale.getDefault().getCountry(), httpContext, context).run();
			}
		}
	}
}
