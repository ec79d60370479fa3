/*
 * Plays topics from the lander's ribbon, then checks what the Review and My Topics tabs show of
 * the stored answers. open launches the app and resumes the lander. play stops the lander, builds
 * TopicActivity from the requested intent, taps answers, leaves with back, then hands the result
 * to the lander and restarts it, as Android would. tap clicks a row found by its tag and returns
 * any start it causes. Two tests read TimeUtils and stored questions directly, without playing
 * through the UI.
 */
package com.meldenor.a.v5.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.meldenor.a.v5.AppHost;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.layoutUtils.ChoiceRow;
import com.meldenor.a.v5.layoutUtils.TopicSummaryLayout;
import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.utils.TimeUtils;
import com.meldenor.a.viewer.R;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/* The Review tab (summary, incorrect, starred and history lists, replaying them) and My Topics (grid, detail list), after playing topics. */
@RunWith(RobolectricTestRunner.class)
public class ReviewMyTopicsTest extends AppHost {

	/**
	 * Kept together with its controller so that play can stop and restart it while
	 * AppHost.controller points at the quiz.
	 */
	LanderRibbonActivity lander;
	ActivityController<? extends Activity> landerCtl;

	/* Host step: on Android the framework's clock (Time.setToNow, read by the history plot) is the wall clock. */
	@Before
	public void wallClock() {
		// Robolectric's SystemClock does not follow the real clock; this sets it to
		// System.currentTimeMillis at the start of each test.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	void open() {
		lander = (LanderRibbonActivity) AppHost.launch(Startup.class);
		// start later overwrites AppHost.controller, so the lander's controller is saved here.
		landerCtl = AppHost.controller;
		landerCtl.pause().resume();
		AppHost.settle();
	}

	/* Opens the ribbon's topic at pos, answers right then wrong as the user taps (starring the last one), then back to the lander. */
	TopicActivity play(int pos, int right, int wrong) {
		GridView grid = (GridView) lander.findViewById(R.id.ribbonGridView);
		// getView with null builds a tile to pass as the clicked view, and pos doubles as the id.
		grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
		ShadowActivity.IntentForResult started = shadowOf(lander).getNextStartedActivityForResult();
		// Paused and stopped as it would be behind the quiz, so the later restart and resume run
		// on a stopped activity.
		landerCtl.pause().stop();
		TopicActivity quiz = start(started);
		// Start is pressed only when there are answers to give, so play(pos, 0, 0) opens and
		// leaves the topic without answering.
		if (right + wrong > 0) quiz.findViewById(R.id.topicStartButton).performClick();
		for (int i = 0; i < right + wrong; i++) {
			if (i > 0) quiz.findViewById(R.id.topicBottomNextActionButton).performClick();
			AppHost.settle();
			// The last question is starred before it is answered: with play(0, 2, 1) that is the
			// third question, which is answered wrongly.
			if (i == right + wrong - 1) quiz.findViewById(R.id.questionStarImage).performClick();
			ViewGroup choices = (ViewGroup) quiz.findViewById(R.id.choicesTableLayout);
			for (int c = 0; c < choices.getChildCount(); c++) {
				// Taps the first ChoiceRow whose correctness equals i < right, a right choice for
				// the first right questions and a wrong one after that; other children of the
				// table are skipped.
				if (choices.getChildAt(c) instanceof ChoiceRow && ((ChoiceRow) choices.getChildAt(c)).isCorrect() == (i < right)) {
					choices.getChildAt(c).performClick();
					break;
				}
			}
			AppHost.settle();
		}
		back(quiz);
		// The quiz is destroyed before its result is read, and the shadow still returns the code
		// and intent it set while finishing.
		AppHost.controller.pause().stop().destroy();
		// Robolectric does not deliver results, so the quiz's result is handed to the lander
		// against the intent it was started with.
		shadowOf(lander).receiveResult(started.intent, shadowOf(quiz).getResultCode(), shadowOf(quiz).getResultIntent());
		landerCtl.restart().resume();
		AppHost.settle();
		return quiz;
	}

	TopicActivity start(ShadowActivity.IntentForResult started) {
		// Every topic start from the lander is expected to use request code 4.
		assertEquals(4, started.requestCode);
		AppHost.controller = Robolectric.buildActivity(TopicActivity.class, started.intent).setup();
		AppHost.settle();
		return (TopicActivity) AppHost.controller.get();
	}

	/**
	 * Sends back through onKeyDown, which both the quiz and the lander handle in these tests, then
	 * settles.
	 */
	static void back(Activity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.settle();
	}

	String screen() {
		return AppHost.screenText(lander);
	}

