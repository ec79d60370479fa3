/*
 * Shows up to 12 recently used topics as a grid of ribbon icons. refresh uses the inflater, the
 * helper and both listeners directly, so their setters must be called first. Each refresh builds a
 * new ImageAdapter from Pathway.getRecentPathways and tags every icon view with its Topic.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.viewer.R;

import java.util.List;

public class MyTopicsLayout extends LinearLayout implements Refreshable.refreshable {

	LayoutInflater inflater;
	DatabaseHelper helper;
	AdapterView.OnItemClickListener onItemClickListener;
	OnClickListener topBannerListener;

	public MyTopicsLayout(Context context) {
		super(context);
	}

	public MyTopicsLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void refresh() {
		ImageAdapter adapter = new ImageAdapter(getContext());
		// Returns at most 12 pathways; a null list leaves the grid empty.
		List<Pathway> pathways = Pathway.getRecentPathways(helper, 12);
		if (pathways != null) {
			for (Pathway p : pathways) {
				Topic topic = p.getTopic();
				// Inflated with no parent, so the template root's layout attributes are not
				// applied here.
				LinearLayout viewToAdd = (LinearLayout) inflater.inflate(R.layout.template_lander_ribbon_icon, null);
				ImageView imageView = (ImageView) viewToAdd.findViewById(R.id.ribbonImage);
				Bitmap icon = topic.getIcon(getContext().getApplicationContext());
				// A topic with no icon bitmap shows the app logo as its background.
				if (icon == null)
					imageView.setBackgroundResource(R.drawable.meldenor_logo);
				else
					imageView.setImageBitmap(icon);
				((TextView) viewToAdd.findViewById(R.id.ribbonImageText)).setText(topic.getName());
				// The banner shows when the answered count is zero or less: 0 shows it, 3 hides
				// it.
				viewToAdd.findViewById(R.id.ribbonBannerLayout).setVisibility(topic.getNumberOfAnswered(helper) <= 0 ? VISIBLE : GONE);
				viewToAdd.setTag(topic);
				adapter.addView(viewToAdd);
			}
		}
		// The adapter and both listeners are replaced on every refresh.
		GridView gridView = (GridView) findViewById(R.id.myTopicsGridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(onItemClickListener);
		findViewById(R.id.myTopicsTopBanner).setOnClickListener(topBannerListener);
	}

	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}

	public void setHelper(DatabaseHelper helper) {
		this.helper = helper;
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	public void setTopBannerListener(OnClickListener topBannerListener) {
		this.topBannerListener = topBannerListener;
	}
}
