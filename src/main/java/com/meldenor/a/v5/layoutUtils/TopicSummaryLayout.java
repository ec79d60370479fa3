/*
 * Fills a topic summary screen from a Topic: its name, icon, HTML description, author message and
 * website-button visibility, an optional lesson section, a progress bar and a grid of related
 * topics. build looks up the child views and must run after setInflater and setHelper, because it
 * hands both to the progress bar; it then calls reload. reload re-reads the topic from the
 * database and updates every view. Related topics that are not yet priority-ready are passed to
 * the TopicsLoader on a background thread. When that job reports back, its handler calls reload
 * again so that the loaded topics can join the grid.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldenor.a.v5.api.JobHandler;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.GeneralTask;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TopicSummaryLayout extends MeldenorLinearLayout {

    protected MeldenorProgressBar2 myProgressBar;
    protected MeldenorTextView topicDetailTextview;
    protected MeldenorTextView topicSummaryName;
    protected MeldenorTextView topicSummaryAuthorTextview;
    protected MeldenorTextView topicSummaryAuthorTitle;
    protected ImageView topicSummaryIcon;
    protected Button topicSummaryStartButton;
    protected Button topicSummaryAuthorWebsiteButton;
    protected ProgressBar topicSummaryProgress;
    LinearLayout topicSummaryLessonLayout;
    LinearLayout relatedTopicsLayout;
    protected LayoutInflater inflater;
    AdapterView.OnItemClickListener relatedTopicListener;
    ImageAdapter relatedTopicsGridAdapter;
    GridView relatedTopicsGridView;
    LayoutAnimationController animController;
    private DatabaseHelper helper;
    private Topic topic;
    /**
     * This value is only stored and returned by its accessors.
     */
    protected boolean reviewMode = false;
    final String TAG = "TopicSummaryLayout";
    TopicsLoader topicsLoader;


    public TopicSummaryLayout(Context context) {
        super(context);
    }

    public TopicSummaryLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void build(Topic t) {
        topic = t;

        // The spinner is indeterminate because it only signals that the topic is still loading; it
        // shows no amount.
        topicSummaryProgress = (ProgressBar) findViewById(R.id.topicSummaryProgress);
        topicSummaryProgress.setIndeterminate(true);
        topicSummaryStartButton = (Button) findViewById(R.id.topicSummaryStartButton);
        topicSummaryIcon = (ImageView) findViewById(R.id.topicSummaryIcon);
        topicDetailTextview = (MeldenorTextView) findViewById(R.id.topicSummaryDescriptionTextview);
        topicSummaryAuthorTextview = (MeldenorTextView) findViewById(R.id.topicSummaryAuthorTextview);
        topicSummaryAuthorTitle = (MeldenorTextView) findViewById(R.id.topicSummaryAuthorTitle);
        // The button's tag carries the topic id, so whoever handles the click can tell which topic
        // to start.
        topicSummaryStartButton.setTag(topic.getId());
        topicSummaryName = (MeldenorTextView) findViewById(R.id.topicSummaryName);
        topicSummaryAuthorWebsiteButton = (Button) findViewById(R.id.topicSummaryAuthorWebsiteButton);
        topicSummaryLessonLayout = (LinearLayout) findViewById(R.id.topicSummaryLessonLayout);
        relatedTopicsLayout = (LinearLayout) findViewById(R.id.topicSummaryRelatedTopicsLayout);
        relatedTopicsGridView = (GridView) relatedTopicsLayout.findViewById(R.id.relatedTopicsGridView);
        relatedTopicsGridAdapter = new ImageAdapter(getContext());
        relatedTopicsGridView.setAdapter(relatedTopicsGridAdapter);


        // The bar gets the same inflater and helper as this layout, so both must have been set
        // before build.
        myProgressBar = (MeldenorProgressBar2) findViewById(R.id.topicSummaryProgressBar);
        if (myProgressBar != null) {
            myProgressBar.setInflater(inflater);
            myProgressBar.initialise(topic, helper);
        }
        // The website button stays in the layout but is hidden when the link is null or empty.
        if (topic.getAuthorLink() != null && !topic.getAuthorLink().equals("")) {
            topicSummaryAuthorWebsiteButton.setVisibility(VISIBLE);
        }
        else {
            topicSummaryAuthorWebsiteButton.setVisibility(INVISIBLE);
        }
        // When there is no author message, both the message and its title are hidden but keep
        // their space.
        if (topic.getAuthorMessage() != null && !topic.getAuthorMessage().equals("")) {
            topicSummaryAuthorTextview.setText(topic.getAuthorMessage());
            topicSummaryAuthorTitle.setVisibility(VISIBLE);
        }
        else {
            topicSummaryAuthorTextview.setVisibility(INVISIBLE);
            topicSummaryAuthorTitle.setVisibility(INVISIBLE);
        }
        // lesson at the start of the topic - some topics don't have one
        topic.getLesson();

        reload();
    }

    public boolean isReviewMode() {
        return reviewMode;
    }

    public void setReviewMode(boolean reviewMode) {
        this.reviewMode = reviewMode;
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void reload() {
        // If the refresh fails, the error is logged and every view keeps what it showed before.
        try {
            topic.refresh();
        } catch (SQLException ex) {
            MeldenorLog.Log(ex);
            return;
        }
        if (topic.getName() != null) {
            topicSummaryName.setText(topic.getName());
        }
        topicSummaryIcon.setImageBitmap(topic.getIcon(getContext()));
        // The description defaults to an empty span, so a topic with no description clears any
        // previous text.
        Spanned descSpan = Html.fromHtml("");

        if (topic != null) {
            if (topic.getDesc() != null) {
                descSpan = Html.fromHtml(topic.getDesc());
            }
        }

        if (topicDetailTextview != null) {
            topicDetailTextview.setText(descSpan);
        }

        String lesson = topic.getLesson();
        if (topicSummaryLessonLayout != null) {
            // A null or empty lesson removes the lesson section from the layout entirely.
            // Otherwise the lesson text is stored as the section's tag.
            if (lesson == null || lesson.length() == 0) {
                topicSummaryLessonLayout.setVisibility(GONE);
            }
            else {
                topicSummaryLessonLayout.setVisibility(VISIBLE);
                topicSummaryLessonLayout.setTag(lesson);
            }
        }

        // The bar is looked up again here, so reload also works when the field was never set.
        myProgressBar = (MeldenorProgressBar2) findViewById(R.id.topicSummaryProgressBar);
        myProgressBar.reload();

        // The start button appears only once the topic is priority-ready; until then the spinner
        // takes its place.
        if (topic.isPriorityReady()) {
            topicSummaryProgress.setVisibility(GONE);
            topicSummaryStartButton.setVisibility(VISIBLE);
        }
        else {
            topicSummaryProgress.setVisibility(VISIBLE);
            topicSummaryStartButton.setVisibility(GONE);
        }

        // related topics
        ArrayList<Topic> relatedTopics = topic.getNextTopics(helper);
        // The grid is rebuilt from scratch on each reload, so earlier items are not duplicated.
        relatedTopicsGridAdapter.clearData();
        int relTopicsCount = 0;
        ArrayList<Topic> topicsToLoad = new ArrayList<Topic>();
        for (Topic t : relatedTopics) {
            try {
                t.refresh();
            } catch (SQLException e) {
                // A topic that fails to refresh is still checked for readiness using whatever
                // state it already has.
                MeldenorLog.Log("e", "TopicSummaryLayout", "Error refreshing topic:" + t.getId(), getContext(), e);
            }
            if (t.isPriorityReady()) {
                relatedTopicsGridAdapter.addView(getRelatedTopicView(t));
                relTopicsCount++;
            }
            else {
                topicsToLoad.add(t);
            }
        }

        // The related-topics section is shown only if at least one related topic was ready and
        // added to the grid.
        if (relTopicsCount > 0) {
            relatedTopicsLayout.setVisibility(VISIBLE);
        }
        else {
            relatedTopicsLayout.setVisibility(GONE);
        }
        relatedTopicsGridView.setOnItemClickListener(getRelatedTopicListener());
        relatedTopicsGridAdapter.notifyDataSetChanged();

        if (topicsToLoad.size() > 0) {

            // start loading related topics; the handler reloads this summary when done
            JobHandler messageHandler = new JobHandler() {
                private TopicSummaryLayout topicSummary;

                @Override
                public void handleMessage(Object result) {
                    topicSummary.reload();
                }

                public JobHandler setTopicAndSummary(TopicSummaryLayout summary) {
                    topicSummary = summary;
                    return this;
                }
            }.setTopicAndSummary(this);

            GeneralTask task = new GeneralTask(messageHandler) {
                private ArrayList<Topic> topicArray;

                @Override
                public Object run() {
                    // The shared topicsLoader, which must have been set through setTopicsLoader,
                    // is given only the related topics that were not ready.
                    topicsLoader.set_topics(topicArray);
                    topicsLoader.run();
                    return true;
                }

                public GeneralTask setTopics(ArrayList<Topic> alt) {
                    topicArray = alt;
                    return this;
                }
            }.setTopics(topicsToLoad);

            submitPriority(task);
        }

    }

    /**
     * Each call makes its own single-thread executor. shutdown lets the task already submitted
     * finish and then lets that thread end. The returned Future is the only way to wait for the
     * task or cancel it, and reload discards it.
     */
    protected Future submitPriority(Callable task) {
        ExecutorService es = Executors.newSingleThreadExecutor();
        Future f = es.submit(task);
        es.shutdown();
        return f;
    }

    private LinearLayout getRelatedTopicView(Topic topic) {
        // Each grid item is a freshly inflated ribbon template that shows the related topic's
        // icon, name and a 'new' banner.
        LinearLayout result = (LinearLayout) inflater.inflate(R.layout.template_lander_ribbon_icon, null);
        if (result != null) {
            ImageView imageView = ((ImageView) result.findViewById(R.id.ribbonImage));
            Bitmap icon = topic.getIcon(getContext());
            if (icon == null) {
                // When the topic has no icon, the app logo is set as the background and no image
                // bitmap is set.
                imageView.setBackgroundResource(R.drawable.meldenor_logo);
            }
            else {
                imageView.setImageBitmap(icon);
            }
            TextView imageText = ((TextView) result.findViewById(R.id.ribbonImageText));
            if (imageText != null) {
                imageText.setText(topic.getName());
            }

            // banner 'new' if not answered questions
            LinearLayout banner = (LinearLayout) result.findViewById(R.id.ribbonBannerLayout);
            // The banner shows, with the configured layout animation, only while the topic has no
            // answered questions.
            if (topic.getNumberOfAnswered(helper) <= 0) {
                banner.setVisibility(VISIBLE);
                banner.setLayoutAnimation(animController);
            }
            else {
                banner.setVisibility(GONE);
            }
        }
        // The topic is stored as the view's tag, so the view for a clicked grid item carries the
        // topic it stands for.
        result.setTag(topic);
        return result;
    }

    public LinearLayout getTopicSummaryLessonLayout() {
        return topicSummaryLessonLayout;
    }

    public DatabaseHelper getHelper() {
        return helper;
    }

    public void setHelper(DatabaseHelper helper) {
        this.helper = helper;
    }

    public AdapterView.OnItemClickListener getRelatedTopicListener() {
        return relatedTopicListener;
    }

    public void setRelatedTopicListener(AdapterView.OnItemClickListener relatedTopicListener) {
        this.relatedTopicListener = relatedTopicListener;
    }

    public LayoutAnimationController getAnimController() {
        return animController;
    }

    public void setAnimController(LayoutAnimationController animController) {
        this.animController = animController;
    }

    public TopicsLoader getTopicsLoader() {
        return topicsLoader;
    }

    /**
     * This must be set before any reload that finds unready related topics, because the background
     * task calls the loader directly.
     */
    public void setTopicsLoader(TopicsLoader topicsLoader) {
        this.topicsLoader = topicsLoader;
    }

}
