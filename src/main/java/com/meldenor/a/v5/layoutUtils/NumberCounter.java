/*
 * Shows an integer as one inflated view per character of its decimal form. setInflater and
 * setDisplayValue must be called before update, which removes the old views and rebuilds them.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.viewer.R;

public class NumberCounter extends LinearLayout {

	LayoutInflater inflater;
	int displayValue;

	public NumberCounter(Context context) {
		super(context);
	}

	public NumberCounter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void update() {
		removeAllViews();
		// For example, 305 gives three views "3", "0", "5"; a negative value adds a "-" view at
		// the front, since the minus sign is one of the characters.
		String digits = Integer.toString(displayValue);
		for (int pos = 0; pos < digits.length(); pos++) {
			View digit = inflater.inflate(R.layout.template_number_counter_detail, this, false);
			((TextView) digit.findViewById(R.id.numberCounterTextView)).setText(digits.substring(pos, pos + 1));
			addView(digit);
		}
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void setDisplayValue(int displayValue) {
		this.displayValue = displayValue;
	}
}
