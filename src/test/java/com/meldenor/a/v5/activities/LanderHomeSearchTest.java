/*
 * Robolectric tests of the viewer's lander running against the API server from AppHost. The
 * helpers read and tap the rows of the Search tab's current flipper page, press Back, run a word
 * search and check the topic activity the lander started. The ones that act end with settle, so
 * background loads finish before the next assertion. The tests cover the home ribbon grid,
 * drilling into categories and back, failed searches and lost network, the banner's retry post,
 * and a topic summary whose progress comes from answers given in the test.
 */
package com.meldenor.a.v5.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.meldenor.a.v5.AppHost;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.layoutUtils.TopicSummaryLayout;
import com.meldenor.a.v5.pojo.Choice;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.SharedPreferenceManager;
import com.meldenor.a.viewer.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/* The viewer's lander: the home tab with the downloaded ribbons, the Search tab, a topic summary. */
@RunWith(RobolectricTestRunner.class)
public class LanderHomeSearchTest extends AppHost {


	@Before
	public void reset() {
		// MyApp.sharedPreferenceManager is static and would otherwise keep the manager built for
		// an earlier test's application.
		MyApp.sharedPreferenceManager = new SharedPreferenceManager(RuntimeEnvironment.getApplication());
	}

	static LanderRibbonActivity search() {
		LanderRibbonActivity a = (LanderRibbonActivity) AppHost.launch(Startup.class);
		a.tabHost.setCurrentTabByTag("Search");
		AppHost.settle();
		return a;
	}

