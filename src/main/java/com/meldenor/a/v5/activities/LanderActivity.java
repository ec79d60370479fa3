/*
 * Builds a five-tab home screen (MyTopics, Review, Meldenor, Search, Config) whose tabs are filled
 * lazily on first show, with drill-down pages stacked inside ViewFlippers. Category browsing
 * starts from a local categories JSON file. Child categories are drilled into straight from that
 * JSON, while a leaf category's topics are fetched through TP0004 on a background task. Text
 * search runs TP0006 in an AsyncTask and is shown by TP0006Result. Search-tab history is kept as
 * JSON nodes in categoryStack, which backButtonHandled pops to rebuild earlier pages. A
 * completed-topic intent awards trophies and opens a like/dislike dialog whose answer is saved on
 * currentTopic.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.inmobi.androidsdk.IMSDKUtil;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.api.APIHandler;
import com.meldenor.a.v5.api.JobHandler;
import com.meldenor.a.v5.api.TP0004;
import com.meldenor.a.v5.api.TP0006;
import com.meldenor.a.v5.cacheutils.Cache;
import com.meldenor.a.v5.cacheutils.CacheFile;
import com.meldenor.a.v5.layoutUtils.BuildConfigView;
import com.meldenor.a.v5.layoutUtils.BuildHistoryView;
import com.meldenor.a.v5.layoutUtils.BuildIncorrectQuestionView;
import com.meldenor.a.v5.layoutUtils.BuildStarredQuestionView;
import com.meldenor.a.v5.layoutUtils.MyTopicsDetailLayout;
import com.meldenor.a.v5.layoutUtils.MyTopicsLayout;
import com.meldenor.a.v5.layoutUtils.Refreshable;
import com.meldenor.a.v5.layoutUtils.RefreshableLinearLayout;
import com.meldenor.a.v5.layoutUtils.ReviewTabHomeLayout;
import com.meldenor.a.v5.layoutUtils.ReviewViewBuilder;
import com.meldenor.a.v5.layoutUtils.TopicSummaryLayout;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.ApiTask;
import com.meldenor.a.v5.pojo.CacheFileTask;
import com.meldenor.a.v5.pojo.CategoryRowTag;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.GeneralTask;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicRefresh;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.DrawableUtils;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.RatingHelper;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.codehaus.jackson.JsonNode;

/**
 * Subclasses supply the layout through setMyContentView and extra view lookups through
 * getMyViewDetail. Members such as inflater, myapp, submitPriority, setFlipToLeft and showOKDialog
 * are not declared here, so they come from MeldenorV5Activity.
 */
public abstract class LanderActivity extends MeldenorV5Activity {

	protected TabHost tabHost;
	protected LayoutAnimationController animController;
	protected ViewFlipper categoriesViewFlipper;
	/**
	 * JSON node currently rendered in the Search tab. It is pushed onto categoryStack before a
	 * deeper page replaces it, so that back can rebuild it.
	 */
	protected JsonNode currentCategoriesNode;
	/**
	 * Created on the first push; both null and empty mean the Search tab has no page to go back
	 * to.
	 */
	Stack<JsonNode> categoryStack = null;
	protected Animation rotateAnim;
	protected String currentTab;
	protected Topic currentTopic;
	/**
	 * Reset to null on every checkMyIntent and set only when the intent reports a completed topic.
	 */
	protected String completedTopicId = null;
	/**
	 * Spinner inside the leaf category row whose topics are being fetched. It is hidden when any
	 * new Search page is shown or when the fetch fails.
	 */
	ProgressBar activeCategoryRowProgress;
	ViewFlipper tabMyTopicsParent;
	LinearLayout tabReviewParent;
	ViewFlipper tabReviewViewFlipper;
	LinearLayout tabConfigParent;
	ScrollView tabConfigScrollView;

	LinearLayout topicSummaryLessonLayout;
	MyTopicsLayout myTopicsLayout;
	ReviewTabHomeLayout reviewTabHomeLayout;

	/**
	 * Rows highlighted by onTextRowClick; backButtonHandled un-highlights and empties them.
	 */
	ArrayList<View> selectedViews = new ArrayList<View>();
	/**
	 * The only Integer tags onTextRowClick accepts. Each value is also the title resource and the
	 * builder selector passed to review.
	 */
	int[] tabReviewOptions = { R.string.starred, R.string.history, R.string.incorrectQuestions };
	ExecutorService es = Executors.newFixedThreadPool(2);

	EditText topicSearchEditText;
	Button topicSearchButton;
	ProgressBar searchProgress;
	/**
	 * Cleared whenever a search result arrives in TP0006Result.
	 */
	String awaitingTP0006Id = null;
	/**
	 * While true, further category and topic-row clicks are ignored. showTabTopics clears it once
	 * a new page is built, and a failed TP0004 fetch clears it as well.
	 */
	boolean categoryTopicDrillDownInProcess = false;
	String awaitingSearchString;
	/**
	 * Set in onPreExecute and cleared in onPostExecute of searchTask; onTopicSearchButton ignores
	 * taps while it is true.
	 */
	boolean searchRunning = false;
	
	/**
	 * Must set a layout containing R.id.tabHost, because onCreate looks that view up immediately
	 * afterwards.
	 */
	abstract protected void setMyContentView();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// check and remind user to rate if appropriate
		RatingHelper.app_launched(this);
		
		// InMobi tracking
		IMSDKUtil.sendAppTrackerConversion(this,
				"YOUR_INMOBI_APP_ID");
		
		// The animation is wrapped in a controller with zero delay so that all children of a
		// layout animate together; topic summary layouts receive this controller.
		rotateAnim = AnimationUtils.loadAnimation(this,
				R.anim.home_page_banner);
		animController = new LayoutAnimationController(rotateAnim, 0);
		
