/*
 * Builds a progress bar whose primary progress is the share of a topic's questions answered
 * wrongly and whose secondary progress is the share completed. It also lets the caller pick the
 * child layout before base initialisation runs.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.viewer.R;

public class MeldenorProgressBar2 extends MeldenorProgressBar {

    public MeldenorProgressBar2(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public MeldenorProgressBar2(Context context) {
        super(context);
    }

    @Override
    public void initialise(Topic topic, DatabaseHelper helper) {
        // Assigned before the base initialise runs, so that call sees this layout and not any
        // earlier value.
        myChildResource = R.layout.template_progress_bar_2;
        super.initialise(topic, helper);
    }
    
    public void initialise(Topic topic, DatabaseHelper helper, int resource) {
        myChildResource = resource;
        super.initialise(topic, helper);
        
    }

    protected void setBarParameters() {
        int numberWrong = topic.getNumberOfIncorrect(helper);
        int percentWrong = 0;
        // Guards against division by zero when the topic has no questions, leaving the bar at 0.
        // Integer division truncates: 3 wrong of 12 gives 300/12 = 25, and 1 of 3 gives 33.
        if (numberOfQuestions > 0) {
            percentWrong = numberWrong*100/numberOfQuestions;
        }
        if (myProgressBar != null) {
            myProgressBar.setProgress(percentWrong);
            myProgressBar.setSecondaryProgress(perCentCompleted);
        }
    }
}
