/*
 * Builds the review tab: a summary of answer counts, topic time and gold trophies, a table of
 * review-question links, and a bar chart of recent daily question activity. getView must run
 * first, because it stores the database helper that every other method reads. getSummary fills the
 * shared count fields and the topic list, and getReviewQuestions and getRecentTopics read them, so
 * those calls depend on that order. loadQuestionHistory groups attempted questions into one bucket
 * per day. getQuestionHistory charts those buckets, and the inner formatter turns chart x
 * positions back into the buckets' date labels.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.androidplot.Plot;
import com.androidplot.xy.XYSeries;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.QuestionHistorySummary;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.TimeUtils;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class BuildReviewTab extends ViewBuilder {

	/**
	 * Chart for the question history section, kept in a field and configured in
	 * getQuestionHistory.
	 */
	private XYPlot mySimpleXYPlot;
	/**
	 * Reset to zero in getQuestionHistory and incremented by QHistIndexFormat each time it writes
	 * a date label.
	 */
	int domainLabelIndex;
	/**
	 * Daily buckets from loadQuestionHistory, oldest first; QHistIndexFormat indexes into this
	 * list to label the x axis.
	 */
	ArrayList<QuestionHistorySummary> historyData;
	/**
	 * These counts are written only by getSummary, which zeroes them first; getReviewQuestions
	 * reads them, so it must run after getSummary.
	 */
	int attemptedQuestionCount;
	int correctQuestionCount;
	int incorrectQuestionCount;
	int starredQuestionCount;
	int silverTrophyCount;
	int goldTrophyCount;
	/**
	 * Topics with a ready summary, newest updated first, filled by getSummary and iterated by
	 * getRecentTopics.
	 */
	ArrayList<Topic> allTopics;
	DatabaseHelper helper;
	
	public BuildReviewTab(Context context, LayoutInflater inflater) {
			super(context, inflater);
	}
	
	/**
	 * Assembles the three sections in fixed order; summary must come before review questions,
	 * because the latter reads counts the former computes.
	 */
	public View getView(DatabaseHelper helper, OnClickListener topicListener){
		this.helper = helper;
		// This will be returned
		LinearLayout tabReviewSummary = (LinearLayout)inflater.inflate(R.layout.template_tab_review, null);
		// Add Summary section
		RelativeLayout summaryDivider = (RelativeLayout) tabReviewSummary.findViewById(R.id.tabReviewSummaryDivider);
		TextView summaryDividertext = (TextView) summaryDivider.findViewById(R.id.reviewDividerText);
		summaryDividertext.setText(context.getString(R.string.summary));
		LinearLayout summaryParent = (LinearLayout) tabReviewSummary.findViewById(R.id.tabReviewSummaryParent);
		summaryParent.addView(getSummary());
		// Add Review Questions section
		RelativeLayout reviewQuestionsDivider = (RelativeLayout) tabReviewSummary.findViewById(R.id.tabReviewQuestionsDivider);
		TextView reviewQuestionsDividertext = (TextView) reviewQuestionsDivider.findViewById(R.id.reviewDividerText);
		reviewQuestionsDividertext.setText(context.getString(R.string.reviewQuestions));
		LinearLayout reviewQuestionsParent = (LinearLayout) tabReviewSummary.findViewById(R.id.tabReviewQuestionsParent);
		reviewQuestionsParent.addView(getReviewQuestions());
		// Add Question History
		RelativeLayout questionHistoryDivider = (RelativeLayout) tabReviewSummary.findViewById(R.id.tabReviewQuestionHistoryDivider);
		TextView questionHistoryDividertext = (TextView) questionHistoryDivider.findViewById(R.id.reviewDividerText);
		questionHistoryDividertext.setText(context.getString(R.string.questionHistory));
		LinearLayout questionHistoryParent = (LinearLayout) tabReviewSummary.findViewById(R.id.tabReviewQuestionHistoryParent);
		questionHistoryParent.addView(getQuestionHistory());
		return tabReviewSummary;
	}
	
	private RelativeLayout getSummary(){
		RelativeLayout result = (RelativeLayout)inflater.inflate(R.layout.template_review_summary_layout, null);
		NumberCounter correctQuestionsCounter = (NumberCounter) result.findViewById(R.id.reviewSummaryNumberCounter);
		correctQuestionsCounter.setInflater(inflater);
		// Get totals here
		attemptedQuestionCount = 0;
		correctQuestionCount = 0;
		incorrectQuestionCount = 0;
		starredQuestionCount = 0;
		silverTrophyCount = 0;
		goldTrophyCount = 0;
		// Each query has its own try block, so a failing query leaves only its own counts at zero
		// or partial while the remaining sections are still computed.
		try {
			Dao<Question, String> questionDao = helper.getQuestionDao();
			QueryBuilder<Question, String> query = questionDao.queryBuilder();
			query.where().eq("attempted", true);
			Iterator<Question> attemptedQuestions = questionDao.query(query.prepare()).iterator();
			while (attemptedQuestions.hasNext()){
				Question q = attemptedQuestions.next();
				attemptedQuestionCount++;
				// Every attempted question lands in exactly one of correct or incorrect, so the
				// two counts always sum to attemptedQuestionCount.
				if (q.getCorrect()){
					correctQuestionCount++;
				}
				else {
					incorrectQuestionCount++;
				}
			}
		} 
		catch (SQLException e) {
			MeldenorLog.Log("e", "BuildReviewTab", "loadQuestionHistory-attemptedQuestions", context, e);
		}
		try {
			Dao<Question, String> questionDao = helper.getQuestionDao();
			QueryBuilder<Question, String> query = questionDao.queryBuilder();
			query.where().eq("starred", true);
			Iterator<Question> starredQuestions = questionDao.query(query.prepare()).iterator();
			// The starred count comes from walking the result; the loop variable itself is not
			// read.
			while (starredQuestions.hasNext()){
				Question question = starredQuestions.next();
				starredQuestionCount++;
			}
		} 
		catch (SQLException e) {
			MeldenorLog.Log("e", "BuildReviewTab", "loadQuestionHistory-starredQuestions", context, e);
		}
		int totalTopicSeconds = 0;
		// actually it is number of topics with summary ready rather than taken
		int numberOfTopics = 0;
		allTopics = new ArrayList<Topic>();
		try {
			Dao<Topic, String> topicDao = helper.getTopicDao();
			QueryBuilder<Topic, String> query = topicDao.queryBuilder();
			query.where().eq("summary_ready", true);
			// Descending by update time, so allTopics and the recent-topics grid list the most
			// recently updated topics first.
			query.orderBy("updated_ts", false);
			Iterator<Topic> availableTopics = topicDao.query(query.prepare()).iterator();
			while (availableTopics.hasNext()){
				Topic t = availableTopics.next();
				allTopics.add(t);
				// Adds each topic's time taken; the total is formatted for display by TimeUtils
				// below.
				totalTopicSeconds += t.getTimeTaken();
				if (t.getSilver_trophy()) {
					silverTrophyCount++;
				}
				if (t.getGold_trophy()) {
					goldTrophyCount++;
				}
				numberOfTopics++;
			}
		} catch (SQLException e) {
			MeldenorLog.Log("e", "BuildReviewTab", "loadQuestionHistory", context, e);
		}
		// The large counter shows correct answers; the four items below show attempted, total
		// time, topic count and gold trophies.
		correctQuestionsCounter.setDisplayValue(correctQuestionCount);
		correctQuestionsCounter.update();
		LinearLayout itemsParent = (LinearLayout) result.findViewById(R.id.reviewSummaryItemsParent);
		itemsParent.addView(getSummaryItem(R.drawable.meldenor_small, attemptedQuestionCount + "", context.getResources().getString(R.string.answered)));
		itemsParent.addView(getSummaryItem(R.drawable.clock, TimeUtils.formatSecondsTimeForDisplay(totalTopicSeconds), context.getResources().getString(R.string.time))); 
		itemsParent.addView(getSummaryItem(R.drawable.topics, numberOfTopics + "", context.getResources().getString(R.string.topics)));
		itemsParent.addView(getSummaryItem(R.drawable.trophy, goldTrophyCount + "", context.getResources().getString(R.string.gold)));
		return result;
	}
	
	/**
	 * Inflates one summary tile: the image resource as background, the value text beside the icon,
	 * and the label text.
	 */
	private LinearLayout getSummaryItem(int imageResource, String imageText, String itemText){
		LinearLayout result = (LinearLayout)inflater.inflate(R.layout.template_review_summary_detail_item, null);
		ImageView image = (ImageView) result.findViewById(R.id.reviewSummaryDetailItemImage);
		TextView imageTextView = (TextView) result.findViewById(R.id.reviewSummaryDetailItemImageText);
		TextView itemTextView = (TextView) result.findViewById(R.id.reviewSummaryDetailItemText);
		image.setBackgroundResource(imageResource);
		imageTextView.setText(imageText);
		itemTextView.setText(itemText);
		return result;
	}
	
	private TableLayout getReviewQuestions(){
		TableLayout result = (TableLayout)inflater.inflate(R.layout.template_review_questions_layout, null);
		// Singular wording only for exactly one; zero and larger counts use the plural string,
		// e.g. "0" plus the plural text.
		if (incorrectQuestionCount == 1){
			// The row tag is the string resource id, which lets a click handler tell rows apart; a
			// row is clickable only when its count is above zero.
			result.addView(getReviewQuestionsRow(incorrectQuestionCount + " " + context.getString(R.string.incorrectQuestionLC), R.string.incorrectQuestions, (incorrectQuestionCount > 0)));
		}
		else {
			result.addView(getReviewQuestionsRow(incorrectQuestionCount + " " + context.getString(R.string.incorrectQuestionsLC), R.string.incorrectQuestions, (incorrectQuestionCount > 0)));			
		}
		if (starredQuestionCount == 1){
			result.addView(getReviewQuestionsRow(starredQuestionCount + " " + context.getString(R.string.starredQuestionLC), R.string.starred, (starredQuestionCount>0)));
		}
		else {
			result.addView(getReviewQuestionsRow(starredQuestionCount + " " + context.getString(R.string.starredQuestionsLC), R.string.starred, (starredQuestionCount>0)));
		}
		// History row is enabled whenever at least one question has been attempted.
		result.addView(getReviewQuestionsRow(context.getString(R.string.history), R.string.history, (attemptedQuestionCount > 0)));
		return result;
	}
	
	/**
	 * Tag is stored as given, so callers compare it against the same resource id they passed in.
	 */
	private TableRow getReviewQuestionsRow(String rowText, Object tag, boolean clickable){
		TableRow result = (TableRow)inflater.inflate(R.layout.template_review_questions_layout_row, null);
		TextView text = (TextView) result.findViewById(R.id.reviewQuestionsRowText);
		text.setText(rowText);
		result.setTag(tag);
		result.setClickable(clickable);
		return result;
	}
	
	/**
	 * Lays topics out as icons, at most three per row, using allTopics from getSummary; if
	 * getPathways returns null the table stays empty.
	 */
	private TableLayout getRecentTopics(OnClickListener topicListener){
		TableLayout result = (TableLayout)inflater.inflate(R.layout.template_review_recent_topics_layout, null);
		List<Pathway> pathways = Pathway.getPathways(helper, 0);
		TableRow row = getRecentTopicsRow();
		LinearLayout rowLayout = (LinearLayout)row.findViewById(R.id.reviewRecentTopicsRowLayout);
		if (pathways != null){
			for (Topic topic : allTopics){
				// At most 3 topics per row
				if (rowLayout.getChildCount() >= 3){
					result.addView(row);
					row = getRecentTopicsRow();
					rowLayout = (LinearLayout)row.findViewById(R.id.reviewRecentTopicsRowLayout);
				}
				
				// Only topics that are priority ready and have at least one answered question get
				// an icon; others leave the current row unchanged.
				if (topic.isPriorityReady() && topic.getNumberOfAnswered(helper) > 0){
					LinearLayout viewToAdd = (LinearLayout) inflater.inflate(R.layout.template_lander_ribbon_icon, null);
					if (viewToAdd != null) {
						ImageView imageView = (ImageView) viewToAdd.findViewById(R.id.ribbonImage);
						Bitmap icon = topic.getIcon(context.getApplicationContext());
						// Falls back to the app logo as background when the topic has no icon
						// bitmap.
						if (icon == null) {
							imageView.setBackgroundResource(R.drawable.meldenor_logo);
						}
						else {
							imageView.setImageBitmap(icon);
						}
						TextView imageText = (TextView) viewToAdd.findViewById(R.id.ribbonImageText);
						if (imageText != null) {
							imageText.setText(topic.getName());
						}
						LinearLayout imageLayout = (LinearLayout) viewToAdd.findViewById(R.id.ribbonBannerLayout);
						// The ribbon banner part of the shared icon template is hidden here.
						imageLayout.setVisibility(View.GONE);
						// The topic id as tag lets topicListener know which topic was tapped.
						viewToAdd.setTag(topic.getId());
						viewToAdd.setOnClickListener(topicListener);
						rowLayout.addView(viewToAdd);
					}
				}
				
			}
			// Adds the last, partly filled row; an empty row is dropped.
			if (rowLayout.getChildCount() > 0){
				result.addView(row);
			}
		}
		return result;
	}
	
	private TableRow getRecentTopicsRow(){
		return (TableRow)inflater.inflate(R.layout.template_review_recent_topics_layout_row, null);
	}
	
	private QuestionHistoryLayout getQuestionHistory(){
		domainLabelIndex = 0;
		QuestionHistoryLayout result = (QuestionHistoryLayout)inflater.inflate(R.layout.template_question_history_layout, null);
		mySimpleXYPlot = (XYPlot) result.findViewById(R.id.questionHistoryDataPlot);
		// loadQuestionHistory must run before the loop and before QHistIndexFormat is used, since
		// both read historyData.
		historyData = loadQuestionHistory();
        // create a couple y-vals:
        Number[] series1Numbers = new Number[historyData.size()];
        Number[] series2Numbers = new Number[historyData.size()];
        // Get max value, also put in data
        int yMax = 5;
        int yMin = 0;
        int pos = 0;
        for (QuestionHistorySummary item : historyData){
        	// Series one holds attempted counts and series two incorrect counts, one value per day
        	// in bucket order, with the x value being the index.
        	series1Numbers[pos] = item.getNumberAttempted();
        	series2Numbers[pos] = item.getNumberIncorrect();
        	if (item.getNumberAttempted() > yMax){
        		yMax = item.getNumberAttempted();
        	}
        	pos++;
        }
        // turn the above arrays into XYSeries':
        XYSeries series1 = new SimpleXYSeries(Arrays.asList(series1Numbers), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, context.getString(R.string.correct));
        XYSeries series2 = new SimpleXYSeries(Arrays.asList(series2Numbers), SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, context.getString(R.string.incorrect));
        mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.GRAY);
        mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));
        mySimpleXYPlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraphWidget().getRangeGridLinePaint().setPathEffect(new DashPathEffect(new float[]{1, 1}, 1));
        mySimpleXYPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraphWidget().getRangeOriginLinePaint().setColor(Color.TRANSPARENT);
        mySimpleXYPlot.getGraphWidget().setMarginRight(5);
        mySimpleXYPlot.getGraphWidget().setMarginBottom(15);
        // FIXED mode pins the range to yMin..yMax instead of letting the chart rescale to its
        // data.
        mySimpleXYPlot.setRangeBoundaries(yMin, yMax, BoundaryMode.FIXED);
        mySimpleXYPlot.getDomainLabelWidget().pack();
        mySimpleXYPlot.setGridPadding(25, 15, 25, 0);
        mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.SQUARE, null, null);
        mySimpleXYPlot.getBorderPaint().setStrokeWidth(1);
        mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
        mySimpleXYPlot.getBorderPaint().setColor(Color.WHITE);
        mySimpleXYPlot.getLegendWidget().setHeight(20);
		// 1. setup a few formatters:
		BarFormatter barFormatter1 = new BarFormatter(Color.GREEN, Color.GREEN);
		BarFormatter barFormatter2 = new BarFormatter(Color.RED, Color.RED);
		// 2. add the two series to the plot:
		mySimpleXYPlot.addSeries(series1, barFormatter1);
		mySimpleXYPlot.addSeries(series2, barFormatter2);
		// 3. finally, set the width of the bars:
		BarRenderer barRenderer = (BarRenderer) mySimpleXYPlot.getRenderer(BarRenderer.class);
		if (barRenderer != null) {
			barRenderer.setBarWidth(40);
		}
		// SUBDIVIDE mode with 5 sets the range ticks by count, so tick values can be fractional
		// and pass through the range formatter below.
		mySimpleXYPlot.setRangeStep(XYStepMode.SUBDIVIDE, 5);
		mySimpleXYPlot.setTicksPerRangeLabel(1);
		mySimpleXYPlot.setDomainLabel(context.getString(R.string.date));
		mySimpleXYPlot.setRangeLabel(context.getString(R.string.questions));
		mySimpleXYPlot.setDomainValueFormat(new QHistIndexFormat());
		// One domain subdivision per day bucket, so QHistIndexFormat is asked for labels at
		// whole-number positions.
		mySimpleXYPlot.setDomainStep(XYStepMode.SUBDIVIDE, historyData.size());
		mySimpleXYPlot.setRangeValueFormat(new Format(){

			@Override
			public StringBuffer format(Object obj, StringBuffer toAppendTo,FieldPosition pos) {
				Number num = (Number) obj;
				toAppendTo.append(formatter.format(num));
				return toAppendTo;
			}
			
			private static final long serialVersionUID = 1L;
			// At most one decimal place, e.g. 2.4 prints as "2.4" and 3.0 as "3".
			NumberFormat formatter = new DecimalFormat("####.#");

			@Override
            public Object parseObject(String source, ParsePosition pos) {
                // Formatting is display-only; parsing is not supported and returns null.
                return null;
            }
			
		});
        // Dispense with markup
        mySimpleXYPlot.setMarkupEnabled(false);
		return result;
	}
    
    /**
     * Returns exactly Constants.questionHistoryDaysToShow daily buckets ending today, each
     * counting the attempted questions whose update time matches that day.
     */
    private ArrayList<QuestionHistorySummary> loadQuestionHistory(){
    	ArrayList<QuestionHistorySummary> result = new ArrayList<QuestionHistorySummary>();
    	Time now = new Time();
    	now.setToNow();
    	// Get the days before that
    	Calendar myCal = Calendar.getInstance();
    	// Time.month and Calendar both count months from zero, so the date copies across directly;
    	// the time of day is left at the current time.
    	myCal.set(now.year, now.month, now.monthDay);
    	int daysToShow = Constants.questionHistoryDaysToShow;
    	// Skip back 6 days, add 1 day 7 times.
		myCal.add(Calendar.DATE, -(daysToShow - 1));
    	while (result.size() < daysToShow){
    		result.add(new QuestionHistorySummary(myCal.getTime()));
    		myCal.add(Calendar.DATE, 1);
    	}
    	// Work from newest to oldest
    	try {
			Dao<Question, String> questionDao = helper.getQuestionDao();
			QueryBuilder<Question, String> query = questionDao.queryBuilder();
			query.where().eq("attempted", true);
			// Newest first, so the first attempted question whose date fits no bucket ends the
			// scan; every question after it is at least as old.
			query.orderBy("updated_ts", false);
			Iterator<Question> attemptedQuestions = questionDao.query(query.prepare()).iterator();
			boolean inRange = true;
			while (inRange){
				if (attemptedQuestions.hasNext()){
					Question q = attemptedQuestions.next();
					// Check date in range
					inRange = false;
					for (QuestionHistorySummary summaryItem : result){
						// Will return true if it matches the date. If so, log it
						if (summaryItem.matchesDate(q.getUpdatedTs())){
							// The bucket records the attempt and whether it was correct.
							summaryItem.log(q.getCorrect());
							inRange = true;
							break;
						}
					}
				}
				else {
					inRange = false;			
				}
			}
		} 
    	catch (SQLException e) {
			// On failure the buckets are still returned, holding whatever was logged before the
			// error.
			MeldenorLog.Log("e", "BuildReviewTab", "loadQuestionHistory", context, e);
		}
    	return result;
    }
    
    /**
     * Maps an x-axis value to the date label of the matching historyData bucket.
     */
    private class QHistIndexFormat extends Format {

		@Override
		public StringBuffer format(Object obj, StringBuffer toAppendTo,	FieldPosition pos) {
			Number num = (Number) obj;
			// Rounds to the nearest index: 2.6 becomes 3.1 and then 3, the fourth day; 2.4 becomes
			// 2.
			int roundNum = (int) (num.floatValue() + 0.5f);
			// Positions outside the bucket list append nothing, so those ticks get an empty label.
			if (historyData != null && roundNum >= 0 && roundNum < historyData.size()) {
				toAppendTo.append(historyData.get(roundNum).getDateForDisplay(context));
				domainLabelIndex++;
				}
			return toAppendTo;
		}

		/**
		 * Serial version UID
		 */
		private static final long serialVersionUID = 1L;

		@Override
		public Object parseObject(String source, ParsePosition pos) {
			return null;
		}

    }
}
