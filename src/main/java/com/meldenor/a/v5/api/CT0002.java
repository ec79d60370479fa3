/*
 * Sends the user's chosen category ids as a JSON POST to /categories/@me under a session. run
 * builds the body from the array given to the constructor and returns the APIResult, or null if
 * the post throws.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CT0002 extends API {
		
	String[] categories=null;

	public CT0002(String api_url, String[] categ, HttpContext httpContext, Context con) {
		super(api_url, httpContext, con);	
		categories = categ;
		TAG = "CT0002";
		what = Constants.api_CT0002;
	}
	
	protected Boolean requireSession(){
		return true;
	}

	public APIResult run() {
		
		JSONObject json = new JSONObject();
		JSONArray js = new JSONArray();
		
		// A null array is replaced by an empty one, so the body becomes {"categories":[]} instead
		// of the loop failing.
		if (categories == null) {
			categories = new String[0];
		}
		
		// Ids are sent as strings in the order given, and duplicates are kept.
		for(int i=0; i<categories.length ; i++)
		{
			js.put(categories[i]);
		}
		
		String data = "";
		
		try {
			json.put("categories", js);
			data = json.toString();
		} catch (JSONException e1) {}
			
		APIResult result = null;
		
		try {
			result=post("/categories/@me", data, false);			
		} catch (Exception e) {
			MeldenorLog.Log("e", TAG, "run", context, e);
		}

		return result;
	}
}

/*
 * HTTP Request on /categories/@me
{"categories":
	[
		"1","2","3",""
	]
}
 */
