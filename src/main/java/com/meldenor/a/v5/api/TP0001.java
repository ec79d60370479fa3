/*
 * POSTs the caller's data to the topics endpoint and narrows the request either to chosen topic
 * ids or to changes made since given last-modified values. The constructor picks the base path
 * once: /topics/@me when Config.bundle is null, and otherwise /topics/@me/@individual. run then
 * appends the query string to the request field, which getRequest exposes.
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.Constants;

import java.util.ArrayList;

import org.apache.http.protocol.HttpContext;

public class TP0001 extends API {
	
	ArrayList<Topic> topics;
	int lastModified;	
	int lastModifiedProgress;
	String data;
	String request;
	
	public TP0001(String api_url, ArrayList<Topic> topics, int lastModified, int lastModifiedProgress, String data, HttpContext httpContext, Context con) {
		super(api_url, httpContext, con);	
		this.topics = topics;
		this.lastModified = lastModified;		
		this.lastModifiedProgress = lastModifiedProgress;
		this.data = data;
		
		what = Constants.api_TP0001;

		if(Config.bundle==null)
			request = "/topics/@me";
		else
			request = "/topics/@me/@individual";
	}
	
	protected Boolean requireSession(){
		return true;
	}

	public APIResult run() {
		
		String topic_ids = "";
		
		// Topic ids take precedence, so a non-empty list makes the last-modified values be
		// ignored; ids 3 and 7 give ?topic_id=3,7.
		if(topics.size()>0)
		{
			request += "?";

			request += "topic_id=";
			StringBuilder s_topic_ids = new StringBuilder();
			
			for(Topic t : topics)
			{
				// A comma goes before every id after the first, and the first is found by the
				// builder still being empty.
				if(!s_topic_ids.toString().equals(""))
					s_topic_ids.append(",");
				
				s_topic_ids.append(t.getId());
			}
			
			topic_ids = s_topic_ids.toString();
			request += topic_ids;
		}
		else if (lastModified > 0 || lastModifiedProgress > 0)
		{
			request += "?";

			// Values of zero or less are left out. lastModified 100 with progress 50 gives
			// ?last_modified=100&last_modified_progress=50, while progress 0 gives
			// ?last_modified=100.
			if (lastModified > 0) {
				request += "last_modified="+lastModified;
			}
			if (lastModified > 0 && lastModifiedProgress > 0) {
				request += "&";
			}
			if (lastModifiedProgress > 0) {
				request += "last_modified_progress="+lastModifiedProgress;
			}
		}
			
		APIResult result = null;
		
		try {
			result=post(request, this.data, false);		
		} catch (Exception e) {
			Log.e(""+this, "Error in submit and get topics (TP0001):"+e.getMessage());
		}
		
	    return result;
	}
	
	public String getRequest(){
		return request;
	}
	
	public void setRequest(String request){
		this.request = request;
	}
}
