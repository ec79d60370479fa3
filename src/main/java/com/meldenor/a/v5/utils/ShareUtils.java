/*
 * Hands a text message to another app for posting, either through the system chooser or by
 * launching one chosen activity directly. Both public methods fall back to the app's own
 * TwitterActivity, passing the text under the "message" extra in a Bundle. Each returns true once
 * one of its startActivity calls has returned without throwing. The score helper ranks candidate
 * activities for sendTweetx by keywords in their class names.
 */
package com.meldenor.a.v5.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.meldenor.a.v5.activities.TwitterActivity;

import java.util.List;

public class ShareUtils {

    /**
     * Tries the chooser first, and tries the local TwitterActivity only when that start throws
     * ActivityNotFoundException; if the local start throws too, the error is logged and the result
     * stays false.
     */
    public static boolean  sendTweet(Context context, String message) {
    	
        String TAG = "sendTweet";
        boolean do_result = false;
        try {
            Intent tweetIntent = new Intent();
            tweetIntent.setAction(Intent.ACTION_SEND);
            tweetIntent.putExtra(Intent.EXTRA_TEXT, message);
            tweetIntent.setType("text/plain");
            // createChooser wraps the intent so the user picks the receiving app, and do_result is
            // set only after this call returns.
            context.startActivity(Intent.createChooser(tweetIntent, "Tweet !"));
            do_result=true;
        } catch (ActivityNotFoundException e) {
            MeldenorLog.Log("e", TAG, "Error sending tweet, will retry on local activity", context, e);
            // see if we can start our Twitter intent on our side...
            try {
                Intent intent = new Intent(context, TwitterActivity.class);
                Bundle b = new Bundle();
                b.putString("message", message);  
                intent.putExtras(b);
                // With CLEAR_TOP, an existing TwitterActivity in the task is reused and the
                // activities above it are closed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
                do_result=true;
            } catch (Exception e2) {
                MeldenorLog.Log("e", TAG, "Error sending tweet", context, e2);
            }
        }
        return do_result;  
    }
    
    /*
     * 	Alternative version which scans the device for all tweet-capable apps and picks the best one to use.
     */
    public static boolean  sendTweetx(Context context, String message) {
    	
        // Picks one activity itself instead of showing a chooser, falling back to TwitterActivity
        // when no candidate scores above zero.
        String TAG = "sendTweet";
        boolean do_result = false;
        
        try {
			Intent tweetIntent = new Intent(Intent.ACTION_SEND);
			tweetIntent.putExtra(Intent.EXTRA_TEXT, message);
			tweetIntent.setType("text/plain");
			PackageManager packManager = context.getPackageManager();
			// Lists every installed activity that accepts a plain-text ACTION_SEND; an empty list
			// leads straight to the fallback.
			List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(tweetIntent,  0);

			// Scans the list of apps to determine which to favour in order to provide the Tweet action
			int[] best_scores = new int[resolvedInfoList.size()];
			int count = 0;
			int len = resolvedInfoList.size();
			for (count = 0; count < len; count++) {
			    best_scores[count] = score(resolvedInfoList.get(count));
			}
			// best_score starts at 0 and the test is strictly greater, so an activity scoring 0 is
			// never picked, and on a tie the earlier entry in the list wins.
			int best_score = 0;
			int best_app = -1;
			for (count = 0; count < len; count++) {
			    if (best_scores[count] > best_score) {
			        best_score = best_scores[count];
			        best_app = count;
			    }
			}
			if (best_app >= 0) {
			    // We've selected the best app. We'll send the tweet...
			    ActivityInfo activity = resolvedInfoList.get(best_app).activityInfo;
			    ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

			    // Send the tweet through the chosen app
			    Intent locIntent = new Intent(Intent.ACTION_SEND);
			    locIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			    // NEW_TASK lets the start succeed when context is not an Activity.
			    locIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        locIntent.setComponent(name);
		        locIntent.putExtra(Intent.EXTRA_TEXT, message);
		        context.startActivity(locIntent);
		        do_result=true;
			} else {
			    // No intents available, maybe we can launch our Twitter intent...
	            Intent intent = new Intent(context, TwitterActivity.class);
	            // Reached when nothing scored above zero, including when no activity matched at
	            // all.
	            Bundle b = new Bundle();
	            b.putString("message", message);  
	            intent.putExtras(b);
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            context.startActivity(intent);
	            do_result=true;
			}
		} catch (ActivityNotFoundException e) {
		    // Only ActivityNotFoundException is caught, and do_result is then still false because
		    // it is set only after a start returns.
		    MeldenorLog.Log("e", TAG, "No native Twitter app found", context, e);
		}
        return do_result;  
    }
    
 // This method counts how many matches an app has
	private static int score(ResolveInfo app) {
	    int score = 0;
	    
	    // Weights pair with keywords by index, and matches are case-insensitive substrings of the
	    // activity class name, so "SendTweetActivity" contains both "tweet" and "sendtweet" and
	    // scores 10 + 15 = 25, while "ComposeTwitter" scores 10.
	    String[] keywords = {"twitter", "tweet", "sendtweet"};
	    int[] weights = {10, 10, 15};
	    int i = 0;
	    for (String keyword : keywords) {
	        if (StringUtils.containsIgnoreCase(app.activityInfo.name, keyword)) {
	            score = score + weights[i];
	        }
	        i++;
	    }
	    return score;
	}

}
