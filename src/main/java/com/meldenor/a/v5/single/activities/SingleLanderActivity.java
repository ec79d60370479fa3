/*
 * Drives a lander screen for one content bundle. On creation it reads the bundle description from
 * the assets and finds or creates the matching database record. A ready bundle is shown at once;
 * otherwise a first-load pass runs on a background thread behind a progress dialog and reports
 * back through updateProgressHandler. Once topics are ready, initialTopicsLoaded builds flash card
 * question sets, inflates the home tab and lists bundle topics in position order, then an API
 * result appends flash card, spacer and hot-topic rows. Several parent hooks are overridden as
 * no-ops, and static fields share bundle topics, flash cards and the market search term.
 */
package com.meldenor.a.v5.single.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tormedor.a.b4ee0c1f50113080001000de2.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.activities.LanderRibbonActivity;
import com.meldenor.a.v5.activities.MeldenorV5Activity;
import com.meldenor.a.v5.api.APIHandler;
import com.meldenor.a.v5.api.JobHandler;
import com.meldenor.a.v5.cacheutils.Cache;
import com.meldenor.a.v5.cacheutils.CacheFile;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.layoutUtils.MeldenorProgressBar;
import com.meldenor.a.v5.layoutUtils.MeldenorProgressBar2;
import com.meldenor.a.v5.layoutUtils.MeldenorTextView;
import com.meldenor.a.v5.layoutUtils.TopicSummaryLayout;
import com.meldenor.a.v5.pojo.APIResult;
import com.meldenor.a.v5.pojo.ApiTask;
import com.meldenor.a.v5.pojo.BundleTopic;
import com.meldenor.a.v5.pojo.CacheFileTask;
import com.meldenor.a.v5.pojo.CategoryRowTag;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Question;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.pojo.TopicsLoader;
import com.meldenor.a.v5.single.api.GetMarketId;
import com.meldenor.a.v5.single.api.TP0011;
import com.meldenor.a.v5.single.pojo.FlashCard;
import com.meldenor.a.v5.single.utils.PromoUtils;
import com.meldenor.a.v5.single.utils.SingleConstants;
import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.JsonUtils;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.v5.utils.SharedPreferenceManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;

/**
 * Replaces the parent's ribbon loading with a fixed home list for the single bundle named in the
 * assets.
 */
public class SingleLanderActivity extends LanderRibbonActivity
{
	/**
	 * Static, so it outlives an instance; singleload clears and refills it in ascending position
	 * order on every call.
	 */
	public static ArrayList<BundleTopic> bundleTopicsArray = new ArrayList<BundleTopic>();
	/**
	 * Stays null when the package lookup fails or the manifest meta-data has no single-card price;
	 * every reader checks for null before using it.
	 */
	public static ArrayList<FlashCard> flashCards;
	/**
	 * Set only when a home-list row tagged with a BundleTopic is tapped; meldenorAppPrompt
	 * compares its topic id with the id returned from the topic activity.
	 */
	public static BundleTopic currentBundleTopic;
	/**
	 * Recorded on each flash card tap, before either the purchase dialog or the test is started.
	 */
	public static FlashCard currentFlashCard;
	/**
	 * Null until GetMarketSearchTermTask succeeds once; onStart and getTheMeldenorApp start a
	 * fetch only while it is null.
	 */
	public static String meldenorMarketSearchTerm;
	/**
	 * Passed to startActivityForResult for the purchase dialog; onActivityResult only acts on the
	 * topic-activity code, so this result just refreshes the buy button.
	 */
	private static final int buyFlashCardActivityCode = Constants.flashCardPurchaseDialog;
	private static final int takeTestActivityCode = Constants.flashCardMode;	
	
	protected RelativeLayout myHomeTabParent;
	protected TableLayout myTableLayout;
	LinearLayout myTableLayoutParent;
	/**
	 * Holds the home list as its first child, with topic summaries pushed on top;
	 * showHomeTabTopicsList pops back to the list.
	 */
	protected ViewFlipper myTableLayoutViewFlipper;
	protected ScrollView myHomeTabScrollView;
	/**
	 * True while a summary sits on top of the home flipper; the back key and showTabMeldenor use
	 * it to return to the list.
	 */
	protected boolean showingHomeTopicSummary = false;
	
	/**
	 * Chooses between the five-tab and three-tab layouts; setUpTabs sets it from the bundle flag
	 * before any tab is built.
	 */
	boolean allTabs = true;
	/**
	 * Index of the Review tab: 1 when the Search tab is added before it, 0 when it is not.
	 */
	int reviewTabId;
	
	
	/**
	 * Created only on the first-load path, so every use checks both null and isShowing before
	 * touching it.
	 */
	private ProgressDialog dlg = null;
	/**
	 * Assigned when the flash card row is built; setFlashCardDisplayVisibility skips it while it
	 * is null.
	 */
	Button flashCardBuyButton;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The bundle id comes from the "id" field of the bundled JSON and keys the database
		// lookup.
		String bundleString = AssetsUtils.getStringFromAssets("bundle.json", this);
		JsonNode bundleObject = JsonUtils.fromString(bundleString);
		String bundle_id = JsonUtils.toString(bundleObject.get("id"));
		DatabaseHelper helper = myapp().getHelper();
		
		com.meldenor.a.v5.pojo.Bundle dbBundle;
		try
		{
			Dao<com.meldenor.a.v5.pojo.Bundle, String> dao = helper.getBundleDao();
			// queryForId gives null when no row exists yet, which sends control to the branch that
			// builds a fresh record.
			dbBundle = dao.queryForId(bundle_id);
			if (null == dbBundle)
			{
				String id = JsonUtils.toString(bundleObject.get("id"));
				// The new record is not saved here; setDao gives it the DAO that its later save
				// call needs.
				dbBundle = new com.meldenor.a.v5.pojo.Bundle(id);
				dbBundle.setDao(myapp().getHelper().getBundleDao());
			}
		} catch (SQLException ex)
		{
			MeldenorLog.Log(ex);
			// Finishing and returning stops the rest of onCreate from reading a dbBundle that was
			// never assigned.
			finish();
			return;
		}
		
