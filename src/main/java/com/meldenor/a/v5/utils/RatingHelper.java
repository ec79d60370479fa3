package com.meldenor.a.v5.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;

/**
 * Decides when to show the rating dialog and records which button was pressed. It moves through
 * three stages: the first prompt, "remind me later" and "already rated". A true RATE_DONTSHOW ends
 * all stages.
 */
public class RatingHelper {
	// Interval between 'launch counts'/'day counts' etc. 
	private static final int LAUNCHES_REMIND 		= 15;
	private static final int LAUNCHES_RATED 		= 25;
	private static final int LAUNCHES_FIRSTPROMPT 	= 10;
	private static final int DAYS_RATEDPROMPT 		= 30;
	private static final int DAYS_REMINDPROMPT 		= 15;
	private static final int DAYS_FIRSTPROMPT 		= 7;
	
	// Define each of the shared prefs keys
	private static final String COUNT_RATEDLAUNCH 	= "rated_launch_count";
	private static final String COUNT_REMINDLAUNCH 	= "remind_launch_count";
	private static final String COUNT_APPLAUNCH 	= "app_launch_count";
	private static final String DATE_RATEDSTART 	= "rated_start_date";
	private static final String DATE_REMINDSTART 	= "remind_start_date";
	private static final String DATE_FIRSTLAUNCH 	= "app_first_launch";
	private static final String RATE_REMIND 	 	= "rate_remindlater";
	private static final String RATE_DONTSHOW 	 	= "rate_dontshowagain";
	private static final String RATE_CLICKEDRATE 	= "rate_clickedrated";
	/**
	 * Set only by showRateDialog. showDialog reads it, so the message dialog uses the last context
	 * passed to showRateDialog.
	 */
	static Context mContext;
	
	// Clear all prefs relating to the very first app block 
	// (we needed to store prefs until the first prompt, then revert to smaller number of prefs) 
	private static void clearFirstLaunchPrefs(SharedPreferences.Editor editor){
		editor.remove(COUNT_APPLAUNCH);
		editor.remove(DATE_FIRSTLAUNCH);
		editor.commit();
	}
	
	// Clear all remind me prefs 
	private static void clearRemindPrefs(SharedPreferences.Editor editor){
		editor.remove(RATE_REMIND);
		editor.remove(COUNT_REMINDLAUNCH);
		editor.remove(DATE_REMINDSTART);
		editor.commit();
	}
	
	// Clear all rated prefs 
	private static void clearRatedPrefs(SharedPreferences.Editor editor){
		editor.remove(RATE_CLICKEDRATE);
		editor.remove(COUNT_RATEDLAUNCH);
		editor.remove(DATE_RATEDSTART);
		editor.commit();
	}
	
	// Add Remind Me later prefs
	private static void addRemindPrefs(final SharedPreferences.Editor editor){
		// Keep remindme later boolean
		editor.putBoolean(RATE_REMIND, true);
		// Add the current date as remind me launch start date
		editor.putLong(DATE_REMINDSTART, System.currentTimeMillis());
		editor.commit();
	}
	
	// Add Rated my app prefs
	private static void addRatedPrefs(final SharedPreferences.Editor editor){
		// Keep rated app boolean
		editor.putBoolean(RATE_CLICKEDRATE, true);
		// Add the current date as rated me launch start date
		editor.putLong(DATE_RATEDSTART, System.currentTimeMillis());
		editor.commit();
	}
	
	// Add DONT SHOW AGAIN prefs
	private static void addDontShowPref(final SharedPreferences.Editor editor){
		// Remove current sharedpreference
		clearRemindPrefs(editor);
		clearRatedPrefs(editor);
		editor.putBoolean(RATE_DONTSHOW, true);
		editor.commit();
	}

