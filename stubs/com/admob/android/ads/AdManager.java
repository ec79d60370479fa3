/*
 * Stand-in for the AdMob SDK's AdManager (an ad service, not rebuilt here): keeps the publisher id.
 */
package com.admob.android.ads;

import android.content.Context;

public class AdManager {

	private static String publisherId;

	public static String getPublisherId(Context context) {
		return publisherId;
	}

	public static void setPublisherId(String id) {
		publisherId = id;
	}
}
