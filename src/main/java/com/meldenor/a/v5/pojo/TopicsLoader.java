/*
 * Submits a JSON payload through the TP0001 API call, then stores the returned topic links, topic
 * summaries, priority questions and cached files locally. run() does all the work on the calling
 * thread. It reports progress, failure and completion as Messages to an optional Handler, and
 * isSuccess() gives the outcome afterwards. If setTransaction(true) was called first, a
 * transaction on the helper's writable database spans the whole load and is committed only when
 * every step finishes without an exception. The response's last-modified values are saved in the
 * "login" preferences, and getAPI sends them with the next request.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.TP0001;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ObjectNode;

public class TopicsLoader implements Runnable
{
    private Handler handler = null;

    protected ArrayList<Topic> _topics;
    protected HttpContext _httpContext;
    protected Context _context;

    DatabaseHelper helper;

    /**
     * Becomes true only after every topic has been processed without an exception; it stays false
     * on an API failure or any thrown exception.
     */
    private boolean success = false;

    /**
     * When null, run() sends an empty string as the request data.
     */
    private ObjectNode submitJsonNode = null;
    private boolean transaction = false;

    public TopicsLoader(ArrayList<Topic> topics, HttpContext httpContext, Context _context, DatabaseHelper helper)
    {
        _topics = topics;
        _httpContext = httpContext;
        this._context = _context;
        this.helper = helper;
    }

    /**
     * Same as the four-argument constructor, plus a payload whose JSON text is submitted with the
     * request.
     */
    public TopicsLoader(ArrayList<Topic> topics, ObjectNode submitJsonNode, HttpContext httpContext, Context context, DatabaseHelper helper)
    {
        this(topics, httpContext, context, helper);
        this.submitJsonNode = submitJsonNode;
    }

    /**
     * Only has effect if called before run(), because run() reads the flag once when it begins.
     */
    public void setTransaction(boolean enabled)
    {
        transaction = enabled;
    }

    /**
     * Sets the handler that receives progress and result messages
     * @param handler The thread handler
     */
    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Submits the pending data, downloads the topics and stores them
     */
    public void run()
    {
        // Progress scale: 5 at start, 10 once the response arrives, 20 after the topic links are
        // stored, 20 to 100 spread across the topics, and 99 at the end.
        updateProgress(5);

        // Get the topics json

        String data = "";
        if (submitJsonNode == null)
            data = "";
        else
            data = submitJsonNode.toString();

        SQLiteDatabase db = null;

        try
        {
            // The transaction opens before the network call, so it also stays open for the whole
            // download.
            if (transaction) {
                db = helper.getWritableDatabase();
                db.beginTransaction();
            }

            TP0001 api = getAPI(data);

            APIResult result = new ApiTask(api).call();

            // On failure this sends only a failed message and returns. The finally block still
            // ends the transaction without marking it successful, and no 99 progress or done
            // message is sent.
            if(result == null || !result.isSuccess())
            {
                /* When an error occurs on connection */
                if(handler != null)
                {
                    Message message = new Message();
                    message.what = Constants.failed;
                    handler.sendMessage(message);
                }

                return;
            }

            JsonNode jsonNode = result.getJson();

            updateProgress(10);

            /********************************************************************************************/

            /* first we link each topic to its next topics */

            Iterator<JsonNode> next_topics_iter = jsonNode.get("next_topics").iterator();
            // First pass: each listed topic's next-topics list is replaced by the topics named in
            // its "next" array, creating topics that do not exist yet.
            while(next_topics_iter != null && next_topics_iter.hasNext()){

                JsonNode tnode = next_topics_iter.next();

                String topic_id = JsonUtils.toString(tnode.get("topic_id"));

                Topic topic = Topic.getOrCreateById(helper, topic_id, false);

                Iterator<JsonNode> next_next_topics_iter = tnode.get("next").iterator();
                ArrayList<Topic> next_topics = new ArrayList<Topic>();

                while(next_next_topics_iter != null && next_next_topics_iter.hasNext()){

                    JsonNode next_node = next_next_topics_iter.next();

                    Topic next = Topic.getOrCreateById(helper, JsonUtils.toString(next_node.get("topic_id")), true);

                    next_topics.add(next);

                }

                topic.setNextTopics(next_topics);

                topic.save();

            }

            /********************************************************************************************/

            updateProgress(20);

            Iterator<JsonNode> topics_iter = jsonNode.get("topics").iterator();

            int num_of_topics = jsonNode.get("topics").size();

            int pos = 0;

            while(topics_iter != null && topics_iter.hasNext()){

                JsonNode tnode = topics_iter.next();

                Log.d("tomo", "Start topic load: " + JsonUtils.toString(tnode.get("name")));

                // Work units for this topic: one per priority file, one per priority question, and
                // 5 for the final save step at the end of the loop. For example, 2 files and 3
                // questions give 10.
                int num_of_items = tnode.get("priority").get("questions").size() + tnode.get("priority").get("files").size() + 5;

                String topic_id = tnode.get("id").getTextValue();

                Topic topic = Topic.getOrCreateById(helper, topic_id, true);

                // save the topics json

                MyApp.fileSaver.saveJsonFile(topic.getFileStorageDir(), "topic.json", tnode);

                topic.setName(JsonUtils.toString(tnode.get("name")));
                topic.setDesc(JsonUtils.toString(tnode.get("desc")));
                topic.setUrlIcon(JsonUtils.toString(tnode.get("url_icon")));

                JsonNode myLessonNode = tnode.get("lesson");
                // A missing "lesson" node clears any stored lesson instead of keeping the old one.
                if(myLessonNode != null) {
                    String myLessonText = JsonUtils.toString(myLessonNode.get("text"));
                    topic.setLesson(myLessonText);
                }else{
                    topic.setLesson(null);
                }

                topic.setLast_modified(JsonUtils.toInt(tnode.get("last_modified")));

                // The icon is downloaded synchronously before the summary is marked ready.
                new CacheFileTask(topic.getUrlIcon(), topic.getFileStorageDir()).call();

                topic.setSummaryReady(true);

                topic.save();

                Iterator<JsonNode> questions = tnode.get("priority").get("questions").getElements();

                Iterator<JsonNode> files = tnode.get("priority").get("files").getElements();

                int num_of_done = 0;

                while(files.hasNext())
                {
                    JsonNode file = files.next();

                    new CacheFileTask(file.getTextValue(), topic.getFileStorageDir()).call();

                    num_of_done++;

                    // Each topic owns an 80/num_of_topics share of the range above 20. With 4
                    // topics, pos 1, 10 items and 2 done, the value is 20 + 20 + (20*2/10) = 44.
                    updateProgress(((int)((((float)pos/(float)num_of_topics)*80))) + 20 + (int)(((80/(float)num_of_topics)*num_of_done/num_of_items)));

                }

                int number_of_questions_loaded = 0;

                while(questions.hasNext()){

                    JsonNode questionJson = questions.next();

                    String question_id = questionJson.get("id").getTextValue();

                    number_of_questions_loaded++;

                    // Priority questions are created if missing and numbered 1, 2, 3… in response
                    // order.
                    Question question = Question.getOrCreateByKey(helper, question_id, false);

                    question.updateWithJson(questionJson, topic, number_of_questions_loaded, true);

                    num_of_done++;

                    updateProgress(((int)((((float)pos/(float)num_of_topics)*80))) + 20 + (int)(((80/(float)num_of_topics)*num_of_done/num_of_items)));

                }

                // The remaining questions continue the numbering after the priority ones. They are
                // only updated when already stored, and the loop stops at the first one that is
                // not, so later ones are skipped even if stored.
                questions = tnode.get("questions").getElements();

                int current_number = number_of_questions_loaded;

                while(questions.hasNext()){

                    current_number++;

                    JsonNode questionJson = questions.next();

                    String question_id = questionJson.get("id").getTextValue();

                    Question question = Question.getByKey(helper, question_id);

                    // stop at the first question that is not stored yet
                    if(question == null){
                        break;
                    }

                    question.updateWithJson(questionJson, topic, current_number, true);

                    number_of_questions_loaded++;
                }

                topic.setNumberOfQuestionsLoaded(number_of_questions_loaded);
                // The total counts all questions in the response, while the loaded count covers
                // only the stored ones, so the two differ until the rest arrive.
                topic.setNumberOfQuestions(tnode.get("priority").get("questions").size() + tnode.get("questions").size());
                topic.setAuthorMessage(JsonUtils.toString(tnode.get("author_message")));
                topic.setAuthorLink(JsonUtils.toString(tnode.get("author_link")));
                topic.setAd(JsonUtils.toBoolean(tnode.get("ad")));
                topic.setShuffleAnswers(JsonUtils.toBoolean(tnode.get("shuffle_answers")));

                // After this pass the summary and priority parts are ready, but the files-loaded
                // and all-ready flags are reset to false.
                topic.setPriorityReady(true);

                topic.setFilesLoaded(false);

                topic.setAllReady(false);

                topic.save();

                num_of_done += 5;

                updateProgress(((int)((((float)pos/(float)num_of_topics)*80))) + 20 + (int)(((80/(float)num_of_topics)*num_of_done/num_of_items)));

                pos++;

                Log.d("tomo", "Done topic priority load: " + JsonUtils.toString(tnode.get("name")));

            }


            // Each value is stored only when positive, so a missing or zero field keeps the
            // previous one that getAPI sends.
            int last_modifed = JsonUtils.toInt(result.getJson().get("last_modified"));
            int last_modifed_progress = JsonUtils.toInt(result.getJson().get("last_modified_progress"));

            if(last_modifed > 0)
                MyApp.sharedPreferenceManager.putSharedPreferencesInt("login", "topics_last_modified", JsonUtils.toInt(jsonNode.get("last_modified")));
            if(last_modifed_progress > 0)
                MyApp.sharedPreferenceManager.putSharedPreferencesInt("login", "topics_last_modified_progress", JsonUtils.toInt(jsonNode.get("last_modified_progress")));

            // Set before the commit; a failure while committing would still leave this true.
            success  = true;

            if (transaction && db != null) {
                db.setTransactionSuccessful();
            }

        }
        catch (Exception e)
        {
            // An exception here leaves success false and rolls back the transaction. Unlike an API
            // failure, it still sends 99 progress and a done message, not a failed one.
            MeldenorLog.Log(e);
        }
        finally
        {
            if (transaction && db != null) {
                db.endTransaction();
            }
        }

        updateProgress(99);

        if(handler != null)
        {
            Message message = new Message();
            message.what = Constants.done;
            handler.sendMessage(message);
        }
    }

    /**
     * Sends a progress message carrying the percentage under the bundle key "progress"; does
     * nothing without a handler.
     */
    private void updateProgress(int progress) {
        if(handler != null)
        {
            Message message = new Message();
            message.what = Constants.progress;
            android.os.Bundle bundle = new android.os.Bundle();
            bundle.putInt("progress", progress);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Indicates if we have successfully loaded topics
     * @return True if we have successfully loaded all topics
     */
    public boolean isSuccess()
    {
        return success;
    }

    /**
     * Gets the API instance
     * @param data The data
     * @return  The API instance
     */
    protected TP0001 getAPI(String data)
    {
            // Sends the stored topics and progress last-modified values with the topic list and
            // data; it is protected so subclasses can supply a different API call.
            return new TP0001(Config.apiUrl, _topics, MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "topics_last_modified"), MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "topics_last_modified_progress"), data, _httpContext, _context);
    }

    /**
     * Returns the topics
     * @return The topics
     */
    public ArrayList<Topic> get_topics() {
        return _topics;
    }

    /**
     * Sets the topics
     * @param _topics The topics
     */
    public void set_topics(ArrayList<Topic> _topics) {
        this._topics = _topics;
    }
}