    /**
     * The parameter shadows the static mContext. This method never changes the static field.
     */
    public static void app_launched(Context mContext) {
    	// Store globals of  app launches for further use
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    	
    	// If "dont show again == true, prompt is dead, don't show it again...
    	boolean dontShowAgain = prefs.getBoolean(RATE_DONTSHOW, false);
    	// The first of RATE_CLICKEDRATE or RATE_REMIND that is true picks the stage. Otherwise the
    	// launch counts for the first prompt.
    	if(dontShowAgain == false){
    		// Get global prefs ready for checking
			long appLaunchCount = prefs.getLong(COUNT_APPLAUNCH, 0);
			long remindLaunchCount = prefs.getLong(COUNT_REMINDLAUNCH, 0);
			long ratedLaunchCount = prefs.getLong(COUNT_RATEDLAUNCH, 0);
			
			long firstLaunchDate = prefs.getLong(DATE_FIRSTLAUNCH, 0);
			long remindLaunchDate = prefs.getLong(DATE_REMINDSTART, 0);
			long ratedLaunchDate = prefs.getLong(DATE_RATEDSTART, 0);
	        
			// set editor ready to change values in SharedPref's
	        final SharedPreferences.Editor editor = prefs.edit();
			
			// 1st stage = the user has already clicked rate my app:
			// wait for enough launches and days before prompting again.
        	boolean rated = prefs.getBoolean(RATE_CLICKEDRATE, false);
	        if(rated){
	        	ratedLaunchCount++;
	        	editor.putLong(COUNT_RATEDLAUNCH, ratedLaunchCount);
	        
	    // Wait at least n days before opening
				if (ratedLaunchDate == 0) {
					ratedLaunchDate = System.currentTimeMillis();
					editor.putLong(DATE_RATEDSTART, ratedLaunchDate);
				}
	    // Check the amount of launches we have done
				if (ratedLaunchCount >= LAUNCHES_RATED) {
					// 24L makes the sum long. 30 days is 2,592,000,000 ms, which is above the int
					// maximum.
					if (System.currentTimeMillis() >= ratedLaunchDate + (DAYS_RATEDPROMPT * 24L * 60 * 60 * 1000)) {
						// The remove on this editor overrides the count put above, so after the
						// prompt the rated stage counts again from zero.
						clearRatedPrefs(editor);
						showRateDialog(mContext, editor);
	        		// If we want to keep prompt alive and haven't met the number on launches yet, keep prompt alive but commit changes
					} else { editor.commit();}
				} else {editor.commit();}
	        	
	        } else { boolean remindLater = prefs.getBoolean(RATE_REMIND, false);
	        	
	        // 2nd stage = therefore is remind me but not rated my app 
	        // Mid block for the when the user is asked, and he has pressed Remind me later
				if (remindLater) {
					remindLaunchCount++;
		        	editor.putLong(COUNT_REMINDLAUNCH, remindLaunchCount);
				// Wait at least n days before showing again
					if (remindLaunchDate == 0) {
						remindLaunchDate = System.currentTimeMillis();
						editor.putLong(DATE_REMINDSTART, remindLaunchDate);
					}
				// Once the number of launches and days have been met, show the prompt again
					if (remindLaunchCount >= LAUNCHES_REMIND) {
						// This is int arithmetic. 15 days is 1,296,000,000 ms, which still fits in
						// an int, but more than 24 days would not.
						if (System.currentTimeMillis() >= remindLaunchDate + (DAYS_REMINDPROMPT * 24 * 60 * 60 * 1000)) {
							clearRemindPrefs(editor);
							showRateDialog(mContext, editor);
						// If we want to keep prompt alive and haven't met the number on launches yet, keep prompt alive but commit changes
						} else { editor.commit();}
					} else { editor.commit();}
					
		// 3rd stage = therefore is not remind me or rated my app 
		// If this block is reached, it must be the first prompt stage, and we are waiting till the app has been used enough
					} else { appLaunchCount++;
						editor.putLong(COUNT_APPLAUNCH, appLaunchCount);
		        	
		        // Wait at least n days before opening
						if (firstLaunchDate == 0) {
							firstLaunchDate = System.currentTimeMillis();
							editor.putLong(DATE_FIRSTLAUNCH, firstLaunchDate);
						}

						// Once the number of launches and days have been met, show the prompt
					if (appLaunchCount >= LAUNCHES_FIRSTPROMPT) {
						if (System.currentTimeMillis() >= firstLaunchDate + (DAYS_FIRSTPROMPT * 24 * 60 * 60 * 1000)) {
							// Nothing is committed on this path. The count is saved only when a
							// dialog button commits through this editor.
							showRateDialog(mContext, editor);
						// If we want to keep prompt alive and haven't met the number on launches yet, keep prompt alive but commit changes
						} else { editor.commit();}
						} else { editor.commit();	}
				}
	        }
	        
	    }
    }
	

