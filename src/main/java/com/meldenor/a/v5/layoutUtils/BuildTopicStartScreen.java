/*
 * Builds the topic start screen: a WebView showing HTML read from an asset file named by a string
 * resource, plus a random tip below it. Null layouts, views and HTML are logged rather than
 * handled, and errors while loading the page are caught, with the HTML included in the log.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldenor.a.v5.utils.AssetsUtils;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;
import com.meldenor.a.viewer.R;

import java.util.Random;

public class BuildTopicStartScreen extends ViewBuilder {

	Context context;
	/**
	 * The tips are string resource ids; getTopTip picks one at random.
	 */
	int[] topTips = Constants.topTips;
	
	public BuildTopicStartScreen(Context context, LayoutInflater inflater) {
		super(context, inflater);
		this.context = context;
	}
	
	public View build(){ 
		RelativeLayout myLayoutParent = (RelativeLayout)inflater.inflate(R.layout.template_topic_start_layout_v2, null);
		if (myLayoutParent == null) MeldenorLog.Log("e", "BuildTopicStartScreen", "build", context, "myLayoutParent is null");
		WebView myWebView = (WebView) myLayoutParent.findViewById(R.id.topicStartPageLayoutWebView);
		if (myWebView == null) MeldenorLog.Log("e", "BuildTopicStartScreen", "build", context, "myWebView is null");
		String pageHtml = AssetsUtils.getStringFromAssets(context.getString(R.string.topicStartScreenResource), context);
		if (pageHtml == null) MeldenorLog.Log("e", "BuildTopicStartScreen", "build", context, "pageHtml is null");
		try{
			// A null base URL and no history URL mean the HTML is loaded as a standalone page in
			// UTF-8.
			myWebView.loadDataWithBaseURL(null, pageHtml, "text/html", "UTF-8", null);
		}
		catch (Exception e){
			MeldenorLog.Log("e", "BuildTopicStartScreen", "build", context, e);
			MeldenorLog.Log("e", "BuildTopicStartScreen", "build", context, "pagehtml:" + pageHtml);
		}
		TextView topTip = (TextView)myLayoutParent.findViewById(R.id.topicStartPageLayoutWebViewTip);
		if (topTip != null){
			topTip.setText(getTopTip());
		}
		return myLayoutParent;
	}

	private String getTopTip() {
		String tip = null;
		try {
			Random rand = new Random();
			// The index lies in 0 to length minus 1; an empty array makes nextInt throw, which is
			// caught, so the method returns null.
			int tipIndex = rand.nextInt(topTips.length);
			tip = context.getString(topTips[tipIndex]);
		} catch (Exception e) {
			MeldenorLog.Log("e", "BuildTopicStartScreen", "getTopTip", context,	e);
		}
		return tip;
	}

}
