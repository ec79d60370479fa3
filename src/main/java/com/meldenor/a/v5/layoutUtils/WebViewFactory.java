/*
 * Builds a LinearLayout that holds a MeldenorWebView filled with HTML. The content is put into a
 * wrapper page from assets, its QIMAGE, QMOVIE and QAUDIO tags are rewritten into image and link
 * markup, and the page is loaded against a base URL on storage or in the bundled assets. The inner
 * client catches link taps: .mp4 links open VideoPlayerActivity, .mp3 links play through the
 * shared player field, and http(s) links go to an external viewer. getPopulatedWebview sets
 * callerContext, which the client, replaceTokens and getFontSize all read, so it has to run before
 * them.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.meldenor.a.v5.activities.VideoPlayerActivity;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.SharedPreferenceManager;
import com.meldenor.a.viewer.R;

import java.io.File;

public class WebViewFactory {

	/**
	 * The three token arrays are parallel, so index i of each belongs to one tag: 0 is image, 1 is
	 * movie, 2 is audio. For example "<QIMAGE>a.png</QIMAGE>" becomes a full-width img whose src
	 * is a.png.
	 */
	static String[] tokens = new String[] { "QIMAGE", "QMOVIE", "QAUDIO" };
	static String[] tokenReplaceStart = new String[] {
			"<img style=\" width:100%; display:block; \" src=\"",
			"<p><a href=\"", "<p><a href=\"" };
	static String[] tokenReplaceEnd = new String[] { "\">",
			"\" class=\"button\">Play Video</a></p> ",
			"\" class=\"button\">Play Audio</a></p> " };
	static String TAG = "WebViewFactory";
	Context callerContext;
	protected MediaPlayer player;
	SharedPreferenceManager prefManager;
	static Class<VideoPlayerActivity> videoPlayerClass = VideoPlayerActivity.class;

	public LinearLayout getPopulatedWebview(String data, LayoutInflater inflater,
			Context context, String baseDir) {
		callerContext = context;
		if (prefManager == null)
			prefManager = new SharedPreferenceManager(callerContext);

		String htmlWrapper = AssetsUtils.getStringFromAssets(context.getString(R.string.webViewHtmlWrapperAssetName), context);
		String defaultButtonStyle = AssetsUtils.getStringFromAssets("defaultButtonStyle.html", context);
		// The static array is cloned so that appending the button style does not make the shared
		// array grow on every call.
		String[] tokenReplaceEnd = WebViewFactory.tokenReplaceEnd.clone();
		// Only the movie and audio closings get the button style, because only they render as
		// buttons; the image closing stays as it is.
		tokenReplaceEnd[2] += defaultButtonStyle;
		tokenReplaceEnd[1] += defaultButtonStyle;
		
		LinearLayout result = (LinearLayout) inflater
				.inflate(R.layout.template_webview, null);

		if (data != null) {
			// The wrapper marks the content slot with "%@". When data is null, the placeholder
			// stays in the page and the call is only logged.
			htmlWrapper = htmlWrapper.replace("%@", data);
		} else {
			MeldenorLog.Log("i", TAG, "getPopulatedWebview", callerContext,
					"data = null");
		}
		String webViewData = replaceTokens(htmlWrapper, tokenReplaceEnd);
		
		/**
		 * If the base dir does not exist in /sdcard then assume we are using the embedded content from assets. 
		 */
		String webViewBaseUrl;
		// If this directory exists, relative links in the content resolve under the storage base
		// URL; otherwise they resolve inside the bundled assets.
		String filePath = Config.fileStorageFullPath + baseDir;
		File baseDirFile = new File(filePath);
		if (baseDirFile.exists()) {
			if (filePath.startsWith("/")) {
				filePath.substring(1);
			}
			webViewBaseUrl = context.getString(R.string.baseUrl)
					+ context.getString(R.string.SDCardFilePath) + baseDir;					
		}
		else {
			webViewBaseUrl = "file:///android_asset/" + baseDir;
		}
		
		if (webViewBaseUrl.endsWith("/") == false) {
			webViewBaseUrl += "/";
		}
				
		// Any failure while setting up the view is logged, and the layout is still returned.
		try {
			MeldenorWebView myWebView = (MeldenorWebView) result
					.findViewById(R.id.templateWebView);
			WebViewClient webViewClient = new myWebViewClient();
			myWebView.setWebViewClient(webViewClient);
			((myWebViewClient) webViewClient).setContext(callerContext);
			myWebView.getSettings().setAllowFileAccess(true);
			myWebView.getSettings().setJavaScriptEnabled(true);
			myWebView.getSettings().setDefaultFontSize(getFontSize());
			myWebView.loadDataWithBaseURL(webViewBaseUrl, webViewData,
					"text/html", "utf-8", "");
		} catch (Exception e) {
			MeldenorLog.Log("e", TAG, "getPopulatedWebview", context, e);
		}

		return result;
	}

	/**
	 * Decides what happens to each URL the page tries to open, instead of letting the WebView load
	 * it.
	 */
	final class myWebViewClient extends WebViewClient {
		private Context _context;

		public void setContext(Context c) {
			_context = c;
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
				String url) {
			// Returning true tells the WebView not to load the URL itself; only the fall-through
			// branch defers to the default.
			boolean ret = true;
			if (url.endsWith(".mp4")) {
				Intent intent = new Intent(callerContext, videoPlayerClass);
				intent.putExtra("path", url);
				view.getContext().startActivity(intent);
			} else if (url.endsWith(".mp3")) {
				// Releasing the previous player first means only one clip plays at a time and the
				// old instance is not leaked.
				stopPlaying();
				// MediaPlayer.create returns null when it cannot prepare the source; the resulting
				// NullPointerException on start is caught and logged.
				player = MediaPlayer.create(callerContext, Uri.parse(url));
				try {
					player.start();
				} catch (Exception e) {
					MeldenorLog.Log("e", TAG, "myWebViewClient", callerContext,
							e);
				}
			} else {

				if (url.startsWith("http://") || url.startsWith("https://")) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					_context.startActivity(i);
				}

				else {
					ret = super.shouldOverrideUrlLoading(view, url);
				}
			}

			return ret;
		}

		/**
		 * Stops playback if it is running, releases the player and clears the field; it does
		 * nothing when no player exists.
		 */
		public void stopPlaying() {
			if (player != null) {
				if (player.isPlaying())
					player.stop();
				player.release();
				player = null;
			}
		}
	}

	/**
	 * replaceAll reads its replacement text as a pattern, so a "$" or backslash in the appended
	 * style would throw. In that case the string is returned with only the replacements made so
	 * far.
	 */
	private String replaceTokens(String data, String[] tokenReplaceEnd) {
		try {
			for (int i = 0; i < tokens.length; i++) {
				data = data.replaceAll("<" + tokens[i] + ">",
						tokenReplaceStart[i]);
				data = data.replaceAll("</" + tokens[i] + ">",
						tokenReplaceEnd[i]);
			}
		} catch (Exception e) {
			MeldenorLog.Log("e", TAG, "replaceTokens", callerContext, e);
		}

		return data;

	}

	/**
	 * The size comes from the user's setting, read through callerContext, so getPopulatedWebview
	 * must have set that context first.
	 */
	private int getFontSize() {
		return FontProvider.getUserSpecifiedFontSizeForWebView(callerContext);
	}

}
