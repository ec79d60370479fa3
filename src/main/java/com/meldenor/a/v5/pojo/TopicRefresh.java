/*
 * Wraps a topic refresh as a Callable so it can be handed to an executor.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;

import com.meldenor.a.v5.database.DatabaseHelper;

import java.util.concurrent.Callable;

public class TopicRefresh implements Callable<Topic> {

	Topic myTopic;
	Context context;
	DatabaseHelper helper;
	
	public TopicRefresh(Topic topic, Context c, DatabaseHelper h){
		myTopic = topic;
		context = c;
		helper = h;
	}
	
	@Override
	public Topic call() throws Exception{
		// Updates the same Topic in place, and any exception reaches the caller.
		myTopic.refreshFromNewTopicJson(context, helper);
		return myTopic;
	}

}
