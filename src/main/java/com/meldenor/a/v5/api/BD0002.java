/*
 * Fetches one bundle by its id with a session-bound GET request to /bundles/@me/{id}. It returns
 * the APIResult, or null when the request throws.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.apache.http.protocol.HttpContext;

/*
 * BD0002 get single bundle
 */
public class BD0002 extends API {
	
	String bundleId;
	
	public BD0002(String api_url, String bid, HttpContext httpContext, Context con) {
		super(api_url, httpContext, con);	
		bundleId = bid;
		TAG = "BD0002";
		what = Constants.api_BD0002;
	}
	
	protected Boolean requireSession(){
		return true;
	}

	public APIResult run() {
		
		APIResult result = null;
		
		// The id is appended as given, with no encoding, so an id of 12 gives /bundles/@me/12.
		String request = "/bundles/@me/" + bundleId;
		
		try {
			result=get(request, false);			
		} catch (Exception e) {
			MeldenorLog.Log(e);
		}
		
	    return result;
	}
}
