/*
 * Sends a store purchase response, its signature and a nonce as form data to the purchases
 * endpoint through the inherited post call, returning the server result. The constructor stores
 * the three values; run builds the request and performs it.
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.pojo.APIResult;

import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.protocol.HttpContext;

public class PurchaseContent extends API{

    protected String json;
    protected String signature;
    protected String nonce;

    public PurchaseContent(String api_url, HttpContext context, Context c, String json, String signature, String nonce) {
        super(api_url, context, c);
        this.json = json;
        this.signature = signature;
        this.nonce = nonce;
        what = 10;
    }

    public APIResult run() {
        Hashtable<String, String> data = new Hashtable<String, String>();
        APIResult result = null;

        data.put("response_json_from_store", this.json);
        data.put("signature", this.signature);
        data.put("nonce", this.nonce);
        data.put("type", "android");
        // A new random UUID is made on each run, so each retry sends a different value.
        data.put("uuid", UUID.randomUUID().toString());

        String request = "/purchases/@me/@content";

        try {
            // Any exception is logged and swallowed, leaving result null for the caller.
            result = post(request, data);
        } catch (Exception e) {
            Log.e("" + this, "Error posting buy content:" + e.getMessage());
        }
        return result;
    }

    protected Boolean requireSession(){
        return true;
    }
}
