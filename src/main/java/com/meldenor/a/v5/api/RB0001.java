/*
 * Fetches the user's ribbons with a session-bound GET request on /ribbons/@me. It returns the
 * APIResult, or null when the request throws, and writes the exception message to the Android log.
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;

import org.apache.http.protocol.HttpContext;

public class RB0001 extends API{

    public RB0001(String api_url, HttpContext httpContext, Context con) {
        super(api_url, httpContext, con);
        what = Constants.api_RB0001;
    }

    protected Boolean requireSession(){
        return true;
    }

    public APIResult run() {

        APIResult result = null;

        String request = "/ribbons/@me";

        try {
            result = get(request, false);
        } catch (Exception e) {
            Log.e("" + this, "Error getting ribbon data (RB0001):"+e.getMessage());
        }
        return result;
    }
}
