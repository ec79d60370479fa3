/*
 * Holds app-wide constant values: key strings for JSON and bundles, integer codes for activities,
 * modes, states and API requests, display limits, and the difficulty thresholds BannerUtils
 * compares against. Codes are unique only within their own group, so values repeat across groups,
 * such as 2 for incorrectQuestionMode, facebookConnectActivity, done and interpolatorType.
 */
package com.meldenor.a.v5.utils;

import com.meldenor.a.viewer.R;

/**
 * Fields without final, such as debug, unknown, title, start, result and
 * screenRefreshMinIntervalMs, can be reassigned at runtime by any caller; MeldenorLog reads debug
 * on every call and falls back to unknown as its error text.
 */
public class Constants {
	
	//general
	public static boolean debug = false;
	public static final String author_link = "author_link";
	public static final String correct = "correct";
	public static final String category = "category";
	public static final String cacheRequested = "cacheRequested";
	/**
	 * Sentinel codes are negative and distinct, -1 for not found, -2 for error and -3 for
	 * orphanedSequence further down, which keeps them apart from zero and positive values.
	 */
	public static final int errorInt = -2;
	public static final int changeOfPath = 1;
	public static final int notFoundInt = -1;
	public static String unknown = "unknown";
	public static final int nextTopicInPath = 0;
	public static final String next_topics = "next_topics";
	public static final String deleted = "deleted";
	public static final String htmlTagBodyStart = "<body>";
	public static final String htmlTagBodyEnd = "</body>";
	
	//activity start values
	public static final int userPriorityActivity = 1;
	/**
	 * Activity request codes 0 to 6 are each used once, plus 32665 for Facebook single sign-on, so
	 * every code names one source.
	 */
	public static final int topicActivity = 4;
	public static final int topicReviewActivity = 5;
	public static final int ribbonLanderActivity = 0;
	public static final int billingActivity = 6;
	public static final int facebookConnectActivity = 2;
	public static final int facebookSingleSignon = 32665;
	public static final int meldenorDialog = 3;

	//question modes
	public static final int incorrectQuestionMode = 2;
	/**
	 * Question mode codes run from 2 to 7 with no repeats, and flashCardPurchaseDialog shares this
	 * numbering.
	 */
	public static final int nextQuestionsMode = 3;
	public static final int starredQuestionMode = 5;
	public static final int startFirstQuestionMode = 4;
	public static final int flashCardMode = 6;
	public static final int flashCardPurchaseDialog = 7;
	//mode for explanations layout
	public static final int explanationLayoutModeQuestion = 0;
	public static final int explanationLayoutModeReview = 1;
	public static final int questionHistoryDaysToShow = 7;
	//delay in milliseconds after a question is answered
	public static final int postQuestionDelayMS = 400;
	
	//star/unstar action
	public static final int starQuestion = 3;
	/**
	 * Star codes 3 and 4 reuse values from the activity and mode groups, so compare them only with
	 * each other.
	 */
	public static final int unStarQuestion = 4;
	//int values for correct/incorrect
	public static final int intCorrect = 1;
	public static final int intIncorrect = 0;
	//interpolator types
	public static final int interpolatorType = 2;
	public static final int viewExplanations = 2;
	//database
	public static final int dbLockWaitTimeMS = 1000;
	/**
	 * Not final, so the 2500 ms (2.5 second) minimum between screen refreshes can be changed at
	 * runtime.
	 */
	public static int screenRefreshMinIntervalMs = 2500;
	//sync states
	public static final Integer topicSummaryRequested = 0;
	public static final Integer toSync = 1;
	public static final Integer inSync = 0;
	//text sizes
	public static final Integer defaultTextSize = 18;
	public static final Integer minTextSize = 10;
	public static final Integer maxTextSize = 24;
	//explanation display preferences
	public static final Integer explanationsShowNever = 1;
	public static final Integer explanationsShowAlways = 2;
	public static final Integer explanationsShowIfIncorrect = 3;
	//status values
	public static final int done = 2;
	public static final int failed = 3;
	//progress bar
	public static final int progress = 1;
	//error
	public static final int orphanedSequence = -3;
	
