/*
 * An abstract TableRow that applies the user's font size to those of its children that are
 * Meldenor text views or linear layouts.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TableRow;

public abstract class MeldenorTableRow extends TableRow {

    public MeldenorTableRow(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public MeldenorTableRow(Context context) {
        super(context);
    }

    /**
     * Only two child types are handled here. A relative layout, table row or question layout
     * placed directly in a row is not reached by this method.
     */
    public void updateFontSize() {
        int childCount = getChildCount();
        for (int pos = 0; pos < childCount; pos++) {
            View v = getChildAt(pos);
            if (v instanceof MeldenorTextView) {
                MeldenorTextView tv = (MeldenorTextView) v;
                tv.updateFontSize();
            }
            else {
                if (v instanceof MeldenorLinearLayout) {
                    MeldenorLinearLayout qv = (MeldenorLinearLayout) v;
                    qv.updateFontSize();
                }
            }
        }
    }
}
