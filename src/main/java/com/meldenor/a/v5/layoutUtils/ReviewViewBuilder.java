/*
 * Base for builders that return a LinearLayout for a given what code. It adds a database helper, a
 * click listener and a topic list to ViewBuilder; subclasses implement build and read these
 * protected fields.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.meldenor.a.v5.database.DatabaseHelper;
import com.meldenor.a.v5.pojo.Topic;

import java.util.ArrayList;

public abstract class ReviewViewBuilder extends ViewBuilder {

	protected DatabaseHelper helper;
	protected View.OnClickListener listener;
	protected ArrayList<Topic> topics;

	public ReviewViewBuilder(Context c, LayoutInflater inflater, DatabaseHelper helper) {
		super(c, inflater);
		this.helper = helper;
	}

	public abstract LinearLayout build(int what);

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
