/*
 * Renders a question's text in a MeldenorWebView built by WebViewFactory with the topic's file
 * storage directory. setQuestion calls refresh at once, which replaces all child views and
 * attaches the stored gesture detector, so setInflater must come first. updateFontSize and
 * stopPlaying act on the web view, so they need a refresh to have run first.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.viewer.R;

public class QuestionLayout extends MeldenorLinearLayout implements
		QuestionLayoutInterface.questionLayout, QuestionLayoutInterface.gestureDetector {

	protected LayoutInflater inflater;
	protected Question question;
	GestureDetector gestureDetector;
	MeldenorWebView myWebView;

	public QuestionLayout(Context context) {
		super(context);
	}

	public QuestionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Supplies the content refresh renders; a subclass can override it to show other content in
	 * the same web view.
	 */
	public String getData() {
		return question.getText();
	}

	public void refresh() {
		removeAllViews();
		LinearLayout webViewLayout = new WebViewFactory().getPopulatedWebview(getData(), inflater, getContext(), question.getTopic().getFileStorageDir());
		myWebView = (MeldenorWebView) webViewLayout.findViewById(R.id.templateWebView);
		myWebView.setGestureDetector(gestureDetector);
		addView(webViewLayout);
	}

	public void updateFontSize() {
		// Overrides the parent's traversal and only sets the web view's default font size; other
		// children are not visited.
		myWebView.getSettings().setDefaultFontSize(FontProvider.getUserSpecifiedFontSizeForWebView(getContext()));
	}

	public void stopPlaying() {
		myWebView.stopPlaying();
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void setQuestion(Question question) {
		this.question = question;
		refresh();
	}

	public GestureDetector getGestureDetector() {
		return gestureDetector;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		this.gestureDetector = gestureDetector;
		// The detector can be set before or after the web view exists, because refresh also
		// applies the stored value.
		if (myWebView != null)
			myWebView.setGestureDetector(gestureDetector);
	}
}
