/*
 * This start activity runs the inherited Startup setup, then starts the Airpush SDK with the
 * application context. It overrides getLanderIntent so that it returns an intent for
 * SingleLanderActivity.
 */
package com.meldenor.a.v5.single.activities;

import android.content.Intent;
import android.os.Bundle;

import com.airpush.android.Airpush;
import com.meldenor.a.v5.activities.Startup;

public class MeldenorV5SingleStartActivity extends Startup {
   @Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       //initialize the airpush SDK 
		new Airpush(getApplicationContext(),"YOUR_AIRPUSH_APP_ID","YOUR_AIRPUSH_API_KEY",false,true,true);
	}
	
	@Override
	protected Intent getLanderIntent(){
		// A new intent is built on each call.
		return new Intent(this, SingleLanderActivity.class);
	}
}
