/*
 * Logs in with a username and password by POSTing a JSON body to /sessions/@me, with no session
 * needed first. Next to the credentials, the body carries the platform key and value taken from
 * Constants.
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends API {

    String username;
    String password;

    public Login(String api_url, String username, String password, HttpContext httpContext, Context con) {
        super(api_url, httpContext, con);
        this.username = username;
        this.password = password;
    }

    protected Boolean requireSession() {
        return false;
    }

    public APIResult run() {

        APIResult result = null;

        JSONObject json = new JSONObject();
        String data;
        try {
            json.put("username", username);
            json.put("password", password);
            json.put(Constants.platform, Constants.android);
            data = json.toString();
        } catch (JSONException e) {
            MeldenorLog.Log("e", TAG, "run", context, e);
            // If the JSON cannot be built, run returns an empty APIResult instead of null, and no
            // request is made.
            return new APIResult();
        }

        try {
            result = post("/sessions/@me", data, false);
        } catch (Exception e) {
            // A failed post is only logged, and run then returns null.
            Log.e("" + this, "Error posting login data:" + e.getMessage());
        }

        return result;
    }
}
