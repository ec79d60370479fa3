/*
 * Reuses QuestionLayout to show a question's explanation: getData returns the explanation of the
 * inherited question. It also holds an integer mode for callers, which starts at the question-mode
 * constant.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;

import com.meldenor.a.v5.utils.Constants;

public class ExplanationLayout extends QuestionLayout implements
        QuestionLayoutInterface.questionLayout {

  public ExplanationLayout(Context context) {
    super(context);
  }

  public ExplanationLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Stored and returned only; nothing in this class reads it.
   */
  int mode = Constants.explanationLayoutModeQuestion;

  public String getData() {
    return question.getExplanation();
  }

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

}
