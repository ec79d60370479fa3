/*
 * Refreshes one bundle from the server on the calling thread, then hands its unfinished topics to
 * a background loader. run calls BD0002 synchronously and updates or creates the Bundle row from
 * the reply. It then collects, in position order, the bundle's topics that are not all ready and
 * starts a TopicsLoader for them on a new Thread.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.api.BD0002;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.JsonNode;

public class BundleLoader{
		
	protected HttpContext _httpContext;
	protected Context _context;
	
	protected DatabaseHelper helper;
	
	public BundleLoader(
			HttpContext httpContext,
			Context context,
			DatabaseHelper helper){
		_httpContext = httpContext;
		_context = context;
		this.helper = helper;
	}
	
	public Boolean run(String bundleId){
		/**
		 * Call BD0002
		 */
		BD0002 api = new BD0002(Config.apiUrl, bundleId, _httpContext, _context);
		// No handler is given, so call runs the request right here and just returns the result.
		ApiTask task = new ApiTask(api);
		APIResult result = task.call();
		if (result != null && result.isSuccess()) {
			JsonNode jsonNode = result.getJson();
			try {
				//update bundle row
				Dao<Bundle, String> dao = this.helper.getBundleDao();
				Bundle dbBundle = dao.queryForId(bundleId);
				if (dbBundle == null){
					dbBundle = new Bundle(bundleId);
					// A new Bundle gets the bundle DAO attached before updateWithJson saves it.
					dbBundle.setDao(helper.getBundleDao());
				}
				if (dbBundle.updateWithJson(jsonNode, this.helper)){
					
					//compute topics thats not in ready state
					ArrayList<Topic> initialLoadTopics = new ArrayList<Topic>();
					
					try {
						Dao<BundleTopic, String> bundleTopicDao = this.helper.getBundleTopicDao();
						QueryBuilder<BundleTopic, String> query = bundleTopicDao.queryBuilder();
						query.where().eq("bundle_id", bundleId);
						query.orderBy("position", true);
						Iterator<BundleTopic> bundleTopics = bundleTopicDao.query(query.prepare()).iterator();
						while (bundleTopics.hasNext()) {
							BundleTopic bundleTopic = bundleTopics.next();
							if (!bundleTopic.getTopic().isAllReady()) {
								initialLoadTopics.add(bundleTopic.getTopic());
							}
						}
					}catch (SQLException e){
						MeldenorLog.Log(e);
					}
					
					//start topic loader
					TopicsLoader loader = new TopicsLoader(initialLoadTopics, _httpContext, _context, this.helper);
					new Thread(loader).start();
				
				}
			} catch (SQLException e) {
				MeldenorLog.Log(e);
				return false;
			}			
		} else {
			return false;
		}

		// True means the reply succeeded and no database exception escaped. It is returned even
		// when updateWithJson reports failure, and before background topic loading finishes.
		return true;
	}
}
