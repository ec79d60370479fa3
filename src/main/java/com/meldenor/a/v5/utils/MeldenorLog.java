/*
 * Routes log messages by a level string: when Constants.debug is true every message goes to the
 * Android log, otherwise only level "e" reaches Flurry, as an event carrying device details; the
 * two single-argument overloads write to both regardless of debug.
 */
package com.meldenor.a.v5.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.flurry.android.FlurryAgent;

/*
 * Logging class depending on debug flag.
 * In debug mode logs go to the Android log by level;
 * otherwise error level logs are sent to Flurry.
 */
public class MeldenorLog {

	/**
	 * A null exception logs Constants.unknown; an exception without a message passes null, which
	 * prints as "null".
	 */
	public static void Log(String level, String displayText, String details, Context context, Exception ex){

		String error = Constants.unknown;
		if(ex != null) {
			error = ex.getMessage();
		}
		Log(level, displayText, details, context, error);
	}

	public static void Log(String level, String displayText, String details, Context context, String error){
		if(Constants.debug) {
			// Any level other than d, i or w, including null, logs as an error.
			if("d".equals(level)) {
				Log.d("" + context, displayText + " " + details + " " + error);
			} else if("i".equals(level)) {
				Log.i("" + context, displayText + " " + details + " " + error);
			} else if("w".equals(level)) {
				Log.w("" + context, displayText + " " + details + " " + error);
			} else {
				Log.e("" + context, displayText + " " + details + " " + error);
			}	
		} else {
			//Log to flurry
			if("e".equals(level)) {
				// Message, details, error and device info are joined into one event name string.
				String toSend = "type e log:" + displayText + " " + details + " " + error + "\n" + getSystemInfo(context);
				logToFlurry(toSend);
			}
		}
	}

	public static void Log(Exception e) {
		Log.e("tomo", e.toString(), e);
		FlurryAgent.onError("error", e.toString(), "");
	}

	public static void Log(String s) {

		Log.e("tomo", s);
		FlurryAgent.onError("error", s, "");
	}
	
	public static void logToFlurry(String message) {
		try {
			FlurryAgent.logEvent(message);
		} catch (Exception e) {
			// Catching here keeps a Flurry failure from reaching the caller.
			Log.e("MeldenorLog","logToFlurry:" + e.getLocalizedMessage() + ", data:" + message);
		}
	}
	
	public static String getSystemInfo(Context c) {
		String package_name = "";
		// The package name is appended only when a context is given.
		if(c != null) {
			package_name = 	"\n Package name:" + c.getPackageName();
		}
		return	"Device-info:" +
				"\n OS:" + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")" + 
				"\n API: " + Build.VERSION.SDK + 
				"\n Dev: " + Build.DEVICE + 
				"\n Model (Product): " + Build.MODEL + " ("+ Build.PRODUCT + ")" + package_name;
	}
}
