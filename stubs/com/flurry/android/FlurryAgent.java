/*
 * Stand-in for the Flurry analytics SDK (an analytics service, not rebuilt here): sends nothing.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onError(String errorId, String message, String errorClass) {
	}

	public static void logEvent(String eventId) {
	}
}