	/**
	 * Every button clears the first-launch keys and then starts the stage it stands for. Those
	 * buttons throw if editor is null.
	 */
	public static void showRateDialog(Context context, final SharedPreferences.Editor editor) {
		mContext = context;
		final Dialog dialog = new Dialog(mContext);
		// Get App title 
		PackageManager pm = mContext.getPackageManager();
		ApplicationInfo ai = null;
		try {ai = pm.getApplicationInfo(mContext.getPackageName(), 0);} 
		catch (PackageManager.NameNotFoundException e1) {}
		// Falls back to "(unknown)" when the package lookup throws and ai stays null.
		final String appTitle = (String) ((ai != null) ? pm.getApplicationLabel(ai) : "(unknown)");

		// Get layout
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout ratingLayout = (LinearLayout) inflater.inflate(R.layout.rating_layout, null, false);

		// Set up layout items with correct text
		TextView rTitle = (TextView) ratingLayout.findViewById(R.id.rating_title);
		rTitle.setText(mContext.getString(R.string.rate) + " " + appTitle);
		
		TextView rDesc = (TextView) ratingLayout.findViewById(R.id.rating_description);
		rDesc.setText(mContext.getString(R.string.ifYouEnjoyUsing) + " " + appTitle + mContext.getString(R.string.pleaseReview));
		
		Button rateButton = (Button) ratingLayout.findViewById(R.id.rating_ratebtn);
		rateButton.setText(mContext.getString(R.string.reviewNow));
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) {
					// We need to clear all values before adding the new start values
					clearFirstLaunchPrefs(editor);
					clearRemindPrefs(editor);
					addRatedPrefs(editor);
				} else { throw new NullPointerException("Must pass a valid SharedPreferences Editor"); }
				// Open this app in the Play Store
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mContext.getPackageName())));
				dialog.dismiss();
			}
		});

		Button remindButton = (Button) ratingLayout.findViewById(R.id.rating_remindbtn);
		remindButton.setText(mContext.getString(R.string.remindMeLater));
		remindButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) { 
					// We need to clear all values before adding the new start values
					clearFirstLaunchPrefs(editor);
					clearRatedPrefs(editor);
					addRemindPrefs(editor);
				} else {throw new NullPointerException("Must pass a valid SharedPreferences Editor");}
				dialog.dismiss();
			}
		});
		
		Button alreadyReviewedButton = (Button) ratingLayout.findViewById(R.id.rating_alreadyReviewedBtn);
		alreadyReviewedButton.setText(mContext.getString(R.string.alreadyReviewed) );
		alreadyReviewedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (editor != null) { 
					// We need to clear all values before adding the new start values
					clearFirstLaunchPrefs(editor);
					clearRemindPrefs(editor);
					clearRatedPrefs(editor);
					// This also clears the remind and rated keys again. After this only
					// RATE_DONTSHOW stays true, and app_launched does nothing more.
					addDontShowPref(editor);
					showDialog( mContext.getString(R.string.thanksForYourReview) );
				} else { throw new NullPointerException("Must pass a valid SharedPreferences Editor"); }
				dialog.dismiss();
			}
		});
		
		Button noThanksButton = (Button) ratingLayout.findViewById(R.id.rating_noThanksBtn);
		noThanksButton.setText( mContext.getString(R.string.noThanks) );
		noThanksButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (editor != null) { 
					// We need to clear all values before adding the new start values
					clearFirstLaunchPrefs(editor);
					clearRemindPrefs(editor);
					clearRatedPrefs(editor);
					addDontShowPref(editor);
					
				} else { throw new NullPointerException("Must pass a valid SharedPreferences Editor");}
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(ratingLayout);
		dialog.show();
	}
	
	private static void showDialog(String message) {	
		// Show a simple message dialog with an OK button
		final android.content.DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	dialog.dismiss();
		    }
		};

		// Uses the static mContext, so showRateDialog must have run first.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton("OK", dialogClickListener);
		AlertDialog alert = builder.create();
		alert.show();
		
	}

}
