/*
 * A TextView that takes the user's chosen font size when it is built and again whenever
 * updateFontSize is called.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class MeldenorTextView extends TextView {

    public MeldenorTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise();
    }

    public MeldenorTextView(Context context, AttributeSet attr) {
        super(context, attr);
        initialise();
    }

    public MeldenorTextView(Context context) {
        super(context);
        initialise();
    }
    
    /**
     * Runs after the super constructor has applied the XML attributes, so the user's size replaces
     * any text size given there.
     */
    private void initialise() {
        updateFontSize();
    }

    /**
     * The size is read as sp, so 18 means 18sp and is also scaled by the system font-scale
     * setting.
     */
    public void updateFontSize(int newSize) {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
    }

    public void updateFontSize() {
        updateFontSize(FontProvider.getUserSpecifiedFontSize(getContext()));
    }
}
