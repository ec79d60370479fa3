/*
 * Creates a user account, which may be a guest account, with no session needed first. It POSTs the
 * username, password, guest flag, country and platform as JSON to /users/. On success it copies
 * the same credentials and guest flag into Config and saves them to shared preferences.
 */
package com.meldenor.a.v5.api;

import android.content.Context;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends API {

    Boolean guest;
    String username;
    String password;
    String country;
    Context context;

    public Register(String api_url, String username, String password, Boolean guest, String country, HttpContext httpContext, Context con) {
        super(api_url, httpContext, con);
        this.username = username;
        this.password = password;
        this.guest = guest;
        this.country = country;
        this.context = con;
        TAG = "Register";
        what = Constants.api_register;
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
            // In org.json, putting a null value removes the key, so a null guest flag or country
            // is left out of the body.
            json.put("guest", guest);
            json.put("country", country);
            json.put("platform", "android");
            data = json.toString();
        } catch (JSONException e) {
            MeldenorLog.Log("e", TAG, "run", context, e);
            // A failure to build the JSON returns an empty APIResult without contacting the
            // server.
            return new APIResult();
        }

        try {
            result = post("/users/", data, false);
            // Credentials are stored only after the server accepts the registration. Any
            // exception, including one from saving, makes run return null.
            if (result.isSuccess()) {
                Config.userName = username;
                Config.password = password;
                Config.guestUser = guest;
                Config.saveUserToSharedPrefs(context);
            }
        } catch (Exception e) {
            MeldenorLog.Log("e", TAG, "run", context, e);
            result = null;
        }

        return result;
    }
}
