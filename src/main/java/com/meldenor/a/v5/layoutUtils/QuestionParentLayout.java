/*
 * Builds a question screen by inflating a QuestionLayout and a ChoicesLayout into its
 * questionBodyLinearLayout child. setInflater must come before setQuestion. setGestureDetector,
 * updateFontSize and stopPlaying need setQuestion first, because they use the two child layouts it
 * creates.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.viewer.R;

public class QuestionParentLayout extends MeldenorLinearLayout {

	LayoutInflater inflater;
	QuestionLayout myQuestionLayout;
	ChoicesLayout myChoicesLayout;

	public QuestionParentLayout(Context context) {
		super(context);
	}

	public QuestionParentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setQuestion(Question question) {
		// Each call adds another pair of layouts to the body without removing earlier ones.
		LinearLayout body = (LinearLayout) findViewById(R.id.questionBodyLinearLayout);
		myQuestionLayout = (QuestionLayout) inflater.inflate(R.layout.template_question_layout, null);
		// The inflater is passed on before setQuestion, because QuestionLayout.setQuestion
		// refreshes at once and inflates with it.
		myQuestionLayout.setInflater(inflater);
		myQuestionLayout.setQuestion(question);
		body.addView(myQuestionLayout);
		myChoicesLayout = (ChoicesLayout) inflater.inflate(R.layout.template_choices_layout, null);
		myChoicesLayout.setInflater(inflater);
		myChoicesLayout.setQuestion(question);
		body.addView(myChoicesLayout);
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void setGestureDetector(GestureDetector gestureDetector) {
		myQuestionLayout.setGestureDetector(gestureDetector);
	}

	public void updateFontSize() {
		// super only descends into Meldenor containers, so the two child layouts are also updated
		// directly.
		super.updateFontSize();
		myQuestionLayout.updateFontSize();
		myChoicesLayout.updateFontSize();
	}

	public void stopPlaying() {
		myQuestionLayout.stopPlaying();
	}

	public View getMyChoicesLayout() {
		return myChoicesLayout;
	}
}
