/*
 * One answer option of a question: its key, text, image URL, correctness flag and
 * percentInQuestion value. getImageBitmap loads the image through Cache using the owning
 * question's topic storage directory, so setQuestion must be called first.
 */
package com.meldenor.a.v5.pojo;

import android.content.Context;
import android.graphics.Bitmap;

import com.meldenor.a.v5.cacheutils.Cache;

/* One choice of a question, built from the question's stored choices JSON. */
public class Choice {

	private Question question;
	private String key, text, image;
	/**
	 * A boxed Boolean, so it can be null as well as true or false.
	 */
	private Boolean correct;
	private double percentInQuestion;

	public Question getQuestion() {
		return question;
	}

	public void setQuestion(Question question) {
		this.question = question;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Boolean getCorrect() {
		return correct;
	}

	public void setCorrect(Boolean correct) {
		this.correct = correct;
	}

	public double getPercentInQuestion() {
		return percentInQuestion;
	}

	public void setPercentInQuestion(double percentInQuestion) {
		this.percentInQuestion = percentInQuestion;
	}

	public Bitmap getImageBitmap(Context context) {
		// A null image URL gives a null filename, and Cache then returns null without reading any
		// file.
		return Cache.getBitmapFromSDCard(context, question.getTopic().getFileStorageDir(), Cache.getFilenameFromUrlString(image));
	}
}
