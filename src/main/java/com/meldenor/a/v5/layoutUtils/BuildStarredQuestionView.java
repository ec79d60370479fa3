/*
 * Builds a scrollable review list of topics that have starred questions, one row per topic showing
 * its icon, name, starred count and last-updated text. The topic list, click listener and helper
 * are inherited fields from ReviewViewBuilder.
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

public class BuildStarredQuestionView extends ReviewViewBuilder {
	
	public BuildStarredQuestionView(Context context, LayoutInflater inflater, DatabaseHelper helper) {
		super(context, inflater, helper);
	}
	
	@Override
	public LinearLayout build(int what){
		String type = context.getString(what);
		LinearLayout result = (LinearLayout)inflater.inflate(R.layout.template_review_view, null);
		ScrollView scroll = (ScrollView) result.findViewById(R.id.reviewScrollView);
		TableLayout table = (TableLayout) scroll.findViewById(R.id.reviewTableLayout);
		MeldenorTextView titleBarText = (MeldenorTextView)result.findViewById(R.id.titleBarText);
		if (titleBarText != null) {
			titleBarText.setText(type);
		}
		// Stored in the inherited topics field.
		topics = Topic.getStarredTopics(helper);
		
		TableRow row;
		for (Topic topic : topics){
			row = getRow(topic);
			if (row != null) {
				row.setOnClickListener(listener);
				// The tag has the form "/" + type + "/" + topic id, so the shared listener can
				// recover both the list type and the topic.
				row.setTag("/" + type + "/" + topic.getId());
				table.addView(row);
			}
		}
		return result;
	}
	
	/**
	 * Each child view is filled only if the template contains it, so a layout missing one of the
	 * text fields still produces a row.
	 */
	private TableRow getRow(Topic topic){
		TableRow result = (TableRow)inflater.inflate(R.layout.template_review_row, null);
		String rowDesc = topic.getName();
		ImageView image = (ImageView) result.findViewById(R.id.reviewTableRowImage);
		if (image != null) {
			image.setImageBitmap(topic.getIcon(context));
		}
		MeldenorTextView text = (MeldenorTextView) result.findViewById(R.id.reviewTableRowText);
		if (text != null) text.setText(rowDesc);
		MeldenorTextView text2 = (MeldenorTextView) result.findViewById(R.id.reviewTableRowText2);
		// The starred count is followed by the lower-case starred label, e.g. "3 " plus that
		// label.
		if (text2 != null) text2.setText(topic.getNumberOfStarred(helper) + " " + context.getString(R.string.starredLC));
		MeldenorTextView whenText = (MeldenorTextView) result.findViewById(R.id.reviewTableRowWhenText);
		if (whenText != null) whenText.setText(topic.getStrLastUpdated(helper));
		return result;		
	}
	
}
