/*
 * A Topic whose question list, resume position and locked flag are kept in shared preferences
 * keyed by the card id. The constructor reloads them only when a question list was stored. The
 * setters for those three values, and each question fetch, call save, which writes all three back.
 * Questions are held as one colon-joined id string and resolved through Question.getByKey in a
 * wrap-around window that advances the resume position. The class also carries purchase data and
 * keeps an optional lock icon in step with the locked flag.
 */
package com.meldenor.a.v5.single.pojo;

import android.view.View;
import android.widget.ImageView;

import com.j256.ormlite.dao.Dao;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.single.utils.SingleConstants;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.SharedPreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class FlashCard extends Topic {
	
	/**
	 * Colon-separated question ids, e.g. "a:b:c"; null until set or loaded.
	 */
	private String myQuestions;
	/**
	 * Not persisted; derived from whether a stored list was found.
	 */
	private boolean populated =false;
	/**
	 * Index where the next batch starts, not a count of answers.
	 */
	private int questionNumberLastAnswered;
	private boolean locked = true;
	
	/**
	 * Optional view; while it is null, lock changes update only the flag.
	 */
	private ImageView myLockedIcon;
	
	private String price;
	private String baseSKU;
	
	private SharedPreferenceManager sharedPreferenceManager;
	
	
	public FlashCard(String newId, SharedPreferenceManager sharedPreferenceManager, String baseSKU, String price) {
		super(newId);
		
		this.sharedPreferenceManager = sharedPreferenceManager;
		this.baseSKU = baseSKU;
		this.price = price;
		
		
		myQuestions = sharedPreferenceManager.getSharedPreferencesString(getId(), SingleConstants.flashCardMyQuestionsKey);
		if (myQuestions == null){
		
			populated = false;
		}else{
		
			populated = true;		
			questionNumberLastAnswered = sharedPreferenceManager.getSharedPreferencesInt(getId(), SingleConstants.flashCardLastQuestionKey);		
			// Runs after the index is loaded because setLocked calls save, which writes all three
			// fields and would otherwise store the default index 0.
			setLocked(sharedPreferenceManager.getSharedPreferencesBoolean(getId(), SingleConstants.flashCardLockedKey));

		}
		
		
		
	}
	
	
	public ArrayList<Question> getMyQuestions(DatabaseHelper helper){
		// Requires myQuestions to be set, since split on null throws.
		return getMyQuestions(helper, 0, myQuestions.split(":").length);
	}
	
	@Override
	public List<Question> getStartFirstQuestions(DatabaseHelper helper,int num_of_max) {
		// Starting at 0 also moves the saved resume index to where this batch ends.
		return getMyQuestions(helper,0,num_of_max);
		
	}
	@Override
	public List<Question> getLastAttemptedQuestions(DatabaseHelper helper,int num_of_max){
		return new ArrayList<Question>();
	}

	@Override
	public List<Question> getNextQuestions(DatabaseHelper helper,int num_of_max){
		return getMyQuestions(helper, this.questionNumberLastAnswered,num_of_max);
		
	}
	
	// Returns the given number of questions from start on, wrapping around to the first question
	public ArrayList<Question> getMyQuestions(DatabaseHelper helper,int start, int number){
		
		
		String[] questions_id = myQuestions.split(":");
		ArrayList<Question> questions = new ArrayList<Question>();
		// Example: with three ids, start 2 and number 3, the loop adds ids 2, 0 and 1, then leaves
		// pos at 2.
		int pos = start;
		while(number>0){
			if (pos < questions_id.length){
			
				questions.add(Question.getByKey(helper, questions_id[pos]));
				pos++;
				number--;
			}else{
				pos=0;
				questions.add(Question.getByKey(helper, questions_id[pos]));
				pos++;

				number--;	
			}
		};

		// pos may equal the list length; the next call's wrap branch then restarts at 0.
		this.questionNumberLastAnswered=pos;
		this.save();
		
		return questions;
	}

	public void setMyQuestions(ArrayList<String> questionIds){
		StringBuffer next = new StringBuffer();
		
		for (String questionId:questionIds){
			// Puts the separator before every id except the first.
			if (!next.toString().equals("")){
				next.append(":");
			}
			next.append(questionId);
		}
		
		setMyQuestions(next.toString());

	}
	
	public void setMyQuestions(String questions){

		myQuestions = questions;
		populated = true;
		
		// The count comes from the same split, so it matches the stored id string.
		this.setNumberOfQuestions(myQuestions.split(":").length);
		// A new list always restarts from its first question.
		this.setQuestionNumberLastAnswered(0);
		
		this.save();
	}


	public int getQuestionNumberLastAnswered() {
		return questionNumberLastAnswered;
	}


	public void setQuestionNumberLastAnswered(int questionNumberLastAnswered) {
		this.questionNumberLastAnswered = questionNumberLastAnswered;
		this.save();
	}
	@Override
	public Dao.CreateOrUpdateStatus save() {
		// Writes all three values on every call. Nothing goes to the database, and the DAO status
		// returned is null.
		sharedPreferenceManager.putSharedPreferencesString(this.getId(), SingleConstants.flashCardMyQuestionsKey, myQuestions);
		sharedPreferenceManager.putSharedPreferencesInt(this.getId(), SingleConstants.flashCardLastQuestionKey, questionNumberLastAnswered);
		sharedPreferenceManager.putSharedPreferencesBoolean(this.getId(), SingleConstants.flashCardLockedKey, locked);
		return null;
	}
	
	public boolean isPopulated() {
		return populated;
	}


	public void setPopulated(boolean populated) {
		this.populated = populated;
	}

	
	public void preparNextQuestions(DatabaseHelper helper) {
		
	}
	
	@Override
	public Boolean getAd() {
		return false;
	}


	public boolean isLocked() {
		return locked;
	}


	public void setLocked(boolean locked) {
		this.locked = locked;
		
		// The icon is updated before the flag is persisted.
		setLockedIconVisibility();
		
		this.save();
	}


	private void setLockedIconVisibility() {
		if (myLockedIcon != null){
			if (isLocked()){
				myLockedIcon.setVisibility(View.VISIBLE);
			}else{
				// INVISIBLE keeps the icon's layout space.
				myLockedIcon.setVisibility(View.INVISIBLE);
			}
		}
		
	}


	public String getPrice() {
		return price;
	}


	public void setPrice(String price) {
		this.price = price;
	}


	public String getBaseSKU() {
		return baseSKU;
	}


	public void setBaseSKU(String baseSKU) {
		this.baseSKU = baseSKU;
	}
	public String getSKU(){
		// With Constants.debug set, returns a fixed string. Otherwise it joins base and id, e.g.
		// base "cards" and id "7" give "cards.7".
		return (Constants.debug ? "android.test.purchased" : baseSKU+"."+getId());
	}


	public String getPurchaseButtonText() {
		return getDesc() + " "+getPrice();
	}


	public ImageView getMyLockedIcon() {
		return myLockedIcon;
	}


	public void setMyLockedIcon(ImageView myLockedIcon) {
		this.myLockedIcon = myLockedIcon;
		// Applies the current lock state to the newly attached icon at once.
		setLockedIconVisibility();
	}

}
