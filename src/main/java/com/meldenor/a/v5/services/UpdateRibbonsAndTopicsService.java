/*
 * An IntentService that refreshes data in a fixed order for each intent it receives. It first
 * loads categories, then either ribbons or, when Config.bundle is set, that bundle. Finally it
 * uploads unsynced question answers and downloads topics through TopicsLoader. Every loader's
 * run() is called directly, so the steps happen one after another on the service's worker thread.
 * Answers go out in batches of at most 50, grouped by topic. Those questions are marked synced
 * only when the topic load reports success.
 */
package com.meldenor.a.v5.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.BundleLoader;
import com.meldenor.a.v5.pojo.CategoriesLoader;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.DBModel;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.RibbonsLoader;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

public class UpdateRibbonsAndTopicsService extends IntentService {

    protected HttpContext httpContext;
    protected DatabaseHelper helper;

    public UpdateRibbonsAndTopicsService() {
        super("UpdateRibbonsAndTopicsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // These fields must be set before any loader is built, since every loader takes them.
        httpContext  = ((MyApp) getApplicationContext()).httpContext;
        MyApp myapp = ((MyApp) getApplicationContext());
        helper =  myapp.getHelper();

        /* 0. run category loading */

        Log.d("tomo", "run categories loading");

        runCategoriesLoader();

        Log.d("tomo", "done categories loading");

        /** 1. run ribbons loading **/

        if(Config.bundle == null) {

            Log.d("tomo", "run ribbons loading");

            runLoadRibbons();

            Log.d("tomo", "done ribbons loading");

        } else {

            Log.d("tomo", "run ribbons loading");

            runLoadBundle();

            Log.d("tomo", "done ribbons loading");

        }

        /** 2. submit and download topics **/

        Log.d("tomo", "run submit and download topics");

        runSubmitAndDownloadTopics();

        Log.d("tomo", "done submit and download topics");

    }

    private void runCategoriesLoader(){

        CategoriesLoader loader = new CategoriesLoader(httpContext, getApplicationContext());

        loader.run();

    }

    private void runLoadRibbons(){

        RibbonsLoader ribbons_loader = getRibbonsLoader();

        ribbons_loader.run();

    }

    private void runLoadBundle(){

        BundleLoader bundle_loader = new BundleLoader(httpContext, getApplicationContext(), helper);

        bundle_loader.run(Config.bundle.getId());

    }

    /**
     * Protected so a subclass can supply a different ribbons loader.
     */
    protected RibbonsLoader getRibbonsLoader() {

        return new RibbonsLoader(httpContext, getApplicationContext(), helper);
    }

    private void runSubmitAndDownloadTopics(){

        Log.d("tomo", "submit and download topics started");

        ObjectMapper objectMapper = new ObjectMapper();

        ObjectNode submitJson = objectMapper.createObjectNode();

        // Every submission gets a fresh random uuid.
        submitJson.put("uuid", UUID.randomUUID().toString());

        ArrayNode topicsNode = submitJson.putArray("topics");

        Date last_updated_ts = null;
        ArrayList<String> sent_ids = new ArrayList<String>();
        Dao<Question, String> dao = null;

        try {

            dao  = helper.getQuestionDao();

            QueryBuilder<Question, String> build = dao.queryBuilder();

            // Picks the oldest 50 unsynced answers by update time, so a backlog is sent over
            // several runs.
            build.where().eq("sync_status", DBModel.not_synced);
            build.orderBy("updated_ts", true);
            build.limit(50);

            String previous_topic_id = null;

            ArrayNode resultsArray = null;

            for(Question q : dao.query(build.prepare()))
            {

                // A new topic entry starts whenever the topic changes from the previous row. Rows
                // are ordered by time, not topic, so rows for topics A, B, A produce three topic
                // entries.
                if(previous_topic_id == null || !previous_topic_id.equals(q.getTopic().getId()))
                {

                    previous_topic_id = q.getTopic().getId();

                    ObjectNode topicNode = topicsNode.addObject();

                    topicNode.put("id", q.getTopic().getId());
                    topicNode.put("time_taken", q.getTopic().getTimeTaken());
                    if(q.getTopic().getUser_liked_topic() != null)
                        topicNode.put("liked", q.getTopic().getUser_liked_topic().booleanValue());

                    resultsArray = topicNode.putArray("result");
                }

                ObjectNode resultNode = resultsArray.addObject();

                resultNode.put("question_id",  q.getId());

                ArrayNode selected_answers = resultNode.putArray("selected_answers");

                ArrayList<String> selectedChoices = q.getSelectedChoices();

                for(String choice : selectedChoices)
                {

                    selected_answers.add(choice);

                }

                resultNode.put("correct", q.getCorrect().booleanValue());

                // Because of the ascending order, this ends as the latest timestamp in the batch.
                last_updated_ts = q.getUpdatedTs();

                sent_ids.add(q.getId());

            }

            // With no unsynced answers the method returns here, so no topic download happens on
            // this run.
            if(last_updated_ts == null)
                return;

        } catch (SQLException ex) {

            MeldenorLog.Log(ex);

            return;

        }

        // An empty topic list is passed, so the request names no topics of its own.
        TopicsLoader topics_loader = new TopicsLoader(new ArrayList<Topic>(), submitJson, httpContext, getApplicationContext(), helper);

        topics_loader.run();

        // If the load fails, the answers stay unsynced and are picked up again by the next run.
        if(topics_loader.isSuccess()) {

            try {

                UpdateBuilder<Question, String> updateBuilder = dao.updateBuilder();

                updateBuilder.updateColumnValue("sync_status", DBModel.synced);

                // Only rows that were sent and not changed since are marked. An answer updated
                // after this batch's latest timestamp stays unsynced and is sent again.
                updateBuilder.where().eq("sync_status", DBModel.not_synced).and().le("updated_ts", last_updated_ts).and().in("id", sent_ids);

                dao.update(updateBuilder.prepare());

            } catch (SQLException ex) {

                MeldenorLog.Log(ex);

            }


        }


    }

    @Override
    public void onDestroy(){

        super.onDestroy();

        Log.d("tomo", "destroy submit and download");

    }

}
