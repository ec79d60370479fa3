/*
 * Searches topics with a session-bound GET request on /topics/@me/@search/{word}. It returns the
 * APIResult, or null when get throws.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.protocol.HttpContext;

public class TP0006 extends API {

	String searchWord;
	
	public TP0006(String api_url, String sWord, HttpContext httpContext, Context con) {
		super(api_url, httpContext, con);	
		try {
			// The word is URL-encoded as UTF-8 once, at construction, so "red car" is sent as
			// red+car. If UTF-8 is reported unsupported, the raw word is used.
			searchWord = URLEncoder.encode(sWord, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			searchWord = sWord;
		}
		TAG = "TP0006";
		what = Constants.api_TP0006;
	}

	protected Boolean requireSession(){
		return true;
	}

	public APIResult run() {
		
		APIResult result = null;
		
		String request = "/topics/@me/@search/"+searchWord;
		
		try {
			result=get(request, false);			
		} catch (Exception e) {
			MeldenorLog.Log("e", TAG, "run", context, e);
		}
		
	    return result;
	}
}