	/* Taps the row the tab shows with this tag; returns the TopicActivity it starts (null if none). */
	ShadowActivity.IntentForResult tap(int tabId, Object tag) {
		while (shadowOf(lander).getNextStartedActivityForResult() != null);
		// The loop above drains every earlier start, so the value returned can come only from this
		// tap.
		lander.findViewById(tabId).findViewWithTag(tag).performClick();
		AppHost.settle();
		return shadowOf(lander).getNextStartedActivityForResult();
	}

	/**
	 * Plays topic 0 with two right answers and one wrong, starred, then checks the Review summary,
	 * the plot and each list and its replay.
	 */
	@Test
	public void reviewTabSummaryListsAndReplay() {
		open();
		TopicActivity played = play(0, 2, 1);
		// After play, the quiz's question field still holds the last question, the starred wrong
		// one.
		Question wrong = played.question;
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag("Review");
		AppHost.settle();
		assertTrue(screen(), screen().contains("Summary\n2\nCorrect answers\n3\nAnswered\n"));
		assertTrue(screen(), screen().contains("4\nTopics\n0\nGold\nReview Questions\n1 incorrect question\n1 starred question\nHistory\nQuestion History"));
		XYPlot plot = (XYPlot) lander.findViewById(R.id.questionHistoryDataPlot);
		// The plot holds two series; at index 6 the Correct series reads 3 and the other reads 1.
		assertEquals(2, plot.getSeriesSet().size());
		for (XYSeries s : plot.getSeriesSet()) {
			assertEquals(s.getTitle(), "Correct".equals(s.getTitle()) ? 3 : 1, s.getY(6).intValue());
		}

		// The row tagged with the incorrect-questions string id opens a list inside the tab rather
		// than an activity, hence null.
		ShadowActivity.IntentForResult replay = tap(R.id.tabReview, Integer.valueOf(R.string.incorrectQuestions));
		assertNull(replay);
		assertTrue(screen(), screen().contains("Incorrect Questions\nBirds of Europe\n1 incorrect"));
		// Rows inside the list are tagged with a path made of the list title and the topic id.
		replay = tap(R.id.tabReview, "/Incorrect Questions/101");
		assertEquals("101", replay.intent.getStringExtra("topic_id"));
		// The incorrect-questions replay starts in mode 2, and the quiz then holds only the one
		// wrong question.
		assertEquals(2, replay.intent.getIntExtra("mode", 0));
		TopicActivity quiz = start(replay);
		quiz.findViewById(R.id.topicStartButton).performClick();
		AppHost.settle();
		assertEquals(1, quiz.questions.size());
		assertEquals(wrong.getId(), quiz.question.getId());
		assertTrue(AppHost.screenText(quiz).contains(wrong.getChoices().get(0).getText()));

		// Back leaves the replay; the count is unchanged because the replayed question was not
		// answered.
		back(lander);
		assertTrue(screen(), screen().contains("1 incorrect question"));
		tap(R.id.tabReview, Integer.valueOf(R.string.starred));
		assertTrue(screen(), screen().contains("Starred\nBirds of Europe\n1 starred"));
		replay = tap(R.id.tabReview, "/Starred/101");
		// The starred replay uses mode 5 and opens on the same question.
		assertEquals(5, replay.intent.getIntExtra("mode", 0));
		assertEquals(wrong.getId(), start(replay).question.getId());

		back(lander);
		tap(R.id.tabReview, Integer.valueOf(R.string.history));
		// Three of 14 answered and two right: 2/3 is shown rounded as 67%.
		assertTrue(screen(), screen().contains("History\nBirds of Europe\n3/14 completed, 67% correct rate"));
		// The history row opens the topic's summary inside the tab, not an activity.
		assertNull(tap(R.id.tabReview, "/History/101"));
		assertTrue(screen(), screen().contains("Birds of Europe\n3/14 completed\n67% correct rate\nStart"));
		// Each back steps out one level, from summary to history list and then from list to the
		// Review home.
		back(lander);
		assertTrue(screen(), screen().contains("History\nBirds of Europe\n3/14"));
		back(lander);
		assertTrue(screen(), screen().contains("1 starred question\nHistory"));
	}

