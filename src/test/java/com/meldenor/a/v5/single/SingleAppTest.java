/*
 * Drives the single-bundle app end to end under Robolectric. start() launches the start activity
 * and keeps the lander it ends on, with its controller. The static helpers find shown views, tap
 * labels, and check and answer alert dialogs. open() and back() play the part of Android for
 * activities started for a result: they open the started child, then hand its result to the lander
 * and resume it. The tests cover the first start and a restart, a start with no network, taking a
 * topic, the free-question limit and unlocking, buying and taking flash cards, the app prompts,
 * the receivers and the back key.
 */
package com.meldenor.a.v5.single;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldenor.a.v5.AppHost;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.activities.MeldenorV5Activity;
import com.meldenor.a.v5.layoutUtils.ChoiceRow;
import com.meldenor.a.v5.layoutUtils.MeldenorProgressBar2;
import com.meldenor.a.v5.pojo.BundleTopic;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.single.activities.FlashCardPurchaseDialog;
import com.meldenor.a.v5.single.activities.MeldenorV5SingleStartActivity;
import com.meldenor.a.v5.single.activities.SingleLanderActivity;
import com.meldenor.a.v5.single.activities.TopicActivity;
import com.meldenor.a.v5.single.billing.BillingService;
import com.meldenor.a.v5.single.pojo.FlashCard;
import com.meldenor.a.v5.single.receivers.TopicReceiver;
import com.meldenor.a.viewer.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/* The single-bundle app's jobs, from its launcher through its own activities, against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SingleAppTest extends AppHost {

	SingleLanderActivity lander;
	/**
	 * Both fields are set by start(); a second start() in a test replaces them with the new
	 * lander.
	 */
	ActivityController<?> landerCtl;

	@Before
	public void reset() {
		// These static fields outlive any single activity, so without clearing them a test would
		// inherit the bundle topics, the current topic and flash card, the market search term and
		// the dialog flag left by the test before.
		SingleLanderActivity.bundleTopicsArray.clear();
		SingleLanderActivity.currentBundleTopic = null;
		SingleLanderActivity.currentFlashCard = null;
		SingleLanderActivity.meldenorMarketSearchTerm = null;
		MeldenorV5Activity.okDialogIsShowing = false;
	}

	void start() {
		// Intents started earlier are dropped, so later getNextStartedActivity checks see only
		// what follows this start.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		lander = (SingleLanderActivity) AppHost.launch(MeldenorV5SingleStartActivity.class);
		// The loop below runs settle at most 20 times and stops as soon as the latest dialog is no
		// longer a showing ProgressDialog.
		landerCtl = AppHost.controller;
		// the first load runs on a thread of its own: on a slow machine it may still be going when the main thread is quiet
		for (int i = 0; i < 20 && ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing(); i++) AppHost.settle();
	}

	static void idle() {
		// Half a second of main-looper time lets posted and delayed work, such as dialogs shown
		// after a click, run before the next check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	static String text(Activity a) {
		return AppHost.screenText(a);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> List<T> find(View v, Class<T> cls, List<T> out) {
		// isShown is true only if the view and all its ancestors are visible, so hidden views are
		// skipped even though the recursion still walks into them.
		if (cls.isInstance(v) && v.isShown()) out.add((T) v);
		// Depth-first in child order, so the list follows the screen's layout order and tap() acts
		// on the first match.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), cls, out);
		return out;
	}

	/* Taps the shown text as the user does: the text's view or its nearest clickable parent. */
	static void tap(Activity a, String label) {
		// Only the first shown TextView whose text equals the label is used.
		for (TextView t : find(AppHost.screen(a), TextView.class, new ArrayList<TextView>())) {
			if (!label.equals(t.getText().toString())) continue;
			View v = t;
			while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
			// The climb stops at the first ancestor with a click listener, or at the root; if none
			// has one, performClick returns false and the assert names the label.
			assertTrue(label, v.performClick());
			idle();
			return;
		}
		// Reached only when no shown text matches; the message includes the whole screen text to
		// help locate the problem.
		fail("not shown: " + label + " in\n" + text(a));
	}

	static AlertDialog dialog(String message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The latest alert dialog must be showing and carry exactly this message; the message
		// doubles as the failure text.
		assertTrue(message, d != null && d.isShowing());
		assertEquals(message, shadowOf(d).getMessage().toString());
		return d;
	}

	static void answer(AlertDialog d, int which) {
		// which is one of the DialogInterface.BUTTON_ constants.
		d.getButton(which).performClick();
		idle();
	}

	/* Opens the activity the parent started for a result, as Android does. */
	static ActivityController<? extends Activity> open(Activity parent, Class<? extends Activity> cls, int requestCode) {
		// Consumes the next started-for-result intent, so each call checks the next activity the
		// parent asked for, in order.
		ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		assertEquals(requestCode, next.requestCode);
		// setup() takes the activity through creation up to visible, with the parent's intent, and
		// idle lets its first posted work run.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, next.intent).setup();
		idle();
		return c;
	}

	/* The finished child's result back to the lander, which comes to the front again. */
	void back(Activity child) {
		// The child must have finished itself, or its result code and intent would not be final.
		assertTrue(child.isFinishing());
		// The request names only the child's class, which is enough to match the lander's earlier
		// request for that activity.
		Intent request = new Intent(lander, child.getClass());
		shadowOf(lander).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// The lander was paused when the child opened, so resuming it runs whatever it does on
		// return, such as the app prompt.
		landerCtl.resume();
		idle();
	}

	View bundleRow(String topicId) {
		// Rows are recognised by their BundleTopic tag and its topic id; a missing row fails the
		// test with the id.
		for (View v : find(AppHost.screen(lander), View.class, new ArrayList<View>()))
			if (v.getTag() instanceof BundleTopic && topicId.equals(((BundleTopic) v.getTag()).getTopic().getId())) return v;
		throw new AssertionError("no row for topic " + topicId);
	}

	/* Home row -> summary -> Start: the single TopicActivity for the topic, mode 3, request code 4. */
	TopicActivity openTopic(String topicId) {
		// Clicking the row opens the topic summary on the home tab, and settle lets it appear
		// before Start is pressed.
		bundleRow(topicId).performClick();
		AppHost.settle();
		lander.findViewById(R.id.topicSummaryStartButton).performClick();
		// The lander is paused because the TopicActivity now covers it; back() resumes it later.
		landerCtl.pause();
		ActivityController<? extends Activity> c = open(lander, TopicActivity.class, 4);
		assertEquals(topicId, c.getIntent().getStringExtra("topic_id"));
		assertEquals(3, c.getIntent().getIntExtra("mode", 0));
		return (TopicActivity) c.get();
	}

	/* Answers the shown question with its correct choice: the result dialog, then the explanation. */
	static void answerCorrectly(Activity topic) {
		// A question must show exactly 4 choice rows; the screen text is the failure message.
		List<ChoiceRow> rows = find(AppHost.screen(topic), ChoiceRow.class, new ArrayList<ChoiceRow>());
		assertEquals(text(topic), 4, rows.size());
		// Every correct row is clicked. The result text shows at once, and the explanation with
		// the correct answer only after idle().
		for (ChoiceRow r : rows) if (r.isCorrect()) r.performClick();
		assertTrue(text(topic).contains(topic.getString(R.string.correct_em)));
		idle();
		assertTrue(text(topic).contains(topic.getString(R.string.correctAnswer)));
	}

	static int answered(String topicId) {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		// Reads the count from the database, so it reflects submitted answers whatever the screen
		// shows.
		return Topic.getById(app.getHelper(), topicId).getNumberOfAnswered(app.getHelper());
	}

	@Test
	public void firstStartShowsTheBundleItsTopicsFlashCardsAndHotTopics() throws Exception {
		start();
		// The first dialog ever shown is the loading progress dialog; by now it has reached 100
		// and closed.
		ProgressDialog loading = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(lander.getString(R.string.loading), shadowOf(loading).getTitle().toString());
		assertEquals(100, loading.getProgress());
		assertFalse(loading.isShowing());
		String home = text(lander);
		// The home tab lists the bundle name, the app banner, then each bundle topic with its
		// completed count and correct rate.
		assertTrue(home, home.startsWith("[tab Meldenor]\nScience Pack\nGet the free Meldenor app?\nBirds of Europe\n0/14 completed\n0% correct rate\nThe Solar System\n0/14 completed"));
		assertTrue(home, home.contains("Flash cards\n" + lander.getString(R.string.buyFlashcards) + "\nPack 1\nPack 2\nPack 3\nHot Topics\nThe Living Cell\n"));
		assertTrue(home, home.contains("Ancient Rome"));
		assertEquals(2, find(lander.findViewById(R.id.tabHomeViewFlipper), MeldenorProgressBar2.class, new ArrayList<MeldenorProgressBar2>()).size());
		MyApp app = (MyApp) lander.getApplication();
		com.meldenor.a.v5.pojo.Bundle stored = app.getHelper().getBundleDao().queryForId("b1");
		assertTrue(stored.getReady());
		assertTrue(Topic.getById(app.getHelper(), "101").isPriorityReady());
		assertTrue(Topic.getById(app.getHelper(), "103").isPriorityReady());
		// Topic 103 is locked with 3 free questions and a product id to buy; 101 is free.
		BundleTopic bt103 = (BundleTopic) bundleRow("103").getTag();
		assertTrue(bt103.isLocked());
		assertEquals(3, bt103.getNumberOfFreeQuestions());
		assertEquals("com.meldenor.topic103", bt103.getAndroidProductId());
		assertFalse(((BundleTopic) bundleRow("101").getTag()).isLocked());
		// Every flash card pack is filled from the download yet still locked.
		for (FlashCard fc : SingleLanderActivity.flashCards) assertTrue(fc.isPopulated() && fc.isLocked());
		FlashCard pack1 = SingleLanderActivity.flashCards.get(0);
		// Pack 1's questions in the database match its declared count.
		assertEquals(pack1.getNumberOfQuestions(), pack1.getMyQuestions(app.getHelper()).size());

		// the next start reads the stored bundle: no download, so no network needed
		Config.apiUrl = "http://127.0.0.1:1/";
		// Counting the shown dialogs lets the check after the restart prove that no progress
		// dialog opened.
		int dialogs = ShadowDialog.getShownDialogs().size();
		start();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		home = text(lander);
		assertTrue(home, home.startsWith("[tab Meldenor]\nScience Pack\nGet the free Meldenor app?\nBirds of Europe\n0/14 completed\n0% correct rate\nThe Solar System\n"));
		// The restart's home lists no hot topic such as The Living Cell.
		assertFalse(home, home.contains("The Living Cell"));
	}

	@Test
	public void firstStartWithoutNetworkEndsOnItsDialog() {
		// Nothing answers at this address, so the first download fails.
		Config.apiUrl = "http://127.0.0.1:1/";
		start();
		answer(dialog(lander.getString(R.string.noNetworkOnStart)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(lander.isFinishing());
		// The lander finishes on the positive button, and the bundle stays not ready.
		assertFalse(Config.bundle.getReady());
	}

	@Test
	public void testOnABundleTopicFromItsSummary() {
		start();
		TopicActivity topic = openTopic("101");
		assertTrue(text(topic).contains(topic.getString(R.string.startFirstQuestion)));
		tap(topic, topic.getString(R.string.startFirstQuestion));
		// Ten questions are answered; the flash card offers are declined before answering the 4th
		// and the 10th, and after the 10th there is no Next to tap.
		for (int q = 1; q <= 10; q++) {
			// the once-only flash card offers at the 4th and the 10th question
			if (q == 4) answer(dialog(topic.getString(R.string.flashCard3QuestionPrompt)), DialogInterface.BUTTON_NEGATIVE);
			if (q == 10) answer(dialog(topic.getString(R.string.flashCard10QuestionPrompt)), DialogInterface.BUTTON_NEGATIVE);
			answerCorrectly(topic);
			if (q < 10) tap(topic, topic.getString(R.string.nextQuestion));
		}
		// 14 - 10 = 4 questions remain, and the screen offers them as the next ones.
		assertTrue(text(topic).contains(topic.getString(R.string.next) + " 4 " + topic.getString(R.string.questionsLC)));
		tap(topic, topic.getString(R.string.close));
		AppHost.settle();
		assertEquals(Activity.RESULT_OK, shadowOf(topic).getResultCode());
		assertEquals("101", shadowOf(topic).getResultIntent().getStringExtra("topic_id"));
		// All 10 answers reached the database before the lander gets the result.
		assertEquals(10, answered("101"));
		back(topic);
		// more than N=5 answers since the last prompt: the lander offers the Meldenor app
		answer(dialog(lander.getString(R.string.getMeldenorAppPrompt)), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(text(lander), text(lander).contains("Science Pack\nGet the free Meldenor app?\nBirds of Europe\n"));

		// no new answers since: no prompt
		topic = openTopic("101");
		// The topic is opened and closed without an answer, so nothing is new since the last
		// prompt.
		tap(topic, topic.getString(R.string.startFirstQuestion));
		tap(topic, topic.getString(R.string.close));
		back(topic);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// the home rows keep their progress until the next start shows it
		start();
		// A new start rebuilds the home rows, now with 10 of 14 done, all correct.
		assertTrue(text(lander), text(lander).contains("Birds of Europe\n10/14 completed\n100% correct rate\n"));
	}

	@Test
	public void freeQuestionLimitAndUnlock() throws Exception {
		start();
		// topic 103 gives 3 free questions
		TopicActivity topic = openTopic("103");
		// Topic 103 is locked, so only its 3 free questions can be answered.
		tap(topic, topic.getString(R.string.startFirstQuestion));
		for (int q = 1; q <= 3; q++) {
			answerCorrectly(topic);
			if (q < 3) tap(topic, topic.getString(R.string.nextQuestion));
		}
		// After the third free question no Next button is offered.
		assertFalse(text(topic).contains(topic.getString(R.string.nextQuestion)));
		tap(topic, topic.getString(R.string.close));
		AppHost.settle();
		assertEquals(3, answered("103"));
		back(topic);

		// then the topic asks to be unlocked; no payment goes through: the billing problem, and the test ends
		topic = openTopic("103");
		// No test purchase is allowed yet, so Yes leads to the billing problem dialog, and the
		// topic activity finishes.
		answer(dialog(topic.getString(R.string.unlockThisContentQM)), DialogInterface.BUTTON_POSITIVE);
		answer(dialog(topic.getString(R.string.billingProblemContactMeldenor)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(topic.isFinishing());
		back(topic);

		// "No" ends the test
		topic = openTopic("103");
		// No finishes the topic with RESULT_OK, without an unlock.
		answer(dialog(topic.getString(R.string.unlockThisContentQM)), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(Activity.RESULT_OK, shadowOf(topic).getResultCode());
		back(topic);

		// with the test's purchase the topic is unlocked and the test starts
		BillingService.allowTestPurchase("com.meldenor.topic103");
		// After allowTestPurchase for the topic's product id, Yes completes the purchase and the
		// activity stays open.
		topic = openTopic("103");
		answer(dialog(topic.getString(R.string.unlockThisContentQM)), DialogInterface.BUTTON_POSITIVE);
		assertFalse(topic.isFinishing());
		MyApp app = (MyApp) topic.getApplication();
		// The unlock is stored on the bundle topic row in the database, read here afresh by its
		// id.
		assertFalse(app.getHelper().getBundleTopicDao().queryForId(SingleLanderActivity.currentBundleTopic.getId()).isLocked());
		tap(topic, topic.getString(R.string.startFirstQuestion));
		answerCorrectly(topic);
	}

	/* Taps a flash card pack on the home tab; a locked one opens the purchase dialog (mode 2). */
	FlashCardPurchaseDialog buyDialog(String pack) {
		// The pack's label opens the purchase dialog with request code 7.
		tap(lander, pack);
		return (FlashCardPurchaseDialog) open(lander, FlashCardPurchaseDialog.class, 7).get();
	}

	/* A pack bought from the purchase dialog: the single TopicActivity gets only the SKU to purchase. */
	TopicActivity buy(FlashCardPurchaseDialog buy, String button) {
		// Tapping a pack button finishes the purchase dialog, which then starts TopicActivity
		// directly, not for a result, with only the SKU in its extras.
		tap(buy, button);
		assertTrue(buy.isFinishing());
		Intent next = shadowOf(buy).getNextStartedActivity();
		assertEquals(lander.getPackageName() + ".flashcard1", next.getStringExtra("topicActivitySKUToPurchase"));
		// The started TopicActivity is built from that intent, as Android would start it.
		TopicActivity topic = Robolectric.buildActivity(TopicActivity.class, next).setup().get();
		idle();
		return topic;
	}

	@Test
	public void flashCardsLockedThenBoughtThenTaken() {
		start();
		FlashCardPurchaseDialog buy = buyDialog("Pack 1");
		// Tapping Pack 1 made it the current flash card, with its price.
		assertEquals("$0.99", SingleLanderActivity.currentFlashCard.getPrice());
		// While all three packs are locked, the dialog lists each at $0.99, a combined price of
		// $1.99, then Cancel.
		assertEquals(String.join("\n", "Pack 1 $0.99", "Pack 2 $0.99", "Pack 3 $0.99", buy.getString(R.string.buyTogetherFor) + " $1.99", "Cancel"), text(buy).substring(text(buy).indexOf("Pack 1 ")).trim());
		TopicActivity topic = buy(buy, "Pack 1 $0.99");
		// Without an allowed purchase the billing problem dialog shows, and the pack stays locked.
		answer(dialog(topic.getString(R.string.billingProblemContactMeldenor)), DialogInterface.BUTTON_POSITIVE);
		assertTrue(topic.isFinishing());
		assertTrue(SingleLanderActivity.flashCards.get(0).isLocked());

		BillingService.allowTestPurchase(lander.getPackageName() + ".flashcard1");
		topic = buy(buyDialog("Pack 1"), "Pack 1 $0.99");
		// With the purchase allowed, the activity finishes right after buying.
		assertTrue(topic.isFinishing());
		FlashCard pack1 = SingleLanderActivity.flashCards.get(0);
		assertFalse(pack1.isLocked());
		assertEquals(View.INVISIBLE, pack1.getMyLockedIcon().getVisibility());
		// The unlock is kept in the pack's own preferences file; with a default of true, a missing
		// key reads as locked.
		assertFalse(lander.getSharedPreferences("flashcard1", 0).getBoolean("flashCardLocked", true));
		// the dialog now offers only the locked packs, and no combined price
		tap(lander, lander.getString(R.string.buyFlashcards));
		// The buy button on the home tab opens the same purchase dialog, with request code 7.
		buy = (FlashCardPurchaseDialog) open(lander, FlashCardPurchaseDialog.class, 7).get();
		// Once Pack 1 is unlocked, the dialog lists only Packs 2 and 3 and Cancel.
		assertEquals("Pack 2 $0.99\nPack 3 $0.99\nCancel", text(buy).substring(text(buy).indexOf("Pack 2 ")).trim());
		tap(buy, "Cancel");
		assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());

		// the unlocked pack: cards without choices, the explanation, the next card
		tap(lander, "Pack 1");
		// The unlocked pack opens TopicActivity for a result with request code 4 and mode 6,
		// unlike mode 3 for a bundle topic.
		landerCtl.pause();
		ActivityController<? extends Activity> c = open(lander, TopicActivity.class, 4);
		assertEquals(6, c.getIntent().getIntExtra("mode", 0));
		topic = (TopicActivity) c.get();
		// Flash cards show no choice rows; the card is read and its explanation shown on request.
		assertTrue(find(AppHost.screen(topic), ChoiceRow.class, new ArrayList<ChoiceRow>()).isEmpty());
		tap(topic, topic.getString(R.string.showExplanation));
		String first = text(topic);
		assertTrue(first, first.contains(topic.getString(R.string.correctAnswer)));
		tap(topic, topic.getString(R.string.nextCard));
		assertTrue(text(topic).contains(topic.getString(R.string.showExplanation)));
		tap(topic, topic.getString(R.string.showExplanation));
		// The second card's explanation differs from the first, so Next card moved on.
		assertNotEquals(first, text(topic));
	}

	@Test
	public void meldenorAppPromptsAndAboutTab() {
		start();
		String getApp = lander.getString(R.string.getTheMeldenorAppQM);
		// the promo banner
		View promo = lander.findViewById(R.id.meldenorPromoLayout);
		// The promo banner must be shown and have a background.
		assertTrue(promo.isShown() && promo.getBackground() != null);
		promo.performClick();
		idle();
		answer(dialog(getApp), DialogInterface.BUTTON_NEGATIVE);
		// a hot topic row: Yes opens the market page of the id that the app asked of the stand-in at its start
		tap(lander, "Ancient Rome");
		// Yes on a hot topic row opens the store page of the viewer's package id.
		answer(dialog(getApp), DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(lander).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.meldenor.a.viewer", market.getDataString());
		// without a network: the app says so
		shadowOf((ConnectivityManager) lander.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, Yes leads to the no-internet dialog and no activity starts.
		promo.performClick();
		idle();
		answer(dialog(getApp), DialogInterface.BUTTON_POSITIVE);
		answer(dialog(lander.getString(R.string.requiresInternetConnection)), DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(lander).getNextStartedActivity());

		// the About tab: its button opens the Meldenor website
		((TabHost) lander.findViewById(R.id.tabHost)).setCurrentTabByTag("About");
		// The About tab is selected by its tag; its button opens the website home string as a view
		// intent.
		tap(lander, lander.getString(R.string.meldenorWebsite));
		Intent web = shadowOf(lander).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(lander.getString(R.string.meldenorWebsiteHome), web.getDataString());
	}

	@Test
	public void bootAndTopicReceivers() {
		Application app = RuntimeEnvironment.getApplication();
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// The package's first receiver for BOOT_COMPLETED must be BootReceiver.
		List<ResolveInfo> onBoot = app.getPackageManager().queryBroadcastReceivers(boot, 0);
		assertEquals(BootReceiver.class.getName(), onBoot.get(0).activityInfo.name);
		app.sendBroadcast(boot);
		idle();
		// On boot the app starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		// An explicit broadcast to TopicReceiver starts the app's start activity.
		app.sendBroadcast(new Intent(app, TopicReceiver.class));
		idle();
		// peek leaves the intent queued, so AppHost.follow can take it up and return the lander it
		// ends on.
		Intent started = shadowOf(app).peekNextStartedActivity();
		assertEquals(MeldenorV5SingleStartActivity.class.getName(), started.getComponent().getClassName());
		// A receiver's context has no task of its own, so Android requires FLAG_ACTIVITY_NEW_TASK
		// to start an activity from it.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		Activity shown = AppHost.follow(null);
		assertTrue(shown instanceof SingleLanderActivity);
		assertTrue(text(shown).contains("Science Pack\nGet the free Meldenor app?\nBirds of Europe\n"));
	}

	@Test
	public void backOnTheHomeTabLeavesTheSummaryThenTheApp() {
		start();
		// Clicking a row shows that topic's summary on the home tab.
		bundleRow("101").performClick();
		AppHost.settle();
		assertTrue(text(lander).startsWith("[tab Meldenor]\nBirds of Europe\n"));
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK), up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// The first back leaves the summary and returns to the topic list without finishing the
		// lander.
		lander.dispatchKeyEvent(down);
		lander.dispatchKeyEvent(up);
		idle();
		assertFalse(lander.isFinishing());
		assertTrue(text(lander).contains("Science Pack\nGet the free Meldenor app?\nBirds of Europe\n"));
		// the topic list shows: back leaves the app
		lander.dispatchKeyEvent(down);
		// On the topic list, back finishes the lander.
		lander.dispatchKeyEvent(up);
		idle();
		assertTrue(lander.isFinishing());
	}
}
