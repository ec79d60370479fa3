/*
 * Runs Twitter's OAuth sign-in as two passes of connect, each on a priority background task. The
 * first pass fetches a request token for the custom callback URL. It then replaces the layout, on
 * the UI thread, with a WebView showing Twitter's sign-in page. When that page redirects to the
 * callback, the WebView client takes the oauth_verifier and calls connect again. That second pass
 * exchanges the verifier for an access token, stores the token and secret in twitterPrefs, hands
 * the Twitter instance to setTwitter and finishes. A TwitterException in either pass is logged and
 * shown in a dialog whose button closes the activity.
 */
package com.meldenor.a.v5.activities;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.meldenor.a.v5.pojo.GeneralTask;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.viewer.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class TwitterConnectActivity extends MeldenorV5Activity {

	/**
	 * Only URLs starting with this prefix are intercepted, so it has to match the callback sent
	 * when the request token is fetched.
	 */
	static final String callbackUrl = "meldenor-twitter://callback";
	Twitter connectTwitter;
	/**
	 * Null until the first pass succeeds, and connect picks its pass by whether this is null.
	 */
	RequestToken requestToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_connect_activity);
		connectTwitter = new TwitterFactory().getInstance();
		connectTwitter.setOAuthConsumer(getString(R.string.twitterConsumerKey), getString(R.string.twitterConsumerSecret));
		connect(null);
	}

	// First call gets a request token and shows Twitter's sign-in page; the second trades the verifier for the access token.
	private void connect(final String verifier) {
		submitPriority(new GeneralTask() {
			public Object run() {
				try {
					if (requestToken == null) {
						requestToken = connectTwitter.getOAuthRequestToken(callbackUrl);
						// showAuthorisation creates and attaches a WebView, so it is posted to the
						// UI thread instead of running on the task's thread.
						runOnUiThread(new Runnable() {
							public void run() {
								showAuthorisation();
							}
						});
					} else {
						AccessToken at = connectTwitter.getOAuthAccessToken(requestToken, verifier);
						// commit writes synchronously, which is fine here because this runs on the
						// background task.
						getSharedPreferences("twitterPrefs", MODE_PRIVATE).edit().putString("accessToken", at.getToken())
								.putString("accessTokenSecret", at.getTokenSecret()).commit();
						setTwitter(connectTwitter);
						finish();
					}
				} catch (TwitterException e) {
					MeldenorLog.Log("e", getLocalClassName(), "connect", TwitterConnectActivity.this, e);
					showOKDialog(getString(R.string.errorTweeting), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							okDialogIsShowing = false;
							dialog.dismiss();
							finish();
						}
					});
				}
				return null;
			}
		});
	}

	private void showAuthorisation() {
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load Twitter's own pages as usual.
				if (!url.startsWith(callbackUrl))
					return false;
				// If the redirect has no oauth_verifier parameter, null is passed on as the
				// verifier.
				connect(Uri.parse(url).getQueryParameter("oauth_verifier"));
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(requestToken.getAuthenticationURL());
	}
}
