/*
 * On any broadcast it receives, without inspecting the intent, this starts the Airpush SDK with
 * the receiver's context, but only when the device's API level is above 3.
 */
package com.meldenor.a.v5.single;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.airpush.android.Airpush;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Build.VERSION.SDK is a string, so it is parsed here; level 3 itself is skipped.
		if(Integer.parseInt(Build.VERSION.SDK) > 3)
		{
		    // The SDK version is later than 1.5
			 new Airpush(context, "YOUR_AIRPUSH_APP_ID", "YOUR_AIRPUSH_API_KEY", false, true, true);
		}
	}

}
