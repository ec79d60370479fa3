/*
 * A LinearLayout subclass that adds only the two standard view constructors; the AttributeSet one
 * lets it be inflated from layout XML.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class QuestionHistoryLayout extends LinearLayout {

	public QuestionHistoryLayout(Context context) {
		super(context);
	}

	public QuestionHistoryLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