	/* The names on the rows of the Search tab's current page. */
	static List<String> rows(Activity a) {
		// The flipper's current view is the page on top, and each page has its own categories
		// table.
		TableLayout table = (TableLayout) ((ViewFlipper) a.findViewById(R.id.categoriesViewFlipper)).getCurrentView().findViewById(R.id.categoriesTable);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < table.getChildCount(); i++) {
			TextView t = (TextView) table.getChildAt(i).findViewById(R.id.templateCategoryRowText);
			// A row is either a category row or a topic row, and its name is read from whichever
			// text view it has.
			names.add((t != null ? t : (TextView) table.getChildAt(i).findViewById(R.id.templateTopicRowText)).getText().toString());
		}
		return names;
	}

	static void click(Activity a, String row) {
		TableLayout table = (TableLayout) ((ViewFlipper) a.findViewById(R.id.categoriesViewFlipper)).getCurrentView().findViewById(R.id.categoriesTable);
		// A name that isn't shown gives index -1, getChildAt returns null, and the test fails with
		// a NullPointerException.
		table.getChildAt(rows(a).indexOf(row)).performClick();
		AppHost.settle();
	}

	static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	static void back(Activity a) {
		// Calls onKeyDown directly, so Back goes to the lander's own handling without a dispatch
		// through the window.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		AppHost.settle();
	}

	static void searchFor(Activity a, String word) {
		((EditText) a.findViewById(R.id.topicSearchEditText)).setText(word);
		a.findViewById(R.id.topicSearchButton).performClick();
		AppHost.settle();
	}

	static void topicStarted(Activity a, String topicId) {
		// Takes the next started-for-result intent off the queue, so each call checks a different
		// start.
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(TopicActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(topicId, started.intent.getStringExtra("topic_id"));
		// Every topic start in these tests must carry mode 3 and request code 4; if the lander
		// changes either, all callers of this helper fail.
		assertEquals(3, started.intent.getIntExtra("mode", -1));
		assertEquals(4, started.requestCode);
	}

	@Test
	public void homeShowsDownloadedRibbonsAndBannerOpensSearchTopics() {
		LanderRibbonActivity a = (LanderRibbonActivity) AppHost.launch(Startup.class);
		// Right after launch the grid is still empty; the downloaded ribbons show only after a
		// pause and resume with settle.
		assertEquals(0, a.ribbonGridView.getCount());
		AppHost.controller.pause().resume();
		AppHost.settle();
		assertEquals("[tab Meldenor]\nNEW\nBirds of Europe\nNEW\nThe Living Cell\nNEW\nThe Solar System\nNEW\nAncient Rome\nHot Topics\n4 more topics\n", AppHost.screenText(a));
		GridView grid = a.ribbonGridView;
		// Position 2 is the third ribbon, "The Solar System", so topic 103 must be started.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		topicStarted(a, "103");

		// Tapping the banner's topic count switches to the Search tab at its root page.
		a.findViewById(R.id.hotTopicsBannerNumberText).performClick();
		AppHost.settle();
		assertEquals("[tab Search]\nSearch\nScience (3)\nHistory (1)\n", AppHost.screenText(a));
	}

	@Test
	public void searchTabDrillsDownSearchesByWordAndGoesBack() {
		LanderRibbonActivity a = search();
		assertEquals(asList("Science (3)", "History (1)"), rows(a));
		click(a, "Science (3)");
		assertEquals(asList("Biology (2)", "Astronomy (1)"), rows(a));
		click(a, "Biology (2)");
		assertEquals(asList("Birds of Europe", "The Living Cell"), rows(a));
		// Topic rows also show the play count and number of questions under the name.
		assertTrue(AppHost.screenText(a).contains("Birds of Europe\nPlayed: 1520 Questions: 14\nThe Living Cell\nPlayed: 980 Questions: 14\n"));
		// Each Back goes up one page, from topics to subcategories and then to the root.
		back(a);
		assertEquals(asList("Biology (2)", "Astronomy (1)"), rows(a));
		back(a);
		assertEquals(asList("Science (3)", "History (1)"), rows(a));

		searchFor(a, "rome");
		assertEquals(asList("Ancient Rome"), rows(a));
		// Back from a word search's results returns to the root page.
		back(a);
		assertEquals(asList("Science (3)", "History (1)"), rows(a));
		// At the root page the lander doesn't take Back, so the activity's default handling would
		// run.
		assertFalse(a.backButtonHandled(BACK));
	}

	@Test
	public void searchWithoutResultsOrInternetShowsMessage() {
		LanderRibbonActivity a = search();
		searchFor(a, "zebra");
		assertEquals("Search term 'zebra' returned no results.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// After a failed search, the button shows again and the progress indicator is hidden.
		assertEquals(View.VISIBLE, a.findViewById(R.id.topicSearchButton).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.searchProgress).getVisibility());
		assertEquals(asList("Science (3)", "History (1)"), rows(a));

		// the request for a category's topics fails: the category can be tapped again
		Config.apiUrl = "http://127.0.0.1:1/";
		click(a, "History (1)");
		// With the server back, the same row loads, which shows the failed tap didn't leave it
		// blocked.
		Config.apiUrl = server.getUrl();
		click(a, "History (1)");
		assertEquals(asList("Ancient Rome"), rows(a));
		back(a);

		// With no active network the lander answers with a message instead of requesting, and
		// stays on the root page.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(a, "History (1)");
		assertEquals("This requires an internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(asList("Science (3)", "History (1)"), rows(a));
	}

	@Test
	public void bannerWaitsForTheTopicCountWithOneRetryTillTheLanderEnds() {
		// Unreachable, so the topic count for the banner never arrives and a retry stays queued.
		Config.apiUrl = "http://127.0.0.1:1/";
		AppHost.launch(Startup.class);
		// Three pause and resume cycles still leave a single retry in the queue, not one per
		// resume.
		for (int i = 0; i < 3; i++) AppHost.controller.pause().resume();
		assertEquals(1, bannerRetries());
		// Destroying the lander takes its pending retry off the main queue.
		AppHost.controller.pause().stop().destroy();
		assertEquals(0, bannerRetries());
	}

	/* The banner's retries waiting in the main thread's queue. */
	static int bannerRetries() {
		StringBuilder queue = new StringBuilder();
		Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
		// Counts queued entries naming an inner class of the lander; with limit -1, split keeps
		// empty trailing pieces, so pieces minus one is the count, e.g. "x LanderRibbonActivity$1"
		// splits into 2 pieces, giving 1.
		return queue.toString().split("LanderRibbonActivity\\$", -1).length - 1;
	}

	@Test
	public void topicSummaryShowsProgressAndOpensLessonAndTopics() throws Exception {
		LanderRibbonActivity a = search();
		DatabaseHelper helper = a.myapp().getHelper();
		// The first three questions of topic 101 are answered before the summary is opened.
		List<Question> questions = Topic.getById(helper, "101").getStartFirstQuestions(helper, 3);
		for (Question q : questions) {
			for (Choice c : q.getChoices()) {
				// Picks the first choice whose correctness equals (number != 3), so question 3 is
				// answered wrongly; 2 right of 3 shows as "3/14 completed" and "67% correct rate".
				if (c.getCorrect() == (q.getNumber() != 3)) {
					q.submitAnswer(c);
					break;
				}
			}
		}
		click(a, "Science (3)");
		click(a, "Biology (2)");
		click(a, "Birds of Europe");
		assertEquals("[tab Search]\nSearch\nBirds of Europe\n3/14 completed\n67% correct rate\nStart\nView lesson\n"
				+ "Identify common and remarkable birds of Europe, from garden robins to soaring vultures.\n"
				+ "Author\nWritten by the Meldenor nature team. Good birding!\nAuthor's website\n"
				+ "Related topics\nNEW\nThe Living Cell\nTell a friend\nReport a problem\n", AppHost.screenText(a));

		TopicSummaryLayout summary = (TopicSummaryLayout) ((ViewFlipper) a.findViewById(R.id.categoriesViewFlipper)).getCurrentView();
		summary.findViewById(R.id.topicSummaryReportAProblemButton).performClick();
		// The report button starts an intent whose subject names the topic id and title; this call
		// takes it off the queue.
		assertEquals("Problem report for topic 101 Birds of Europe", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
		summary.getTopicSummaryLessonLayout().performClick();
		// Peeked, not taken, so follow still finds the lesson start and opens WebViewActivity.
		Intent lesson = shadowOf(a).peekNextStartedActivity();
		WebViewActivity web = (WebViewActivity) AppHost.follow(a);
		assertTrue(lesson.getStringExtra(Constants.webData).startsWith("<p>Europe is home to more than 500 bird species."));
		// The web view must have loaded exactly the HTML the lander put in the intent.
		assertEquals(lesson.getStringExtra(Constants.webData), shadowOf(web.mWebView).getLastLoadDataWithBaseURL().data);

		summary.findViewById(R.id.topicSummaryStartButton).performClick();
		topicStarted(a, "101");
		GridView related = (GridView) summary.findViewById(R.id.relatedTopicsGridView);
		// The first related topic is "The Living Cell", so topic 102 must be started.
		related.performItemClick(related.getAdapter().getView(0, null, related), 0, 0);
		topicStarted(a, "102");
	}
}
