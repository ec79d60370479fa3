/*
 * Tallies one day's question attempts. Each log call adds one to the attempted count and one to
 * either the correct or the incorrect count, so attempted equals correct plus incorrect unless the
 * setters overwrite them.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;

import java.util.Date;

public class QuestionHistorySummary {
	private Date myDate;
	private int numberAttempted;
	private int numberCorrect;
	private int numberIncorrect;
	
	public QuestionHistorySummary(Date d) {
		myDate = d;
		numberAttempted = 0;
		numberCorrect = 0;
		numberIncorrect = 0;
	}
	
	public void log(boolean correct) {
		++numberAttempted;
		
		if (correct) {
			++numberCorrect;
		} else {
			++numberIncorrect;
		}
	}
	
	public Date getMyDate() {
		return myDate;
	}

	public int getNumberAttempted() {
		return numberAttempted;
	}

	public int getNumberCorrect() {
		return numberCorrect;
	}

	public int getNumberIncorrect() {
		return numberIncorrect;
	}
	
	@SuppressWarnings("deprecation")
	public boolean matchesDate(Date d) {
		// Only the calendar day is compared, so two moments at any time on the same day match; a
		// null d throws a NullPointerException.
		return (d.getYear() == myDate.getYear())
				&& (d.getMonth() == myDate.getMonth())
				&& (d.getDate() == myDate.getDate());
	}

	/**
	 * Formats as day then one-based month, with no year or padding; for example, 5 March gives
	 * "5/3".
	 */
	@SuppressWarnings("deprecation")
	public String getDateForDisplay(Context context) {
		// Date.getMonth() is zero-based
		return myDate.getDate() + "/" + (myDate.getMonth() + 1);
	}
	
	public void setNumberAttempted(int numberAttempted) {
		this.numberAttempted = numberAttempted;
	}

	public void setNumberCorrect(int numberCorrect) {
		this.numberCorrect = numberCorrect;
	}

	public void setNumberIncorrect(int numberIncorrect) {
		this.numberIncorrect = numberIncorrect;
	}
}
