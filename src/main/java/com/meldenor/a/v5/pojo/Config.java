/*
 * Holds settings shared across the whole process in static fields: the API base URL, database
 * name, storage paths, current bundle and login state. The two methods copy the login fields to
 * and from the "login" SharedPreferences file in private mode. When a key is missing, load falls
 * back to false and null, not to the field initializers, so guestUser becomes false after loading
 * prefs that never held it.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.content.SharedPreferences;

public class Config {
	
	public static String apiUrl = "http://api.example/";
	
	public static String dbName = "pathway.sqlite";
	
	/**
	 * The full path to the file storage. 
	 */
	public static String fileStorageFullPath;
	
	/**
	 * The path to the file storage.
	 */
	public static String fileStoragePath;
	
	/**
	 * The Android external storage directory.
	 */
	public static String externalStorageDirectory;
	

	public static String userName;
	public static String password;
	public static Boolean guestUser = true;

	public static Boolean facebookUser = true;
	public static String facebookToken = "";
	
	public static Bundle bundle;
	
	public static boolean creatingEmbeddedContents = false;

	/**
	 * load the user credentials from saved shared prefs. 
	 */
	public static void loadUserToSharedPrefs(Context context) {
		SharedPreferences pref = context.getSharedPreferences("login", 0);
		userName = pref.getString("username", null);
		password = pref.getString("password", null);
		
		guestUser = pref.getBoolean("guest", false);
		
		facebookUser = pref.getBoolean("facebook", false);
		facebookToken = pref.getString("facebook_token", null);
	}

	public static void saveUserToSharedPrefs(Context context) {
		SharedPreferences settings = context.getSharedPreferences("login", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("username", userName);
		editor.putString("password", password);
		
		editor.putBoolean("facebook", facebookUser);
		editor.putString("facebook_token", facebookToken);
		
		editor.putBoolean("guest", guestUser);
		// commit writes to disk synchronously before returning.
		editor.commit();
	}

}
