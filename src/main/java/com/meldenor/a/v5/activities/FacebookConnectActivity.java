/*
 * Runs Facebook authorisation for a calling activity and reports the outcome as a boolean
 * "success" extra, with RESULT_OK as the result code in both cases. If the shared Facebook session
 * is already valid, it returns at once. Otherwise it asks for the publish_stream permission and,
 * on completion, stores the access token in a static field of MeldenorV5Activity. A thrown
 * exception, an error, a cancel or an empty token sets success to false and shows an OK dialog
 * whose button closes the activity.
 */
package com.meldenor.a.v5.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldenor.a.viewer.R;

public class FacebookConnectActivity extends MeldenorV5Activity {
	
	/**
	 * This is built in onCreate before authorise runs, because both outcome methods put their
	 * extra into it.
	 */
	Intent returnIntent;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_connect_activity);
		
		returnIntent = new Intent();
		
		facebook = getFacebook();	
		
		try {
			authorise();
		}
		catch(Exception e) {
			Log.e(""+this,"Error in Facebook authorise:"+e.getMessage());
			sessionNotValid();
		}
	}
	
	private void sessionValid() {
		returnIntent.putExtra("success", true);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
	
	private void sessionNotValid() {
		
		// The result code stays RESULT_OK on failure as well, so callers must read the success
		// extra to tell the two outcomes apart.
		returnIntent.putExtra("success", false);
		setResult(RESULT_OK, returnIntent);
		
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				okDialogIsShowing = false;
				dialog.dismiss();
				finish();
			}
		};
		
		showOKDialog(getString(R.string.unableToConnectByFacebook),ok);
	}
	
	private void authorise() {
		if(facebook.isSessionValid()) sessionValid();
		else {
			facebook.authorize(this, new String[] {"publish_stream"}, new Facebook.DialogListener() {
	            public void onComplete(Bundle values) {
	            	MeldenorV5Activity.facebookToken = facebook.getAccessToken();
	            	// A null or empty token counts as a failure, even though the dialog reported
	            	// completion.
	            	if(MeldenorV5Activity.facebookToken!=null && MeldenorV5Activity.facebookToken.length()>0) sessionValid();
	            	else {
	            		Log.e(""+this,"Facebook authorise returned success but token was:"+MeldenorV5Activity.facebookToken);
	            		sessionNotValid();
	            	}
	            }
	            public void onFacebookError(FacebookError error) {
	            	Log.e(""+this,"onFacebookError:"+error.getMessage());
	            	sessionNotValid();
	            }
	            public void onError(DialogError e) {
	            	Log.e(""+this,"onFacebookError:"+e.getMessage());
	            	sessionNotValid();
	            }
	            public void onCancel() {
	            	Log.e(""+this,"onCancel called");
	            	sessionNotValid();
	            }
	        });
		}
	}

}
