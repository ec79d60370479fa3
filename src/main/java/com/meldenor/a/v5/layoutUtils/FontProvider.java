/*
 * Returns the user's preferred text size from shared preferences under
 * "login"/"preferredTextSize". If the stored value equals Constants.errorInt, it returns
 * Constants.defaultTextSize. The web-view method returns the same value.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;

import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.SharedPreferenceManager;

public class FontProvider {

	public static synchronized int getUserSpecifiedFontSize(Context context) {

		// A new manager is created on each call; both methods synchronize on the class.
		SharedPreferenceManager sharedPreferenceManager = new SharedPreferenceManager(context);
		int userPref = sharedPreferenceManager.getSharedPreferencesInt("login", "preferredTextSize");
		// -2 means no stored preference
		if(userPref==Constants.errorInt)
			userPref = Constants.defaultTextSize;
		return userPref;

	}
	public static synchronized int getUserSpecifiedFontSizeForWebView(Context context) {
		return FontProvider.getUserSpecifiedFontSize(context);
	}


}
