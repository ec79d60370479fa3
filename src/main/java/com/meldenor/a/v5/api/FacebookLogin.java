/*
 * Exchanges a Facebook access token for a session, without needing a session first. It POSTs the
 * token and the platform name as key/value data to /sessions/@me/@facebook. A successful reply
 * marks the user as a Facebook user in Config and saves that through saveUserToSharedPrefs.
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.util.Hashtable;

import org.apache.http.protocol.HttpContext;

public class FacebookLogin extends API {

    protected String token;
    private Context context;

    public FacebookLogin(String api_url, String token, HttpContext httpContext, Context con) {
        super(api_url, httpContext, con);
        this.token = token;
        this.context = con;
        TAG = "FacebookLogin";
        what = Constants.api_facebookLogin;
    }

    protected Boolean requireSession() {
        return false;
    }

    public APIResult run() {
        Hashtable<String, String> data = new Hashtable<String, String>();
        APIResult result = null;

        // With a null or empty token, no request is sent and run returns null.
        if (this.token != null && this.token.length() > 0) {

            data.put("token", this.token);
            data.put("platform", "android");

            String request = "/sessions/@me/@facebook";

            try {
                result = post(request, data);
                MeldenorLog.Log("i", "FacebookLogin", "run", context, result.toString());
                // Config is changed only on success, so a rejected token leaves the stored user
                // settings as they were.
                if (result.isSuccess()) {
                    Config.facebookUser = true;
                    Config.facebookToken = token;
                    Config.saveUserToSharedPrefs(context);
                }
            } catch (Exception e) {
                // Any exception from the post or from saving is logged here, and run then returns
                // null.
                Log.e("" + this, "Error posting facebook data (S0004):" + e.getMessage());
                result = null;
            }

        }

        return result;
    }
}
