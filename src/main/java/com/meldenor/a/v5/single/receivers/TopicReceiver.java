/*
 * Opens the start activity whenever this receiver gets a broadcast and ignores the intent's
 * contents.
 */
package com.meldenor.a.v5.single.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meldenor.a.v5.single.activities.MeldenorV5SingleStartActivity;

public class TopicReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("TopicReceiver", "Started");

		Intent startIntent = new Intent(context, MeldenorV5SingleStartActivity.class);
		// A receiver's context is not an activity, so this new-task flag is needed to start one.
		startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(startIntent);

	}

}
