/*
 * Holds two small interfaces: one for views that refresh and update their font size, and one for
 * views that hold a gesture detector.
 */
package com.meldenor.a.v5.layoutUtils;

import android.view.GestureDetector;

public class QuestionLayoutInterface {
	public interface questionLayout {
		void refresh();
		void updateFontSize();
	}

	public interface gestureDetector {
		GestureDetector getGestureDetector();
		void setGestureDetector(GestureDetector gestureDetector);
	}
}
