/*
 * Draws one coloured element per question to show progress through a list. setInflater,
 * setQuestions and setCurrentQuestionNumber must be called before build, which removes all views
 * and rebuilds them each time.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.viewer.R;

import java.util.List;

public class QuestionBottomBar extends LinearLayout {

	LayoutInflater inflater;
	Topic topic;
	List<Question> questions;
	int currentQuestionNumber;

	public QuestionBottomBar(Context context) {
		super(context);
	}

	public QuestionBottomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void build() {
		removeAllViews();
		for (int i = 0; i < questions.size(); i++) {
			View element = inflater.inflate(R.layout.template_question_bottom_bar_element, this, false);
			// Positions at or after the current number are grey, and earlier ones show correct or
			// incorrect. With current 2 and four questions, 0 and 1 are coloured and 2 and 3 are
			// grey.
			if (i >= currentQuestionNumber)
				element.setBackgroundResource(R.color.lightGrey);
			else if (Boolean.TRUE.equals(questions.get(i).getCorrect()))
				element.setBackgroundResource(R.color.correct_color);
			else
				element.setBackgroundResource(R.color.incorrect_color);
			addView(element);
		}
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	public void setQuestions(List<Question> questions) {
		this.questions = questions;
	}

	public void setCurrentQuestionNumber(int currentQuestionNumber) {
		this.currentQuestionNumber = currentQuestionNumber;
	}
}
