package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;

public class ExplanationLayout extends QuestionLayout implements
        QuestionLayoutInterface.questionLayout {

  public ExplanationLayout(Context context) {
    super(context);
  }

  public ExplanationLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  int mode = 0;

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
