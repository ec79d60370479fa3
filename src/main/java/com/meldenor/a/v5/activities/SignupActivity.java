/*
 * Signup screen: the signup button sends the typed username and password through a Register API
 * call, which is queued as a priority ApiTask whose handler sends success to signupSuccessful and
 * anything else to apiFailed. After a successful signup, the base class's loginSuccessful runs and
 * the agreement screen opens. A login reported through this class's loginSuccessful override, such
 * as one started with the Facebook button, goes straight to the home page instead. A second button
 * leaves for the login screen.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;

import com.meldenor.a.v5.api.APIHandler;
import com.meldenor.a.v5.api.Register;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.ApiTask;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.viewer.R;

public class SignupActivity extends MeldenorV5Activity {
    
    /*
     * (non-Javadoc)
     * @see com.meldenor.a.v5.activities.MeldenorV5Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_activity);
        
        Button btnGotoLogin = (Button) findViewById(R.id.btnGotoLogin);
        
        btnGotoLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = getLoginIntent();
                try {
                    startActivity(i);
                }
                catch (Exception e) {
                    // A failed launch is only logged, and finish() runs either way.
                    Log.e("" + this, "Error in btnGotoLogin.setOnClickListener:" + e.getMessage());
                }
                finish();
            }
        });
        
        Button btn = (Button) findViewById(R.id.btnSignup);
        
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });
    }
    
    /**
     * signup 
     */
    protected void signup() {
        // Hides the soft keyboard before the request is sent.
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        EditText inputUsername = (EditText) findViewById(R.id.editSignupUsername);
        EditText inputPassword = (EditText) findViewById(R.id.editSignupPassword);
        
        // Fields are read at click time and sent unchanged, with no local check for empty input;
        // the country code comes from the resource locale, so a de_DE locale sends "DE".
        Register api = new Register(
                Config.apiUrl, 
                inputUsername.getText().toString(), 
                inputPassword.getText().toString(), 
                false,
                getResources().getConfiguration().locale.getCountry(),
                myapp().httpContext,
                getApplicationContext());
        ApiTask task = new ApiTask(api, new APIHandler() {
            
            @Override
            public void handleMessage(APIResult result) {
                // A null result counts as a failure, so apiFailed can be called with null.
                if (result != null && result.isSuccess()) {
                    signupSuccessful(result);
                } else apiFailed(result);
            }
        });
        
        submitPriority(task);
    }
    
    /* (non-Javadoc)
     * @see com.meldenor.a.v5.activities.MeldenorV5Activity#getLoginIntent()
     */
    @Override
    protected Intent getLoginIntent() {
        return new Intent(this, LoginActivity.class);
    }
    
    /* (non-Javadoc)
     * @see com.meldenor.a.v5.activities.MeldenorV5Activity#signupSuccessful(com.meldenor.a.v5.pojo.APIResult)
     */
    @Override
	protected void signupSuccessful(APIResult r) {
		// Calls the base version directly and skips this class's override, which would open the
		// home page and finish before the agreement screen could start.
		super.loginSuccessful(r, false, null);
		startActivity(getAgreementIntent());
		finish();
    }
    
    @Override
    public void loginSuccessful(APIResult r, boolean facebook, String facebookToken) {
        super.loginSuccessful(r, facebook, facebookToken);
        
        Intent i = getHomePageIntent();

        // With CLEAR_TOP, an existing home page instance in the task is brought forward and the
        // activities above it are closed.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        try {
            startActivity(i);
        }
        catch (Exception e) {
            Log.e("" + this, "Error in loginSuccessful:" + e.getMessage());
        }
        
        finish();
    }
    
    public void onFacebookButton(View v) {
        // Ignores taps while a Facebook check is in progress, so repeated taps don't start
        // parallel connects.
        if (checkingFacebook == true) {return;}
        facebookConnect();
    }

    @Override
    public void onResume() {
        // Resets the flag each time the screen resumes, so the button works again after returning
        // from the connect flow.
        checkingFacebook = false;
        super.onResume();
    }
}
