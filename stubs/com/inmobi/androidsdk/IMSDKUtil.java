/*
 * Stand-in for the InMobi SDK's IMSDKUtil (an ad-tracking service, not rebuilt here): tracks nothing.
 */
package com.inmobi.androidsdk;

import android.content.Context;

public class IMSDKUtil {

	public static void sendAppTrackerConversion(Context context, String appId) {
	}
}
