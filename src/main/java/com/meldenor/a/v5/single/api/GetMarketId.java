/*
 * Fetches JSON from a full URL supplied at construction. The plain run() returns null, so callers
 * use runForSpecificURL. That method sends one HTTP GET through the base class's client and shared
 * HttpContext, parses the body with Jackson into a JsonNode, and wraps it in an APIResult tagged
 * with the inherited requestId and what. An IOException is logged and gives null; other exceptions
 * propagate.
 */
package com.meldenor.a.v5.single.api;

import android.content.Context;

import com.meldenor.a.v5.api.API;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.JsonNode;

public class GetMarketId extends API{

	 /**
	  * Kept here because runForSpecificURL builds its request straight from this URL.
	  */
	 String api_url;
	
	public GetMarketId(String api_url, HttpContext httpContext, Context context) {
		super(api_url, httpContext, context);
    	this.api_url = api_url;
	}

	/**
	 * Answers false to the base class's session check, unlike TP0011.
	 */
	@Override
	protected Boolean requireSession() {
		return false;
	}
	
	@Override
	public APIResult run() {
		return null;
	}
	
	public APIResult runForSpecificURL() {
        HttpClient httpclient = getHttpClient(context);
        HttpGet httpget = new HttpGet(api_url);        
        APIResult result;
        try {
            HttpResponse response = httpclient.execute(httpget, httpContext);
            InputStream is = response.getEntity().getContent();
            // Jackson's parse errors are IOExceptions, so malformed JSON also ends in the catch
            // below.
            JsonNode jsonNode =  JsonUtils.mapper().readValue(is, JsonNode.class);            
            // The constructor never sets what, so the result carries whatever value the base class
            // left in it.
            result = new APIResult(jsonNode,requestId,what );
            
        } catch (IOException e) {               
                MeldenorLog.Log("e","GetMarketId","getSpecificURL",context,e.getMessage());                     
                result = null;    
        }    
        return result;
    }

}
