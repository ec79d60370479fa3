package com.meldenor.a.v5;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.meldenor.a.v5.cacheutils.LoadFile;
import com.meldenor.a.v5.cacheutils.SaveFile;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.User;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.SharedPreferenceManager;
import com.meldenor.a.viewer.R;

import java.io.File;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/* Files save and load
 * Manages Config objects 
 */
public class MyApp extends Application {
	
	private DatabaseHelper helper;
	
	/**
	 * Created on first call and then reused; getWritableDatabase() opens the database now, so it
	 * is created or upgraded before any caller uses the helper.
	 */
	public DatabaseHelper getHelper() {
		if (helper == null) {
			helper =  new DatabaseHelper(getApplicationContext());
			helper.getWritableDatabase();
		}
		return helper;
	}
	
	public static LoadFile mLoader;  // Loader to load all the files
	public static SaveFile fileSaver; // Saver to save different files from responses
	public User user;
	public static boolean firstLoad = false;       // check if it is first load of the Application by user
	
	public HttpContext httpContext;
	public static SharedPreferenceManager sharedPreferenceManager;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// setup storage directory location in Config static class
		Config.externalStorageDirectory = Environment.getExternalStorageDirectory().toString();
		Config.fileStoragePath = getString(R.string.SDCardFilePath);
		// Built from the two values above, e.g. "/mnt/sdcard" + "/" + "x" gives "/mnt/sdcard/x";
		// the loader, saver and directory below all depend on it being set first.
		Config.fileStorageFullPath = Config.externalStorageDirectory + "/" + Config.fileStoragePath;
				
		// Content-building mode wipes the files and the database; normal mode installs the
		// database from the assets instead.
		if (Config.creatingEmbeddedContents) {
			// now remove all the existing model files and contents
			File folder = new File(Config.fileStorageFullPath);
		    if (folder.exists()) {
		    	AssetsUtils.deleteRecursively(folder);        // delete all the stuff so we can rebuild it
		    }
		    
			DatabaseHelper.deleteDatabase(getApplicationContext());  // delete the existing database
		} else { // if not generating local content keep on setting the database from assets 
			DatabaseHelper.setupDbFromAsset(getApplicationContext());
		}
		
		// see if this activity instance is launching for the first time since an upgrade
		try{
		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		int version = packageInfo.versionCode;
		SharedPreferences preferences = getSharedPreferences("app", MODE_PRIVATE);
		// The -1 default means no version was ever stored, so a fresh install also counts as first
		// load; the new version is saved before the assets are copied below.
		if(preferences.getInt("assets_ready_version", -1) != version){
			firstLoad = true;
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("assets_ready_version", version);
			edit.commit();
		}
		} catch(PackageManager.NameNotFoundException e){
			// If the package lookup fails, firstLoad stays false and no assets are copied.
			MeldenorLog.Log(e);
		}
		// create common instances 
		if(httpContext == null) {
			httpContext = new BasicHttpContext();
			CookieStore cookieStore = new BasicCookieStore();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
		
	    if (sharedPreferenceManager == null) sharedPreferenceManager = new SharedPreferenceManager(getApplicationContext());
		mLoader = new LoadFile(Config.fileStorageFullPath, this);
		fileSaver = new SaveFile(Config.fileStorageFullPath);
		
		File myDirectory = new File(Config.externalStorageDirectory + "/" + Config.fileStoragePath);
		if (!myDirectory.exists()){
			myDirectory.mkdirs();
		}
		
		
	    // shared http context with a cookie store
	    if(httpContext == null) {
			httpContext = new BasicHttpContext();
			CookieStore cookieStore = new BasicCookieStore();
			httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
	    
	    // On the first load after install or upgrade, copy the files from the assets
		if (firstLoad) {
			// Runs after the database setup above; getHelper() creates and opens the database here
			// if nothing has done so yet.
			AssetsUtils.CopyAssets(getApplicationContext(), httpContext, getHelper());					
			
		}			
	}
	
	public static Boolean isEmulator() {
		// Only the "google_sdk" product name counts as an emulator.
		return "google_sdk".equals(Build.PRODUCT);
	}
	
	protected void clearCachedPassword() {
		// Removes only the "password" key from the "login" preferences; commit() writes
		// synchronously.
		SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("password");
		editor.commit();
	}
}
