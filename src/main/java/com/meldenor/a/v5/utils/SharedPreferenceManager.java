package com.meldenor.a.v5.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Reads and writes single values in named private preference files. Each put commits at once.
 */
public class SharedPreferenceManager {

	Context context;
	
	public SharedPreferenceManager(Context context){
		this.context = context;
	}

	
	/*
	 * 	getSharedPreferencesString
	 *  input:
	 *  PREFERENCE_NAME - name of your preferences object
	 *  PREFERENCE_DATA - key for the value you wish to return
	 *  output:
	 *  String object
	 */	 
	public String getSharedPreferencesString(String PREFERENCE_NAME, String PREFERENCE_DATA){
		String retval = null;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if(sp != null){
			// Returns null both when the key is missing and when sp is null.
			retval = sp.getString(PREFERENCE_DATA, null);
		}
		return retval;
	}	


	/*
	 * 	getSharedPreferencesBoolean
	 *  input:
	 *  PREFERENCE_NAME - name of your preferences object
	 *  PREFERENCE_DATA - key for the value you wish to return
	 *  output:
	 *  boolean value
	 */	 
	public boolean getSharedPreferencesBoolean(String PREFERENCE_NAME, String PREFERENCE_DATA){
		boolean retval = false;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if(sp != null){
			retval = sp.getBoolean(PREFERENCE_DATA, false);
		}
		return retval;
	}	
	
	/*
	 * 	getSharedPreferencesInt
	 *  input:
	 *  PREFERENCE_NAME - name of your preferences object
	 *  PREFERENCE_DATA - key for the value you wish to return
	 *  output:
	 *  int value
	 */	 
	public int getSharedPreferencesInt(String PREFERENCE_NAME, String PREFERENCE_DATA){
		// Constants.errorInt is returned only when sp is null. A missing key gives 0, the same as
		// a stored 0.
		int retval = Constants.errorInt;
		SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if(sp != null){
			retval = sp.getInt(PREFERENCE_DATA, 0);
		}
		return retval;
	}	
	
	
	/*
	 * 	putSharedPreferencesString
	 *  input:
	 *  preferenceName - name to apply to your preferences object
	 *  key - key for the value you wish to store the object under
	 *  value - String value
	 *  output:
	 *  boolean value representing success or failure
	 */
	public boolean putSharedPreferencesString(String preferenceName, String key, String value){
		boolean sharedPreferenceWriteSuccess = false;
		try{
			SharedPreferences settings = context.getSharedPreferences(preferenceName, context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString(key, value);
			// Returns the commit result. It is also false if an exception was logged.
			sharedPreferenceWriteSuccess = editor.commit();
			
		}catch(Exception shared_prefs_error){
			// The log tag is this object's toString.
			Log.e(this + "", "Error writing to shared prefs:" + shared_prefs_error.getMessage());
		}
		return sharedPreferenceWriteSuccess;
	}

	/*
	 * 	putSharedPreferencesInt
	 *  input:
	 *  preferenceName - name to apply to your preferences object
	 *  key - key for the value you wish to store the object under
	 *  value - int value
	 *  output:
	 *  boolean value representing success or failure
	 */
	public boolean putSharedPreferencesInt(String preferenceName, String key, int value){
		boolean sharedPreferenceWriteSuccess = false;
		try{
			SharedPreferences settings = context.getSharedPreferences(preferenceName, context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(key, value);
			sharedPreferenceWriteSuccess = editor.commit();
			
		}catch(Exception shared_prefs_error){
			Log.e(this + "", "Error writing to shared prefs:" + shared_prefs_error.getMessage());
		}
		
		
		return sharedPreferenceWriteSuccess;
	}
	
	/*
	 * 	putSharedPreferencesBoolean
	 *  input:
	 *  preferenceName - name to apply to your preferences object
	 *  key - key for the value you wish to store the object under
	 *  value - boolean value to store
	 *  output:
	 *  boolean value representing success or failure
	 */
	public boolean putSharedPreferencesBoolean(String preferenceName, String key, boolean value){
		boolean sharedPreferenceWriteSuccess = false;
		try{
			SharedPreferences settings = context.getSharedPreferences(preferenceName, context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(key, value);
			sharedPreferenceWriteSuccess = editor.commit();
			
		}catch(Exception shared_prefs_error){
			Log.e(this + "", "Error writing to shared prefs:" + shared_prefs_error.getMessage());
		}
		return sharedPreferenceWriteSuccess;
	}	
	
}