	//JSON API tags.
	public static final String topics = "topics";
	/**
	 * JSON and file keys; several values differ from their field names, such as topicsForCategory
	 * holding "tfc" and url_icon_for_bundle sharing "url_icon" with url_icon, so match payloads by
	 * value.
	 */
	public static final String myTopicsHome= "myTopicsHome";
	public static final String number_of_topics = "number_of_topics";
	public static final String topicsForCategory = "tfc";
	public static final String totalTopics = "totalTopics";
	public static final String categories = "categories";	
	/**
	 * These two are file names, not JSON keys.
	 */
	public static final String categoriesFilename = "categories.json";
	public static final String bundleFileName = "bundle.json";
	public static final String myTopicsViewMore = "myTopicsViewMore";
	public static final String ribbonsLastModified = "ribbons_last_modified";
	public static final String ribbonsLastUpdated = "ribbonslastUpdated";
	public static final String ribbons = "ribbons";
	public static final String questions = "questions";
	public static final String topicsLastModifiedProgress = "topics_last_modified_progress";
	public static final String user_progress = "user_progress";
	public static final String choices = "choices";	
	public static final String id = "id";
	public static final String starred = "starred";	
	public static final String url_icon_for_bundle = "url_icon";
	public static final String time_taken = "time_taken";
	public static final String question_id = "question_id";
	public static final String selected_answers = "selected_answers";
	public static final String position = "position";
	public static final String name = "name";
	public static final String icon = "icon";
	public static final String type = "type";
	public static final String topicsLastModified = "topics_last_modified";
	public static final String explanation = "explanation";
	public static String title = "title";
	public static final String more_progress = "more_progress";
	public static final String desc = "desc";
	public static final String url_icon = "url_icon";
	public static final String text = "text";
	public static final String files = "files";
	public static final String topic_id = "topic_id";
	public static final String login = "login";
	public static final String more = "more";
	public static final String next = "next";
	public static final String message = "message";
	public static final String mode = "mode";
	public static final String shareBundle = "shareBundle";
	//text shown on the screen to start a ribbon again
	public static String start = "Start";
	public static String result = "result";
	public static String options = "options";
	public static final String returnedAction = "returnedAction";
	public static String returnedOption = "returnedOption";
	public static final String returnedSelection = "returnedSelection";
	public static String webData = "webData";
	public static String webUrl = "webUrl";
	/**
	 * Eleven tip string resource ids; a valid index runs from 0 to topTips.length - 1, which is
	 * 10.
	 */
	public  static final int[] topTips = new int[] {R.string.topTip01,R.string.topTip02,R.string.topTip03,
		R.string.topTip04,R.string.topTip05,R.string.topTip06,R.string.topTip07,R.string.topTip08,
		R.string.topTip09,R.string.topTip10,R.string.topTip11};
	
	/**
	 * Each message prefix ends in ':', so a value appended directly after one can be recovered by
	 * stripping the prefix.
	 */
	public static final String msgSubject = "msgSubject:";
	public static final String msgBody = "msgBody:";
	public static final String msgFileCached = "fileCached:";
	public static final String msgTopicUpdated = "topicUpdated:";
	public static final String msgRibbonUpdated = "ribbonUpdated:";
	public static String msgQuestionId = "msgQuestionId:";
	
	//API request ids
	public static final int api_CT0001 = 5;
	/**
	 * API request ids 0 to 13 are each used exactly once, so one id names one request; new
	 * requests need 14 or above to stay unique.
	 */
	public static final int api_TP0001 = 4;
	public static final int api_TP0006 = 7;
	public static final int api_CT0002 = 1;
	public static final int api_BD0002 = 12;
	public static final int api_login = 2;
	public static final int api_register = 8;
	public static final int api_facebookLogin = 9;
	public static final int api_purchaseContent = 10;
	public static final int api_TP0011 = 11;
	public static final int api_TP0004 = 6;	
	public static final int api_RB0001 = 3;
	public static final int api_updateBundledContent = 13;
	public static final int api_fileCached = 0;
	
	//API device values
	public static String android = "android";
	/**
	 * Device values sent with API calls; android, platform and UUID are not final.
	 */
	public static String platform = "platform";
	public static String UUID = "uuid";
	public static final String preferredTextSize = "preferredTextSize";
	//review tags
    public static final String contentView = "contentView";
    public static final String explanationsPreference = "explanationsPreference";
    public static final String loadedBefore = "loadedBefore";
    public static final String userPreferencesSet = "userPreferencesSet";
    public static final String topicName = "topicName";
    public static final String topicCompleted = "topicCompleted";
	
    //Title tabs 
    public static final String tabMeldenor = "Meldenor";
    public static final String tabReview = "Review";
    public static final String tabConfig = "Config";
    public static final String tabTopics = "Search";
    public static final String tabMyTopics = "MyTopics";
    public static final String tabAbout = "About";  
    
    //enums
    public static final String updateMode = "U";
    /**
     * Single-letter values compared as strings, so case matters.
     */
    public static final String writeMode = "W";
    public static final String deleteMode = "D"; 
    
    //Question difficulty banners
	public static final Double questionDifficultyBannerDefault = -1.0;
	/**
	 * Difficulty thresholds descend from 75 to 25, and BannerUtils tests them from the top with
	 * >=; the -1.0 default above is matched exactly, before any threshold.
	 */
	public static final Double questionDifficultyBannerEasy = 75.0;
	public static final Double questionDifficultyBannerMedium = 50.0;
	public static final Double questionDifficultyBannerHard = 25.0;       
	
	//user purchase status indicator
	public static final int purchaseStatusFree = 1;
	public static final int purchaseStatusLocked = 2;
	public static final int purchaseStatusUnLocked = 3;	
	
	//number of questions free for purchase dialog
	public static final int allQuestionsFree = 999999;

	public static final String allRibbons = "*AllRibbons*";
	
	/**
	 * Seven durations in milliseconds at indexes 0 to 6; index 2 is 600, index 5 is 1000, and all
	 * others are 400.
	 */
	public static final int[] viewFlipSpeedMS = new int[] {400, 
		400, 
		600, 
		400, 
		400, 
		1000, 
		400}; 

}
