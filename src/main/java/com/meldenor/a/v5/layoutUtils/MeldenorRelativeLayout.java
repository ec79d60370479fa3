/*
 * A RelativeLayout that pushes the user's font size down into its children. It recurses through
 * nested Meldenor linear and relative layouts and question layouts, and other child types are left
 * untouched.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class MeldenorRelativeLayout extends RelativeLayout {

    public MeldenorRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MeldenorRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);

    }

    public MeldenorRelativeLayout(Context context) {
        super(context);
    }

    /**
     * Only direct children are visited here, and deeper levels are reached through each
     * container's own updateFontSize. The instanceof checks run in order and the first match wins,
     * so a child matching several types is updated once. A child of any other type, such as a
     * plain TextView, keeps its size.
     */
    public void updateFontSize() {
        int childCount = getChildCount();
        for (int pos = 0; pos < childCount; pos++) {
            View v = getChildAt(pos);
            if (v instanceof MeldenorTextView) {
                MeldenorTextView tv = (MeldenorTextView) v;
                tv.updateFontSize();
            } else {
                if (v instanceof MeldenorLinearLayout) {
                    MeldenorLinearLayout qv = (MeldenorLinearLayout) v;
                    qv.updateFontSize();
                } else {
                    // Recursing into a nested relative layout repeats this same walk one level
                    // down.
                    if (v instanceof MeldenorRelativeLayout) {
                        MeldenorRelativeLayout qv = (MeldenorRelativeLayout) v;
                        qv.updateFontSize();
                    } else {
                        if (v instanceof QuestionLayoutInterface.questionLayout) {
                            QuestionLayoutInterface.questionLayout qv = (QuestionLayoutInterface.questionLayout) v;
                            qv.updateFontSize();
                        }
                    }

                }
            }
        }

    }
}
