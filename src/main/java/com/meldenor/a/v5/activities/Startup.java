/*
 * Launch screen: onCreate loads the user into shared preferences and then runs startApp. startApp
 * fills in missing display preferences, prunes stored pathways, then opens the lander screen and
 * finishes itself.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.viewer.R;

public class Startup extends MeldenorV5Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup);
		
		MeldenorLog.Log("i", getLocalClassName(), "logging in", this, "");
		
		Config.loadUserToSharedPrefs(getApplicationContext());
		
		startApp();
	}
	
	protected void startApp() {
		int explanationsPref = MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "explanationsPreference");
		// A stored 0 is treated as unset and replaced by the show-always default; any other value
		// is kept.
		if (explanationsPref == 0) {
			MyApp.sharedPreferenceManager.putSharedPreferencesInt("login", "explanationsPreference", Constants.explanationsShowAlways);
		}
		
		int size = MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "preferredTextSize");
		// A zero or negative stored size is replaced by the default text size.
		if (size <= 0) {
			MyApp.sharedPreferenceManager.putSharedPreferencesInt("login","preferredTextSize", Constants.defaultTextSize);
		}
		
		// clean up old pathways 
		
		Pathway.cleanupOldPathways(myapp().getHelper(), 12);

		Intent i = getLanderIntent();
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        // Closes any open progress dialog before this activity finishes.
        cancelProgressDialog();
        finish();
	}

	protected Intent getLanderIntent() {
		return new Intent(this, LanderRibbonActivity.class);
	}

}
