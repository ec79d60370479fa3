/*
 * Abstract base for the app's screens, holding behaviour that every subclass activity shares.
 * onCreate wires a GestureDetector whose SwipeDetector turns horizontal flings into swipeTo calls.
 * onStart and onStop open and close an analytics session keyed from manifest meta-data. Login and
 * Facebook login build API calls, run them on background executors through submitPriority, and
 * send results to overridable success and failure hooks. Alert and progress dialogs live in static
 * fields, so their state is shared by every instance, and each new dialog dismisses the previous
 * one. The rest are intent helpers and ViewFlipper animation presets.
 */
package com.meldenor.a.v5.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.facebook.android.Facebook;
import com.flurry.android.FlurryAgent;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.animations.MeldenorAnimations;
import com.meldenor.a.v5.api.APIHandler;
import com.meldenor.a.v5.api.FacebookLogin;
import com.meldenor.a.v5.api.Login;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.ApiTask;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.User;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.viewer.R;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

abstract public class MeldenorV5Activity extends Activity {

	/**************************************** Static Variables  ****************************************/
	protected static boolean checkingFacebook = false;
	/**
	 * Static, so one Facebook session object is shared by all activities; getFacebook creates it
	 * lazily.
	 */
	protected static Facebook facebook;
	protected static boolean facebookUser = false;
	public static String facebookToken;
	public static String dbName = "pathway.sqlite";
	public static String dbStoragePath;
	/**
	 * Set true once an alert is shown, and reset to false only by the default listener of the
	 * one-argument showOKDialog.
	 */
	public static boolean okDialogIsShowing = false;
	/**
	 * The most recent alert built by showOKDialog or show2WayDialog; clearAllDialogs dismisses
	 * only this one.
	 */
	public static AlertDialog alert;
	public static boolean progressDialogIsShowing = false;
	/**
	 * A single progress dialog shared across activities, so cancelProgressDialog in any screen
	 * closes one opened by another.
	 */
	public static ProgressDialog viewerProgressDialog;
	/**
	 * Assigned in every onCreate; onStart reads the package name through it, which relies on
	 * onCreate having run first.
	 */
	public static Context thisApplicationContext;
	public static String fileStoragePath;
	public static String externalStorageDirectory;
	public static String fileStorageFullPath;
	/**
	 * Filled from manifest meta-data in onStart only while it is null or empty, so it is read once
	 * per process.
	 */
	static String adMobPublisherId;
	
	
	/**************************************** Local Variables  ****************************************/
	protected GestureDetector gestureDetector;
	/**
	 * Forwards touches to gestureDetector; subclasses can attach it to views that would otherwise
	 * consume the touches.
	 */
	View.OnTouchListener gestureListener;
	protected LayoutInflater inflater;
	protected Twitter twitter;
	protected String[] selectionArgs = new String[]{};
	/**
	 * Null until the first okToRefresh call, which counts as a refresh.
	 */
	protected Time lastScreenRefresh;
	/**
	 * Scratch Time reused by okToRefresh to avoid allocating one per call.
	 */
	Time now = new Time();
	protected boolean handlingClickEvent = false;
	
	
	/**
	 * Casts the application context; this fails with ClassCastException if the application class
	 * is not MyApp.
	 */
	public MyApp myapp() {
		return (MyApp)getApplicationContext();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		thisApplicationContext = getApplicationContext();
		
		// Gesture detection
        gestureDetector = new GestureDetector(new SwipeDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning the detector's verdict lets touches it does not handle reach the
                // view's normal handling.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        };
		
	}
	
    @Override
    public void onStart() {
    	super.onStart();
    	// Flurry code
        try {
			// Only NameNotFoundException is caught here; the session key comes from the FLURRY
			// meta-data entry.
			ApplicationInfo ai = getPackageManager().getApplicationInfo(MeldenorV5Activity.thisApplicationContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			String flurry_key = bundle.getString("FLURRY");
			FlurryAgent.onStartSession(this, flurry_key);
			if (adMobPublisherId == null || adMobPublisherId.length() == 0) {
				adMobPublisherId = bundle.getString("ADMOB_PUBLISHER_ID");
			}
		} catch (PackageManager.NameNotFoundException ex) {
			MeldenorLog.Log(ex);
		}
    }
    
    @Override
    public void onStop() {
      super.onStop();
      // Closes the session opened in onStart, so each start and stop pair forms one session.
      FlurryAgent.onEndSession(this);
    }

    /**
     * Do this after any API call.
     * 
     * @param m
     */
	protected void registerResult(Message m) {
		// A null message, or one whose obj is not an APIResult, goes to apiFailed(null) and shows
		// the generic error toast; a successful result goes to signupSuccessful, which finishes
		// this activity.
		cancelProgressDialog();
		if (m != null && m.obj != null && m.obj instanceof APIResult) {
			APIResult result = (APIResult)m.obj;
			if (result != null && result.isSuccess()) {
				signupSuccessful(result);
			} else {
				apiFailed(result);
			}
		} else {
			apiFailed(null);
		}
	}
	
	/**
	 * Marks the user as not a guest before the request returns, shows the logging-in dialog, and
	 * lets loginResult cancel that dialog and choose success or failure.
	 */
	protected void login(String username, String password) {
		Login api = new Login(Config.apiUrl, username, password, myapp().httpContext, getApplicationContext());
		cancelProgressDialog();
		showProgressDialog(R.string.loggingIn);
		Config.guestUser = false;
		ApiTask task = new ApiTask(api, new APIHandler() {
			@Override
			public void handleMessage(APIResult result) {
				loginResult(result);
			}
		});
		submitPriority(task);
	}
	
    /**
     * Each call makes its own single-thread executor, so tasks never queue behind each other.
     * shutdown after submit lets the submitted task finish and the thread end. The returned Future
     * is the caller's only handle for waiting or cancelling.
     */
    protected Future submitPriority(Callable task) {
    	ExecutorService es = Executors.newSingleThreadExecutor();
    	Future future = es.submit(task);
    	es.shutdown();
    	return future;
    }
    
	protected void loginResult(APIResult result) {
		cancelProgressDialog();
		if (result != null && result.isSuccess()) {
			loginSuccessful(result, false, null);
		} else {
			loginFailed(result);
		}		
	}
	
	/**
	 * Creates a fresh User under a random UUID, replacing any previous one; if construction
	 * throws, the error is logged and myapp().user keeps its old value.
	 */
	protected void loginSuccessful(APIResult r, boolean facebook, String facebookToken) {
		try {
			myapp().user = new User(thisApplicationContext, UUID.randomUUID().toString());
			myapp().user.setFacebookUser(facebook);
		} catch (Exception e) {
			Log.e(""+this, "Error creating user:" + e.getMessage());
		}
	}
	
	/**
	 * The cached password is removed so a rejected password is not reused. The message comes from
	 * the JSON "error" field, and any exception, including a null result or a missing field, falls
	 * back to the loginFailed string.
	 */
	protected void loginFailed(APIResult r) {
		cancelProgressDialog();
		clearCachedPassword();
		String errorMessage;
		try {
			errorMessage = r.getJson().get("error").getTextValue();
		} catch (Exception e) {
			errorMessage = getString(R.string.loginFailed);
		}
		showOKDialog(errorMessage);
	}
	
	private void clearCachedPassword() {
		SharedPreferences settings = getSharedPreferences("login", MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("password");
		// commit writes synchronously, so the removal is on disk before the dialog appears.
		editor.commit();
	}
	
	public void showOKDialog(String message) {
		// This default listener is what resets okDialogIsShowing when the user taps OK.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {			
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				okDialogIsShowing = false;
				dialog.dismiss();
			}
		};
		showOKDialog(message, listener);
	}

	public void showOKDialog(final String message, DialogInterface.OnClickListener listener) {
		if (okDialogIsShowing) {
			clearAllDialogs();
		}
		// The builder is prepared on the calling thread, but creating and showing the dialog is
		// posted to the UI thread, so this method can be called from API callback threads.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("OK", listener);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismisses the previous alert and cancels the progress dialog so only this alert
				// is visible. If the window cannot show it, for example because the activity is
				// finishing, the error is only logged.
				clearAllDialogs();
				alert = builder.create();
				try {
					cancelProgressDialog();
					alert.show();
					okDialogIsShowing = true;
				} catch (Exception e) {
					Log.e(""+this, "OK Dialog for message:\"" + message + "\" encountered error:" + e.getMessage());
				}
			}
		});
	}

	/**
	 * Works like showOKDialog, but leaves the progress dialog alone. Both buttons use the caller's
	 * listeners, and nothing here resets okDialogIsShowing.
	 */
	public void show2WayDialog(final String message, String yesText, String noText, DialogInterface.OnClickListener onYes, DialogInterface.OnClickListener onNo) {
		if (okDialogIsShowing) {
			clearAllDialogs();
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(yesText, onYes)
		.setNegativeButton(noText, onNo);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				clearAllDialogs();
				alert = builder.create();
				try {
					alert.show();
					okDialogIsShowing = true;
				} catch (Exception e) {
					Log.e(""+this, "2way Dialog for message:\"" + message + "\" encountered error:" + e.getMessage());
				}
			}
		});		
	}

	
	public void clearAllDialogs() {
		if (alert != null && alert.isShowing()) {
			try {
				// Dismiss failures are swallowed, so stale dialogs from a destroyed window cannot
				// crash the caller.
				alert.dismiss();
			} catch (Exception e) {}
		}
	}

	/**
	 * Throttles refreshes: true on the first call, and after that only when
	 * screenRefreshMinIntervalMs has passed since the last accepted refresh. For example, with an
	 * interval of 5000 ms, a call 3000 ms after the last true returns false and keeps the
	 * timestamp, while a call at 6000 ms returns true and moves the timestamp to now.
	 */
	protected boolean okToRefresh() {
		boolean result = false;
		if (lastScreenRefresh == null) {
			lastScreenRefresh = new Time();
			lastScreenRefresh.setToNow();
			result = true;
		} else {
			now.setToNow();
			if ((now.toMillis(true) - lastScreenRefresh.toMillis(true)) < Constants.screenRefreshMinIntervalMs) {
				result = false;
			} else {
				result = true;
				lastScreenRefresh.setToNow();
			}
		}
		return result;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	        // Subclasses consume Back by returning true from backButtonHandled; otherwise the
	        // normal Back handling runs.
	        if (backButtonHandled(event)) {
	        	return true;
	        }
	    }
	    return super.onKeyDown(keyCode, event);
	}

	protected boolean backButtonHandled(KeyEvent event) {
		return false;
	}

	/**
	 * Unlike showTopicActivity, this uses the topicReviewActivity request code and does not set
	 * CLEAR_TOP.
	 */
	protected void showTopicExplanations(String topicId, int mode) {
		Intent i = getTopicActivityIntent();
		i.putExtra("topic_id", topicId);
		i.putExtra("mode", mode);
		startActivityForResult(i, Constants.topicReviewActivity);
	}

	/**
	 * The action number reaches the caller's onActivityResult as the "returnedAction" extra with
	 * RESULT_OK.
	 */
	public void finishWithAction(int action) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("returnedAction",action);
		setResult(RESULT_OK,returnIntent);        
		finish();
	}

	/**
	 * Returns false, after logging, when the URL cannot be parsed or no activity handles it.
	 */
	protected boolean launchBrowser(String urlString) {
		boolean launched = false;
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
			startActivity(browserIntent);
			launched = true;
		} catch (Exception e) {
			MeldenorLog.Log("e", this.getLocalClassName(), "launchBrowser", this, e);
		}
		return launched;
	}

	protected boolean sendEmail(String recipient, String subject, String bodyText) {
		boolean started = false;
		try {
			String s = "";
			// A null recipient becomes an empty string, so EXTRA_EMAIL always holds a one-element
			// array; a null subject or body is simply left out.
			if (recipient != null) {
				s = recipient;
			}
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{s});
			if (subject != null) {
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			}
			if (bodyText != null) {
				emailIntent.putExtra(Intent.EXTRA_TEXT, bodyText);
			}
			startActivity(emailIntent);
			started = true;
		} catch (Exception e) {
			MeldenorLog.Log("e", this.getLocalClassName(), "launchBrowser", this, e);
		}
		return started;
	}

	/**
	 * MUST BE OVERRIDDEN in concrete extensions to work correctly
	 * @param v
	 */
	public void onTextRowClick(View v) {
		// MUST BE OVERRIDDEN in concrete extensions to work correctly
	}

	/**
	 * The view must be attached to a window, or it has no token to hide the keyboard from.
	 */
	protected void hideSoftKeyboard(View v) {
		InputMethodManager mgr = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * May be overridden to provide swipe functionality
	 * @param direction
	 * @return
	 */
	protected boolean swipeTo(String direction) {
		// The default false leaves the fling unhandled, so the touch goes on to normal processing.
		return false;
	}

	/**
	 * Override to handle title bar button clicks
	 * @param v
	 */
	public void onTitleBarButton(View v) {
	}

	/**
	 * Override to handle start button clicks
	 */
	public void onStartButtonClick(View v) {
	}

	/**
	 * Starts the topic activity for the given topic
	 * @param topic_key
	 */
	protected void showTopicActivity(String topic_key, int mode) {
		try {
			Intent i = getTopicActivityIntent();
			i.putExtra("topic_id", topic_key);
			// CLEAR_TOP means an existing topic activity in the task is brought forward and the
			// activities above it are closed, rather than a second copy being stacked.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("mode", mode);
			startActivityForResult(i, Constants.topicActivity);
		} catch (Exception e) {
			MeldenorLog.Log("e", this.getLocalClassName(), "showTopicActivity", this, e);
		}
	}

	/**
	 * Called upon a touch event
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Only touches that no child view consumed reach this, and each one feeds the swipe
		// detector.
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Subclasses override this to send both topic methods to another screen class.
	 */
	protected Intent getTopicActivityIntent() {
		return new Intent(this,TopicActivity.class);
	}

	/**
	 * Distances are in pixels and velocity in pixels per second, as the MotionEvent and onFling
	 * values give them.
	 */
	class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 100;
		private static final int SWIPE_MAX_OFF_PATH = 100;
		private static final int SWIPE_THRESHOLD_VELOCITY = 150;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			boolean handled = false;
			try {
				// A fling that drifts more than 100 px vertically is not treated as horizontal.
				// For example, from x=300 to x=150 with 40 px vertical drift and velocityX -800:
				// the 150 px travel is more than 100 and 800 is more than 150, so swipeTo("L") is
				// called.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}
				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					handled = swipeTo("L");
				}  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					handled = swipeTo("R");
				}
			} catch (Exception e) {
				// Any exception is logged and the fling is reported as unhandled.
				MeldenorLog.Log("e", "SwipeDetector", "onFling", thisApplicationContext, e);
			}
			return handled;
		}
	}

	/**
	 * Keeps only the last viewsToLeave children. The views to drop are gathered first because each
	 * removal shifts the indices. For example, with 5 children and viewsToLeave 2, the children at
	 * 0, 1 and 2 are removed; if the count is already at or below the limit, nothing changes.
	 */
	protected void cleanUpFlipper(ViewFlipper flipper, int viewsToLeave) {
		if (flipper != null) {
			try {
				int childCount = flipper.getChildCount();
				if (childCount > viewsToLeave) {
					View[] views = new View[childCount - viewsToLeave];
					for (int pos = 0; pos < views.length; pos++) {
						views[pos] = flipper.getChildAt(pos);
					}
					for (View v:views) {
						flipper.removeView(v);
					}
				}
			} catch (Exception e) {
				MeldenorLog.Log(e);
			}
		}
	}

	/**
	 * Each of these presets sets a matching in and out animation pair, to be applied before the
	 * next showNext or showPrevious.
	 */
	protected void setFade(ViewFlipper flipper) {
		flipper.setInAnimation(MeldenorAnimations.fadeInAnimation());
		flipper.setOutAnimation(MeldenorAnimations.fadeOutAnimation());
	}

	protected void setGrowFromMiddle(ViewFlipper flipper) {
		flipper.setInAnimation(MeldenorAnimations.growFromMiddleAnimation());
		flipper.setOutAnimation(MeldenorAnimations.shrinkToMiddleAnimation());
	}

	protected void setFlipToLeft(ViewFlipper flipper) {
		flipper.setInAnimation(MeldenorAnimations.inFromRightAnimation());
		flipper.setOutAnimation(MeldenorAnimations.outToLeftAnimation());
	}

	protected void setFlipToRight(ViewFlipper flipper) {
		flipper.setInAnimation(MeldenorAnimations.inFromLeftAnimation());
		flipper.setOutAnimation(MeldenorAnimations.outToRightAnimation());
	}

	protected void setFlipToTop(ViewFlipper flipper) {
		flipper.setOutAnimation(MeldenorAnimations.outToTopAnimation());
		flipper.setInAnimation(MeldenorAnimations.inFromBottomAnimation());
	}

	protected Intent getTopicCompletedIntent() {
		// CLEAR_TOP returns to an existing landing screen, and the topicCompleted extra tells it a
		// topic was just finished.
		Intent i = new Intent(this, LanderRibbonActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("topicCompleted", true);
		return i;  
	}

    /**
     * Get the Facebook object used to manage the Facebook session.
     * @return Facebook Facebook object used to manage the Facebook session
     */
    public Facebook getFacebook(){
    	/*** DEBUG STATEMENT ***/
		Log.i("" + this, "facebook created in Viewer");
	
        // Built once from the app id string resource and then shared through the static field by
        // every activity.
        if (facebook == null){
        	facebook = new Facebook(getString(R.string.FACEBOOK_APP_ID));
        }
        return facebook;
    }
    
    public void setTwitter(Twitter twitter) {
    	this.twitter = twitter;
    }

    /**
     * Get the Twitter object used to manage the Twitter session.
     * @return Twitter Twitter object used to manage the Twitter session
     */
    public Twitter getTwitter(){
        // The Twitter client is cached per instance. It is built only when saved preferences hold
        // an accessToken; otherwise the method returns null. Any failure while building it is
        // logged and leaves it null, so callers must check for null.
        if (twitter == null){
        	try {
        		//get the access token secret
        		SharedPreferences mPrefs = getSharedPreferences("twitterPrefs",MODE_PRIVATE);
        		if (mPrefs.contains("accessToken")) {
        			//get the factory
            		TwitterFactory factory = new TwitterFactory();
        		    Twitter t = factory.getInstance();

        		    //pass in the consumer key and secret
        		    //consumer key and secret come from string resources
        		    t.setOAuthConsumer(getString(R.string.twitterConsumerKey),getString(R.string.twitterConsumerSecret));
        		    
        		    //generate the access token
                	String token = mPrefs.getString("accessToken",null);
                	String secret = mPrefs.getString("accessTokenSecret",null);
                	AccessToken at = new AccessToken(token,secret);	
                	t.setOAuthAccessToken(at);
                	
                	setTwitter(t);
                }
        	} catch (Exception ex) {
        		MeldenorLog.Log(ex);
        		setTwitter(null);
        	}    
        }
        return twitter;
    	
    }

	protected void share(Bundle b) {
		Intent i = getShareIntent();
		// Copies every extra in the bundle onto the ShareActivity intent.
		i.putExtras(b);
		startActivity(i);
	}

	protected Intent getShareIntent() {
		return new Intent(this, ShareActivity.class);
	}

	public void onLoginButton(View v) {
		Intent i = getLoginIntent();
		startActivity(i);
	}

    /**
     * Handles the case where the user clicks on the contact button.
     * Looks up the support address and subject from the strings and opens the user's
     * email client with them prefilled, followed by system info in the body.
     * @param v View that me be clicked (not used)
     */
    public void onContactButton(View v){
    	// The leading blank lines leave space at the top of the body for the user to type, with
    	// the system details below.
    	sendEmail(getString(R.string.meldenorSupportEmail), getString(R.string.meldenorSupportSubject), "\n\n\n\n\n\n" + MeldenorLog.getSystemInfo(this));
    }
    
    /**
     * Cancels any dialog already showing and then, for a non-empty message, shows a new one that
     * Back cannot dismiss. It returns false for an empty message or when getString or show throws,
     * for example on an unknown resource id.
     */
    public boolean showProgressDialog(int messageId) {
    	boolean result = false;
    	try {
    		String message = getString(messageId);
			if (MeldenorV5Activity.viewerProgressDialog != null && MeldenorV5Activity.viewerProgressDialog.isShowing()) {
				MeldenorV5Activity.viewerProgressDialog.cancel();
				progressDialogIsShowing = false;
			}
			if (message != null && message.length() > 0) {
				MeldenorV5Activity.viewerProgressDialog = new ProgressDialog (this);
				MeldenorV5Activity.viewerProgressDialog.setCancelable(false);
				MeldenorV5Activity.viewerProgressDialog.setMessage(message);
				MeldenorV5Activity.viewerProgressDialog.show();
				result = true;
			}
    	} catch (Exception e) {
    		Log.e(""+this, "Error showing progress dialog:" + e.getMessage());
    	}
    	return result;
    }
    
	public void cancelProgressDialog() {
		try {
			if (MeldenorV5Activity.viewerProgressDialog != null && MeldenorV5Activity.viewerProgressDialog.isShowing()) {
				MeldenorV5Activity.viewerProgressDialog.cancel();
			}
		} catch (Exception e) {
			// If cancelling throws, the stale reference is dropped so the next showProgressDialog
			// starts fresh.
			viewerProgressDialog = null;			
		}
	}
	
	public boolean internetConnection() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Only checks that an active network exists, not that it is connected.
		return (activeNetworkInfo != null);
	}

	protected void facebookLogin(String facebookToken) {
		// Unlike login, this shows no progress dialog. A failed or null result is only logged, and
		// only success calls loginSuccessful with the Facebook flag set.
		FacebookLogin api = new FacebookLogin(Config.apiUrl, facebookToken, myapp().httpContext, getApplicationContext());
		cancelProgressDialog();
		ApiTask task = new ApiTask(api, new APIHandler() {
			@Override
			public void handleMessage(APIResult result) {
				if (result != null) {
					MeldenorLog.Log("i", "QuipperV5Activity", "facebookLogin", null, result.toString());
				} else {
					MeldenorLog.Log("i", "QuipperV5Activity", "facebookLogin", null, "result is null");
				}
				if (result!= null && result.isSuccess()) {
					loginSuccessful(result, true, facebookToken);
				}
			}
		});
		submitPriority(task);
	}
	
	protected void facebookConnect() {
		// The stage letter records how far the steps got, so a failure log shows where the
		// exception came from.
		String stage = "A";
		try {
			if (internetConnection() && !checkingFacebook) {
				// With a valid existing session the connect screen is skipped and the token goes
				// straight to the API login. Otherwise the connect activity is started, and
				// onActivityResult handles its return.
				if (facebook != null && facebook.isSessionValid()) {
					stage = "B";
					facebookLogin(facebook.getAccessToken());
				} else {
					stage = "C";
					checkingFacebook = true;
					stage = "D";
					showProgressDialog(R.string.connectingToFacebook);
					stage = "E";
					Intent fb = getFacebookConnectIntent();
					stage = "F";
					fb.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					stage = "G";
					cancelProgressDialog();
					startActivityForResult(fb, Constants.facebookConnectActivity);
				}
			}
		} catch (Exception e) {
			Log.e(""+this, "Error at stage " + stage + " Error:" + e.getMessage() + " " + e.getLocalizedMessage() + " "  + e.getCause());
		}
	}
	
	/** Returns an intent to Open Facebook connect screen
	 * 
	 * @return An intent to FacebookConnectActivity
	 */
	protected Intent getFacebookConnectIntent() {
		return new Intent(this, FacebookConnectActivity.class);
	}
	
	/**
	 * Gets an Intent to open the Landing Page of this application
	 * @return Intent to open the Landing Page
	 */
	protected Intent getHomePageIntent() {
		return new Intent(this, LanderRibbonActivity.class);
	}
	
	/** Returns an intent to Open the Agreement screen
	 * 
	 * @return An intent to AgreementActivity
	 */
	protected Intent getAgreementIntent() {
		return new Intent(this, AgreementActivity.class);
	}
	
	/**
	 * Gets an Intent to open the login page of this application
	 * @return Intent to open the Login acitivty
	 */
	protected Intent getLoginIntent() {
		return new Intent(this, LoginActivity.class);
	}

	/**
	 * Sets up the user and opens the agreement screen. This activity finishes even if the
	 * agreement screen could not be started.
	 */
	protected void signupSuccessful(APIResult r) {
		loginSuccessful(r, false, null);
		Intent intent = getAgreementIntent();
		try {
			startActivity(intent);
		} catch (Exception e) {
			MeldenorLog.Log("e", this.getLocalClassName(), "signupSuccessful", this, e);
		}
		finish();
	}

	protected void apiFailed(APIResult r) {
		cancelProgressDialog();
		if (r != null) {
			// Shows the result's own error message when there is a result, and the generic error
			// string otherwise.
			Toast.makeText(this, r.getErrorMessage(), Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, this.getString(R.string.genericErrorMessage), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning activity first clears the shared progress dialog.
		cancelProgressDialog();
		switch (requestCode) {
	    	case Constants.facebookSingleSignon:
	    		if (facebook != null){
	                // The Facebook object must process the single sign-on response before
	                // getAccessToken returns the new token.
	                facebook.authorizeCallback(requestCode, resultCode, data);
	    			facebookLogin(facebook.getAccessToken());
	    		}
	    		break;
	    	case Constants.facebookConnectActivity:
	    		if (facebook != null){
	    			facebookLogin(facebook.getAccessToken());
	            }
	    		// After the connect screen returns, this activity always finishes, whether or not
	    		// a Facebook object exists.
	    		finish();
	    		break;
			case Constants.meldenorDialog:
				if (resultCode == RESULT_OK) {
					// Acts only on RESULT_OK; -2 is what the subclass hook receives when the
					// option extra is missing.
					int option = data.getIntExtra(Constants.returnedOption, -2);
					meldenorDialogReturnedValue(option);
				}
				break;
		}
	}

	protected void meldenorDialogReturnedValue(int option) {
		// override to handle the return value from meldenorDialog
	}

	/**
	 * The chosen option comes back through onActivityResult and is handed to
	 * meldenorDialogReturnedValue.
	 */
	protected void showMeldenorDialog(int viewId, String title, String message, int[] options) {
		Intent dialogIntent = new Intent(this, MeldenorDialog.class);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
        dialogIntent.putExtra("contentView", viewId);
        dialogIntent.putExtra(Constants.title, title);
        dialogIntent.putExtra("message", message);
        dialogIntent.putExtra(Constants.options, options);
        startActivityForResult(dialogIntent, Constants.meldenorDialog);		
	}

	protected boolean requiresPayment(Topic t) {
		// The default treats every topic as free; subclasses override this to require payment.
		return false;
	}

}
