/*
 * Shows recently used topics in a scrollable table. refresh fetches recent pathways from
 * Pathway.getRecentPathways with 12 and turns each pathway's topic into an inflated row with icon,
 * name, progress line and last-update time. helper and inflater must be set through their setters
 * before refresh, since it uses both. Every row gets the current click listener, with the topic id
 * stored as the row tag.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Pathway;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.utils.TimeUtils;
import com.meldenor.a.viewer.R;

import java.util.List;

public class MyTopicsDetailLayout extends ScrollView {

	TableLayout myTableLayout;
	View.OnClickListener myOnClickListener;
	DatabaseHelper helper;
	LayoutInflater inflater;

	public MyTopicsDetailLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyTopicsDetailLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyTopicsDetailLayout(Context context) {
		super(context);
	}

	public void refresh() {

		// The table is looked up once and cached, and each refresh clears its rows first so
		// entries do not pile up.
		if(myTableLayout==null) {
			myTableLayout = (TableLayout)findViewById(R.id.myTopicsDetailLayoutTable);
		}
		myTableLayout.removeAllViews();
		List<Pathway> pathways = Pathway.getRecentPathways(helper, 12);
		// A null result leaves the table empty instead of failing.
		if(pathways !=null) {
			for(Pathway p: pathways) {
				Topic t = p.getTopic();
				TableRow viewToAdd = (TableRow)inflater.inflate(R.layout.template_tab_my_topics_detail_row, null); 

				ImageView imageView = (ImageView)viewToAdd.findViewById(R.id.templateMyTopicRowIcon);
				Bitmap icon = t.getIcon(getContext().getApplicationContext());
				// A topic without an icon falls back to the logo, applied as a background resource
				// rather than as the image.
				if(icon==null)
					imageView.setBackgroundResource(R.drawable.meldenor_logo);
				else
					imageView.setImageBitmap(icon);

				TextView topicDesc = (TextView) viewToAdd.findViewById(R.id.templateMyTopicRowText);
				topicDesc.setText(t.getName());

				TextView topicSubText = (TextView) viewToAdd.findViewById(R.id.templateMyTopicRowSubText);
				// For example, 4 answered of 10 with rate 75 reads 4/10 completed, 75% correct
				// rate, and the rate appears exactly as returned.
				topicSubText.setText(t.getNumberOfAnswered(helper)+"/"+t.getNumberOfQuestions()+" completed, "+t.getCorrectRate(helper)+"% correct rate");

				TextView topicWhen = (TextView) viewToAdd.findViewById(R.id.templateMyTopicRowWhenText);
				// A null update time shows an empty string instead of a date.
				if(t.getUpdated_ts()!=null)
					topicWhen.setText(TimeUtils.GetPrettyDate(t.getUpdated_ts()));
				else
					topicWhen.setText("");

				// The tag lets one shared listener identify the tapped topic. The listener is read
				// here, so one set after refresh reaches only rows built by a later refresh.
				viewToAdd.setTag(t.getId());
				viewToAdd.setOnClickListener(getMyOnClickListener());

				myTableLayout.addView(viewToAdd);
			}
		}

	}

	public DatabaseHelper getHelper() {
		return helper;
	}
	public void setHelper(DatabaseHelper helper) {
		this.helper = helper;
	}
	public LayoutInflater getInflater() {
		return inflater;
	}
	public void setInflater(LayoutInflater inflater) {
		this.inflater = inflater;
	}
	public OnClickListener getMyOnClickListener() {
		return myOnClickListener;
	}
	public void setMyOnClickListener(OnClickListener myOnClickListener) {
		this.myOnClickListener = myOnClickListener;
	}



}
