package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.layoutUtils.ImageAdapter;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Ribbon;
import com.meldenor.a.v5.pojo.RibbonTopic;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.services.UpdateRibbonsAndTopicsService;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.viewer.R;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * Home tab showing a grid of topic icons grouped by ribbon, a hot topics banner and an ad area.
 */
public class LanderRibbonActivity extends LanderActivity {
	protected ImageAdapter ribbonGridAdapter;
	protected GridView ribbonGridView;
	protected LinearLayout adLayout;
	Handler handler;
	private Intent serviceIntent;
	ViewFlipper tabMeldenorViewFlipper;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
 	protected void setMyContentView(){
		setContentView(R.layout.lander_ribbon);
	}
	
	/**
	 * The flipper is reset so the ribbon grid is always its first child; summary pages are later
	 * added after it.
	 */
	protected void getMyViewDetail(){
		tabMeldenorViewFlipper = (ViewFlipper) findViewById(R.id.tabMeldenorViewFlipper);
		RelativeLayout meldenorTabLayout = (RelativeLayout)inflater.inflate(R.layout.template_meldenor_home_tab, null);
		ribbonGridView = (GridView) meldenorTabLayout.findViewById(R.id.ribbonGridView);
		ribbonGridAdapter = new ImageAdapter(this);
	    ribbonGridView.setAdapter(ribbonGridAdapter);
	    
	    tabMeldenorViewFlipper.removeAllViews();
	    tabMeldenorViewFlipper.addView(meldenorTabLayout); 
	    tabMeldenorViewFlipper.showNext();
	    
	    setupAdView();
	    setupHotTopicsBanner();
	    
	}
 	
 	protected void setupAdView(){
 		final AdView adView;
 		adLayout = (LinearLayout) findViewById(R.id.adLayout);

 		boolean adRemoved = true;
 		
 		if (adRemoved || MyApp.isEmulator()) {
 			adLayout.setVisibility(View.GONE);
 		} else {

 			adView = (AdView)findViewById(R.id.ad);
 			if(adView != null){
 				adView.setAdListener(new AdListener() {
 					@Override public void onFailedToReceiveAd(AdView view) {
 						adLayout.setVisibility(View.GONE);
 					}
 					@Override
 					public void onFailedToReceiveRefreshedAd(AdView view) {
 						adLayout.setVisibility(View.GONE);
 					}
 					@Override
 					public void onReceiveAd(AdView view) {
 						adLayout.setVisibility(View.VISIBLE);
 					}
 					@Override
 					public void onReceiveRefreshedAd(AdView view) {
 						adLayout.setVisibility(View.VISIBLE);
 					}
 				});

 				adLayout.setVisibility(View.GONE);  // start out invisible until the ad is loaded.  Then we'll set it to VISIBLE using the AdListener's onReceiveAd() method
 				adView.requestFreshAd();
 			}
 		}
 	}
 	