		// getReady is set true by the Constants.done message after a first load, so later launches
		// skip the loader.
		if (dbBundle.getReady())
		{
			Config.bundle = dbBundle;
			setUpTabs();
			initialTopicsLoaded();
		} else
		{
			// The record is filled from the JSON and made global before setUpTabs, because the tab
			// layout choice reads the bundle's display flags.
			dbBundle.updateWithJson(bundleObject, myapp().getHelper());
			Config.bundle = dbBundle;	// make global
			
			setUpTabs();
			performFirstLoadInit(dbBundle, bundleObject);
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The fetch is asynchronous; the result lands in meldenorMarketSearchTerm only if the
		// request succeeds.
		if (null == meldenorMarketSearchTerm && internetConnection())
		{
			GetMarketId getMarketIdApi = new GetMarketId(Config.apiUrl + "misc/@android", myapp().httpContext, this);
			new GetMarketSearchTermTask().execute(getMarketIdApi);
		}
	}	
	
	private void setUpTabs()
	{
		// The link-on-search flag picks the layout with Search and About tabs; a missing bundle
		// falls back to the three-tab layout.
		if (null != Config.bundle && Config.bundle.getDisplayMeldenorLinkOnSearchScreen())
		{
			// if displaying meldenor link on search screen, show all tabs
			allTabs = true;
			setContentView(R.layout.lander_screen);
		} else
		{
			allTabs = false;
			setContentView(R.layout.lander_screen_3_tab);
		}
		
		// Must follow setContentView, since setSingleTabs looks up the TabHost in the layout just
		// set.
		setSingleTabs();
	}

