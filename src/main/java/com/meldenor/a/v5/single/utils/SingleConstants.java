/*
 * Holds the fixed keys, pack identifiers and mode codes that flash-card code shares, so writers
 * and readers use the same names.
 */
package com.meldenor.a.v5.single.utils;

public class SingleConstants {

	/**
	 * Parallel to flashCardDescs: index i pairs an id with its label, for example flashcard2 with
	 * Pack 2, so both arrays must keep the same length and order.
	 */
	public static final String[] flashCardIds = new String[] { "flashcard1", "flashcard2", "flashcard3" };
	public static final String[] flashCardDescs = new String[] { "Pack 1", "Pack 2", "Pack 3" };

	public static final String flashCardsSharedPreferenceKey = "flashCardsSharedPreferenceKey";

	public static final String flashCardLastQuestionKey = "flashCardLastQuestionNumber";
	public static final String flashCardLockedKey = "flashCardLocked";

	public static final String flashCardMyQuestionsKey = "flashCardMyQuestions";

	public static final String flashCardsQuestion3PromptShown = "flashCardsQuestion3PromptShown";
	public static final String flashCardsQuestion10PromptShown = "flashCardsQuestion10PromptShown";

	public static final String flashCardDialogModekey = "flashCardDialogModekey";

	/**
	 * The values 2 and 1 differ, so the one dialog-mode key can select either behaviour.
	 */
	public static final int flashCardDialogModeCallTopicActivity = 2;
	public static final int flashCardDialogModeReturnValue = 1;

	public final static String buyFlashCardsReturnCode = "buyFlashCardsReturnCode";

	public final static String topicActivitySKUToPurchase = "topicActivitySKUToPurchase";

	public final static String combinedFlashSKUSuffix = "combinedflash";
}