	/**
	 * Opens topic 1 without answering, then answers one question of topic 0 rightly, and checks
	 * that My Topics lists both.
	 */
	@Test
	public void myTopicsGridAndDetailList() {
		open();
		play(1, 0, 0);
		play(0, 1, 0);
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag("MyTopics");
		AppHost.settle();
		GridView grid = (GridView) lander.findViewById(R.id.myTopicsGridView);
		assertEquals(2, grid.getAdapter().getCount());
		String[] names = { "Birds of Europe", "The Living Cell" };
		for (int i = 0; i < 2; i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			assertEquals(names[i], ((TextView) item.findViewById(R.id.ribbonImageText)).getText().toString());
			// The first tile hides its banner layout and the second shows it.
			assertEquals(i == 0 ? View.GONE : View.VISIBLE, item.findViewById(R.id.ribbonBannerLayout).getVisibility());
		}
		// The tile opens the topic's summary inside the tab, and back returns the flipper to the
		// page tagged myTopicsHome.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		AppHost.settle();
		assertTrue(screen(), screen().contains("Birds of Europe\n1/14 completed\n100% correct rate\nStart"));
		back(lander);
		assertEquals("myTopicsHome", ((ViewFlipper) lander.findViewById(R.id.tabMyTopics)).getCurrentView().getTag());

		// The top banner lists every played topic with its progress; a topic with no answers shows
		// 0%.
		lander.findViewById(R.id.myTopicsTopBanner).performClick();
		AppHost.settle();
		assertTrue(screen(), screen().contains("Birds of Europe\n1/14 completed, 100% correct rate\n"));
		assertTrue(screen(), screen().contains("The Living Cell\n0/14 completed, 0% correct rate"));
		// Rows in this list are tagged with the bare topic id.
		assertNull(tap(R.id.tabMyTopics, "102"));
		assertTrue(screen(), screen().contains("The Living Cell\n0/14 completed\n"));
		assertTrue(((ViewFlipper) lander.findViewById(R.id.tabMyTopics)).getCurrentView() instanceof TopicSummaryLayout);
		back(lander);
		assertTrue(screen(), screen().contains("The Living Cell\n0/14 completed, 0% correct rate"));
	}

	/* The rows' "when" text: relative for past dates, day/month/year for future ones; days a week apart differ. */
	@Test
	public void myTopicsWhenTextRules() {
		// Three days in milliseconds is 3 * 24 * 3600 * 1000 = 259,200,000; the L makes the last
		// multiplication long.
		String days = TimeUtils.GetPrettyDate(new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L));
		// The text has no space after "about", and the count is printed as a decimal.
		assertTrue(days, days.startsWith("about3.0") && days.endsWith(" days ago"));
		// GregorianCalendar counts months from 0, so month 11 is December and prints as 12.
		assertEquals("30/12/2099", TimeUtils.GetPrettyDate(new GregorianCalendar(2099, 11, 30).getTime()));
		// Same month, seven days apart: not the same day.
		assertFalse(TimeUtils.isSameDay(new GregorianCalendar(2026, 11, 1).getTime(), new GregorianCalendar(2026, 11, 8).getTime()));
	}

	/* The counts' rules: none yet (plural, rows not tappable, empty My Topics), then two-digit counter and plurals. */
	@Test
	public void reviewCountsRules() throws Exception {
		// A fresh app with nothing answered shows zero counts, plural nouns, rows that can't be
		// clicked and an empty My Topics grid.
		open();
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag("Review");
		AppHost.settle();
		assertTrue(screen(), screen().contains("Summary\n0\nCorrect answers\n0\nAnswered\n"));
		assertTrue(screen(), screen().contains("0 incorrect questions\n0 starred questions\nHistory\n"));
		int[] rows = { R.string.incorrectQuestions, R.string.starred, R.string.history };
		for (int r : rows) assertFalse(lander.findViewById(R.id.tabReview).findViewWithTag(Integer.valueOf(r)).isClickable());
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag("MyTopics");
		assertEquals(0, ((GridView) lander.findViewById(R.id.myTopicsGridView)).getAdapter().getCount());

		// Answers are stored through the model directly rather than through the UI.
		DatabaseHelper helper = lander.myapp().getHelper();
		List<Question> questions = helper.getQuestionDao().queryForEq("topic_id", "101");
		// All of topic 101 plus two questions of 102; the loop uses the first 12 entries of this
		// list.
		questions.addAll(helper.getQuestionDao().queryForEq("topic_id", "102").subList(0, 2));
		for (int i = 0; i < 12; i++) {
			Question q = questions.get(i);
			// The first ten get a right choice and the last two a wrong one; those two are also
			// starred and saved for the user.
			for (Choice c : q.getChoices()) if (c.getCorrect() == (i < 10)) { q.submitAnswer(c); break; }
			if (i >= 10) { q.setStarred(true); q.save_as_user(); }
		}
		// Launching again makes a new lander whose tabs reflect the stored answers.
		open();
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag("Review");
		AppHost.settle();
		// Ten correct shows as the digits 1 and 0 on separate lines, while 12 answered is one
		// line.
		assertTrue(screen(), screen().contains("Summary\n1\n0\nCorrect answers\n12\nAnswered\n"));
		assertTrue(screen(), screen().contains("2 incorrect questions\n2 starred questions\nHistory\n"));
		// With entries in each list, every row becomes clickable.
		for (int r : rows) assertTrue(lander.findViewById(R.id.tabReview).findViewWithTag(Integer.valueOf(r)).isClickable());
	}
}
