/*
 * Requests hot topics for the current user. The constructor tags results with
 * Constants.api_TP0011, and requireSession asks for a session. run passes a fixed relative path to
 * the inherited get and turns any exception into a logged null.
 */
package com.meldenor.a.v5.single.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.api.API;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;

import org.apache.http.protocol.HttpContext;

public class TP0011 extends API{

	public TP0011(String api_url, HttpContext httpContext, Context context) {
		super(api_url, httpContext, context);
		
    	this.what = Constants.api_TP0011;
	}

	@Override
	protected Boolean requireSession() {
		return true;
	}

	@Override
	public APIResult run() {
        
		// Relative path, handed to the inherited get as it stands.
		String url = "/topics/@me/@hot";



        APIResult result = null;   
        try {
            result = get(url, false);
        } 
        catch (Exception e) {
        	
        	// Every exception type is caught, so callers see only a null result.
        	Log.e("" + this, "Error getting hot topics " + e.getMessage());
        	result = null;
        }
        
        return result;
	}
}
