/*
 * Shows how far a topic has been completed, as a progress bar and a headline giving answered/total
 * questions and the correct rate, all read through the Topic and the database helper. The host
 * must call setInflater and then initialise, which inflates the child template and attaches it.
 * Until initialise has run, topic is null and reload does nothing. reload runs each time the
 * window becomes visible and after every layout pass, so the figures shown follow the database.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;

/**
* Displays a progress bar based on data in the database
*/
public class MeldenorProgressBar extends LinearLayout {

    protected ProgressBar myProgressBar;
    protected Topic topic;
    /**
     * This is the template inflated by initialise, so setMyChildResource only has an effect if it
     * is called before initialise.
     */
    protected int myChildResource = R.layout.template_progress_bar;
    protected int perCentCompleted = 0;
    protected int numberOfAnswered = 0;
    protected int numberOfQuestions = 0;
    protected int correctRate = 0;

    LayoutInflater inflater;
    DatabaseHelper helper;

    TextView headlineText;
    LinearLayout myChildLayout;

    int backgroundWidth;

    public MeldenorProgressBar(Context context) {
        super(context);
    }

    public MeldenorProgressBar(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void initialise(Topic topic, DatabaseHelper helper) {
        this.topic = topic;
        this.helper = helper;
        // The inflater must already have been set through setInflater, because initialise
        // dereferences it here.
        myChildLayout = (LinearLayout) inflater.inflate(myChildResource, null);

        headlineText = (TextView) myChildLayout.findViewById(R.id.meldenorProgressBarHeadlineText);
        myProgressBar = (ProgressBar) myChildLayout.findViewById(R.id.meldenorAndroidProgressBar);

        addView(myChildLayout);
    }

    public void reload() {
        if (topic != null) {
            try {
                topic.refresh();
            } catch (SQLException ex) {
                MeldenorLog.Log(ex);
                // If the refresh fails, the fields and views keep the values from the last
                // successful reload.
                return;
            }
        numberOfQuestions = topic.getNumberOfQuestions();
        numberOfAnswered = topic.getNumberOfAnswered(helper);
        perCentCompleted = topic.getPercentCompleted(helper);
        correctRate = topic.getCorrectRate(helper);

        setBarParameters();

        // For example, with 3 of 10 answered and an 80% correct rate, the text is "3/10 " plus the
        // completed string, a newline, then "80% " plus the correct-rate string.
        headlineText.setText(numberOfAnswered + "/"
                + numberOfQuestions + " "
                + getContext().getString(R.string.completed) + "\n"
                + correctRate + "% "
                + getContext().getString(R.string.correctRate));

        invalidate();
    }
    }
    
    protected void setBarParameters() {
        // This guard covers calls made before initialise has looked up the bar.
        if (myProgressBar != null) {
            // The completion percentage is passed unchanged as the bar's progress value.
            myProgressBar.setProgress(perCentCompleted);
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            reload();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        reload();
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public int getMyChildResource() {
        return myChildResource;
    }

    public void setMyChildResource(int myChildResource) {
        this.myChildResource = myChildResource;
    }
}
