/*
 * Builds the review screen that lists topics with incorrect answers. build inflates a template,
 * titles it, then asks Topic for the incorrect topics and adds one clickable row per topic, each
 * made by getRow. Rows share the inherited listener, inflater, helper and context, and each build
 * call replaces the topics field.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.viewer.R;

/**
 * Layout View Builder for Incorrect Question Review
 * 
 */
public class BuildIncorrectQuestionView extends ReviewViewBuilder {
	
	public BuildIncorrectQuestionView(Context c, LayoutInflater inflater, DatabaseHelper helper) {
		super(c, inflater, helper);
	}
	
	@Override
	public LinearLayout build(int what) {
		// what is a string resource id; its text is the screen title and the first part of each
		// row tag.
		String type = context.getString(what);
		
		LinearLayout result = (LinearLayout)inflater.inflate(R.layout.template_review_view, null);
		ScrollView scrollView = (ScrollView)result.findViewById(R.id.reviewScrollView);
		TableLayout tableLayout = (TableLayout)scrollView.findViewById(R.id.reviewTableLayout);
		
		MeldenorTextView titleText = (MeldenorTextView)result.findViewById(R.id.titleBarText);
		if (titleText != null) {
			titleText.setText(type);
		}
		
		topics = Topic.getIncorrectTopics(helper);
		for (Topic topic : topics) {
			TableRow tableRow = getRow(topic);
			if (tableRow != null) {
				tableRow.setOnClickListener(listener);
				// One listener serves every row, so the tag tells rows apart: type "Incorrect" and
				// topic id 7 give "/Incorrect/7".
				tableRow.setTag("/" + type + "/" + topic.getId());
				tableLayout.addView(tableRow);
			}
		}
		
		return result;
	}
	
	/**
	 * Instantiate a Table Row Object
	 * 
	 * @param topic the Topic Object
	 * @return the Android TableRow Object
	 */
	private TableRow getRow(Topic topic) {
		TableRow tableRow = (TableRow)inflater.inflate(R.layout.template_review_row, null);
		String rowDesc = topic.getName();
		
		ImageView rowImage = (ImageView)tableRow.findViewById(R.id.reviewTableRowImage);
		// Each lookup is null-checked, so a row template lacking one of these ids still yields a
		// row with the other views filled in.
		if (rowImage != null) {
			rowImage.setImageBitmap(topic.getIcon(context));
		}
		
		MeldenorTextView rowText = (MeldenorTextView)tableRow.findViewById(R.id.reviewTableRowText);
		if (rowText != null) {
			rowText.setText(rowDesc);
		}
		
		MeldenorTextView rowText2 = (MeldenorTextView)tableRow.findViewById(R.id.reviewTableRowText2);
		if (rowText2 != null) {
			// A count of 3 gives "3 " followed by the incorrectLC string.
			rowText2.setText(topic.getNumberOfIncorrect(helper) + " " + context.getString(R.string.incorrectLC));
		}
		
		MeldenorTextView rowWhenText = (MeldenorTextView)tableRow.findViewById(R.id.reviewTableRowWhenText);
		if (rowWhenText != null) {
			rowWhenText.setText(topic.getStrLastUpdated(helper));
		}
		
		return tableRow;
	}
	
}
