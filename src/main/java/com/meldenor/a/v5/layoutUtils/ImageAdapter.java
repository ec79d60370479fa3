/*
 * Serves a list of ready-made views to an adapter-backed widget. getView hands back the stored
 * view at that position and ignores convertView, so no view is recycled. getCount and getItem
 * tolerate a null list, returning 0 and null.
 */
package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<View> myViews;

	/**
	 * Stores the caller's list reference, so later edits to that list show through the adapter.
	 */
	public ImageAdapter(Context c, ArrayList<View> v) {
		myViews = v;
		context = c;
	}
	public ImageAdapter(Context c) {
		myViews = new ArrayList<View>();
		context = c;
	}

	@Override
	public int getCount() {
		return myViews!= null? myViews.size():0;
	}

	@Override
	public Object getItem(int pos) {
		return this.myViews!= null && pos>=0 && pos<myViews.size()? myViews.get(pos):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An out-of-range position yields null, because getItem checks the bounds.
		return (View) getItem(position);
	}

	public ArrayList<View> getMyViews() {
		return myViews;
	}
	public void setMyViews(ArrayList<View> myViews) {
		this.myViews = myViews;
		this.notifyDataSetChanged();
	}
	/**
	 * clearData and addView assume a non-null list.
	 */
	public void clearData() {
		myViews.clear();
		this.notifyDataSetChanged();
	}
	/**
	 * Unlike setMyViews and clearData, this does not notify, so callers call notifyDataSetChanged
	 * after adding.
	 */
	public void addView(View v) {
		myViews.add(v);
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

}
