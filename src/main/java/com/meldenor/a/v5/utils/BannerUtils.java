/*
 * Maps a question difficulty value to a banner background color, a text color and a label, each
 * returned as an Android resource id; all three methods walk the same threshold chain from
 * Constants, so they agree for any value.
 */
package com.meldenor.a.v5.utils;

import com.meldenor.a.viewer.R;

public class BannerUtils {

	/**
	 * The default -1.0 is tested first and shown as medium; otherwise the first threshold the
	 * value reaches wins: 75 or more is easy, 50 medium, 25 hard, and anything lower extreme.
	 * Example: 60.0 misses 75 but meets 50, giving medium. A null difficulty throws
	 * NullPointerException.
	 */
	public static int getQuestionDifficultyBannerBackgroundColor(Double difficulty) {
		int color;
		if(difficulty.compareTo(Constants.questionDifficultyBannerDefault) == 0) {
			color = R.color.question_difficulty_banner_background_medium;
		} else if(difficulty.compareTo(Constants.questionDifficultyBannerEasy) >= 0) {
			color = R.color.question_difficulty_banner_background_easy;
		} else if (difficulty.compareTo(Constants.questionDifficultyBannerMedium) >= 0) {
			color = R.color.question_difficulty_banner_background_medium;
		} else if (difficulty.compareTo(Constants.questionDifficultyBannerHard) >= 0) {
			color = R.color.question_difficulty_banner_background_hard;
		} else {
			color = R.color.question_difficulty_banner_background_extreme;
		}
		return color;
	}	
	
	/**
	 * Uses the same order as the background method; changing only one chain would make text and
	 * background disagree.
	 */
	public static int getQuestionDifficultyBannerTextColor(Double difficulty) {
		int color;
		if(difficulty.compareTo(Constants.questionDifficultyBannerDefault) == 0) {
			color = R.color.question_difficulty_banner_text_medium;
		} else if(difficulty.compareTo(Constants.questionDifficultyBannerEasy) >= 0) {
			color = R.color.question_difficulty_banner_text_easy;
		} else if (difficulty.compareTo(Constants.questionDifficultyBannerMedium) >= 0) {
			color = R.color.question_difficulty_banner_text_medium;
		} else if (difficulty.compareTo(Constants.questionDifficultyBannerHard) >= 0) {
			color = R.color.question_difficulty_banner_text_hard;
		} else {
			color = R.color.question_difficulty_banner_text_extreme;
		}
		return color;
	}		

	public static int getQuestionDifficultyBannerText(Double difficulty) {
		int text;
		if(difficulty.compareTo(Constants.questionDifficultyBannerDefault) == 0) {
			text = R.string.medium;
		} else if(difficulty.compareTo(Constants.questionDifficultyBannerEasy) >= 0) {
			text = R.string.easy;
		} else if (difficulty.compareTo(Constants.questionDifficultyBannerMedium) >= 0) {
			text = R.string.medium;
		} else if (difficulty.compareTo(Constants.questionDifficultyBannerHard) >= 0) {
			text = R.string.hard;
		} else {
			text = R.string.extreme;
		}
		return text;
	}		
}
