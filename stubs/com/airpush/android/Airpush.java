/*
 * Stand-in for the Airpush ad SDK (an ad service, not rebuilt here): pushes nothing.
 */
package com.airpush.android;

import android.content.Context;

public class Airpush {

	public Airpush(Context context, String appId, String apiKey, boolean test, boolean enablePushNotification, boolean enableIconAd) {
	}
}
