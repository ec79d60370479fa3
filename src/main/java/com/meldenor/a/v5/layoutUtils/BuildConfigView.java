package com.meldenor.a.v5.layoutUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ScrollView;

import com.meldenor.a.viewer.R;

/**
 * Layout View Builder for Config
 * 
 */
public class BuildConfigView extends ViewBuilder {
	
	public BuildConfigView(Context c, LayoutInflater inflater) {
		super(c, inflater);
	}

	/**
	 * The main logic of populating the Tab
	 * 
	 * @return the Android View
	 */
	public ScrollView getView() {
		ScrollView result = (ScrollView)inflater.inflate(R.layout.template_tab_config, null);
		
		if (result != null) {
			MeldenorTextView titleText = (MeldenorTextView)result.findViewById(R.id.titleBarText);
			if (titleText != null) {
				titleText.setText(context.getString(R.string.settings));
			}
		}
		
		return result;
	}
	
}
