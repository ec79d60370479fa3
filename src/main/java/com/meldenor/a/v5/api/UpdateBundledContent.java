/*
 * Refreshes the locally stored topic files from the server in batches. run splits the topic ids
 * and their last-modified values into groups of five and passes each group to updateTopics, which
 * POSTs a JSON request to /topics/@me. updateTopic writes each topic in a successful reply to
 * topics/{id}/topic.json under Config.fileStorageFullPath and flags it in the database for
 * reloading. Both arrays are read at the same index, so lastModified must be at least as long as
 * topics. run returns null once all batches are done.
 */
package com.meldenor.a.v5.api;

import android.content.Context;
import android.util.Log;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.UUID;

import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.JsonNode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateBundledContent extends API {

	DatabaseHelper helper;
	String[] topics;
	int[] lastModified;
	String request;
	String data;
	
	public UpdateBundledContent(String[] topics, int[] lastModified, String apiUrl, HttpContext httpContext, Context c, DatabaseHelper dbh)
	{
		super(apiUrl, httpContext, c);
		this.topics = topics;
		this.lastModified = lastModified;
		helper = dbh;
		this.what = Constants.api_updateBundledContent;
		this.request = "/topics/@me";
	}
	
	protected Boolean requireSession()
	{
		return true;
	}
	
	public APIResult run() {
		
		// batch size
		int batchSize = 5;
		
		String[] topicsNextN = new String[batchSize];
		int[] lastModifiedNextN = new int[batchSize];
		int posTopics = 0;
		int posNextN = 0;
		
		// With 7 topics, the first pass sends indexes 0 to 4 and the second sends 5 and 6. The
		// three unused slots are set to null and -1, which overwrites the previous batch.
		while (posTopics < topics.length) {
			// prepare the next N
			posNextN = 0;
			while(posNextN < batchSize) {
				if(posTopics < topics.length) {
					topicsNextN[posNextN] = topics[posTopics];
					lastModifiedNextN[posNextN] = lastModified[posTopics];
					posTopics++;
				} else {
					topicsNextN[posNextN] = null;
					lastModifiedNextN[posNextN] = -1;
				}
				posNextN++;
			}
			// process in batches
			updateTopics(topicsNextN, lastModifiedNextN);
		}

		Log.d("UpdateBundledContent", "Completed");
		
	    return null;
	}
	
	private void updateTopics(String[] topics, int[] lastModified)
	{				
		JSONObject jObj = new JSONObject();
		
		try {
			// Each batch gets a new random uuid. Only non-null slots become request_topics
			// entries, so the padding is never sent, and topics always goes out as an empty array.
			jObj.put("uuid", UUID.randomUUID());
			JSONArray ja = new JSONArray();
			for(int posTopics = 0; topics != null && posTopics < topics.length; posTopics++) {
				if(topics[posTopics] != null)
				{
					JSONObject requestTopic = new JSONObject();
					requestTopic.put("topic_id", topics[posTopics]);
					requestTopic.put("last_modified", lastModified[posTopics]);
					ja.put(requestTopic);
				}
			}
			jObj.put("request_topics", ja);
			jObj.put("topics", new JSONArray());
			data = jObj.toString();
		} catch (JSONException e1) {
			MeldenorLog.Log("e", "UpdateBundledContent api", "build JSON", context, e1);
		}
			
		APIResult result = null;
		
		try {

			// A failure in the post or in reading the reply is logged, and run still goes on to
			// the next batch.
			result=post(request, this.data, false);
			// write the respective topic.json files under each topic directory 
			if(result.isSuccess()) {
				JsonNode json = result.getJson();
				if(json != null)
				{
					// Only the reply's topics array is processed, and a missing json or topics
					// node means nothing is written.
					json = json.get("topics");
					if(json != null)
					{
						Iterator<JsonNode> it = json.getElements();
						while(it.hasNext())
						{
							updateTopic(it.next());
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(""+this, "Error in submit and get topics (TP0001):"+e.getMessage());
		}
	}
	
	private void updateTopic(JsonNode json)
	{
		try {					
			String topicId = json.get("id").getTextValue();
			
			String filename = "topic.json"; 
			String jsonStr = json.toString();
			String directoryNameTemp = Config.fileStorageFullPath + "topics/" + topicId;
			File file = new File(directoryNameTemp+"/"+filename);
			// Both paths are resolved to canonical form, so an id such as ../x that points outside
			// the topics directory is refused before any write. The trailing separator stops a
			// sibling directory such as topics2 from passing the check.
			if(!isInsideDirectory(new File(Config.fileStorageFullPath + "topics"), file)) {
				throw new IOException("Topic path outside topics directory: " + topicId);
			}
			if(file.exists()) {
				file.delete();
			} else {
				file.getParentFile().mkdirs();
			}
			
			try (InputStream is = StringUtils.StringToInputStream(jsonStr, "UTF-8");
					OutputStream os = new FileOutputStream(directoryNameTemp+"/"+filename)) {
				AssetsUtils.copyFile(is, os);
			}
			
			// flag the topic in the database to be updated
			Topic topic = Topic.getOrCreateById(helper, topicId, true);
			if(topic != null) {
				topic.setAwaitingReloadFromJson(true);
				topic.save();
				Log.d("UpdateBundledContent", "Flagged topic "+topic.getId()+" for update");
			}
			
		} catch (Exception e) {
			MeldenorLog.Log("e", "UpdateBundledContent", "UpdateTopic", null, e); 
		}
	}
	
	private static boolean isInsideDirectory(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}
}
