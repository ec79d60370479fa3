/*
 * Shows the terms of use from a page bundled in the app's assets inside a web view, and when the
 * user agrees, opens the home page and closes this screen.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.meldenor.a.viewer.R;

public class AgreementActivity extends MeldenorV5Activity {
    /** Called when the activity is first created. */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_of_use);
        WebView txtAgreement = (WebView) findViewById(R.id.termsOfUseWebview);
        String instructionsResource = "file:///android_asset/"+getString(R.string.termsOfUseResource); 
        if(txtAgreement != null && instructionsResource != null){
        	try{
        		txtAgreement.loadUrl(instructionsResource);	
        	}catch(Exception e){
        		txtAgreement.setVisibility(View.INVISIBLE);
        		finish();
        	}
            
        }
        
        Button btn = (Button) findViewById(R.id.btnAgree);
	    btn.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		
	    		Intent i = getHomePageIntent();
				// CLEAR_TOP removes the activities above an existing home instance, so going back
				// does not return to this screen.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(i);
	            finish();
	    	}
	    });
    }
}