    private void setupHotTopicsBanner() {
    	/*
		 * Update the banner text; retry later while the topic count is not known yet.
		 */
		TextView bannerText = (TextView) findViewById(R.id.hotTopicsBannerNumberText);
		if(bannerText!=null) {
			// A count of zero or less means the total is not known yet.
			int numberOfTopics = MyApp.sharedPreferenceManager.getSharedPreferencesInt("login", "totalTopics");
			if(numberOfTopics>0) {
				bannerText.setVisibility(View.VISIBLE);
				
				bannerText.setText(""+numberOfTopics+" "+getString(R.string.hotTopicsMore));
				bannerText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBannerTextClick(v);
					}
				});
			}
			else {
				bannerText.setVisibility(View.INVISIBLE);
				if(handler==null) handler = new Handler();
				handler.removeCallbacksAndMessages(null);  // one retry pending at a time
				// Retries every 500 ms with no limit; it stops only when the count turns positive
				// or when onDestroy clears the handler.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						setupHotTopicsBanner();
					} 
				}, 500);
			}
		}
		else MeldenorLog.Log("e",  getLocalClassName(), "setupHotTopicsBanner", this, "bannerText is null");	
    }
	
	/**
	 * Switches to tab index 3 and shows its topic list.
	 */
	private void onBannerTextClick(View v) {
		((TabHost)findViewById(R.id.tabHost)).setCurrentTab(3);
		showTabTopics(null);
	}
	
	@Override
    public void onResume() {
    	super.onResume();
    	
    	// If onResume() is called after the back button was pressed, then reset the handlingTouchEvent field.
    	// If this is not set to 'false' then it will never be possible to click anything after 
    	// the accept topic dialog box has been dismissed.
    	handlingClickEvent = false;
    	
    	// Built once and reused on later resumes.
    	if(serviceIntent==null) serviceIntent = getServiceIntent();
    	
    	load();	
    	// The update service starts when there is no bundle or the bundle is ready.
    	if(Config.bundle==null || Config.bundle.getReady()) startService(serviceIntent);  
    	
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending banner retry so it does not run against a destroyed activity.
		if(handler!=null) handler.removeCallbacksAndMessages(null);
	}
    
	protected Intent getServiceIntent(){
    	return new Intent(this, UpdateRibbonsAndTopicsService.class);
    }
    
	/**
	 * Rebuilds the grid from scratch; ribbons are sorted by ascending position and each ribbon's
	 * topics by their own position, so icons appear ribbon by ribbon. A failed ribbon query skips
	 * the listener and refresh steps.
	 */
	protected void load() {
    	clearRibbons();
    	DatabaseHelper helper = myapp().getHelper();
    	try {
    		Dao<Ribbon, String> ribbonDao = helper.getRibbonDao();
        	QueryBuilder<Ribbon, String> query = ribbonDao.queryBuilder();
        	query.orderBy("position", true);
        	List<Ribbon> ribbons = ribbonDao.query(query.prepare());
        	
        	Iterator<Ribbon> iter = ribbons.iterator();

        	while(iter.hasNext()) {
        		Ribbon ribbon = iter.next();
        		addRibbon(ribbon);
        	}
        	
        	setMyViewListener();
        	performPostRibbonLoading();
        	notifyDataSetChanged();
    	} catch(SQLException e) {
    		MeldenorLog.Log(e);
    	}
    }
	
	protected void performPostRibbonLoading(){
		setupHotTopicsBanner();	
	}
	
	protected void setMyViewListener(){
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
				onRibbonIconClick(v);
			}
		};
		ribbonGridView.setOnItemClickListener(listener);
	}
	
	protected void notifyDataSetChanged(){
		ribbonGridAdapter.notifyDataSetChanged();
	}
	
	protected void clearRibbons() {
        if(ribbonGridAdapter!=null) ribbonGridAdapter.clearData();
    }
    
    /**
     * Only topics whose priority files are ready get an icon. A query failure is logged here, so
     * the remaining ribbons still load.
     */
    private void addRibbon(Ribbon ribbon) {
    	try {
    		DatabaseHelper helper = myapp().getHelper();
			Dao<RibbonTopic, String> ribbonTopicDao = helper.getRibbonTopicDao();
			QueryBuilder<RibbonTopic, String> query = ribbonTopicDao.queryBuilder();
			query.where().eq("ribbon_id", ribbon.getId());
			query.orderBy("position", true);
	    	List<RibbonTopic> ribbonTopics = ribbonTopicDao.query(query.prepare());
	    	
	    	Iterator<RibbonTopic> iter = ribbonTopics.iterator();
	    	
	    	while(iter.hasNext()) {
	    		RibbonTopic ribbonTopic = iter.next();
	    		Topic topic = ribbonTopic.getTopic();
	    		
	    		boolean topicIsPriorityReady = topic.isPriorityReady();
	    		
	    		if(topicIsPriorityReady) {
	    			// If this topic ready (all priority files downloaded), then add it to the ribbon.
	    			LinearLayout viewToAdd = (LinearLayout) inflater.inflate(R.layout.template_lander_ribbon_icon, null);
	    			if (viewToAdd != null) {
	    				ImageView imageView = (ImageView) viewToAdd.findViewById(R.id.ribbonImage);
	    				Bitmap icon = topic.getIcon(this.getApplicationContext());
	    				if (icon == null) {
	    					imageView.setBackgroundResource(R.drawable.meldenor_logo);  // default to meldenor logo
	    				} else {
	    					// set our icon based on whatever we were able to get
	    					imageView.setImageBitmap(icon);
	    				}
		
	    				TextView imageText = (TextView) viewToAdd.findViewById(R.id.ribbonImageText);
	    				if (imageText != null) {
	    					imageText.setText(topic.getName());
	    				}
	    	    		
	    				LinearLayout banner = (LinearLayout) viewToAdd.findViewById(R.id.ribbonBannerLayout);
	    				
	    				// Topics with no answered questions get the animated banner; any others
	    				// have it hidden.
	    				if(topic.getNumberOfAnswered(myapp().getHelper())<=0) {  
	    					// This indicates that the topic is not completed.
	    					banner.setLayoutAnimation(animController); // Animate the banner.
	    				}
	    				else {
	    					banner.setVisibility(View.GONE);  // Get rid of the topic completed ribbon.
	    				}
	    				
	    				// onRibbonIconClick acts only when this tag is a String.
	    				viewToAdd.setTag(topic.getId());
	    								
	    				ribbonGridAdapter.addView(viewToAdd);
	    			}
	    		}
	    	}
    	} catch(SQLException ex) {
    		MeldenorLog.Log(ex);
    	}
    }
	
	protected void onRibbonIconClick(View v) {
		try {
			// Blocks repeated clicks until onResume or onActivityResult clears the flag.
			if(!handlingClickEvent) {
				if(v.getTag() instanceof String) {
					handlingClickEvent = true;
					showTopicActivity((String) (v.getTag()), Constants.nextQuestionsMode);
				}
				else {
					// If this ever happens it represents a programming error. We have a view in the list of ribbon icons and that view does not have a tag.
					// The view being clicked on does not have a model attached to it.
					MeldenorLog.Log("e", getLocalClassName(), "onRibbonIconClick", this, "ribbon icon had unexpected tag");
				}
	        }
		} catch(Exception e) {
			MeldenorLog.Log("e", getLocalClassName(), "onRibbonIconClick", this, e);
		}
	}

	protected View getRibbonView(Ribbon ribbon) {
		// Always returns null.
		return null;
	}
    
	// Keep only the ribbon icons page and show the summary of the completed topic
	protected void showTabMeldenor() {
		setupHotTopicsBanner();
	
		// Trims the flipper back to the ribbon grid before adding the summary page for the
		// completed topic.
		if(completedTopicId!=null) {
			View v = tabMeldenorViewFlipper.getChildAt(0);    // fetch layout of ribbon icons
			tabMeldenorViewFlipper.removeAllViews();
			if(v!=null) tabMeldenorViewFlipper.addView(v);
			
			// Show the topic summary
			showTopicSummary(Topic.getById(myapp().getHelper(), completedTopicId), tabMeldenorViewFlipper);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case Constants.topicActivity:
			case Constants.topicReviewActivity:
				handlingClickEvent = false;
				// A returned topic id is recorded on this activity's own intent, together with the
				// topicCompleted flag.
				String topic_id = data.getStringExtra("topic_id");
				if(topic_id!=null) {
					Intent thisIntent = getIntent();
					thisIntent.putExtra("topicCompleted", true);
					thisIntent.putExtra("topic_id", topic_id);
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
		else MeldenorLog.Log("w", getLocalClassName(), "onActivityResult", this, "resultCode != RESULT_OK, returned:" + resultCode);
	}
	
	@Override
    protected boolean backButtonHandled(KeyEvent event) {
    	
    	boolean handled = true;
    	
    	clearSelectedViews();
    	
    	// A second child means a summary page is showing; the flipper goes back to the grid and
    	// the summary page is removed, so back never leaves from here.
    	if("Meldenor".equals(currentTab) && tabMeldenorViewFlipper != null && tabMeldenorViewFlipper.getChildCount()>1) {
    		// If back pressed while we are on a summary page (it will actually be the second page that has children) then we need to go back 
    		// to the first page of this view flipper. An example is program summary.
    		View v = tabMeldenorViewFlipper.getCurrentView();
    		setFlipToRight(tabMeldenorViewFlipper);
    		tabMeldenorViewFlipper.showPrevious();
    		tabMeldenorViewFlipper.removeView(v);
    	}
    	else {
    		handled = super.backButtonHandled(event);
    	}
    	
    	return handled;
    }
	
}
