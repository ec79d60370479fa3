/*
 * Builds an explanation screen for one question in four sections, each under a labelled divider:
 * the question itself, its correct choices, an optional explanation view and the popular answers
 * with their percentages. Callers set the inflater, the question and, if wanted, the explanation
 * layout and showPopularAnswers, and then call initialise. initialise finds each section in the
 * inflated layout, clears it and fills it again. The first choice decides how popular answers are
 * laid out: one text row per choice, or two image choices per row. updateFontSize and stopPlaying
 * pass on to the views that initialise built.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.utils.ArrayListUtils;
import com.meldenor.a.viewer.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ExplanationLayoutV2 extends MeldenorLinearLayout implements
    QuestionLayoutInterface.questionLayout {

  MeldenorLinearLayout webViewparent;
  MeldenorLinearLayout explanationparent;
  MeldenorLinearLayout correctAnswerparent;
  MeldenorLinearLayout popularAnswersparent;
  ExplanationLayout explanationLayout;

  LinearLayout questionDivider;
  TextView questionDividerText;
  LinearLayout correctAnswerDivider;
  TextView correctAnswerDividerText;
  LinearLayout explanationDivider;
  TextView explanationDividerText;
  LinearLayout popularAnswersDivider;
  TextView popularAnswersDividerText;

  Question question;
  boolean showPopularAnswers = true;

  QuestionLayout myQuestionLayout;
  LayoutInflater inflater;
  LinearLayout myAdLayout;

  public ExplanationLayoutV2(Context context) {
    super(context);
  }

  public ExplanationLayoutV2(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Does nothing; contents change only when initialise runs again.
   */
  @Override
  public void refresh() {

  }

  /**
   * Needs the inflater and question set and this view's children already inflated. Each section is
   * cleared with removeAllViews before it is filled, so calling it again replaces the rows instead
   * of adding to them.
   */
  public void initialise() {

    // Overwrites any layout passed to setAdLayout earlier.
    myAdLayout = (LinearLayout) findViewById(R.id.adLayout); 

    questionDivider = (LinearLayout) findViewById(R.id.explanationDividerQuestion);
    // Each divider's first child is cast to TextView and given its label from string resources.
    questionDividerText = (TextView) questionDivider.getChildAt(0);
    questionDividerText.setText(getContext().getString(R.string.question));

    correctAnswerDivider = (LinearLayout) findViewById(R.id.explanationDividerCorrectAnswer);
    correctAnswerDividerText = (TextView) correctAnswerDivider.getChildAt(0);
    correctAnswerDividerText.setText(getContext().getString(R.string.correctAnswer));

    explanationDivider = (LinearLayout) findViewById(R.id.explanationDividerExplanation);
    explanationDividerText = (TextView) explanationDivider.getChildAt(0);
    explanationDividerText.setText(getContext().getString(R.string.explanation));

    popularAnswersDivider = (LinearLayout) findViewById(R.id.explanationDividerPopularAnswer);
    popularAnswersDividerText = (TextView) popularAnswersDivider.getChildAt(0);
    popularAnswersDividerText.setText(getContext().getString(R.string.popularAnswers));

    webViewparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyWebViewParent);
    correctAnswerparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyCorrectAnswerParent);
    popularAnswersparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyPopularAnswersParent);

    // A new QuestionLayout is inflated with no parent on each call and given the same inflater and
    // question.
    myQuestionLayout = (QuestionLayout) inflater.inflate(R.layout.template_question_layout, null);
    myQuestionLayout.setInflater(inflater);
    myQuestionLayout.setQuestion(question);

    webViewparent.removeAllViews();
    webViewparent.addView(myQuestionLayout);

    // Adds one row for each correct choice, so two correct choices give two rows, and none leaves
    // the section empty under a visible divider.
    correctAnswerparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyCorrectAnswerParent);
    correctAnswerparent.removeAllViews();
    ArrayList<Choice> choices = question.getChoices();
    for (Choice c : choices) {
      if (c.getCorrect()) {
        correctAnswerparent.addView(getAnswerLayout(c));
      }
    }

    explanationparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyExplanationParent);
    // With no explanation layout set, both the section and its divider are hidden.
    if (explanationLayout != null) {  
      explanationparent.removeAllViews();
      explanationparent.addView(explanationLayout);
    } else {
      explanationparent.setVisibility(View.GONE);
      explanationDivider.setVisibility(View.GONE);
    }

    popularAnswersparent = (MeldenorLinearLayout) findViewById(R.id.explanationBodyPopularAnswersParent);
    popularAnswersparent.removeAllViews();

    if (showPopularAnswers == false) {
      popularAnswersDivider.setVisibility(View.GONE);
      popularAnswersparent.setVisibility(View.GONE);
    } else {
      popularAnswersDivider.setVisibility(View.VISIBLE);
      popularAnswersparent.setVisibility(View.VISIBLE);
      int pos = 0;
      int pairPos = choices.size() - 1;
      // Only the first choice is checked, so its image alone picks the layout for all choices.
      // This needs at least one choice. For example, five image choices give rows (0,1), (2,3) and
      // (4, none): three rows, each followed by a divider.
      if (choices.get(0).getImage() == null) {
        // no image, so each choice goes on its own line
        for (Choice c : choices) {
          // In this branch every row, the last included, is followed by a divider.
          popularAnswersparent.addView(getPopularAnswerLayout(c));
          LinearLayout entryDivider = (LinearLayout) inflater.inflate(R.layout.template_row_divider_black,
              null);
          popularAnswersparent.addView(entryDivider);
          pos++;
        }

      } else {
        // otherwise, two image choices per line
        while (pos < choices.size()) {

          Choice firstChoice = choices.get(pos);
          Choice secondChoice = null;
          // With an odd count the last row's right half stays empty.
          if (pos + 1 < choices.size())
            secondChoice = choices.get(pos + 1);
          popularAnswersparent.addView(getPopularAnswerImageLayout(firstChoice, secondChoice));
          LinearLayout entryDivider = (LinearLayout) inflater.inflate(R.layout.template_row_divider_black, null);
          popularAnswersparent.addView(entryDivider);

          pos += 2;
        }
      }

    }

  }

  /**
   * Builds one correct-answer row. The image and the text are each shown only when present, so a
   * choice can show both, one or neither.
   */
  private MeldenorLinearLayout getAnswerLayout(Choice c) {
    MeldenorLinearLayout result = (MeldenorLinearLayout) inflater.inflate(
        R.layout.template_explanation_correct_choice, null);
    ImageView image = (ImageView) result.findViewById(R.id.explanationCorrectChoiceIcon);
    MeldenorTextView text = (MeldenorTextView) result.findViewById(R.id.explanationCorrectChoiceText);

    Bitmap b = c.getImageBitmap(getContext());
    if (b != null) {
      image.setVisibility(View.VISIBLE);
      image.setImageBitmap(b);
    } else {
      image.setVisibility(View.GONE);
    }

    if (c.getText() != null) {
      text.setVisibility(View.VISIBLE);
      text.setText(c.getText());
    } else {
      text.setVisibility(View.GONE);
    }

    return result;
  }

  /**
   * A null secondChoice leaves the right container empty.
   */
  private MeldenorLinearLayout getPopularAnswerImageLayout(Choice firstChoice, Choice secondChoice) {
    MeldenorLinearLayout result = (MeldenorLinearLayout) inflater.inflate(
        R.layout.template_explanation_popular_answer_image_container, null);

    MeldenorLinearLayout leftParent = (MeldenorLinearLayout) result.findViewById(R.id.explanation_layout_popular_answer_left_image);
    MeldenorLinearLayout rightParent = (MeldenorLinearLayout) result.findViewById(R.id.explanation_layout_popular_answer_right_image);

    MeldenorRelativeLayout leftChild = getPopularAnswerImageChild(firstChoice);
    leftParent.addView(leftChild);

    if (secondChoice != null) {
      MeldenorRelativeLayout rightChild = getPopularAnswerImageChild(secondChoice);
      rightParent.addView(rightChild);
    }

    return result;

  }

  /**
   * Builds one image cell: the choice's bitmap, its percentage, and a background that depends on
   * whether the user selected it.
   */
  private MeldenorRelativeLayout getPopularAnswerImageChild(Choice c) {

    MeldenorRelativeLayout result = (MeldenorRelativeLayout) inflater.inflate(R.layout.template_explanation_popular_answer_image,
        null);

    ImageView image = (ImageView) result.findViewById(R.id.explanationPopularChoiceIcon);
    MeldenorTextView perCent = (MeldenorTextView) result.findViewById(R.id.explanationPopularChoicePerCent);

    Bitmap b = c.getImageBitmap(getContext());
    if (b != null) {
      image.setVisibility(View.VISIBLE);
      image.setImageBitmap(b);
    } else {
      image.setVisibility(View.GONE);
    }

    // The percentage is on a 0 to 100 scale and is divided by 100 for the "#%" pattern. For
    // example, 42.0 becomes 0.42 and shows as "42%". A value of zero or below is hidden with
    // INVISIBLE, which keeps its space, unlike GONE.
    Double perCentDouble = c.getPercentInQuestion();
    if (perCentDouble > 0) {
      perCent.setVisibility(View.VISIBLE);
      DecimalFormat df = new DecimalFormat("#%");
      perCent.setText(df.format(perCentDouble / 100.0));
    } else {
      perCent.setVisibility(View.INVISIBLE);
    }

    // Only correct choices are recoloured; the others keep the template's text colour.
    if (c.getCorrect()) {
      perCent.setTextColor(getResources().getColor(R.color.explanation_layout_correct_answer_text));
    }

    // Highlight the background of the per cent if this choice was selected.
    ArrayList<String> selectedChoices = question.getSelectedChoices();
    MeldenorLinearLayout percentBackground = (MeldenorLinearLayout) result.findViewById(R.id.explanationPopularImageChoicePerCentParent);
    if (selectedChoices != null && ArrayListUtils.contains(selectedChoices, c.getKey())) {
      percentBackground.setBackgroundColor(getResources().getColor(R.color.explanation_layout_correct_answer_background));
    } else {
      percentBackground.setBackgroundColor(getResources().getColor(R.color.explanation_layout_incorrect_answer_background));
    }

    return result;

  }

  /**
   * Text version of the popular-answer cell: choice text and percentage, with the same rules for
   * percentage and correct colouring as the image cell.
   */
  private MeldenorRelativeLayout getPopularAnswerLayout(Choice c) {

    MeldenorRelativeLayout result = (MeldenorRelativeLayout) inflater.inflate(R.layout.template_explanation_popular_answer,
        null);

    MeldenorTextView text = (MeldenorTextView) result.findViewById(R.id.explanationPopularChoiceText);
    MeldenorTextView perCent = (MeldenorTextView) result.findViewById(R.id.explanationPopularChoicePerCent);

    if (c.getText() != null) {
      text.setVisibility(View.VISIBLE);
      text.setText(c.getText());
    } else {
      text.setVisibility(View.GONE);
    }

    Double perCentDouble = c.getPercentInQuestion();
    if (perCentDouble > 0) {
      perCent.setVisibility(View.VISIBLE);
      DecimalFormat df = new DecimalFormat("#%");
      perCent.setText(df.format(perCentDouble / 100.0));
    } else {
      perCent.setVisibility(View.INVISIBLE);
    }

    if (c.getCorrect()) {
      text.setTextColor(getResources().getColor(R.color.explanation_layout_correct_answer_text));
      perCent.setTextColor(getResources().getColor(R.color.explanation_layout_correct_answer_text));
    }

    // Highlight the row background if this choice was selected.
    ArrayList<String> selectedChoices = question.getSelectedChoices();
    // Unlike the image cell, only selected rows get a background colour; the others keep the
    // template's.
    if (selectedChoices != null && ArrayListUtils.contains(selectedChoices, c.getKey())) {
      result.setBackgroundColor(getResources().getColor(R.color.explanation_layout_correct_answer_background));
    }


    return result;

  }

  public LinearLayout getWebViewparent() {
    return webViewparent;
  }

  public void setWebViewparent(MeldenorLinearLayout webViewLayout) {
    this.webViewparent = webViewLayout;
  }

  public LinearLayout getCorrectAnswerparent() {
    return correctAnswerparent;
  }

  public void setCorrectAnswerparent(MeldenorLinearLayout correctAnswerLayout) {
    this.correctAnswerparent = correctAnswerLayout;
  }

  public LinearLayout getPopularAnswersparent() {
    return popularAnswersparent;
  }

  public void setPopularAnswersparent(MeldenorLinearLayout popularAnswersLayout) {
    this.popularAnswersparent = popularAnswersLayout;
  }

  /**
   * Only stores the question; initialise must run for the screen to show it.
   */
  public void setQuestion(Question question) {
    this.question = question;

  }

  public LayoutInflater getInflater() {
    return inflater;
  }

  public void setInflater(LayoutInflater inflater) {
    this.inflater = inflater;
  }

  public Question getQuestion() {
    return question;
  }

  /**
   * The three section parents are set in initialise, so this must come after it. The explanation
   * parent is checked for null because it may not have been looked up yet.
   */
  public void updateFontSize() {
    super.updateFontSize();
    webViewparent.updateFontSize();
    correctAnswerparent.updateFontSize();
    popularAnswersparent.updateFontSize();
    if (explanationparent != null)
      explanationparent.updateFontSize();
  }

  public ExplanationLayout getExplanationLayout() {
    return explanationLayout;
  }

  public void setExplanationLayout(ExplanationLayout explanationLayout) {
    this.explanationLayout = explanationLayout;
  }

  public void setAdLayout(LinearLayout al) {
    this.myAdLayout = al;
  }

  public boolean isShowPopularAnswers() {
    return this.showPopularAnswers;
  }

  /**
   * Changes visibility at once if the views exist, but rows are built only in initialise. Turning
   * this on after an initialise that ran with it off shows an empty section.
   */
  public void setShowPopularAnswers(boolean show) {
    this.showPopularAnswers = show;
    if (this.popularAnswersparent != null) {
      if (show)
        this.popularAnswersparent.setVisibility(View.VISIBLE);
      else
        this.popularAnswersparent.setVisibility(View.GONE);
    }
    if (this.popularAnswersDivider != null) {
      if (show)
        this.popularAnswersDivider.setVisibility(View.VISIBLE);
      else
        this.popularAnswersDivider.setVisibility(View.GONE);
    }
  }

  /**
   * Does nothing until initialise has built the question layout.
   */
  public void stopPlaying() {
    if (myQuestionLayout != null)
      this.myQuestionLayout.stopPlaying();
  }
}