	/**
	 * Receives messages sent by the TopicsLoader thread and handles them on the thread that
	 * created the activity, where dialogs and views may be changed.
	 */
	Handler updateProgressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == Constants.progress)
			{
				// progress update
				int progress = msg.getData().getInt("progress");
				if (null != dlg && dlg.isShowing()) dlg.setProgress(progress);			
			} else if (msg.what == Constants.done)
			{	
				// loading complete
				if (null != dlg && dlg.isShowing()) dlg.setProgress(100);
				
				// Marking the bundle ready and saving it lets the next onCreate take the fast
				// path; a failed save is only logged, so the next launch repeats the first load.
				Config.bundle.setReady(true);
				try
				{
					Config.bundle.save();
				} catch (SQLException ex)
				{
					MeldenorLog.Log(ex);
				}
				
				// The home views are built only after loading finishes, so the list reflects the
				// loaded topics.
				initialTopicsLoaded();
				
				if (null != dlg && dlg.isShowing())
				{
					dlg.dismiss();
				}
			} else if (msg.what == Constants.failed)
			{
				// no network
				if (null != dlg && dlg.isShowing()) dlg.dismiss();
				
				android.content.DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) 
					{
						MeldenorV5Activity.okDialogIsShowing = false;
						dialog.dismiss();
						SingleLanderActivity.this.finish();
					}
				};
				
				// Clicking OK on this dialog closes the activity, since no topics could be loaded.
				showOKDialog(getString(R.string.noNetworkOnStart), listener);
			}
		}
	};
	
		
	private void initialTopicsLoaded()
	{
		// Flash cards are built first because handlePostRibbonLoadResult reads flashCards when it
		// appends the card row.
		createFlashCards();
		
		// The home views must exist before setupAdView and singleload, which both use
		// myHomeTabParent and myTableLayout.
		getMySingleViewDetail();
		setupAdView();
		
		singleload();
	}
	

	/**
	 * Makes one FlashCard per id in SingleConstants.flashCardIds, each priced from the manifest
	 * meta-data and keyed to the package name. If every card already reports isPopulated, the
	 * stored question sets are kept; otherwise all question ids are shuffled and split into equal
	 * sets, one per card.
	 */
	private void createFlashCards()
	{
		SharedPreferenceManager flashSP = new SharedPreferenceManager(this);
		ApplicationInfo ai;
		try
		{
			ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e)
		{
			MeldenorLog.Log("e", "SingleLanderActivity", "createFlashCards", this ,e);
			flashCards = null;
			return;
		}
		String baseSKU = getPackageName();
		// A missing price meta-data value leaves flashCards null, which later hides the flash card
		// row entirely.
		String individualPrice = ai.metaData.getString("flashCardSinglePrice");
		if (null == individualPrice)
		{
			flashCards = null;
			return;
		}
		
		flashCards = new ArrayList<FlashCard>(SingleConstants.flashCardIds.length);
		for (String key : SingleConstants.flashCardIds)
		{
			FlashCard flashCard = new FlashCard(key, flashSP, baseSKU, individualPrice);
			flashCards.add(flashCard);
		}
		
		boolean populated = true;
		int descIndex = 0;
		for (FlashCard fc : flashCards)
		{
			if (!fc.isPopulated())
			{
				populated = false;
			}
			// Descriptions are taken by position, so flashCardDescs is read in step with
			// flashCardIds.
			fc.setDesc(SingleConstants.flashCardDescs[descIndex++]);
		}
		// All cards already hold question sets, so the database query and reshuffle are skipped.
		if (populated) return;
				
		
		List<Question> questions;

		try
		{
			Dao<Question, String> dao = myapp().getHelper().getQuestionDao();
			QueryBuilder<Question, String> qBuilder = dao.queryBuilder();
			PreparedQuery<Question> pQuery = qBuilder.prepare();
			questions = dao.query(pQuery);
		} catch (SQLException e)
		{
			MeldenorLog.Log(e);
			return;
		}
	
		ArrayList<String> allQuestionIds = null;
		int questionsPerSet = 0;
		if (null != questions)
		{
			allQuestionIds = new ArrayList<String>(questions.size()); 
			for (Question q : questions)
			{
				allQuestionIds.add(q.getId());
			}
			Collections.shuffle(allQuestionIds);
			// Integer division drops the remainder: with 103 questions and 5 card ids each set
			// gets 20 ids and the last 3 shuffled ids go to no card.
			questionsPerSet = (int) ((double) questions.size()/ SingleConstants.flashCardIds.length);
		}
		
		// One empty buffer per card, filled in order from the shuffled list.
		ArrayList<StringBuffer> newSets = new ArrayList<StringBuffer>();
		for (int i = 0; i < SingleConstants.flashCardIds.length; i++)
		{
			newSets.add(new StringBuffer());
		}
		int questionCount = 0;
		for (StringBuffer sb : newSets)
		{
			for (int i = 0; i < questionsPerSet && (questionCount < questions.size()); i++)
			{
				// A colon goes before every id except the first, giving a list such as "a:b:c".
				if (!sb.toString().equals(""))
				{
					sb.append(":");
				}
				sb.append(allQuestionIds.get(questionCount));
				
				questionCount++;
			}
		}
		
		int setNumber = 0;
		
		// Sets are assigned by position and overwrite the question sets of every card, including
		// cards that were already populated.
		for (FlashCard fc : flashCards)
		{
			fc.setMyQuestions(newSets.get(setNumber).toString());
			setNumber++;
		}
	}
	
	
	@Override
	protected void setMyContentView()
	{
	}
	
	
	@Override
	protected void setTabs()
	{
	}
	
	private void setSingleTabs()
	{
		// Tab order is Search (five-tab layout only), Review, home, Config, then About (five-tab
		// layout only).
		tabHost = (TabHost) findViewById(R.id.tabHost);
		if (null != tabHost)
		{
			tabHost.setup();
			if (allTabs)
			{
				TabHost.TabSpec tabCategory = tabHost.newTabSpec("Search");
				tabCategory.setContent(R.id.tabCategories); 
				tabCategory.setIndicator("Search", this.getResources().getDrawable(R.drawable.magnify));
				tabHost.addTab(tabCategory);
				reviewTabId = 1;
			} else
			{
				reviewTabId = 0;
			}
			
			TabHost.TabSpec reviewCategory = tabHost.newTabSpec("Review");
			reviewCategory.setIndicator("Review", this.getResources().getDrawable(R.drawable.review));
			reviewCategory.setContent(R.id.tabReview);
			tabHost.addTab(reviewCategory);
			
			TabHost.TabSpec homeCategory = tabHost.newTabSpec("Meldenor");
			homeCategory.setIndicator(getString(R.string.home), this.getResources().getDrawable(R.drawable.home_icon));
			homeCategory.setContent(R.id.tabMeldenor);
			tabHost.addTab(homeCategory);

			TabHost.TabSpec configCategory = tabHost.newTabSpec("Config");
			configCategory.setIndicator("Config", this.getResources().getDrawable(R.drawable.gear));
			configCategory.setContent(R.id.tabConfig);
			tabHost.addTab(configCategory);
			
			if (allTabs)
			{
				TabHost.TabSpec aboutCategory = tabHost.newTabSpec("About");
				aboutCategory.setIndicator("About", getResources().getDrawable(R.drawable.meldenor_logo_fade));
				aboutCategory.setContent(R.id.tabAbout);
				tabHost.addTab(aboutCategory);
			}
			
			// Opens on the home tab: index 2 when Search and Review precede it, index 1 when only
			// Review does.
			int initialTab = (allTabs)? 2 : 1;
			tabHost.setCurrentTab(initialTab);
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() 
			{
				@Override
				public void onTabChanged(String tabId) {
					tabChanged(tabId);					
				}
			});
		}
	}
	
	@Override
	protected void tabChanged(String tabId)
	{
		// currentTab is what backButtonHandled checks to decide whether the back key closes a home
		// summary.
		currentTab = tabId;
		if ("About".equals(tabId))
		{
			showTabAbout();
		} else if ("Meldenor".equals(tabId))
		{
			// A completed topic id means a summary refresh is needed instead of the parent's
			// default tab handling.
			if (null != completedTopicId)
			{
				updateTopicSummary();
			} else
			{
				super.tabChanged(tabId);
			}
		} else 
		{
			super.tabChanged(tabId);
		}
	}
	
	
	private void showTabAbout()
	{
		Button aboutButton = (Button) findViewById(R.id.tabAboutWebButton);
		if (null != aboutButton) aboutButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void setMyViewListener()
	{
	}
	
	@Override
	protected void load()
	{
		
	}
	
	
	/**
	 * Rebuilds the home list from BundleTopic rows in ascending position, adding a row only for
	 * topics whose isPriorityReady is true. performPostRibbonLoading runs even when the query
	 * fails, so the trailing rows can still be added.
	 */
	protected void singleload()
	{
		clearRibbons();
		bundleTopicsArray.clear();
		
		try
		{
			// order by position
			Dao<BundleTopic, String> dao = myapp().getHelper().getBundleTopicDao();
			QueryBuilder<BundleTopic, String> qBuilder = dao.queryBuilder();
			qBuilder.orderBy("position", true);
			PreparedQuery<BundleTopic> pQuery = qBuilder.prepare();
			List<BundleTopic> bts = dao.query(pQuery);
			for (BundleTopic bt : bts)
			{
				bundleTopicsArray.add(bt);
				Topic topic = bt.getTopic();
				if (null == topic)
				{
					// Null topics are logged and then skipped by the next check.
					MeldenorLog.Log("e", getLocalClassName(), "singleload", this, "BundleTopic returned null Topic, id:" );
				}
				if (null != topic && topic.isPriorityReady())
				{
					TableRow tableRowLayout = null;
					try
					{
						tableRowLayout = getTableRow(topic);
						// Replaces the topic-id tag set in getTableRow with the BundleTopic, so a
						// tap also records currentBundleTopic.
						tableRowLayout.setTag(bt);
					} catch (Exception e)
					{
						// A row that fails to build is logged and left out, and the loop goes on
						// with the next topic.
						MeldenorLog.Log(e);
					}
					if (null != tableRowLayout) myTableLayout.addView(tableRowLayout);					
				}
			}
		} catch (SQLException ex)
		{
			MeldenorLog.Log(ex);
		}
		
		performPostRibbonLoading();
	}
	
	
	/**
	 * Inflates one home-list row holding the topic icon, name and a slim progress bar built from
	 * the topic and database helper. Tapping it opens the topic summary through
	 * showTopicSummary(View).
	 */
	protected TableRow getTableRow(Topic topic)
	{
		TableRow rowLayout = (TableRow) inflater.inflate(R.layout.template_lander_list_item, null);
		
		LinearLayout iconParent = (LinearLayout) rowLayout.findViewById(R.id.landerListIconParent);
		if (null != iconParent)
		{
			LinearLayout iconLayout = (LinearLayout) inflater.inflate(R.layout.template_lander_icon_layout, null);
			ImageView image = (ImageView) iconLayout.findViewById(R.id.landerListIconImage);
			if (null != image) image.setImageBitmap(topic.getIcon(this));
			iconParent.addView(iconLayout);
		}
		
		LinearLayout detailParent = (LinearLayout) rowLayout.findViewById(R.id.landerListDetailParent);
		if (null != detailParent)
		{		
			TextView text = (TextView) detailParent.findViewById(R.id.landerListDetailRowTitle);
			if (null != text) text.setText(topic.getName());
		
			MeldenorProgressBar2 progress = new MeldenorProgressBar2(this);
			if (null != progress)
			{
				progress.setInflater(inflater);
				progress.initialise(topic, myapp().getHelper(), R.layout.template_slim_progress_bar_2);
				detailParent.addView(progress);
			}
		}	
		// Default tag is the topic id; singleload replaces it with the BundleTopic.
		rowLayout.setTag(topic.getId());
		rowLayout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				showTopicSummary(v);
			}
		});
		
		return rowLayout;
	}
	
	/**
	 * Returns the home flipper to the list before any summary-specific work.
	 */
	private void updateTopicSummary()
	{
		showHomeTabTopicsList();
		View v = myTableLayoutViewFlipper.getCurrentView();
		if (null != v)
		{
			LinearLayout progressBarViewExplanationsLayout = null;
			
			if (null != progressBarViewExplanationsLayout)
			{
				Topic topic = Topic.getById(myapp().getHelper(), completedTopicId);
				if (null != topic && topic.getNumberOfAnswered(myapp().getHelper()) > 0)
				{
					progressBarViewExplanationsLayout.setVisibility(View.VISIBLE);
					progressBarViewExplanationsLayout.setTag(topic);
				} else
				{
					progressBarViewExplanationsLayout.setVisibility(View.GONE);
				}
			}			
		}
	}
	
	/**
	 * Accepts either a String topic id or a BundleTopic tag; any other tag leaves topicId null and
	 * nothing is shown. A summary is built for the topic, added on top of the list in the home
	 * flipper and brought forward with showNext.
	 */
	private void showTopicSummary(View v)
	{
		if (null != v)
		{
			String topicId = null;
			Object tag = v.getTag();
			if (tag instanceof String)
			{
				topicId = (String) tag;
			} else if (tag instanceof BundleTopic)
			{
				topicId = ((BundleTopic) tag).getTopic().getId();
				currentBundleTopic = (BundleTopic) tag;
			}
			// No new summary is pushed while the flipper reports isFlipping.
			if (null != topicId && !myTableLayoutViewFlipper.isFlipping())
			{
				v.setSelected(true);
				
				setFlipToLeft(myTableLayoutViewFlipper);					
				showingHomeTopicSummary = true;
				Boolean queryServer = true;
				// getOrCreateById is asked to query the server, since the topic may not yet be
				// stored locally.
				Topic topic = Topic.getOrCreateById(myapp().getHelper(), topicId, queryServer);
				TopicSummaryLayout summaryLayout = (TopicSummaryLayout) inflater.inflate(R.layout.template_topic_summary_layout, null); 
				summaryLayout.setInflater(inflater);
				summaryLayout.setHelper(myapp().getHelper());
				summaryLayout.build(topic);
				myTableLayoutViewFlipper.addView(summaryLayout);
				myTableLayoutViewFlipper.showNext();
			}
		} else
		{
			MeldenorLog.Log("e", getLocalClassName(), "showTopicSummary", this, "v is null");
		}
	}

	// used when a category row is clicked on the Search tab
	// display topic description view flipping to the left
	
	@Override
	public void onTopicRowClick(View v) 
	{
		if (null != v)
		{
			CategoryRowTag tag = null;
			if (v.getTag() instanceof CategoryRowTag)
			{
				tag = (CategoryRowTag) v.getTag();
			}
			
			// if tag is null, or it has children, exit
			// or exit if currently flipping
			if (null == tag || tag.hasChildren() || categoriesViewFlipper.isFlipping()) return;
			
			v.setSelected(true);
			JsonNode node;
			String name = null;
			String url_icon = null;
			String desc = null;
			try
			{
				node = tag.getJson();
				if (null != node)
				{
					// A missing field throws, is caught below and leaves that field and every
					// later one null.
					name = node.get("name").getTextValue();
					url_icon = node.get("url_icon").getTextValue();
					desc = node.get("desc").getTextValue();
				}
			} catch (Exception e)
			{
				MeldenorLog.Log(e);
			}
			// Records the current category node on the parent's stack before the summary is shown.
			pushToCategoryStack(currentCategoriesNode);
			
			setFlipToLeft(categoriesViewFlipper);
			
			TopicSummaryLayout topicSummaryLayout = (TopicSummaryLayout) inflater.inflate(R.layout.template_topic_summary_layout, null); 
			topicSummaryLayout.setInflater(inflater);
			topicSummaryLayout.setHelper(myapp().getHelper());
			topicSummaryLayout.setTag(tag.getId());
			
			// set basic stuff from search tab
			Button startButton = (Button) topicSummaryLayout.findViewById(R.id.topicSummaryStartButton);
			if (null != startButton)
			{
				// The button tag carries the category id, which the click handler passes to
				// askReMeldenorApp.
				startButton.setTag(tag.getId());
				startButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						if (null != v && v.getTag() instanceof String)
						{
							MeldenorLog.logToFlurry("Search tab Start button clicked");
							askReMeldenorApp((String) v.getTag());
						} else
						{
							MeldenorLog.Log("e", "in start button", "onStartButtonClick", null, "v null or unrecognised tag");
						}
					}
				});
			}
			
			// set name
			MeldenorTextView nameTV = (MeldenorTextView) topicSummaryLayout.findViewById(R.id.topicSummaryName);
			if (null != nameTV)
			{
				nameTV.setText(name);
			}
			
			// set progress
			ProgressBar progress = (ProgressBar) topicSummaryLayout.findViewById(R.id.topicSummaryProgress);
			// Progress and author views are hidden because search data has no values for them.
			if (null != progress)
			{
				progress.setVisibility(View.GONE);
			}
	
			// set description text
			MeldenorTextView descTV = (MeldenorTextView) topicSummaryLayout.findViewById(R.id.topicSummaryDescriptionTextview);
			if (null != descTV)
			{
				descTV.setText(desc);
			}
			
			// set author
			MeldenorTextView author = (MeldenorTextView) topicSummaryLayout.findViewById(R.id.topicSummaryAuthorTextview);
			if (null != author)
			{
				author.setVisibility(View.GONE);
			}
			
			// set author title
			MeldenorTextView authorTitle = (MeldenorTextView) topicSummaryLayout.findViewById(R.id.topicSummaryAuthorTitle);
			if (null != authorTitle)
			{
				authorTitle.setVisibility(View.GONE);
			}
			
			// set author Button
			Button authorWebsiteButton = (Button) topicSummaryLayout.findViewById(R.id.topicSummaryAuthorWebsiteButton);
			if (null != authorWebsiteButton)
			{
				authorWebsiteButton.setVisibility(View.GONE);
			}
			
			// set MeldenorProgressBar
			MeldenorProgressBar meldenorProgress = (MeldenorProgressBar) topicSummaryLayout.findViewById(R.id.topicSummaryProgressBar);
			if (null != meldenorProgress)
			{
				meldenorProgress.setVisibility(View.GONE);
			}
	
			// setup thumbnail icon
			ImageView icon = (ImageView) topicSummaryLayout.findViewById(R.id.topicSummaryIcon);
			if (null != icon)
			{
				// setIconView returns the handler itself, so the anonymous JobHandler can be bound
				// to this ImageView in one expression.
				JobHandler handler = new JobHandler() 
				{
					private ImageView _iconView = null;
					@Override
					public void handleMessage(Object result)
					{
						CacheFile file = (CacheFile) result;
						_iconView.setImageBitmap(Cache.getBitmapFromCacheFile(file.getFile()));
					}
					
					public JobHandler setIconView(ImageView iconView)
					{
						_iconView = iconView; 
						return this;
					}
				}.setIconView(icon);
				// The icon is fetched through the file cache as a priority task; the handler above
				// sets the bitmap once the CacheFile arrives.
				Callable<Boolean> icon_task = new CacheFileTask(url_icon, Config.fileStorageFullPath, handler);
				submitPriority(icon_task);
			}
			
			categoriesViewFlipper.addView(topicSummaryLayout);
			categoriesViewFlipper.showNext();
		} else
		{
			MeldenorLog.Log("e", getLocalClassName(), "onTopicRowClick", this, "v is null");
		}		
	}
	
	
	@Override
	protected void clearRibbons()
	{
	}
	
	@Override
	protected void getMyViewDetail()
	{
		
	}
		

	/**
	 * Inflates the home-tab layout and its table, then makes it the flipper's only child. This is
	 * the home list that singleload fills and summaries are stacked on.
	 */
	private void getMySingleViewDetail()
	{
		myHomeTabParent = (RelativeLayout) inflater.inflate(R.layout.template_home_tab_layout, null);
		myHomeTabScrollView = (ScrollView) myHomeTabParent.findViewById(R.id.landerTableLayoutScroll);
		myTableLayoutParent = (LinearLayout) myHomeTabParent.findViewById(R.id.landerTableLayoutParent);
		myTableLayout = (TableLayout) inflater.inflate(R.layout.template_home_tab_table_layout, null); 
		myTableLayoutParent.addView(myTableLayout);
		myTableLayoutViewFlipper = (ViewFlipper) findViewById(R.id.tabHomeViewFlipper);
		// Clearing first ensures the list is the first child, which showHomeTabTopicsList relies
		// on when it counts children.
		myTableLayoutViewFlipper.removeAllViews();
		myTableLayoutViewFlipper.addView(myHomeTabParent);	
		myTableLayoutViewFlipper.showNext();
		
		setBundleDisplay();
	}
	
	/**
	 * Loads the bundle icon through the cache task queue and shows the bundle name; both steps are
	 * skipped when there is no global bundle.
	 */
	protected void setBundleDisplay()
	{
		ImageView bundleIcon = (ImageView) myHomeTabParent.findViewById(R.id.bundleIcon);
		if (null != bundleIcon && null != Config.bundle)
		{
			JobHandler handler = new JobHandler() 
			{
				private ImageView _iconView = null;
				@Override
				public void handleMessage(Object result)
				{
					CacheFile file = (CacheFile) result;
					_iconView.setImageBitmap(Cache.getBitmapFromCacheFile(file.getFile()));
				}
				
				public JobHandler setIconView(ImageView iconView)
				{
					_iconView = iconView; 
					return this;
				}
			}.setIconView(bundleIcon);
			Callable<Boolean> icon_task = new CacheFileTask(Config.bundle.getUrlIcon(), Config.fileStorageFullPath, handler);
			submitPriority(icon_task);
		}
		
		TextView bundleDescription = (TextView) myHomeTabParent.findViewById(R.id.bundleDescription);
		if (null != bundleDescription && null != Config.bundle)
		{
			bundleDescription.setText(Config.bundle.getName());
		}
	}


	@Override
	protected void notifyDataSetChanged() 
	{
	
	}
	
	
	/**
	 * Asks whether to get the app; Yes leads to getTheMeldenorApp, and both buttons clear
	 * okDialogIsShowing before dismissing.
	 */
	private void askReMeldenorApp(String topicId)
	{
		show2WayDialog(getString(R.string.getTheMeldenorAppQM), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{
				MeldenorV5Activity.okDialogIsShowing = false;
				dialog.dismiss();		
				MeldenorLog.logToFlurry("askReMeldenorApp prompt accepted");
				getTheMeldenorApp(topicId);
			} 
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) 
			{
				MeldenorV5Activity.okDialogIsShowing = false;
				dialog.dismiss();
				MeldenorLog.logToFlurry("askReMeldenorApp prompt declined");
			}
		});
	}
	
	/**
	 * The tag is either a String topic id or a CategoryRowTag; any other tag still shows the
	 * prompt, with a null id.
	 */
	public void onHotTopicRowClick(View v)
	{
		// check whether the tag is a topic id or a category
		String topicId = null;
		if (null != v)
		{
			if (v.getTag()  instanceof String)
			{
				topicId = (String) v.getTag();
			} else if (v.getTag() instanceof CategoryRowTag)
			{
				CategoryRowTag tag = (CategoryRowTag) v.getTag();
				topicId = tag.getId();
			}
		}
		
		MeldenorLog.logToFlurry("Hot Topic row clicked");
		askReMeldenorApp(topicId);
	}

	/**
	 * When offline, only a message is shown. When the search term is not yet known, this tap only
	 * starts the fetch and opens nothing; a later tap uses the stored term.
	 */
	private void getTheMeldenorApp(String topicId)
	{
		if (internetConnection() == false)
		{
			showOKDialog(getString(R.string.requiresInternetConnection));
		} else
		{
			if (null == meldenorMarketSearchTerm)
			{
				GetMarketId getMarketIdApi = new GetMarketId(Config.apiUrl + "misc/@android", myapp().httpContext, this);
				new GetMarketSearchTermTask().execute(getMarketIdApi);
			} else
			{
				searchMarket(meldenorMarketSearchTerm);
			}
			
		}
	}
	
	
	protected void searchMarket(String phrase)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Builds a market: URI with the search term as its id query parameter.
		intent.setData(Uri.parse("market://details?id="+ phrase));
		startActivity(intent);
	}
	
	/**
	 * Fetches the market search term off the main thread, then stores it on the main thread.
	 */
	private class GetMarketSearchTermTask extends AsyncTask<GetMarketId, Integer, String> 
	{		
	    @Override
	    protected String doInBackground(GetMarketId... parms) 
	    {
	    	String result = null;
	    	GetMarketId getMarketIdApi = parms[0];
	    	if (null != getMarketIdApi)
	    	{
	    		try
	    		{
	    			APIResult apiResult = getMarketIdApi.runForSpecificURL();
	    			if (apiResult.isSuccess())
	    			{
	    				// Reads the "market_id" text field; any exception, including a missing
	    				// field, is logged and yields null.
	    				result = apiResult.getJson().get("market_id").getTextValue();
	    			}
	    		} catch (Exception e)
	    		{
	    			MeldenorLog.Log("e" , "SingleLanderActivity", "GetMarketSearchTermTask", null, e);
	    		}
	    	} else
	    	{
	    		MeldenorLog.Log("e" , "SingleLanderActivity", "GetMarketSearchTermTask", null, "getMarketIdApi is null");
	    	}
	    	return result; 
	    }
	
	    @Override
	    protected void onProgressUpdate(Integer... progress) 
	    {
	    	// nothing to do
	    }
	
	    @Override
	    protected void onPostExecute(String result) 
	    {
	    	// A null result leaves any earlier value in place.
	    	if (null != result)
	    	{
	    		meldenorMarketSearchTerm = result;
	    	}
	    }
	}


	protected void setTopicCompletedStartTab()
	{
		// no-op for single
	}

	@Override
	protected void showTabMeldenor()
	{
		// Returns to the list only when a summary is being shown on the home flipper.
		if (showingHomeTopicSummary)
		{
			showHomeTabTopicsList();
		}
	}
	
	@Override
	protected boolean backButtonHandled(KeyEvent event)
	{
		// On the home tab with a summary shown, back returns to the list; otherwise the parent
		// decides.
		if ((currentTab == "Meldenor") && showingHomeTopicSummary)
		{
				showHomeTabTopicsList();
				return true;
		} else if (super.backButtonHandled(event))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * More than one child means a summary sits on top of the list. It is popped by showing the
	 * previous child and removing the summary, and every row's selection is cleared. With no
	 * summary, getMyViewDetail is called instead.
	 */
	protected void showHomeTabTopicsList()
	{
		if (null != myTableLayoutViewFlipper && myTableLayoutViewFlipper.getChildCount() > 1)
		{
			setFlipToRight(myTableLayoutViewFlipper);
			View v = myTableLayoutViewFlipper.getCurrentView();
			// The current view is captured before showPrevious, which changes getCurrentView.
			myTableLayoutViewFlipper.showPrevious();
			myTableLayoutViewFlipper.removeView(v);
			int count = myTableLayout.getChildCount();
			for (int i = 0; i < count; i++)
			{
				View tc = myTableLayout.getChildAt(i);
				if (null != tc) tc.setSelected(false);
			}
			
		} else
		{
			getMyViewDetail();
		}
		
		showingHomeTopicSummary = false;
	}
	
	
	@Override
	protected void showTopicSummary(Topic topic, ViewFlipper flipper)
	{
		// Builds a full summary for the given topic, tags it with the topic, and pushes it onto
		// the given flipper.
		currentTopic = topic;
		TopicSummaryLayout topicSummaryLayout = (TopicSummaryLayout) inflater.inflate(R.layout.template_topic_summary_layout, null); 
		topicSummaryLayout.setInflater(inflater);
		topicSummaryLayout.setHelper(myapp().getHelper());
		topicSummaryLayout.build(topic);
		topicSummaryLayout.setTag(topic);
		
		flipper.addView(topicSummaryLayout);
		flipper.showNext();		
	}
	
	@Override
	protected Intent getTopicActivityIntent()
	{
		return new Intent(this, TopicActivity.class);
	}
	
	@Override
	protected void setupAdView()
	{
		// The promo area stays visible only when the bundle enables the banner and the inner
		// layout exists; otherwise the whole parent is hidden.
		LinearLayout promoParent = (LinearLayout) myHomeTabParent.findViewById(R.id.meldenorPromoLayoutParent);
		if (null != promoParent)
		{
			LinearLayout promoLayout = (LinearLayout) myHomeTabParent.findViewById(R.id.meldenorPromoLayout);
			
			if (null != Config.bundle && Config.bundle.getDisplayMeldenorLinkBanner() && null != promoLayout)
			{
				promoLayout.setBackgroundResource(PromoUtils.getPromoResource());
			} else
			{
				promoParent.setVisibility(View.GONE);	
			}
		}
	}
	
	
	public void onPathwayChangeClick(View v)
	{
		// Only views tagged with a Topic lead to the prompt; others are ignored.
		if (null != v && v.getTag() instanceof Topic)
		{
			currentTopic = (Topic) v.getTag();
			askReMeldenorApp(currentTopic.getId());
		}
	}
	
	@Override
	protected void performPostRibbonLoading()
	{	
		// When this flag is false, handlePostRibbonLoadResult is never called, so no flash card
		// row, spacers or hot topics are added.
		if (Config.bundle.getDisplayMeldenorLinkOnHomeSceen())
		{
			TP0011 api = new TP0011(Config.apiUrl, myapp().httpContext, getApplicationContext());
			ApiTask task = new ApiTask(api, new APIHandler()
			{
				@Override
				public void handleMessage(APIResult result)
				{
					handlePostRibbonLoadResult(result);
				}			
			});
			submitPriority(task);
		} 
	}
	
	
	/**
	 * Appends rows in this order: spacer and flash card row (only when flashCards is not null),
	 * spacer, heading, then one row per entry in the result's "topics" array. Hot-topic rows take
	 * the first topic row's layout height when it is positive.
	 */
	protected void handlePostRibbonLoadResult(APIResult result)
	{
		// get height of topic row, use this to set height of permanent rows
		int heightToMatch = -1;
		if (null != myTableLayout && (myTableLayout.getChildCount() > 0))
		{
			View v = myTableLayout.getChildAt(0);
			if (null != v)
			{
				ViewGroup.LayoutParams param = v.getLayoutParams();
				heightToMatch = param.height;
			}
		}
		
		if (null != flashCards)
		{
			TableRow spacer = (TableRow) inflater.inflate(R.layout.template_spacer_row, null);
			if (null != spacer)
			{
				myTableLayout.addView(spacer);
			}
			
			TableRow flashCardsRow = (TableRow) inflater.inflate(R.layout.template_flash_card_row, null);
			if (null != flashCardsRow)
			{
				
				// An empty listener makes the row itself clickable, so taps outside the icons do
				// nothing.
				flashCardsRow.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
					}
				});

				View.OnClickListener flashListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v) 
					{
						onFlashCardClick(v);
					}
				};
				
				flashCardBuyButton = (Button) flashCardsRow.findViewById(R.id.flashCardBuyButton);
				// Called once the button reference is set, so it can be shown or hidden at once.
				setFlashCardDisplayVisibility();
				
				LinearLayout fcDetail = (LinearLayout) flashCardsRow.findViewById(R.id.flashCardsIconLayout);
				for (FlashCard fc : flashCards)
				{
					RelativeLayout iconLayout = (RelativeLayout) inflater.inflate(R.layout.template_flashcard_icon_layout, null);
					ImageView lockedIcon = (ImageView) iconLayout.findViewById(R.id.flashCardLockedIcon);
					// Each card keeps its own locked-icon view from this row.
					fc.setMyLockedIcon(lockedIcon);
					TextView text = (TextView) iconLayout.findViewById(R.id.flashCardIconText); 
					text.setText(fc.getDesc());
					// The FlashCard tag is what onFlashCardClick reads back.
					iconLayout.setTag(fc);
					iconLayout.setOnClickListener(flashListener);
					fcDetail.addView(iconLayout);
				}
				myTableLayout.addView(flashCardsRow);
				
			}
		}

		TableRow spacer = (TableRow) inflater.inflate(R.layout.template_spacer_row, null);
		if (null != spacer)
		{
			myTableLayout.addView(spacer);
		}
		
		TableRow heading = (TableRow) inflater.inflate(R.layout.template_hot_topic_heading, null);
		if (null != heading)
		{
			myTableLayout.addView(heading);
		}
		
		if (null != result && result.isSuccess())
		{	
			JsonNode node = result.getJson();
			JsonNode topics = node.get("topics");
			if (null != topics)
			{
				Iterator<JsonNode> iter = topics.iterator();
				while (null != iter && iter.hasNext())
				{
					JsonNode topicNode = iter.next();
					// A topic entry that fails to become a row is logged, and the remaining
					// entries are still added.
					try
					{
						TableRow row = getTopicRow(topicNode, R.layout.template_topic_row);
						if (heightToMatch > 0)
						{
							row.getLayoutParams().height = heightToMatch;
						}
						if (null != row)
						{	
							row.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v) 
								{
									onHotTopicRowClick(v);
								}
							});
						}
						myTableLayout.addView(row);
					} catch (Exception e)
					{
						MeldenorLog.Log(e);
					}
				}
			}
		}
	}
	
	
	/**
	 * Hides the buy button when no card is locked and shows it when any card is locked. INVISIBLE
	 * keeps the button's space in the layout, and an empty card list also hides it.
	 */
	private void setFlashCardDisplayVisibility()
	{
		if (null != flashCards)
		{
			boolean allUnLocked = true;
			for (FlashCard fc : flashCards)
			{
				if (fc.isLocked())
				{
					allUnLocked = false;
					break;
				}
			}
			if (null != flashCardBuyButton)
			{
				if (allUnLocked)
				{
					flashCardBuyButton.setVisibility(View.INVISIBLE);
				} else
				{
					flashCardBuyButton.setVisibility(View.VISIBLE);	
				}
			}			
		} 
	}
	
	/**
	 * Shows a non-cancelable horizontal progress dialog and refreshes the bundle from its JSON. It
	 * then hands every bundle topic that is not isAllReady to a TopicsLoader on a new thread,
	 * which reports back through updateProgressHandler. If the refresh fails, an error dialog
	 * closes the activity.
	 */
	protected void performFirstLoadInit(com.meldenor.a.v5.pojo.Bundle dbBundle, JsonNode bundleObject)
	{
		
		dlg = new ProgressDialog(this);
		try
		{
			dlg.setTitle(R.string.loading);
			dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dlg.setCancelable(false);
			dlg.show();
		} catch (Exception e)
		{
			MeldenorLog.Log("e", "SingleLanderActivity", "performFirstLoadInit", this, e);
		}
		
		boolean ok = dbBundle.updateWithJson(bundleObject, myapp().getHelper());
		if (ok)
		{
			ArrayList<Topic> initialLoadTopics = new ArrayList<Topic>();
			Config.bundle = dbBundle;

			
			try
			{				
				Dao<BundleTopic, String> dao = myapp().getHelper().getBundleTopicDao();
				QueryBuilder<BundleTopic, String> qBuilder = dao.queryBuilder();
				qBuilder.orderBy("position", true);
				PreparedQuery<BundleTopic> pQuery = qBuilder.prepare();
				List<BundleTopic> bts = dao.query(pQuery);
				for (BundleTopic bt : bts)
				{
					if (null != bt.getTopic() && !bt.getTopic().isAllReady())
					{
						initialLoadTopics.add(bt.getTopic());
					}
				}
			} catch (SQLException ex)
			{
				MeldenorLog.Log(ex);
			}		
			
			TopicsLoader topicsLoader = getTopicsLoader(initialLoadTopics);
			topicsLoader.setHandler(updateProgressHandler);
			// The loader is put in transaction mode before its thread starts.
			topicsLoader.setTransaction(true);
			
			Thread thread = new Thread(topicsLoader);
			thread.start();
		} else
		{
			if (null != dlg && dlg.isShowing()) dlg.dismiss();
			
			showOKDialog(getString(R.string.genericErrorMessage), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					MeldenorV5Activity.okDialogIsShowing = false;
					dialog.dismiss();
					SingleLanderActivity.this.finish();
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Both result branches below run only for the topic-activity request code with RESULT_OK.
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Constants.topicActivity)
		{
			if (resultCode == RESULT_OK)
			{
				Boolean buyFlashCards = data.getBooleanExtra("buyFlashCardsReturnCode", false);
				if (buyFlashCards)
				{
					// The topic activity can ask for the purchase dialog instead of naming a
					// topic.
					onBuyFlashCardButton(null);
				} else
				{
					String topic_id = data.getStringExtra("topic_id");
					if (null != topic_id)
					{
						meldenorAppPrompt(topic_id);
					}
				}
			}
		}
		// Runs after every result, including the purchase dialog, so the buy button matches the
		// cards' current lock state.
		setFlashCardDisplayVisibility();
	}
	
	/**
	 * Prompts only for the topic of currentBundleTopic, and only when the bundle's interval is
	 * positive. Example: last shown at 10, interval 5 and 16 answered gives 16 - 10 = 6 > 5, so
	 * the prompt shows and 16 is saved; with 15 answered, 5 is not greater than 5 and nothing
	 * shows.
	 */
	protected void meldenorAppPrompt(String topicId)
	{
		boolean showDialog = false;
		if (null != currentBundleTopic && null != topicId && currentBundleTopic.getTopic().getId().equals(topicId) && null != Config.bundle && Config.bundle.getNumberOfQuestionsBeforeDisplayingMeldenorLink() > 0)
		{
			Topic t = Topic.getById(myapp().getHelper(), topicId);
			if (null != t)
			{
				int lastDisplayed = currentBundleTopic.getPromo_dialog_last_shown_at_question_number();
				// A negative stored count is treated as 0.
				if (lastDisplayed < 0) lastDisplayed = 0;
				int questionsAttempted = t.getNumberOfAnswered(myapp().getHelper());
				int displayEveryN = Config.bundle.getNumberOfQuestionsBeforeDisplayingMeldenorLink();
			
				if (questionsAttempted - lastDisplayed > displayEveryN)
				{
					showDialog = true;
					// The new count is stored before saving, so the next prompt waits for another
					// full interval.
					currentBundleTopic.setPromo_dialog_last_shown_at_question_number(questionsAttempted);
					try
					{
						currentBundleTopic.save();
					} catch (SQLException e)
					{
						MeldenorLog.Log("e", getLocalClassName(), "showTabPathway", this, e);
					}
				}
			}
		}
		
		if (showDialog)
		{
			show2WayDialog(getString(R.string.getMeldenorAppPrompt), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					MeldenorV5Activity.okDialogIsShowing = false;
					dialog.dismiss();
					MeldenorLog.logToFlurry("Meldenor app prompt accepted");
					getTheMeldenorApp(topicId);
				} 
			}, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) 
				{
					MeldenorV5Activity.okDialogIsShowing = false;
					dialog.dismiss();	
					MeldenorLog.logToFlurry("Meldenor app prompt declined");
				}
			});
		}
	}
	
	public void onMeldenorWebsiteButton(View v)
	{
		MeldenorLog.logToFlurry("Meldenor website button pressed");
		Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(getString(R.string.meldenorWebsiteHome))); 
		startActivity(viewIntent);
	}
	
	public void onMeldenorPromoClick(View v)
	{
		MeldenorLog.logToFlurry("Meldenor promo clicked");
		// The promo prompt has no topic, so a null id is passed.
		askReMeldenorApp(null);
	}
	
	public void onBuyFlashCardButton(View v)
	{
		Intent i = new Intent(this, FlashCardPurchaseDialog.class);
		// The mode extra tells the purchase dialog which flow to follow after a purchase.
		i.putExtra("flashCardDialogModekey", SingleConstants.flashCardDialogModeCallTopicActivity);
		startActivityForResult(i, buyFlashCardActivityCode);
	}
	
	public void onFlashCardClick(View v)
	{
		currentFlashCard = (FlashCard) v.getTag();
		// Locked cards lead to the purchase dialog; unlocked ones start the test with an empty
		// topic id and the flash-card request code.
		if (currentFlashCard.isLocked())
		{
			onBuyFlashCardButton(v);
		} else
		{
			//launch test
			showTopicActivity("", takeTestActivityCode);
		}
		
	}
}
