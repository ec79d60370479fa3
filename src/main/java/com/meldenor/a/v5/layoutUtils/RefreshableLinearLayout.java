/*
 * A LinearLayout whose single child is rebuilt on each refresh by a ReviewViewBuilder from a title
 * string resource id. The builder must be set through its setter before refresh is called.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class RefreshableLinearLayout extends LinearLayout implements Refreshable.refreshable {

    protected ReviewViewBuilder builder;
    protected int titleStringResourceId;

    public RefreshableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RefreshableLinearLayout(Context context) {
        super(context);
    }

    /**
     * The builder field is dereferenced here, so refresh fails if setBuilder was never called. The
     * title id is 0 if it was never set. Old children are removed first, so repeated refreshes
     * replace the content rather than stack it.
     */
    public void refresh() {
        removeAllViews();
        LinearLayout myChildLayout = builder.build(titleStringResourceId);
        addView(myChildLayout);
        invalidate();
    }

    public ReviewViewBuilder getBuilder() {
        return builder;
    }

    public void setBuilder(ReviewViewBuilder builder) {
        this.builder = builder;
    }

    public int getTitleStringResourceId() {
        return titleStringResourceId;
    }

    public void setTitleStringResourceId(int titleStringResourceId) {
        this.titleStringResourceId = titleStringResourceId;
    }
}
