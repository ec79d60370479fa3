package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;

import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.viewer.R;

/**
 * Layout View Builder for Question
 * 
 */
public class BuildQuestionView extends ViewBuilder {
	
	public BuildQuestionView(Context c, LayoutInflater inflater, String questionId) {
		super(c, inflater);
	}

	/**
	 * The main logic of populating the question
	 * 
	 * @param question question and answer
	 * @return the Android View
	 */
	public QuestionParentLayout getView(Question question) {
		QuestionParentLayout result = (QuestionParentLayout)inflater.inflate(R.layout.template_question_parent, null);
		result.setInflater(inflater);
		result.setQuestion(question);
		
		return result;
	}

}
