/*
 * Plays the quiz for topic 101 under Robolectric. launch brings the lander to a resumed state;
 * openQuiz taps the first ribbon tile and builds TopicActivity from the intent the lander asked to
 * start; start also presses the start button. The helpers click and then run AppHost.settle, so
 * each assertion sees the screen after pending work. The tests cover answering every question,
 * text size and explanation settings, flagging, sharing, a video link and leaving with back. Each
 * built quiz replaces AppHost.controller, so later controller calls act on the quiz rather than
 * the lander.
 */
package com.meldenor.a.v5.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ViewFlipper;

import com.meldenor.a.v5.AppHost;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.SharedPreferenceManager;
import com.meldenor.a.viewer.R;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import twitter4j.Twitter;

/* The viewer's quiz (TopicActivity), opened from the lander's ribbon for Birds of Europe (101), against the API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest extends AppHost {

	/**
	 * Set by launch; openQuiz reads its ribbon grid and the starts it recorded.
	 */
	LanderRibbonActivity lander;

	void launch() {
		// A manager bound to this test's application keeps preference reads and writes from going
		// to another test's application.
		MyApp.sharedPreferenceManager = new SharedPreferenceManager(RuntimeEnvironment.getApplication()); // static: set by the first test's app
		lander = (LanderRibbonActivity) AppHost.launch(Startup.class);
		// Pausing and resuming runs the lander's resume path again after launch, and settle then
		// runs whatever that posts.
		AppHost.controller.pause().resume();
		AppHost.settle();
	}

	/* Taps the ribbon's first topic: the lander starts the quiz (request code 4, mode 3), built here as Android would. */
	TopicActivity openQuiz() {
		GridView grid = (GridView) lander.findViewById(R.id.ribbonGridView);
		// Earlier starts are cleared so that the one read next is the quiz this tap starts.
		shadowOf(lander).clearNextStartedActivities();
		// performItemClick needs a view; getView with a null convertView builds one for item 0.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		ShadowActivity.IntentForResult started = shadowOf(lander).getNextStartedActivityForResult();
		// Cleared again so that later reads of started activities don't return the quiz intent.
		shadowOf(lander).clearNextStartedActivities();
		assertEquals(4, started.requestCode);
		assertEquals("101", started.intent.getStringExtra("topic_id"));
		// A default of -2 makes a missing extra fail the check.
		assertEquals(3, started.intent.getIntExtra("mode", -2));
		// Robolectric only records the start, so the quiz is built from the same intent and
		// becomes the current controller.
		AppHost.controller = Robolectric.buildActivity(TopicActivity.class, started.intent).setup();
		AppHost.settle();
		return (TopicActivity) AppHost.controller.get();
	}

	TopicActivity start() {
		launch();
		TopicActivity quiz = openQuiz();
		quiz.findViewById(R.id.topicStartButton).performClick();
		AppHost.settle();
		return quiz;
	}

	/* Taps choice pos (0-3) of the question shown; returns what the result dialog says, then lets its delay pass. */
	static String choose(TopicActivity quiz, int pos) {
		((ViewGroup) quiz.findViewById(R.id.choicesTableLayout)).getChildAt(pos).performClick();
		// The text is read before settle so that it still holds the result dialog, which the delay
		// removes.
		String said = AppHost.screenText(quiz);
		AppHost.settle();
		return said;
	}

	/**
	 * Clicks and then settles, for buttons whose effect shows only after pending work has run.
	 */
	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		AppHost.settle();
	}

	/**
	 * The application's shadow sees starts from any activity; clearing afterwards means the next
	 * call returns only a newer start.
	 */
	static Intent nextStarted() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return i;
	}

	/**
	 * Each child of the bottom bar is one question's mark, and the cast expects its background to
	 * be a ColorDrawable.
	 */
	static int mark(TopicActivity quiz, int n) {
		return ((ColorDrawable) ((ViewGroup) quiz.findViewById(R.id.questionBottomBar)).getChildAt(n).getBackground()).getColor();
	}

	/**
	 * The flipper's current page holds the question's WebView, so after paging this returns the
	 * new page's view.
	 */
	static WebView pageWebView(TopicActivity quiz) {
		return (WebView) ((ViewFlipper) quiz.findViewById(R.id.topicActivityViewFlipper)).getCurrentView().findViewById(R.id.templateWebView);
	}

	/**
	 * Reads the stored question through the app's database helper, so flags such as correct or
	 * starred can be checked.
	 */
	static Question question(Activity a, String id) {
		return Question.getByKey(((MyApp) a.getApplication()).getHelper(), id);
	}

	/**
	 * Answers the first question wrongly and the next nine rightly, takes the four extra
	 * questions, then closes.
	 */
	@Test
	public void quizFromStartPageToItsEnd() {
		launch();
		TopicActivity quiz = openQuiz();
		assertTrue(AppHost.screenText(quiz).contains("Start first question"));
		click(quiz, R.id.topicStartButton);
		assertTrue(AppHost.screenText(quiz).contains("European robin\nChaffinch\nBlue tit\nHouse sparrow\n"));
		assertTrue(shadowOf(pageWebView(quiz)).getLastLoadDataWithBaseURL().data.contains("Which small garden bird"));

		assertTrue(choose(quiz, 1).contains("Incorrect"));
		String explanation = AppHost.screenText(quiz);
		assertTrue(explanation, explanation.contains("Correct Answer\nEuropean robin\nExplanation\nPopular Answers\n78%\nEuropean robin\n11%\nChaffinch"));
		assertTrue(explanation.contains("Next question"));
		// The answered first mark turns the incorrect colour, while the unanswered second mark
		// stays light grey.
		assertEquals(quiz.getColor(R.color.incorrect_color), mark(quiz, 0));
		assertEquals(quiz.getColor(R.color.lightGrey), mark(quiz, 1));
		assertFalse(question(quiz, "101-1").getCorrect());

		// (n - 1) % 4 is the choice the test expects to be right for question n: question 2 takes
		// choice 1, question 5 takes 0, question 10 takes 1.
		for (int n = 2; n <= 10; n++) {
			click(quiz, R.id.topicBottomNextActionButton);
			assertTrue(choose(quiz, (n - 1) % 4).contains("Correct!"));
		}
		assertEquals(quiz.getColor(R.color.correct_color), mark(quiz, 9));
		assertTrue(question(quiz, "101-10").getCorrect());
		// After ten questions the bar offers four more questions or closing.
		assertTrue(AppHost.screenText(quiz).endsWith("Next 4 questions\nClose\n"));

		click(quiz, R.id.topicBottomAlternativeActionButton);
		// Taking the extra questions resets the bottom bar to one mark for each of the four.
		assertEquals(4, ((ViewGroup) quiz.findViewById(R.id.questionBottomBar)).getChildCount());
		for (int n = 11; n <= 14; n++) {
			// Question 11 shows straight after the alternative button, so next is pressed only
			// from question 12 on.
			if (n > 11) click(quiz, R.id.topicBottomNextActionButton);
			assertTrue(choose(quiz, (n - 1) % 4).contains("Correct!"));
		}
		// After the last question only Close is left, and it finishes the quiz with RESULT_OK and
		// the topic id.
		assertEquals(View.GONE, quiz.findViewById(R.id.topicBottomAlternativeActionButton).getVisibility());
		assertTrue(AppHost.screenText(quiz).endsWith("Close\n"));
		click(quiz, R.id.topicBottomNextActionButton);
		assertTrue(quiz.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
		assertEquals("101", shadowOf(quiz).getResultIntent().getStringExtra("topic_id"));
	}

	/**
	 * One question page exercises the star, the text size steps, the explanation preference and
	 * the flag menu.
	 */
	@Test
	public void starTextSizeExplanationPreferenceAndFlag() {
		TopicActivity quiz = start();
		click(quiz, R.id.questionStarImage);
		assertTrue(quiz.findViewById(R.id.questionStarImage).isSelected());
		assertTrue(question(quiz, "101-1").getStarred());

		click(quiz, R.id.questionSettingsImage);
		Dialog settings = ShadowDialog.getLatestDialog();
		settings.findViewById(R.id.QuestionDialogLargerTextButton).performClick();
		// One larger step gives 19 and two smaller steps give 17, so each step moves the size by 1
		// from 18.
		assertEquals(19, pageWebView(quiz).getSettings().getDefaultFontSize());
		settings.findViewById(R.id.QuestionDialogSmallerTextButton).performClick();
		settings.findViewById(R.id.QuestionDialogSmallerTextButton).performClick();
		assertEquals(17, pageWebView(quiz).getSettings().getDefaultFontSize());
		// The chosen size is also stored under preferredTextSize in the login preferences.
		assertEquals(17, MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "preferredTextSize"));

		// The stored preference starts at Always; choosing Never stores explanationsShowNever.
		setExplanationPreference(quiz, R.id.explanationRadioButtonShowNever, R.id.explanationRadioButtonShowAlways);
		assertEquals((int) Constants.explanationsShowNever, MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "explanationsPreference"));
		choose(quiz, 1);
		assertTrue(AppHost.screenText(quiz).contains("Golden eagle"));
		// Never, stored just before, is now the button that should be ticked.
		setExplanationPreference(quiz, R.id.explanationRadioButtonShowIfIncorrect, R.id.explanationRadioButtonShowNever);
		choose(quiz, 1);
		assertTrue(AppHost.screenText(quiz).contains("Eurasian jay"));
		choose(quiz, 0);
		assertTrue(AppHost.screenText(quiz).contains("Correct Answer\nCommon cuckoo"));

		click(quiz, R.id.questionSummaryPageFlagIcon);
		// The flag icon starts the report dialog for a result with request code 3, and the test
		// builds that dialog from the intent.
		ShadowActivity.IntentForResult flag = shadowOf(quiz).getNextStartedActivityForResult();
		shadowOf(quiz).clearNextStartedActivities();
		assertEquals(3, flag.requestCode);
		Activity dialog = Robolectric.buildActivity(MeldenorDialog.class, flag.intent).setup().get();
		assertEquals("Report a problem\nProblem with this question\nProblem with the app\n", AppHost.screenText(dialog));
		((ViewGroup) dialog.findViewById(R.id.meldenorDialogParent)).getChildAt(2).performClick();
		assertTrue(dialog.isFinishing());
		shadowOf(quiz).receiveResult(flag.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("content@meldenor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject names the flagged question and its topic.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Flagged Question (101-3) in Topic (Birds of Europe 101)"));
	}

	/* Opens the explanation preference from the question settings, checks that the stored one is ticked, ticks another. */
	static void setExplanationPreference(TopicActivity quiz, int choice, int ticked) {
		click(quiz, R.id.questionSettingsImage);
		ShadowDialog.getLatestDialog().findViewById(R.id.QuestionDialogExplanationButton).performClick();
		// The explanation dialog opens through posted work, so the looper is idled before the
		// latest dialog is read.
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(AppHost.screenText(quiz).startsWith("Show explanation\nAlways\nOnly if incorrect\nNever\nOK"));
		// ticked is the id that the stored preference should have checked.
		assertEquals(ticked, ((android.widget.RadioGroup) dialog.findViewById(R.id.ExplanationRadioGroup)).getCheckedRadioButtonId());
		dialog.findViewById(choice).performClick();
		dialog.findViewById(R.id.explanationOKButton).performClick();
		// Idling again lets the OK click's dismissal run before isShowing is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	/**
	 * Shares the first question by email, then by Twitter through a chooser, then through the
	 * app's own Twitter screens when no app can take it, and finally sends a tweet through a
	 * replaced client.
	 */
	@Test
	public void shareQuestionByEmailAndTwitter() {
		TopicActivity quiz = start();
		choose(quiz, 0);
		click(quiz, R.id.questionSummaryPageShareIcon);
		Intent share = nextStarted();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("101-1", share.getStringExtra(Constants.msgQuestionId));
		assertEquals("Birds of Europe", share.getStringExtra(Constants.msgSubject));
		// The text both routes share: the question, a link and a tag.
		String text = "Which small garden bird has an orange-red face and breast? http://share.example/q/101-1 #quizapp";

		Activity screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		assertEquals("Why not share this question?\nFacebook\nTwitter\nEmail\n", AppHost.screenText(screen));
		click(screen, R.id.btnEmail);
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Birds of Europe", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
		// Each share button finishes the share screen, so a new one is built for the next route.
		assertTrue(screen.isFinishing());

		screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		click(screen, R.id.btnTwitter);
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(text, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(screen.isFinishing());

		// No app takes the tweet: the app's own Twitter screens, whose connection to Twitter fails.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		screen = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		screen.findViewById(R.id.btnTwitter).performClick();
		// Peeking keeps the intent queued for follow, and the same intent builds TwitterActivity
		// below.
		Intent tweet = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(TwitterActivity.class.getName(), tweet.getComponent().getClassName());
		assertEquals(text, tweet.getStringExtra("message"));
		Activity connect = AppHost.follow(screen);
		assertTrue(connect instanceof TwitterConnectActivity);
		assertEquals("Sorry, the tweet could not be sent.\nOK\n", AppHost.screenText(connect));
		// button1 is the dialog's positive button; idling lets its handling finish the screen.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(connect.isFinishing());

		// signed in to Twitter: the tweet goes out off the UI thread, then the screen says so and closes
		connect.getSharedPreferences("twitterPrefs", 0).edit().putString("accessToken", "1-t").putString("accessTokenSecret", "s").commit();
		TwitterActivity tweeting = Robolectric.buildActivity(TwitterActivity.class, tweet).setup().get();
		// Holds the status text and the thread that updateStatus ran on.
		Object[] sent = new Object[2];
		// A dynamic proxy implements Twitter, so no network call is made: every method returns
		// null, and updateStatus also records its argument and thread.
		tweeting.twitter = (Twitter) Proxy.newProxyInstance(Twitter.class.getClassLoader(), new Class<?>[] { Twitter.class }, (p, m, args) -> {
			if (m.getName().equals("updateStatus")) {
				sent[0] = args[0];
				sent[1] = Thread.currentThread();
			}
			return null;
		});
		click(tweeting, R.id.btnTweet);
		assertEquals(text, sent[0]);
		assertTrue(sent[1] != null && sent[1] != Thread.currentThread());
		assertEquals("Posted", ShadowToast.getTextOfLatestToast());
		assertTrue(tweeting.isFinishing());
	}

	@Test
	public void videoLinkInAQuestionOpensThePlayer() {
		launch();
		Question q = question(lander, "101-1");
		q.setText(q.getText() + "<QMOVIE>clip.mp4</QMOVIE>");
		try {
			// save throws the checked SQLException, so it is wrapped to keep the test's signature
			// free of it.
			q.save();
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
		TopicActivity quiz = openQuiz();
		click(quiz, R.id.topicStartButton);
		// split with limit -1 counts occurrences: a page with one style block splits into two
		// parts, so length - 1 gives 1.
		String style = "<style>a.button";
		String page = shadowOf(pageWebView(quiz)).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<a href=\"clip.mp4\" class=\"button\">Play Video</a>"));
		assertEquals(1, page.split(style, -1).length - 1);
		choose(quiz, 0);
		WebView web = pageWebView(quiz);
		// After answering, the new page still carries the style once, not twice.
		assertEquals(1, shadowOf(web).getLastLoadDataWithBaseURL().data.split(style, -1).length - 1);

		// The link resolves against the page's base URL. shouldOverrideUrlLoading returning true
		// means the client handled it instead of the WebView loading it.
		String url = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl + "clip.mp4";
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		Intent video = nextStarted();
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(url, video.getStringExtra("path"));

		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
		// Registers this data source as 1000 ms long with no prepare delay, so ShadowMediaPlayer
		// can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(player, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		SurfaceView surface = (SurfaceView) player.findViewById(R.id.surface);
		SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		// Robolectric never creates a real surface, so surfaceCreated is called on each registered
		// callback by hand; after that the player is expected to be playing.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
		assertTrue(player.player.isPlaying());
		assertEquals(DataSource.toDataSource(player, Uri.parse(url)), shadowOf(player.player).getDataSource());
		// Two seconds of looper time is past the clip's 1000 ms, after which the player screen is
		// expected to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(player.isFinishing());
	}

	@Test
	public void textSizeStaysInItsBoundsAndBackEndsTheQuiz() {
		TopicActivity quiz = start();
		// The test expects eight larger steps and sixteen smaller ones to reach each bound and
		// stop there.
		for (int i = 0; i < 8; i++) quiz.onTextLargerButton(null);
		assertEquals((int) Constants.maxTextSize, pageWebView(quiz).getSettings().getDefaultFontSize());
		for (int i = 0; i < 16; i++) quiz.onTextSmallerButton(null);
		assertEquals((int) Constants.minTextSize, pageWebView(quiz).getSettings().getDefaultFontSize());
		// Back goes straight to onKeyDown and must end the quiz with RESULT_OK and the topic id,
		// as Close does.
		quiz.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(quiz.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(quiz).getResultCode());
		assertEquals("101", shadowOf(quiz).getResultIntent().getStringExtra("topic_id"));
	}
}
