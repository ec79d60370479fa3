/*
 * A LinearLayout that passes a font-size update to its direct children. It calls updateFontSize on
 * MeldenorTextView children and recurses into nested MeldenorLinearLayout and
 * MeldenorRelativeLayout containers; other children are skipped.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class MeldenorLinearLayout extends LinearLayout {

	public MeldenorLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MeldenorLinearLayout(Context context) {
		super(context);
	}

	public void updateFontSize() {
		int childCount = getChildCount();
		for (int pos = 0; pos < childCount; pos++) {
			View v = getChildAt(pos);
			if (v instanceof MeldenorTextView) {
				((MeldenorTextView) v).updateFontSize();
			} else if (v instanceof MeldenorLinearLayout) {
				((MeldenorLinearLayout) v).updateFontSize();
			} else if (v instanceof MeldenorRelativeLayout) {
				((MeldenorRelativeLayout) v).updateFontSize();
			}
		}
	}
}
