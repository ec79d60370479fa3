/*
 * Lists the topics of one category with a session-bound GET request on /topics/@me/@category/{id}.
 * It returns the APIResult, or null when get throws.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.apache.http.protocol.HttpContext;

public class TP0004 extends API {

	String categoryId;
	
	public TP0004(String api_url, String cid, HttpContext httpContext, Context con) {
		super(api_url, httpContext, con);	
		categoryId = cid;
		TAG = "TP0004";
		what = Constants.api_TP0004;
	}

	protected Boolean requireSession(){
		return true;
	}

	public APIResult run() {

		APIResult result = null;

		// The category id is appended as given, with no URL encoding.
		String request = "/topics/@me/@category/" + categoryId;

		try {
			result = get(request, false);
		} catch (Exception e) {
			MeldenorLog.Log(e);
		}

		return result;
	}
}
