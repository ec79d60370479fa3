/*
 * Shows one answer choice as a table row with an optional icon marking it correct or incorrect,
 * and passes touch listeners on to its inner layout. initialise runs from each constructor and
 * again after inflation, because child views found by id exist only once inflation has finished.
 * setShowCorrect(boolean) stores the flag and then re-applies it to the icon.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.viewer.R;

public class ChoiceRow extends MeldenorTableRow {

	protected MeldenorLinearLayout myTopLevelLayout;
	protected ImageView myCorrectIcon;
	protected Choice choice;
	protected boolean showCorrect = false;

	public ChoiceRow(Context context) {
		super(context);
		initialise();
	}

	public ChoiceRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	// inflated from a layout: the children are added after the constructor has run
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialise();
	}

	protected void initialise() {
		myTopLevelLayout = (MeldenorLinearLayout) this.findViewById(R.id.choiceTableRowParentLayout);
		// Before inflation finishes the icon lookup returns null, so this call changes nothing
		// until onFinishInflate runs it again.
		setShowCorrect();
	}

	protected void setShowCorrect() {

		myCorrectIcon = (ImageView) this.findViewById(R.id.choiceTableRowCorrectIcon);

		if(myCorrectIcon!=null) {
			if (this.showCorrect) {
				myCorrectIcon.setVisibility(View.VISIBLE);
				// Reads the stored choice, so setChoice must come before turning showCorrect on.
				if (choice.getCorrect())
					myCorrectIcon
							.setBackgroundResource(R.drawable.v_correct);
				else
					myCorrectIcon.setBackgroundResource(R.drawable.v_incorrect);
			} else {
				myCorrectIcon.setVisibility(View.GONE);
			}
		}
	}

	public boolean isCorrect() {
		return choice.getCorrect();
	}

	public Choice getChoice() {
		return choice;
	}

	public void setChoice(Choice choice) {
		this.choice = choice;
	}

	public boolean isShowCorrect() {
		return this.showCorrect;
	}

	public void setShowCorrect(boolean show) {
		this.showCorrect =show;
		this.setShowCorrect();
	}

	public void setOnTouchListener(OnTouchListener listener) {
		super.setOnTouchListener(listener);
		// myTopLevelLayout is found only in initialise, so before that the listener is set on the
		// row alone.
		if(this.myTopLevelLayout!=null)
			this.myTopLevelLayout.setOnTouchListener(listener);
	}
	
	
	
}
