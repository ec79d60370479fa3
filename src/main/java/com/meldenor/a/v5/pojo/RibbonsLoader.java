/*
 * Syncs ribbons and their topic links from a remote API into the local database by mark and sweep.
 * The API call runs synchronously, and the total topic count is stored in shared preferences.
 * Every ribbontopic row is then flagged as removing; processing the first ribbon in the response
 * clears the flag on each link it still lists. Before the flagged rows are deleted, a TopicsLoader
 * runs for each kept link whose topic is not priority-ready. run returns true only if the call
 * succeeded and no SQLException was thrown.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.RB0001;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.SharedPreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.JsonNode;

public class RibbonsLoader {
	/**
	 * These three values are handed on to each TopicsLoader that getTopicsLoader creates.
	 */
	protected HttpContext _httpContext;
	protected Context _context;
	protected DatabaseHelper helper;

	public RibbonsLoader(HttpContext httpContext, Context context, DatabaseHelper helper) {
		_httpContext = httpContext;
		_context = context;
		this.helper = helper;
	}
	
	public Boolean run(){
		// load ribbons json from web                    
        RB0001 api = new RB0001(Config.apiUrl, _httpContext, _context);
        // The task's call is run directly, so this thread blocks until the API result arrives.
        APIResult result = new ApiTask(api).call();
        Boolean ok;
        if (result != null && result.isSuccess()){
        	ok = true;
        	JsonNode jsonNode = result.getJson();
        	
        	// save totalTopics in shared preferences
        	try {
        		// A missing or bad number_of_topics is only logged and does not make ok false.
        		SharedPreferenceManager spm = MyApp.sharedPreferenceManager;
        		spm.putSharedPreferencesInt("login", "totalTopics", jsonNode.get("number_of_topics").getIntValue());
        	} catch (Exception e) {
        		MeldenorLog.Log("e", "RibbonsLoader", "run: getting number_of_topics", _context, e);
        	}
        	
        	// flag all ribbontopics as possibly removing
        	String sql = "update ribbontopic set removing = 1";
    		// Flagging every link up front means any link absent from the response stays flagged
    		// and is removed by the final delete.
    		SQLiteDatabase db = helper.getWritableDatabase();
    		db.execSQL(sql);
    		
        	try{
    	    	Dao<Ribbon, String> ribbonDao = helper.getRibbonDao();
    	    	Dao<RibbonTopic, String> ribbonTopicDao = helper.getRibbonTopicDao();
        		Iterator<JsonNode> iter = jsonNode.get("ribbons").getElements();
        		Boolean first_ribbon = true;
        		// only the first ribbon is processed
        		while (iter != null && iter.hasNext() && first_ribbon){
        			first_ribbon = false;
        			JsonNode rib = iter.next();
        			String ribbonIdFromJson = rib.get("id").getTextValue();
        			boolean ribbonDeleted = rib.get("deleted").getBooleanValue();
        			                    			
					Ribbon ribbon = ribbonDao.queryForId(ribbonIdFromJson);
					
					if (ribbonDeleted){
						// its topic links stay flagged removing and are deleted below
						if (ribbon != null)
							ribbon.delete();
						continue;
					}else{
						
						// A new ribbon takes its id from the JSON and receives the DAO before
						// save; name and position are overwritten on every sync.
						if (ribbon == null){
							ribbon = new Ribbon(ribbonIdFromJson);
							ribbon.setDao(ribbonDao);
						}
						
						ribbon.setName(rib.get("name").getTextValue());
						ribbon.setPosition(rib.get("position").getIntValue());
						ribbon.save();						
					}			
					
					/*
					 * topic area
					 */
					Iterator<JsonNode> topics_iter = rib.get("topics").getElements();
					// One builder is shared across topics; where is called again for each topic to
					// match this ribbon and that topic.
					QueryBuilder<RibbonTopic, String> query_ribbon_topic = ribbonTopicDao.queryBuilder();
					
					while (topics_iter != null && topics_iter.hasNext()){
						
						JsonNode tnode = topics_iter.next();
						
						String topicIdFromJson = tnode.get("id").getTextValue();
						// The topic row is looked up or created before the deleted flag is
						// checked, so it is fetched even for deleted entries.
						Topic topic = Topic.getOrCreateById(helper, topicIdFromJson, true);
						boolean topicDeleted = tnode.get("deleted").getBooleanValue();
						query_ribbon_topic.where().eq("ribbon_id", ribbon.getId()).and().eq("topic_id", topic.getId());
						RibbonTopic ribbonTopic = ribbonTopicDao.queryForFirst(query_ribbon_topic.prepare());
						
						// A deleted topic keeps its link flagged for the final delete, and no new
						// link is created for it.
						if (topicDeleted){
							if (ribbonTopic != null){
								ribbonTopic.setRemoving(true);
								ribbonTopic.save();
							}						
							continue;
						}
						
						boolean updated = false;
						if (ribbonTopic == null){
							// The link id joins the two ids with an underscore: ribbon "r1" and
							// topic "t7" give "r1_t7".
							ribbonTopic = new RibbonTopic(ribbon.getId()+"_"+topic.getId());
							ribbonTopic.setDao(ribbonTopicDao);
							ribbonTopic.setRibbon(ribbon);
							ribbonTopic.setTopic(topic);
							updated = true;
						}
						
						if (ribbonTopic.getPosition() != tnode.get("position").getIntValue()){
							updated = true;
							ribbonTopic.setPosition(tnode.get("position").getIntValue());
						}
						
						// Links read after the bulk update come back flagged, so this branch
						// normally clears the flag and saves them, sparing them from the final
						// delete.
						if (ribbonTopic.getRemoving()){
							updated = true;
							ribbonTopic.setRemoving(false);
						}
						
						if (updated){
							ribbonTopic.save();
						}
						
						
						
					}			
        			
        		}	
        		
        		// This reads all links, flagged ones included, so the removing check keeps loaders
        		// from running for links about to be deleted. Each topic is loaded on its own in a
        		// one-element list.
        		Iterator<RibbonTopic> ribbonTopics = 
        				ribbonTopicDao.query(ribbonTopicDao.queryBuilder().prepare()).iterator();
				while (ribbonTopics.hasNext()){
					RibbonTopic ribbonTopic = ribbonTopics.next();
					Topic topic = ribbonTopic.getTopic();
					if (!ribbonTopic.getRemoving() && !topic.isPriorityReady()){
						ArrayList<Topic> topics = new ArrayList<Topic>();
						topics.add(topic);
						getTopicsLoader(topics).run();
					}
				}
				
				// delete ribbontopics that are marked for removal
				String sql1 = "delete from ribbontopic where removing = 1";
	    		// The sweep step runs only if no SQLException was thrown earlier in the block.
	    		db.execSQL(sql1);
        		
        	}catch(SQLException ex){
        		MeldenorLog.Log(ex);
        		ok = false;
        	}        	
        	
        }else{
        	ok = false;
        }	
        return ok;
	}

	/**
	 * Being protected, this factory lets a subclass supply a different loader.
	 */
	protected TopicsLoader getTopicsLoader(ArrayList<Topic> topics) {
		return new TopicsLoader(topics, _httpContext, _context, helper);
	}
	
}
