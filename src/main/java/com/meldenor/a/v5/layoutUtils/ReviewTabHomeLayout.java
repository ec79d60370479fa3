/*
 * The review tab's home layout, whose content is rebuilt by a new BuildReviewTab from the
 * inflater, database helper and click listener given through setters. Refreshes are throttled so a
 * rebuild happens at most once every five seconds.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meldenor.a.v5.database.DatabaseHelper;

import java.util.Date;

public class ReviewTabHomeLayout extends LinearLayout {

    LayoutInflater inflater;
    DatabaseHelper helper;
    /**
     * Starting at 0 makes the first refresh always rebuild, since the current time minus 0 is far
     * above 5000.
     */
    Long lastRefreshedMs = 0L;
    View.OnClickListener listener;

    public ReviewTabHomeLayout(Context context) {
        super(context);
    }

    public ReviewTabHomeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void refresh() {
        // ensure that this doesn't get called too often
        Date now = new Date();
        Long nowMs = now.getTime();
        Long intervalSinceLastRefresh = nowMs - lastRefreshedMs;
        // For example, with a last refresh at 10000 ms, a call at 14000 gives 4000 and is skipped,
        // and a call at 15001 gives 5001 and rebuilds. A gap of exactly 5000 ms is also skipped.
        if (intervalSinceLastRefresh > 5000L) {
            // The time is stored before building, so if the build throws, further calls are still
            // blocked for five seconds.
            lastRefreshedMs = nowMs;
            // A fresh builder is made on each rebuild using the current inflater, while the helper
            // and listener are passed to getView.
            BuildReviewTab viewBuilder = new BuildReviewTab(getContext(), inflater);
            removeAllViews();
            addView(viewBuilder.getView(helper, listener));
            invalidate();
        }
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    public void setInflater(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public DatabaseHelper getHelper() {
        return helper;
    }

    public void setHelper(DatabaseHelper helper) {
        this.helper = helper;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
