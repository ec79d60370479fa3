/*
 * Requests the user's categories with a session-bound GET request on /categories/@me. run returns
 * the APIResult, or null when get throws, after logging the exception with the class TAG and the
 * context.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.apache.http.protocol.HttpContext;

public class CT0001 extends API {

	public CT0001(String api_url, HttpContext httpContext, Context con) {
		super(api_url, httpContext, con);	
		what = Constants.api_CT0001;
	}

	protected Boolean requireSession(){
		return true;
	}

	public APIResult run() {

		APIResult result = null;

		String request = "/categories/@me";

		try {
			result=get(request, false);	
		} catch (Exception e) {
			MeldenorLog.Log("e", TAG, "run", context, e);
		}

		return result;
	}
}
