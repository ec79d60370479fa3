/*
 * Renders a question's choices as table rows, one inflated ChoiceRow per choice, with an optional
 * prompt above them giving how many choices to pick. refresh rebuilds everything from the
 * inherited question. setMode triggers a refresh whenever the display mode changes, while
 * updateFontSize only touches rows already built. In mode 1 the rows show correctness and leave
 * out incorrect choices the user did not select.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.v5.utils.ArrayListUtils;
import com.meldenor.a.viewer.R;

import java.util.ArrayList;

public class ChoicesLayout extends QuestionLayout implements QuestionLayoutInterface.questionLayout {


	public ChoicesLayout(Context context) {
		super(context);
	}
	public ChoicesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	TableLayout myTableLayout;
	LinearLayout myMessageLayout;
	TextView myMessageTextView;
	// 0: plain choices; 1: show correctness and hide unselected incorrect choices
	int mode = 0;


	/**
	 * Looks the views up again on each call and removes all old rows first, so repeated refreshes
	 * never duplicate rows.
	 */
	public void refresh() {
		
		myMessageLayout = (LinearLayout)findViewById(R.id.choicesLayoutMessageLayout);
		myMessageTextView = (TextView)findViewById(R.id.choicesLayoutMessageLayoutText);
		myTableLayout = (TableLayout) findViewById(R.id.choicesTableLayout);
		myTableLayout.removeAllViews();
		// With zero or one correct choice the prompt is hidden. With 3 it reads the pleaseSelect
		// string, then 3, then the choices string.
		if(question.getNumberOfCorrectChoices()<2) {
			myMessageTextView.setVisibility(View.GONE);
			myMessageLayout.setVisibility(View.GONE);
		} else {
			myMessageTextView.setText(getContext().getString(R.string.pleaseSelect) + " "+question.getNumberOfCorrectChoices()+" "+getContext().getString(R.string.choices));
			myMessageLayout.setVisibility(View.VISIBLE);
		}

		ArrayList<Choice> choices = question.getChoices();
		boolean addRow;
		ArrayList<String> selectedChoices = 	question.getSelectedChoices();
		for(Choice choice : choices) {

			addRow=true;
			// In mode 1 a row is dropped only when the choice is incorrect and its key is absent
			// from the selected keys, so correct choices always stay. In mode 0 every choice gets
			// a row.
			if(mode==1 && !choice.getCorrect())
				if(!ArrayListUtils.contains(selectedChoices, choice.getKey()))
					addRow = false;
			if(addRow)
				myTableLayout.addView(getChoiceView(choice));
		}
	}

	/**
	 * Fetches the table itself rather than relying on refresh having run, and forwards the change
	 * only to children that are MeldenorTableRow.
	 */
	public void updateFontSize() {
		myTableLayout = (TableLayout) findViewById(R.id.choicesTableLayout);
		View v;
		int childCount = myTableLayout.getChildCount();
		for(int pos=0;pos<childCount;pos++) {
			v = myTableLayout.getChildAt(pos);
			if(v instanceof MeldenorTableRow) {
				((MeldenorTableRow)v).updateFontSize();
				v.invalidate();
			}
		}
	}


	/**
	 * Mode 0 hides correctness and any other mode value shows it. A missing bitmap or null text is
	 * set to GONE so the row collapses instead of leaving a blank gap.
	 */
	protected TableRow getChoiceView(Choice choice) {
		ChoiceRow result = (ChoiceRow)inflater.inflate(R.layout.template_choice_row, null);

		result.setChoice(choice);

		if(mode==0) {
			result.setShowCorrect(false);
		} else {
			result.setShowCorrect(true);
		}

		Bitmap image = choice.getImageBitmap(getContext());
		ImageView imageView =(ImageView)result.findViewById(R.id.choiceTableRowLayoutIcon);

		if (image != null)
			imageView.setImageBitmap(image);
		else
			imageView.setVisibility(View.GONE);


		MeldenorTextView textView =(MeldenorTextView)result.findViewById(R.id.choiceTableRowLayoutText);
		
		if(choice.getText()!=null) {
			textView.setText(new SpannableString(choice.getText()));
		} else {
			textView.setVisibility(View.GONE);
		}

		return result;
	}



	public int getMode() {
		return mode;
	}
	/**
	 * Rebuilds only on an actual change, so setting the same mode twice costs nothing.
	 */
	public void setMode(int mode) {
		if(this.mode != mode){
			this.mode = mode;
			this.refresh();
		}
	}

}
