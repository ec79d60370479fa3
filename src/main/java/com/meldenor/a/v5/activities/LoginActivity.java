/*
 * Login screen that offers username and password login, a move to sign-up, and Facebook login. The
 * checkingFacebook flag is cleared on create and on resume. While it is set, the sign-up and login
 * buttons do nothing. After a successful login handled by the base class, this screen closes the
 * progress dialog and finishes.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.viewer.R;

public class LoginActivity extends MeldenorV5Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		checkingFacebook = false;
		
		Button btnGotoSignup = (Button) findViewById(R.id.btnGotoSignup);
		btnGotoSignup.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				if(!checkingFacebook) {
					// Subclasses can override getSignupIntent to open a different sign-up screen.
					Intent i = getSignupIntent();
					try{
						startActivity(i);
					} catch (Exception e) {
						Log.e(""+this,"Error in btnGotoSignup.setOnClickListener:"+e.getMessage());
					} 
					// The screen finishes even if starting sign-up failed, because that exception
					// is only logged.
					finish();
				}
			}
		});
		
		Button btn = (Button) findViewById(R.id.btnLogin);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!checkingFacebook) {
					// The soft keyboard is hidden before the login request starts.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					// Perform action on click
					EditText inputUsername = (EditText) findViewById(R.id.editUsername);
		        	EditText inputPassword = (EditText) findViewById(R.id.editPassword);
		        	
		        	login(inputUsername.getText().toString(), inputPassword.getText().toString());
				}
			}
		});
	}
	
	protected Intent getSignupIntent(){
		return new Intent(this, SignupActivity.class);
	}
	
	@Override
	public void loginSuccessful(APIResult result, boolean facebook, String facebookToken) {
		super.loginSuccessful(result, facebook, facebookToken);
		cancelProgressDialog();

		finish();
	}
	
	public void onFacebookButton(View v) {
		if(!checkingFacebook) {
			facebookUser = true;
		}
		
		// The guest flag is cleared and connecting starts even while checkingFacebook is set; only
		// facebookUser depends on that flag.
		Config.guestUser = false;
		
		facebookConnect();
	}
	
	@Override
	public void onResume() {
		checkingFacebook = false;
		super.onResume();
	}
	
}