		// Order matters: the content view must exist before findViewById, and getMyViewDetail runs
		// before setTabs builds the tabs.
		setMyContentView();
		tabHost = (TabHost) findViewById(R.id.tabHost);
		getMyViewDetail();
		setTabs();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the highlight that showLesson put on the lesson row before it launched the web
		// view.
		if (topicSummaryLessonLayout != null) {
			topicSummaryLessonLayout.setSelected(false);
		}
		checkMyIntent();

	}
	
	/**
	 * Awards trophies for a finished topic at most once per completion. The "topicCompleted" extra
	 * is reset to false and the intent is stored back, so a later resume does not repeat the
	 * trophy check and dialog. Ends by re-rendering whichever tab is current.
	 */
	protected void checkMyIntent(){
		completedTopicId = null;
		Intent myIntent = getIntent();
		if (myIntent != null) {
			boolean topicCompleted = myIntent.getBooleanExtra("topicCompleted",
					false);
			if (topicCompleted == true) {
				completedTopicId = myIntent.getStringExtra("topic_id");
				checkForTrophies(completedTopicId);
				// Refresh View of ReviewTabHomeLayout

				reviewTabHomeLayout = getReviewLayout();
				myIntent.putExtra("topicCompleted", false);
				setIntent(myIntent);
			}
		}
  	    // The first tab is selected in setTabs before the change listener is attached, so this
  	    // call is what first renders it. On the first resume that tab is "Meldenor".
  	    tabHost = (TabHost)findViewById(R.id.tabHost);
      	tabChanged(tabHost.getCurrentTabTag()); // force a redraw of the current tab		

	}

	protected abstract void getMyViewDetail();

	/**
	 * Tab tags must match the strings compared in tabChanged and backButtonHandled. Tabs are added
	 * in index order 0 to 4, which puts "Meldenor" at index 2.
	 */
	protected void setTabs() {
		if (tabHost != null) {
			tabHost.setup();
			TabHost.TabSpec spec;

			// "MyTopics" tab
			spec = tabHost.newTabSpec("MyTopics");
			spec.setIndicator("MyTopics", getResources().getDrawable(
					R.drawable.my_topics));
			spec.setContent(R.id.tabMyTopics);
			tabHost.addTab(spec);

			// "Review" tab
			spec = tabHost.newTabSpec("Review");
			spec.setIndicator("Review", getResources().getDrawable(
					R.drawable.review));
			spec.setContent(R.id.tabReview);
			tabHost.addTab(spec);

			// "Meldenor" tab
			spec = tabHost.newTabSpec("Meldenor");
			spec.setIndicator("Meldenor", getResources().getDrawable(
					R.drawable.meldenor_logo));
            spec.setContent(R.id.tabMeldenorViewFlipper);
			tabHost.addTab(spec);

			// "Search" tab
			spec = tabHost.newTabSpec("Search");
			spec.setContent(R.id.tabCategories);
			spec.setIndicator("Search", getResources().getDrawable(
					R.drawable.magnify));
			tabHost.addTab(spec);


			// "Config" tab
			spec = tabHost.newTabSpec("Config");
			spec.setIndicator("Config", getResources()
					.getDrawable(R.drawable.gear));
			spec.setContent(R.id.tabConfig);
			tabHost.addTab(spec);

			// The listener is attached after this call, so selecting tab 2 here does not reach
			// tabChanged.
			tabHost.setCurrentTab(2); // force meldenor to load in middle
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

				@Override
				public void onTabChanged(String tabId) {
					tabChanged(tabId);
				}

			});

		}
	}

	/**
	 * Records the tag for backButtonHandled. For "Search", the null node builds the root
	 * categories page only on the first visit; later visits only reset the search button and
	 * spinner.
	 */
	protected void tabChanged(String tabId) {
		currentTab = tabId;
		if ("Search".equals(tabId)) {
			showTabTopics(null);
		} else if ("MyTopics".equals(tabId)) {
			showTabMyTopics();
		} else if ("Meldenor".equals(tabId)) {
			showTabMeldenor();
		} else if ("Review".equals(tabId)) {
			showTabReview();
		} else if ("Config".equals(tabId)) {
			showTabConfig();
		}
	}

	/**
	 * Empty hook; subclasses may override it to render the Meldenor tab.
	 */
	protected void showTabMeldenor(){
	}
	
	/**
	 * Reuses a MyTopicsLayout already present in the layout; otherwise inflates one, wires its
	 * clicks and pushes it onto the flipper. The home page is refreshed only when it is on top, so
	 * a summary or detail page that is showing is left as it is.
	 */
	protected void showTabMyTopics() {
		if (tabMyTopicsParent == null) {
			tabMyTopicsParent = (ViewFlipper) findViewById(R.id.tabMyTopics);
		}
		if (myTopicsLayout == null) {
			myTopicsLayout = (MyTopicsLayout) findViewById(R.id.myTopicsLayout);
		}
		if (myTopicsLayout == null) {
			myTopicsLayout = (MyTopicsLayout) inflater.inflate(
					R.layout.template_tab_my_topics, null);
			myTopicsLayout.setInflater(inflater);
			myTopicsLayout.setHelper(myapp().getHelper());
			myTopicsLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int pos,
						long id) {
					onMyTopicsIconClick(v);
				}

			});
			myTopicsLayout.setTopBannerListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onMyTopicsTopBannerClick(v);
				}

			});
			myTopicsLayout.setTag("myTopicsHome");
			tabMyTopicsParent.addView(myTopicsLayout);
			tabMyTopicsParent.showNext();
		}
		if ((tabMyTopicsParent.getCurrentView().getTag() instanceof String)
				&& ("myTopicsHome".equals((String) tabMyTopicsParent
						.getCurrentView().getTag()))) {
			myTopicsLayout.refresh();
		}

	}

	/**
	 * On failure tabConfigParent is reset to null, so the next visit to the Config tab tries to
	 * build the view again.
	 */
	protected void showTabConfig() {
		// the configuration should be unlikely to change, so it should be ok
		// to generate the View once and stash it for future use
		try {
			if (tabConfigParent == null) {
				BuildConfigView builder = new BuildConfigView(this, inflater);
				tabConfigScrollView = (ScrollView) builder.getView();
				tabConfigParent = (LinearLayout) findViewById(R.id.tabConfig);
				tabConfigParent.addView(tabConfigScrollView);
			}

		} catch (Exception e) {
			MeldenorLog.Log("e", getLocalClassName(), "showTabConfig", this, e);
			showOKDialog(getString(R.string.genericErrorMessage));
			tabConfigParent = null;
		}
	}

	/**
	 * Only rows tagged with a Topic open a summary; other tags are ignored.
	 */
	public void onMyTopicsIconClick(View v) {
		if (v != null) {
			if (v.getTag() instanceof Topic) {
				setFlipToLeft(tabMyTopicsParent);
				showTopicSummary((Topic) v.getTag(), tabMyTopicsParent);
			}
		}
	}

	/**
	 * Each banner tap inflates a new detail page and pushes it onto the MyTopics flipper;
	 * backButtonHandled removes it again.
	 */
	public void onMyTopicsTopBannerClick(View v) {
		MyTopicsDetailLayout tabMyTopicsdetailParent = (MyTopicsDetailLayout) inflater
				.inflate(R.layout.template_tab_my_topics_detail, null);
		tabMyTopicsdetailParent.setInflater(inflater);
		tabMyTopicsdetailParent.setHelper(myapp().getHelper());
		tabMyTopicsdetailParent.setMyOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onMyTopicsDetailRowClick(v);
			}

		});
		tabMyTopicsdetailParent.refresh();
		setFlipToLeft(tabMyTopicsParent);
		tabMyTopicsParent.addView(tabMyTopicsdetailParent);
		tabMyTopicsParent.showNext();
	}

	/**
	 * Rows whose tag is not a String, or whose id has no stored topic, are ignored.
	 */
	public void onMyTopicsDetailRowClick(View v) {
		// the tag should be a topic id. Look up the topic and pass it to
		// showTopicSummary
		if (v != null) {
			if (v.getTag() instanceof String) {
				// it is a string - should be a topic id
				Topic t = Topic.getById(myapp().getHelper(), (String) v.getTag());
				if (t != null) {
					setFlipToLeft(tabMyTopicsParent);
					showTopicSummary(t, tabMyTopicsParent);
				}
			}
		}

	}

	/**
	 * Rebuilds the Review tab from scratch when it has never been built, has been emptied, or the
	 * flipper is missing. Otherwise, if the home page is on top, the flipper is reset to the
	 * cached reviewTabHomeLayout, which checkMyIntent may have replaced with a fresh instance.
	 * Animations are cleared so the swap does not flip. If a list page is on top, that page is
	 * only refreshed.
	 */
	protected void showTabReview() {
		if ((tabReviewParent == null) || (tabReviewParent.getChildCount() == 0)
				|| (tabReviewViewFlipper == null)) {
			tabReviewParent = (LinearLayout) findViewById(R.id.tabReview);
			tabReviewParent.removeAllViews();
			tabReviewViewFlipper = (ViewFlipper) inflater.inflate(
					R.layout.template_view_flipper, null);
			tabReviewParent.addView(tabReviewViewFlipper);
			reviewTabHomeLayout = getReviewLayout();
			tabReviewViewFlipper.addView(reviewTabHomeLayout);
		} else if (tabReviewViewFlipper != null) // refresh the view if we can
		{
			View v = tabReviewViewFlipper.getCurrentView();
			if (v != null) {
				if (v instanceof ReviewTabHomeLayout) {
					// refresh the view
					tabReviewViewFlipper.removeAllViews();
					tabReviewViewFlipper.addView(reviewTabHomeLayout);
					tabReviewViewFlipper.setInAnimation(null);
					tabReviewViewFlipper.setOutAnimation(null);
					tabReviewViewFlipper.showNext();
				} else if (v instanceof RefreshableLinearLayout) {
					((RefreshableLinearLayout) v).refresh();
				}

				tabReviewViewFlipper.invalidate();
			}
		}
	}

	/**
	 * Returns a new, refreshed home layout that is not yet attached to any parent; callers add it
	 * to the flipper themselves.
	 */
	private ReviewTabHomeLayout getReviewLayout() {
		ReviewTabHomeLayout result = (ReviewTabHomeLayout) inflater.inflate(
				R.layout.template_review_tab_home_layout, null);
		result.setInflater(inflater);
		result.setListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onReviewTopicIconClick(v);
			}

		});
		result.setHelper(myapp().getHelper());
		result.refresh();
		return result;
	}

	/**
	 * Shows one review list (starred, history or incorrect) above the Review home page. Every
	 * child after the first is removed before the new page is added. For example, with 3 children,
	 * indices 2 and 1 are removed and the new page becomes child 1. An exception clears
	 * tabReviewParent so that showTabReview rebuilds the tab on its next call.
	 */
	protected void review(int what) {
		if (tabReviewViewFlipper != null) {
			try {
				View.OnClickListener listener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onReviewRowClick(v);
					}

				};

				ReviewViewBuilder builder = null;
				RefreshableLinearLayout nextView = (RefreshableLinearLayout) inflater
						.inflate(R.layout.template_refreshable_linear_layout,
								null);

				if (what == R.string.starred) {
					builder = new BuildStarredQuestionView(
							this, inflater, myapp().getHelper());
				} else if (what == R.string.history) {
					builder = new BuildHistoryView(this,
							inflater, myapp().getHelper());
				} else if (what == R.string.incorrectQuestions) {
					builder = new BuildIncorrectQuestionView(
							this, inflater, myapp().getHelper());
				} else {
					MeldenorLog.Log("e", getLocalClassName(), "review", this,
							"unrecognised parameter: " + what);
					builder = null;
					nextView = null;
				}

				// Both are non-null only when what matched one of the three known resource ids.
				if ((builder != null) && (nextView != null)) {
					builder.setListener(listener);
					nextView.setBuilder(builder);
					nextView.setTitleStringResourceId(what);
					nextView.setTag(Integer.valueOf(what));
					nextView.refresh();
					int views = tabReviewViewFlipper.getChildCount();
					while (views > 1) {
						tabReviewViewFlipper
								.removeViewAt(tabReviewViewFlipper
										.getChildCount() - 1);
						views--;
					}
					tabReviewViewFlipper.addView(nextView);
					setFlipToLeft(tabReviewViewFlipper);
					tabReviewViewFlipper.showNext();
				}
			} catch (Exception e) {
				MeldenorLog.Log("e", getLocalClassName(), "review", this, e);
				showOKDialog(getString(R.string.genericErrorMessage));
				tabReviewParent = null;
			}
		} else {
			MeldenorLog.Log("e", getLocalClassName(), "review", this,
					"tabReviewViewFlipper is null");
		}
	}

	/**
	 * Gold is granted when every question is answered correctly and gold is not yet held.
	 * Otherwise silver is granted when every question is answered and neither trophy is held. For
	 * example, with 10 questions, 10 answered and 8 correct, silver is granted; a later run with
	 * 10 correct still earns gold. Only a granted trophy saves the topic and makes it
	 * currentTopic, and the like/dislike answer from the dialog is stored on that topic.
	 */
	private void checkForTrophies(String topicId) {
		Topic topic = Topic.getById(myapp().getHelper(), topicId);
		if (topic != null) {
			boolean saveTopic = false;
			if ((!topic.getGold_trophy())
					&& (topic.getNumberOfcorrect(myapp().getHelper()) == topic.getNumberOfQuestions())) {
				topic.setGold_trophy(true);
				saveTopic = true;
				int[] dialogOptions = { R.string.likeTopic, R.string.dislikeTopic };
				showMeldenorDialog(R.layout.meldenor_trophy_dialog_gold,
						getString(R.string.gotGoldTrophyMessage), null,
						dialogOptions);
			} else if ((!topic.getSilver_trophy()) && (!topic.getGold_trophy())
					&& (topic.getNumberOfAnswered(myapp().getHelper()) == topic
							.getNumberOfQuestions())) {
				topic.setSilver_trophy(true);
				saveTopic = true;
				int[] dialogOptions = { R.string.likeTopic, R.string.dislikeTopic };
				showMeldenorDialog(R.layout.meldenor_trophy_dialog_silver,
						getString(R.string.gotSilverTrophyMessage), null,
						dialogOptions);
			}
			if (saveTopic) {
				try {
					topic.save();
					currentTopic = topic;
				} catch (SQLException e) {
					MeldenorLog.Log("e", getLocalClassName(), "checkForTrophies",
							this, e);
				}

			}
		}
	}

	/**
	 * Stores the like or dislike choice on currentTopic, which checkForTrophies set before opening
	 * the dialog. Any other option id is ignored.
	 */
	@Override
	protected void meldenorDialogReturnedValue(int option) {
		if ((option == R.string.likeTopic) || option == R.string.dislikeTopic) {
			if (option == R.string.likeTopic) {
				currentTopic.setUser_liked_topic(true);
			} else {
				currentTopic.setUser_liked_topic(false);
			}
			try {
				currentTopic.save();
			} catch (SQLException e) {
				MeldenorLog.Log("e", getLocalClassName(),
						"meldenorDialogReturnedValue", this, e);
			}
		}
	}

	/**
	 * A null node with an existing flipper only resets the search controls. Otherwise the node is
	 * rendered as a new page: as topic rows when it has a "topics" key, or as category rows when
	 * it does not. Earlier pages are kept as JSON nodes in categoryStack, and back rebuilds them
	 * from there.
	 */
	protected void showTabTopics(JsonNode node) {
		showTopicSearch(false);
		if (activeCategoryRowProgress != null) {
			activeCategoryRowProgress.setVisibility(View.GONE);
		}
		if ((node != null) || (categoriesViewFlipper == null)) {
			// The root file and every category node both list their child categories under this
			// key.
			String listKey = "categories";
			if (node == null) {
				// get main categories view
				node = MyApp.mLoader.loadJsonFile("", "categories.json");
			} else {
				JsonNode topicsNode = node.get("topics");
				if (topicsNode != null) {
					listKey = "topics";
				}
			}

			if (categoriesViewFlipper == null) {
				categoriesViewFlipper = (ViewFlipper) findViewById(R.id.categoriesViewFlipper);
			}
			categoriesViewFlipper.addView(getTabView(node, listKey));
			categoriesViewFlipper.showNext();

			// limit the ViewFlipper length
			cleanUpFlipper(categoriesViewFlipper, 2);

			currentCategoriesNode = node;
			categoryTopicDrillDownInProcess = false;
		}
	}

	protected View getTabView(JsonNode node, String listKey) {
		ScrollView result = (ScrollView) inflater.inflate(
				R.layout.template_categories_tab_view, null);
		TableLayout categoriesTable = (TableLayout) result
				.findViewById(R.id.categoriesTable);
		getCategoriesTable(node, categoriesTable, listKey);
		return result;
	}

	/**
	 * Fills the table with one row per element of the listed array and returns it. It returns null
	 * if any exception escapes, and skips rows that already have a parent.
	 */
	protected TableLayout getCategoriesTable(JsonNode node,
			TableLayout result, String listKey) {
		if (node != null) {
			try {
				JsonNode list = node.get(listKey);
				if (list != null) {
					Iterator<JsonNode> iter = list.getElements();
					TableRow row = null;
					while ((iter != null) && (iter.hasNext())) {
						if (listKey.equals("categories")) {
							row = getCategoryRow(iter.next());
						} else if (listKey.equals("topics")) {
							row = getTopicRow(iter.next(),
									R.layout.template_topic_row);
						}
						if (row != null) {
							if (row.getParent() == null) {
								// attach to table
								result.addView(row);
							}
						}
					}
				}
			} catch (Exception e) {
				MeldenorLog.Log("e", getLocalClassName(), "getCategoriesTable",
						this, e);
				result = null;
			}
		}
		return result;
	}

	/**
	 * Row text is the name plus the topic count, so name "Science" with number_of_topics 12
	 * becomes "Science (12)". The tag's hasChildren flag is true only when the "categories" array
	 * is non-empty. A node with no "categories" key gets no tag, so onCategoryRowClick ignores it.
	 * Any exception yields null, which the caller skips.
	 */
	protected TableRow getCategoryRow(JsonNode node) {
		try {
			TableRow result = null;
			TableRow workRow = (TableRow) inflater.inflate(
					R.layout.template_category_row, null);
			if ((workRow != null) && (node != null)) {
				TextView categoryRowText = (TextView) workRow
						.findViewById(R.id.templateCategoryRowText);
				if (categoryRowText != null) {
					JsonNode nameNode = node.get("name");
					JsonNode numberOfTopicsNode = node.get("number_of_topics");
					String numberTopics = "";
					if (numberOfTopicsNode != null) {
						numberTopics = " ("
								+ Integer.toString(numberOfTopicsNode
										.getIntValue()) + ")";
					}
					if (nameNode != null) {
						categoryRowText.setText(nameNode.getTextValue()
								+ numberTopics);
					}
					// does it have any child subcategories?
					JsonNode categoriesNode = node.get("categories");
					if (categoriesNode != null) {
						Iterator<JsonNode> iter = categoriesNode.getElements();
						if (iter != null) {
							CategoryRowTag tag;
							if (iter.hasNext()) {
								// has children
								tag = new CategoryRowTag(true, node
										.get("id").getTextValue(), node);
							} else {
								tag = new CategoryRowTag(false, node
										.get("id").getTextValue(), node);
							}
							workRow.setTag(tag);
						}
					}
					result = workRow;
				}
			}
			return result;

		} catch (Exception e) {
			MeldenorLog.Log("e", getLocalClassName(), "getCategoryRow", this, e);
			return null;
		}

	}

	/**
	 * Expects name, desc, number_of_users, number_of_questions, rate and id on the node. A field
	 * missing before the tag is set throws, is logged, and leaves the result null. The rating
	 * image is hidden when DrawableUtils returns a negative resource. The icon loads
	 * asynchronously and appears later.
	 */
	protected TableRow getTopicRow(JsonNode node, int resource) {
		TableRow result = null;
		try {
			TableRow workRow = (TableRow) inflater.inflate(resource, null);
			if ((workRow != null) && (node != null)) {
				TextView topicRowText = (TextView) workRow
						.findViewById(R.id.templateTopicRowText);
				if (topicRowText != null) {
					ImageView topicRowIcon = (ImageView) workRow
							.findViewById(R.id.templateTopicRowIcon);
					ImageView topicRowRatingImage = (ImageView) workRow
							.findViewById(R.id.templateTopicRowRatingImage);
					TextView topicRowRatingText = (TextView) workRow
							.findViewById(R.id.templateTopicRowRatingText);

					String name = node.get("name").getTextValue();
					node.get("desc").getTextValue();
					int users = node.get("number_of_users").getIntValue();
					int numberOfQuestions = node.get("number_of_questions")
							.getIntValue();
					double rate = node.get("rate").getDoubleValue();

					topicRowRatingText.setText(getString(R.string.played)
							+ ": " + users + " " + getString(R.string.questions) + ": " + numberOfQuestions);
					int ratingBackground = DrawableUtils.getRatingBackgroundResource(rate);
					if(ratingBackground < 0){
						topicRowRatingImage.setVisibility(View.GONE);
					}else{
						topicRowRatingImage.setVisibility(View.VISIBLE);
					    topicRowRatingImage.setBackgroundResource(ratingBackground);
					}
					topicRowText.setText(name);
					String topic_key = node.get("id").getTextValue();

					CategoryRowTag tag = new CategoryRowTag(false, node.get("id")
							.getTextValue(), node);
					workRow.setTag(tag);
					result = workRow;

					// Final copy so the anonymous handler can set the bitmap once the cache task
					// has delivered the file into the topic's storage directory.
					final ImageView _iconView = topicRowIcon;
					JobHandler handler = new JobHandler() {
						@Override
						public void handleMessage(Object result) {
							CacheFile file = (CacheFile) result;
							_iconView.setImageBitmap(Cache
									.getBitmapFromCacheFile(file.getFile()));
						}

					};

					String url_icon = JsonUtils.toString(node.get("url_icon"));
					Callable<Boolean> icon_task = new CacheFileTask(url_icon, Topic
							.getFileStorageDirForTopic(topic_key), handler);
					submitPriority(icon_task);
				}
			}

		} catch (Exception e) {
			MeldenorLog.Log("e", getLocalClassName(), "getTopicRow", this, e);
		}
		return result;
	}

	protected void pushToCategoryStack(JsonNode node) {
		if (categoryStack == null) {
			categoryStack = new Stack<JsonNode>();
		}
		categoryStack.push(node);
	}

	/**
	 * Returns null when the stack was never created or is empty.
	 */
	protected JsonNode popFromCategoryStack() {
		JsonNode result = null;
		if (categoryStack != null) {
			if (!categoryStack.isEmpty()) {
				Object popObject = categoryStack.pop();
				if (popObject instanceof JsonNode) {
					result = (JsonNode) popObject;
				}
			}
		}
		return result;
	}

	/**
	 * A category with children is drilled into directly from its embedded JSON, with no network
	 * use. A leaf category needs a connection: its row spinner is shown and its topics are fetched
	 * with TP0004. The current page is pushed only when that fetch succeeds.
	 */
	public void onCategoryRowClick(View v) {
		if (v != null) {
			CategoryRowTag tag = null;
			if (v.getTag() instanceof CategoryRowTag) {
				tag = (CategoryRowTag) v.getTag();
			}
			if ((tag != null) && (!categoryTopicDrillDownInProcess)) {
				if (tag.hasChildren()) {
					v.setSelected(true);
					pushToCategoryStack(currentCategoriesNode);
					setFlipToLeft(categoriesViewFlipper);
					categoryTopicDrillDownInProcess = true;
					showTabTopics(tag.getJson());
				} else {
					if (internetConnection()) {
						categoryTopicDrillDownInProcess = true;
						if (activeCategoryRowProgress != null) {
							activeCategoryRowProgress.setVisibility(View.GONE);
						}

						activeCategoryRowProgress = (ProgressBar) v
								.findViewById(R.id.templateCategoryRowProgressBar);
						if (activeCategoryRowProgress != null) {
							activeCategoryRowProgress
									.setVisibility(View.VISIBLE);
						}

						getTopicsForCategory(tag.getId());
					} else {
						showOKDialog(getString(R.string.requiresInternetConnection));
					}
				}
			}
		} else {
			MeldenorLog.Log("e", getLocalClassName(), "onCategoryRowClick",
					this, "v is null");
		}
	}

	/**
	 * Loads or creates the local topic for the row's id and shows its summary. The current page is
	 * pushed so that back returns to the topic list.
	 */
	public void onTopicRowClick(View v) {
		if (v != null) {
			CategoryRowTag tag = null;
			if (v.getTag() instanceof CategoryRowTag) {
				tag = (CategoryRowTag) v.getTag();
			}
			if (tag.hasChildren() == false) {
				if (!categoryTopicDrillDownInProcess) {
					v.setSelected(true);
					pushToCategoryStack(currentCategoriesNode);
					setFlipToLeft(categoriesViewFlipper);
					Topic topic = Topic.getOrCreateById(myapp().getHelper(), tag.getId(),
							true);
					showTopicSummary(topic, categoriesViewFlipper);
				}
			}
		} else {
			MeldenorLog.Log("e", getLocalClassName(), "onTopicRowClick", this,
					"v is null");
		}
	}

	/**
	 * If the topic is not yet priority-ready, it is loaded by a TopicsLoader on a background task,
	 * and the summary reloads when that finishes. If it is ready but flagged for reload from JSON,
	 * a TopicRefresh runs instead. The summary is pushed onto the given flipper either way.
	 */
	protected void showTopicSummary(Topic tp, ViewFlipper flipper) {
		currentTopic = tp;
		
		Topic topic = tp;
		if (topic.isPriorityReady() && topic.getAwaitingReloadFromJson()) {
			// if the topic is ready for provisional access, and needs reloading from JSON
			// then look again in the background
			TopicRefresh tr = new TopicRefresh(topic, this, myapp().getHelper());
			submitPriority(tr);
		}
		TopicSummaryLayout topicSummaryLayout = (TopicSummaryLayout) inflater
				.inflate(R.layout.template_topic_summary_layout, null);
		topicSummaryLayout.setInflater(inflater);
		topicSummaryLayout.setHelper(myapp().getHelper());
		topicSummaryLayout
				.setRelatedTopicListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapter, View v,
							int pos, long id) {
						onRelatedTopicsIconClick(v);
					}
				});
		topicSummaryLayout.setTag(topic);
		topicSummaryLayout.setAnimController(animController);
		topicSummaryLayout.setTopicsLoader(getTopicsLoader(null));
		topicSummaryLayout.build(topic);
		topicSummaryLessonLayout = topicSummaryLayout
				.getTopicSummaryLessonLayout();
		if (topicSummaryLessonLayout != null) {
			topicSummaryLessonLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showLesson(v);
				}

			});
		}
		ArrayList<Topic> topicsToLoad = new ArrayList<Topic>();

		if (!topic.isPriorityReady()) {
			topicsToLoad.add(topic);
		}
		flipper.addView(topicSummaryLayout);
		flipper.showNext();

		if (topicsToLoad.size() > 0) {
			GeneralTask task = new GeneralTask(new JobHandler() {

				private TopicSummaryLayout topicSummary;

				@Override
				public void handleMessage(Object result) {
					topicSummary.reload();

				}

				// The anonymous classes receive their values through setters that return this,
				// because an anonymous class cannot take constructor arguments.
				public JobHandler setTopicAndSummary(TopicSummaryLayout summary) {
					topicSummary = summary;
					return this;
				}

			}.setTopicAndSummary(topicSummaryLayout)) {

				private ArrayList<Topic> topicArray;

				@Override
				public Object run() {
					TopicsLoader loader = getTopicsLoader(topicArray);
					loader.run();
					return true;
				}

				public GeneralTask setTopics(ArrayList<Topic> alt) {
					topicArray = alt;
					return this;
				}

			}.setTopics(topicsToLoad);

			submitPriority(task);
		}

	}

	private void showLesson(View v) {

		String lesson = (String) v.getTag();
		v.setSelected(true);
		Intent i = getWebViewActivityIntent();
		if (lesson.startsWith("http://") || lesson.startsWith("https://")) {
			i.putExtra(Constants.webUrl, lesson);
		} else {
			i.putExtra(Constants.webData, lesson);
		}
		startActivity(i);

	}
	
    private Intent getWebViewActivityIntent(){
    	return new Intent (this, WebViewActivity.class);
    }

	/**
	 * A null list is what the summary layout receives; showTopicSummary passes a real list only
	 * for its background load.
	 */
	protected TopicsLoader getTopicsLoader(ArrayList<Topic> topics) {
		return new TopicsLoader(topics, myapp().httpContext,
				getApplicationContext(), myapp().getHelper());
	}

	@Override
	public void onStartButtonClick(View v) {
		if ((v != null) && (v.getTag() instanceof String)) {
			showTopicActivity((String) v.getTag(), Constants.nextQuestionsMode);
		} else {
			MeldenorLog.Log("e", getLocalClassName(), "onStartButtonClick",
					this, "v null or unrecognised tag");
		}
	}

	public void onRelatedTopicsIconClick(View v) {
		if ((v != null) && (v.getTag() instanceof Topic)) {
			Topic t = (Topic) v.getTag();
			showTopicActivity(t.getId(), Constants.nextQuestionsMode);
		} else {
			MeldenorLog.Log("e", getLocalClassName(),
					"onRelatedTopicsIconClick", this,
					"v null or unrecognised tag");
		}
	}

	/**
	 * On success the current page is pushed and the result is rendered, and showTabTopics clears
	 * the drill-down flag. On failure the flag is cleared and the row spinner hidden, with no
	 * dialog.
	 */
	private void getTopicsForCategory(String categoryId) {
		TP0004 api = new TP0004(Config.apiUrl, categoryId,
				myapp().httpContext, getApplicationContext());
		ApiTask task = new ApiTask(api, new APIHandler() {

			@Override
			public void handleMessage(APIResult result) {
				if ((result != null) && (result.isSuccess())) {
					JsonNode TP0004Node = result.getJson();
					pushToCategoryStack(currentCategoriesNode);
					showTabTopics(TP0004Node);
				} else {
					categoryTopicDrillDownInProcess = false;
					if (activeCategoryRowProgress != null) {
						activeCategoryRowProgress.setVisibility(View.GONE);
					}
				}
			}

		});
		submitPriority(task);
	}

	protected void clearSelectedViews() {
		if (selectedViews.size() > 0) {
			for (View v : selectedViews) {
				if (v != null) {
					v.setSelected(false);
				}
			}
			selectedViews.clear();
		}
	}

	/**
	 * Returns true when back was consumed; false leaves it to the superclass. Search rebuilds the
	 * previous page from the popped node. Review and MyTopics step back one flipper child and
	 * remove the page they leave. showPrevious runs before removeView, so the flipper is already
	 * showing the earlier child when the top one is removed.
	 */
	@Override
	protected boolean backButtonHandled(KeyEvent event) {
		clearSelectedViews();
		boolean result = true;
		if (("Search".equals(currentTab)) && (categoryStack != null)
				&& (!categoryStack.isEmpty())) {
			setFlipToRight(categoriesViewFlipper);
			showTabTopics(categoryStack.pop());
		} else if (("Review".equals(currentTab))
				&& (tabReviewViewFlipper.getChildCount() > 1)) {
			// Two children means a list page sits directly above the Review home page, so the home
			// page is refreshed before it is revealed.
			if (tabReviewViewFlipper.getChildCount() == 2) {
				reviewTabHomeLayout.refresh();
			}
			setFlipToRight(tabReviewViewFlipper);
			View v = tabReviewViewFlipper.getCurrentView();
			tabReviewViewFlipper.showPrevious();
			tabReviewViewFlipper.removeView(v);
		} else if (("MyTopics".equals(currentTab))
				&& (tabMyTopicsParent.getChildCount() > 1)) {
			View v = tabMyTopicsParent.getCurrentView();
			setFlipToRight(tabMyTopicsParent);
			tabMyTopicsParent.showPrevious();
			tabMyTopicsParent.removeView(v);
			v = tabMyTopicsParent.getCurrentView();
			// The page now revealed is refreshed if it supports it, so changes made on the removed
			// page show up.
			if (v instanceof Refreshable.refreshable) {
				((Refreshable.refreshable) v).refresh();
			}
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Ignored while a search is running. Without a connection a dialog is shown; empty text does
	 * nothing. Otherwise it starts searchTask with TP0006 and swaps the button for the spinner.
	 */
	public void onTopicSearchButton(View v) {
		if (!searchRunning) {
			if (!internetConnection()) {
				showOKDialog(getString(R.string.requiresInternetConnection));
			} else {
				if (v instanceof Button) {
					topicSearchButton = (Button) v;
				}
				hideSoftKeyboard(v);
				if (searchProgress == null) {
					searchProgress = (ProgressBar) findViewById(R.id.searchProgress);
				}
				if (topicSearchEditText == null) {
					topicSearchEditText = (EditText) findViewById(R.id.topicSearchEditText);
				}
				if (topicSearchEditText != null) {
					awaitingSearchString = topicSearchEditText.getText()
							.toString();
					if ((awaitingSearchString != null)
							&& (awaitingSearchString.length() > 0)) {
						TP0006 api = new TP0006(Config.apiUrl,
								awaitingSearchString, myapp().httpContext,
								getApplicationContext());
						(new searchTask()).execute(api);
						topicSearchButton.setVisibility(View.GONE);
						if (searchProgress != null) {
							searchProgress.setVisibility(View.VISIBLE);
						}
						showTopicSearch(true);
					}
				}
			}
		}
	}

	/**
	 * Switches between the search button and the progress spinner; either view may still be null
	 * before the first search.
	 */
	protected void showTopicSearch(boolean searching) {
		if (searching) {
			if (topicSearchButton != null) {
				topicSearchButton.setVisibility(View.GONE);
			}
			if (searchProgress != null) {
				searchProgress.setVisibility(View.VISIBLE);
			}
		} else {
			if (topicSearchButton != null) {
				topicSearchButton.setVisibility(View.VISIBLE);
			}
			if (searchProgress != null) {
				searchProgress.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Results are shown only when the "topics" array has at least one element. A null result or a
	 * network error gives the generic error dialog; any other outcome reports no results for
	 * awaitingSearchString. The button and spinner are restored in every case.
	 */
	protected void TP0006Result(APIResult result) {
		JsonNode resultNode = null;
		JsonNode topicsNode = null;
		awaitingTP0006Id = null;
		boolean gotSearchResults = false;
		if (result != null) {
			if (result.isSuccess()) {
				resultNode = result.getJson();
				if (resultNode != null) {
					topicsNode = resultNode.get("topics");
				}
			}
		}

		if (topicsNode != null) {
			Iterator<JsonNode> iter = topicsNode.getElements();
			if (iter.hasNext()) {
				gotSearchResults = true;
			}
		}
		if (gotSearchResults) {
			pushToCategoryStack(currentCategoriesNode);
			setFlipToLeft(categoriesViewFlipper);
			showTabTopics(resultNode);
		} else if ((result == null) || (result.isNetworkError())) {
			showOKDialog(getString(R.string.genericErrorMessage));
		} else {
			showOKDialog(getString(R.string.searchTerm) + " '"
					+ awaitingSearchString + "' "
					+ this.getString(R.string.returnedNoResults));
		}
		showTopicSearch(false);
	}

	/**
	 * Only an Integer tag equal to one of tabReviewOptions opens a review list; the row stays
	 * highlighted until back is pressed.
	 */
	@Override
	public void onTextRowClick(View v) {
		if (v != null) {
			if (v.getTag() instanceof Integer) {
				int tag = ((Integer) v.getTag()).intValue();

				for (int opt : tabReviewOptions) {
					if (opt == tag) {
						v.setSelected(true);
						selectedViews.add(v);
						review(tag);
						break;
					}
				}
			} else {
				MeldenorLog.Log("e", getLocalClassName(), "onTextRowClick", this,
						"v has unrecognised tag");
			}
		} else {
			MeldenorLog.Log("e", getLocalClassName(), "onTextRowClick", this,
					"v is null");
		}
	}

	/**
	 * Taps are ignored while the Review flipper is auto-flipping, and rows without a String tag
	 * are ignored.
	 */
	public void onReviewRowClick(View v) {
		if (v != null) {
			if (!tabReviewViewFlipper.isFlipping()) {
				MeldenorLog.Log("i", getLocalClassName(), "onReviewRowClick",
						this, "");
				if (v.getTag() instanceof String) {
					String tag = (String) v.getTag();
					showReviewDetail(tag);
				}
			}
		}
	}

	/**
	 * Expects tags of the form "/type/id", where type is compared with the localized history,
	 * starred or incorrect-questions string. For example, "/T/abc" with T equal to
	 * getString(R.string.history) calls showReviewHistory("abc"). Tags that do not split into
	 * exactly two parts, such as "/a/b/c", are ignored.
	 */
	protected void showReviewDetail(String tag) {
		if (tag.startsWith("/")) {
			String[] parts = tag.substring(1).split("/");
			if (parts.length == 2) {
				String type = parts[0];
				String id = parts[1];
				if ((getString(R.string.history)).equals(type)) {
					showReviewHistory(id);
				} else if ((getString(R.string.starred)).equals(type)) {
					showTopicActivity(id, Constants.starredQuestionMode);
				} else if ((getString(R.string.incorrectQuestions)).equals(type)) {
					showTopicActivity(id, Constants.incorrectQuestionMode);
				}
			}
		}
	}

	/**
	 * Builds a summary in review mode, without the related-topic listener or topics loader used by
	 * showTopicSummary, and pushes it onto the Review flipper.
	 */
	protected void showReviewHistory(String topicId) {
		setFlipToLeft(tabReviewViewFlipper);
		Topic topic = Topic.getOrCreateById(myapp().getHelper(), topicId, true);
		currentTopic = topic;

		TopicSummaryLayout topicSummary = (TopicSummaryLayout) inflater
				.inflate(R.layout.template_topic_summary_layout, null);
		topicSummary.setInflater(inflater);
		topicSummary.setHelper(myapp().getHelper());
		topicSummary.build(topic);
		topicSummary.setReviewMode(true);
		tabReviewViewFlipper.addView(topicSummary);
		tabReviewViewFlipper.showNext();
	}

	public void onAuthorWebsiteButtonClick(View v) {
		launchBrowser(currentTopic.getAuthorLink());
	}

	public void onTellAFriendButtonClick(View v) {
		sendEmail(null, getString(R.string.meldenorTellAFriendEmailSubject),
				getString(R.string.meldenorTellAFriendEmailBody));
	}

	/**
	 * With no current topic, the subject carries empty id and name. The body starts with blank
	 * lines, followed by the support text and system information.
	 */
	public void onReportAProblemButtonClick(View v) {
		String topicId = "";
		String topicName = "";
		if (currentTopic != null) {
			topicId = currentTopic.getId();
			topicName = currentTopic.getName();
		}
		String subject = getString(R.string.flagAQuestionOrTopic) + topicId
				+ " " + topicName;
		sendEmail(getString(R.string.meldenorSupportEmail),
				subject,
				"\n\n\n\n\n"
						+ getString(R.string.meldenorSupportEmailBody)
						+ "\n"
						+ MeldenorLog.getSystemInfo(this) );
	}

	/**
	 * Both Pathway and Topic tags resolve to a topic id; any other tag, or a null view, is only
	 * logged.
	 */
	public void onExplanationsLayoutClick(View v) {
		if (v != null) {
			if (v.getTag() instanceof Pathway) {
				Pathway p = (Pathway) v.getTag();
				Topic t = p.getTopic();
				showTopicExplanations(t.getId(), 1);
			} else if (v.getTag() instanceof Topic) {
				Topic t = (Topic) v.getTag();
				showTopicExplanations(t.getId(), 1);
			} else {
				MeldenorLog.Log("e", getLocalClassName(),
						"onExplanationsLayoutClick", this,
						"view has bad tag");
			}
		} else {
			MeldenorLog.Log("e", getLocalClassName(),
					"onExplanationsLayoutClick", this, "view is null");
		}

	}

	public void onReviewTopicIconClick(View v) {
		if ((v != null) && (v.getTag() instanceof String)) {
			String id = (String) v.getTag();
			showTopicActivity(id, Constants.nextQuestionsMode);
		} else {
			MeldenorLog.Log("e", getLocalClassName(),
					"onReviewTopicIconClick", this,
					"view had unexpected tag");
		}
	}
	
	/**
	 * Runs the TP0006 request off the UI thread. An exception is logged and gives a null result,
	 * which TP0006Result reports with the generic error dialog. onPreExecute and onPostExecute run
	 * on the UI thread, so searchRunning and the views are changed only there.
	 */
	private class searchTask extends AsyncTask< TP0006, Integer, APIResult>
	{

		@Override
		protected void onPreExecute(){
			searchRunning = true;
		}
		@Override
		protected APIResult doInBackground(TP0006 ... parms) {
			APIResult result = null;
			try{
			    TP0006 api = parms[0];
			    result = api.run();
			}catch (Exception e){
				MeldenorLog.Log("e", "LanderActivity", "searchTask", null, e);
			}
			return result;
		}
		
		@Override
	    protected void onProgressUpdate(Integer... progress) {
		}

	    @Override
	    protected void onPostExecute(APIResult result) {
	    	searchRunning = false;
	    	TP0006Result(result);
	    }

	};

}
