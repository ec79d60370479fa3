/*
 * Shows a dialog-style activity built from intent extras: a layout resource, an optional title and
 * message, and an array of string resource ids that each become a button. Creation sets a
 * cancelled result first. Pressing a button returns RESULT_OK with that button's id under the
 * returned-option key.
 */
package com.meldenor.a.v5.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.viewer.R;

public class MeldenorDialog extends MeldenorV5Activity{

	private String title = "";
	private String message = "";
	private int[] options = new int[0];
	
	LinearLayout myParentLayout;
	TextView uiTitle;
	TextView uiMessage;
	Intent returnIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean ok = false;
		returnIntent = new Intent();
		// Because the cancelled result is set before anything else, an early finish or a back
		// press reports cancellation to the caller.
		this.setResult(RESULT_CANCELED, returnIntent);
		Intent myIntent = getIntent();
		if (myIntent != null) {
			int contentView = myIntent.getIntExtra("contentView", -1);
			title = myIntent.getStringExtra(Constants.title);
			message = myIntent.getStringExtra("message");
			options = myIntent.getIntArrayExtra(Constants.options);
			setContentView(contentView);
			myParentLayout = (LinearLayout) findViewById(R.id.meldenorDialogParent);
			uiTitle = (TextView)findViewById(R.id.meldenorDialogTitle);
			uiMessage = (TextView)findViewById(R.id.meldenorDialogMessage);
			if (myParentLayout != null) {
				if (uiTitle != null) {
					if (title != null) {
						uiTitle.setText(title);
					} else {
						uiTitle.setVisibility(View.GONE);
					}
				}
				if (uiMessage != null) {
					if (message != null) {
						uiMessage.setText(message);
					} else {
						uiMessage.setVisibility(View.GONE);
					}
				}
				// Each option is a string resource id and serves as both the button label and its
				// tag.
				for (int pos = 0; pos < options.length; pos++) {
					myParentLayout.addView(getButton(options[pos]));
				}
				ok = true;
			}
		}
		// The activity closes here when the intent or the parent layout is missing, so the caller
		// receives the cancelled result.
		if (!ok) {
			finish();
		}
	}
	
	protected Button getButton(int option) {
		Button b = (Button)inflater.inflate(R.layout.template_dialog_button, null);
		b.setText(getString(option));
		b.setTag(new Integer(option));
		b.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				buttonClicked(v);
			}
		});
		return b;
	}
	
	protected void buttonClicked(View v) {
		// Only views that carry an Integer tag, as set in getButton, produce a result.
		if (v != null && v.getTag() instanceof Integer) {
			setResult(RESULT_OK, returnIntent);
			returnIntent.putExtra(Constants.returnedOption,(Integer)(v.getTag()));
			finish();
		}
	}	

}
