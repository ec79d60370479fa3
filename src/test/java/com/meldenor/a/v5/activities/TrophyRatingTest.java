/*
 * Drives the lander through whole quiz rounds and app launches under Robolectric, checking which
 * trophy dialog follows a finished topic and when the rating prompt shows. home() launches from
 * Startup and keeps the lander with its controller. play() opens a topic from the ribbon grid,
 * submits answers straight to its questions, completes the topic and hands its result back before
 * resuming the lander. choose() clicks a dialog button and forwards that result as well. The
 * rating tests seed launch counters and dates in the default shared preferences and then read the
 * flags that the prompt's buttons write.
 */
package com.meldenor.a.v5.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.meldenor.a.v5.AppHost;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.SharedPreferenceManager;
import com.meldenor.a.viewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/* The trophy dialogs when a completed topic comes back to the lander, and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class TrophyRatingTest extends AppHost {

	/**
	 * Milliseconds in a day, used to back-date stored launch dates; for example, now - 8 * DAY is
	 * eight days ago.
	 */
	static final long DAY = 24L * 60 * 60 * 1000;
	ActivityController<? extends Activity> landerController;
	/**
	 * Set by home(); play() and choose() need it first, because they click the lander's grid and
	 * forward results to it.
	 */
	LanderRibbonActivity lander;

	@Before
	public void reset() {
		// Each test gets a manager bound to the application Robolectric made for that test, so
		// MyApp's static field keeps none from an earlier one.
		MyApp.sharedPreferenceManager = new SharedPreferenceManager(RuntimeEnvironment.getApplication());
	}

	void home() {
		// Launching Startup must end on the lander, hence the cast; the controller is read from
		// AppHost straight after, so it drives that same activity.
		lander = (LanderRibbonActivity) AppHost.launch(Startup.class);
		landerController = AppHost.controller;
		// The pause and resume take the lander through a return to the front before any test step,
		// and settle lets the work that this starts finish.
		landerController.pause().resume();
		AppHost.settle();
	}

	/* Answers questions first..last of the topic as the quiz does: the correct choice, or a wrong one. */
	void answer(String topicId, int first, int last, boolean correct) throws Exception {
		DatabaseHelper helper = lander.myapp().getHelper();
		// first and last are 1-based and inclusive over the topic's first 14 questions. (1, 13)
		// answers 13 of them, (14, 14) only the last, and (1, 0) gives subList(0, 0), so nothing
		// is answered.
		for (Question q : Topic.getById(helper, topicId).getStartFirstQuestions(helper, 14).subList(first - 1, last)) {
			for (Choice c : q.getChoices()) {
				// The break means only the first choice whose flag matches is submitted, so a
				// question with several wrong choices still gets a single answer.
				if (c.getCorrect() == correct) {
					q.submitAnswer(c);
					break;
				}
			}
		}
	}

	/* The user opens the topic from its ribbon icon, answers questions first..last and the quiz ends; the lander gets
	 * its result and resumes. Returns the trophy dialog the lander opened, if any. */
	MeldenorDialog play(int ribbon, String topicId, int first, int last, boolean correct) throws Exception {
		GridView grid = lander.ribbonGridView;
		// The ribbon index serves as view, position and id, so it must be a valid adapter
		// position.
		grid.performItemClick(grid.getAdapter().getView(ribbon, null, grid), ribbon, ribbon);
		// The lander is paused because the topic activity now covers it; the next line takes the
		// activity it started, which must be a TopicActivity.
		landerController.pause();
		TopicActivity topic = (TopicActivity) AppHost.follow(lander);
		answer(topicId, first, last, correct);
		topic.topicCompleted();
		// topicCompleted sets the result, and it must carry the topic id that the lander reads.
		assertEquals(topicId, shadowOf(topic).getResultIntent().getStringExtra("topic_id"));
		// The topic's result code and intent are passed to the lander by hand, before it resumes,
		// as the return from the quiz.
		shadowOf(lander).receiveResult(topic.getIntent(), shadowOf(topic).getResultCode(), shadowOf(topic).getResultIntent());
		landerController.resume();
		Activity shown = AppHost.follow(lander);
		// A MeldenorDialog started after the resume is the trophy; anything else, or nothing,
		// gives null.
		return shown instanceof MeldenorDialog ? (MeldenorDialog) shown : null;
	}

	void choose(MeldenorDialog dialog, int option) {
		ViewGroup parent = (ViewGroup) dialog.findViewById(R.id.meldenorDialogParent);
		for (int i = 0; i < parent.getChildCount(); i++) {
			View b = parent.getChildAt(i);
			// Buttons are matched by text against the string resource; if none matches, nothing is
			// clicked and the isFinishing check fails.
			if (b instanceof Button && ((Button) b).getText().toString().equals(dialog.getString(option))) b.performClick();
		}
		assertTrue(dialog.isFinishing());
		// The dialog's result goes back to the lander so that the like or dislike can reach the
		// topic before the asserts read it.
		shadowOf(lander).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
	}

	Topic topic(String id) {
		// Reads the topic afresh from the database, so the asserts see what was stored.
		return Topic.getById(lander.myapp().getHelper(), id);
	}

	@Test
	public void completedTopicWithAllAnswersCorrectGetsGoldTrophyAndStoresLike() throws Exception {
		home();
		// Ribbon 0 opens topic 101, with all 14 answers correct.
		MeldenorDialog gold = play(0, "101", 1, 14, true);
		assertEquals(R.layout.meldenor_trophy_dialog_gold, gold.getIntent().getIntExtra("contentView", 0));
		assertEquals("Congratulations! All answers correct: you won a gold trophy. Did you like this topic?\nI liked it\nI didn't like it\n", AppHost.screenText(gold));
		assertTrue(AppHost.screenText(lander).startsWith("[tab Meldenor]\nBirds of Europe\n14/14 completed\n100% correct rate\n"));
		choose(gold, R.string.likeTopic);
		assertTrue(topic("101").getGold_trophy());
		assertEquals(Boolean.TRUE, topic("101").getUser_liked_topic());
	}

	@Test
	public void trophyRules() throws Exception {
		home();
		// not every question answered: no trophy
		assertNull(play(1, "102", 1, 13, true));
		// every question answered, one wrong: silver
		MeldenorDialog silver = play(1, "102", 14, 14, false);
		// Question 14 answered wrong after 1..13 right: every question answered, one wrong.
		assertEquals(R.layout.meldenor_trophy_dialog_silver, silver.getIntent().getIntExtra("contentView", 0));
		assertEquals("Well done! You answered every question and won a silver trophy. Did you like this topic?\nI liked it\nI didn't like it\n", AppHost.screenText(silver));
		choose(silver, R.string.dislikeTopic);
		assertEquals(Boolean.FALSE, topic("102").getUser_liked_topic());
		// silver already won: no second silver; all correct later: gold; gold won: no more dialogs
		assertNull(play(1, "102", 1, 0, true));
		// The play just before answers nothing, because (1, 0) gives an empty sublist, and gets no
		// dialog since silver is held. Answering question 14 correctly now makes all 14 correct
		// and earns gold.
		assertEquals(R.layout.meldenor_trophy_dialog_gold, play(1, "102", 14, 14, true).getIntent().getIntExtra("contentView", 0));
		// With gold held, opening and closing the topic again shows nothing.
		assertNull(play(1, "102", 1, 0, true));
		assertTrue(topic("102").getSilver_trophy() && topic("102").getGold_trophy());
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void ratingPromptAfterEnoughLaunchesAndDays() {
		// A stored count of 9 and a first launch 8 days ago are enough for the prompt on this
		// launch; ratingPromptRules shows that 8 is not.
		prefs().edit().putLong("app_launch_count", 9).putLong("app_first_launch", System.currentTimeMillis() - 8 * DAY).commit();
		Activity a = AppHost.launch(Startup.class);
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals("[tab Meldenor]\nRate Meldenor\nIf you enjoy using Meldenor, please take a moment to rate it. Thanks!\nRate it now\nRemind me later\nI already rated it\nNo thanks\n", AppHost.screenText(a));
		prompt.findViewById(R.id.rating_ratebtn).performClick();
		assertFalse(prompt.isShowing());
		// Rate it now starts a view intent to the package's store page; it also sets the rated
		// flag and removes the launch count, so counting starts over.
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.meldenor.a.viewer", market.getDataString());
		assertTrue(prefs().getBoolean("rate_clickedrated", false));
		assertFalse(prefs().contains("app_launch_count"));
	}

	/* A launch of the lander after these prefs; returns the rating prompt if one shows. */
	Dialog launch(Object... prefs) {
		// The arguments are key, value pairs written as longs, and an odd count fails on the last
		// key. Only the named keys are written, so counters and flags from earlier launches in the
		// same test stay and each launch builds on them.
		SharedPreferences.Editor edit = prefs().edit();
		for (int i = 0; i < prefs.length; i += 2) {
			edit.putLong((String) prefs[i], ((Number) prefs[i + 1]).longValue());
		}
		edit.commit();
		Dialog before = ShadowDialog.getLatestDialog();
		// Only create() runs, so the prompt has to come from the lander's creation.
		Robolectric.buildActivity(LanderRibbonActivity.class).create();
		Dialog latest = ShadowDialog.getLatestDialog();
		// Comparing with the dialog recorded before the launch keeps an older prompt from counting
		// as a new one.
		return latest != before && latest.isShowing() ? latest : null;
	}

	@Test
	public void ratingPromptRules() {
		long now = System.currentTimeMillis();
		// 8 stored launches become 9 on this launch, still too few even at 8 days.
		assertNull(launch("app_launch_count", 8, "app_first_launch", now - 8 * DAY));
		assertEquals(9, prefs().getLong("app_launch_count", 0));
		// 20 launches but only 6 days since the first: no prompt, so the count and the age must
		// both be reached.
		assertNull(launch("app_launch_count", 20, "app_first_launch", now - 6 * DAY));
		// Only the date is set here; the count of 20 written just before stays, so the prompt
		// shows.
		launch("app_first_launch", now - 8 * DAY).findViewById(R.id.rating_remindbtn).performClick();
		assertTrue(prefs().getBoolean("rate_remindlater", false));
		assertFalse(prefs().contains("app_launch_count"));
		// Remind phase: the stored 13 at 16 days shows nothing, the next launch (count carried on)
		// at 14 days shows nothing, and the one after, back at 16 days, shows the prompt.
		assertNull(launch("remind_launch_count", 13, "remind_start_date", now - 16 * DAY));
		assertNull(launch("remind_start_date", now - 14 * DAY));
		launch("remind_start_date", now - 16 * DAY).findViewById(R.id.rating_alreadyReviewedBtn).performClick();
		assertEquals("Thanks for your review!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(prefs().getBoolean("rate_dontshowagain", false));
		// Once dontshowagain is set, even 50 launches over 50 days bring no prompt.
		assertNull(launch("app_launch_count", 50, "app_first_launch", now - 50 * DAY));

		// The rated phase starts from cleared prefs holding only the flag that Rate it now leaves.
		prefs().edit().clear().putBoolean("rate_clickedrated", true).commit();
		// 23 launches at 31 days shows nothing; the next launch, with the count carried on, shows
		// the prompt.
		assertNull(launch("rated_launch_count", 23, "rated_start_date", now - 31 * DAY));
		launch("rated_start_date", now - 31 * DAY).findViewById(R.id.rating_noThanksBtn).performClick();
		assertTrue(prefs().getBoolean("rate_dontshowagain", false));
		// No thanks ends the rated phase: its flag is removed and dontshowagain is set.
		assertFalse(prefs().contains("rate_clickedrated"));
	}
}
