/*
 * Shows a dialog-style screen with a purchase button for each locked card in the lander's shared
 * flash card list, and a cancel button. When every card is locked, it also adds a combined
 * purchase button whose price comes from the app's manifest metadata. Each button carries its SKU
 * as its view tag, and a click goes through buttonClicked to purchaseItem. Depending on the mode
 * extra, purchaseItem either opens TopicActivity with the SKU or returns the SKU to the caller as
 * a result extra.
 */
package com.meldenor.a.v5.single.activities;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.tormedor.a.b4ee0c1f50113080001000de2.R;
import com.meldenor.a.v5.activities.MeldenorV5Activity;
import com.meldenor.a.v5.single.pojo.FlashCard;
import com.meldenor.a.v5.single.utils.SingleConstants;
import com.meldenor.a.v5.utils.MeldenorLog;

public class FlashCardPurchaseDialog extends MeldenorV5Activity{
	
	String combinedSKU;
	String combinedButtonText;
	Intent returnIntent;
	
	LinearLayout myParentLayout;
	
	int mode;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// If the caller passes no mode, the SKU is returned to the caller.
		mode = getIntent().getIntExtra("flashCardDialogModekey", SingleConstants.flashCardDialogModeReturnValue);
		
		setContentView(R.layout.flash_card_purchase_dialog);
		
		myParentLayout = (LinearLayout)findViewById(R.id.flashCardPurchaseDialogParent);
		returnIntent = new Intent();
		// The canceled result is set up front, so leaving without pressing a button reports
		// RESULT_CANCELED; every button path replaces it with RESULT_OK.
		setResult(RESULT_CANCELED, returnIntent);
		
		// This stays true unless some card is unlocked, so an empty card list still shows the
		// combined button.
		boolean allLocked = true;
		
		for(FlashCard fc : SingleLanderActivity.flashCards)
		{
			if(fc.isLocked())
				myParentLayout.addView(getButton(fc.getPurchaseButtonText(), fc.getSKU()));
			else
				allLocked = false;
		}
		
		if(allLocked)
		{
			ApplicationInfo ai = null;
			try {
				ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			
			// getButton recognises this SKU by its suffix and colours its text red.
			combinedSKU = this.getPackageName()+"combinedflash";
			combinedButtonText = getString(R.string.buyTogetherFor)+" "+ai.metaData.getString("flashCardCombinedPrice");
			myParentLayout.addView(getButton(combinedButtonText, combinedSKU));
		}
		
		// The null SKU becomes the tag, which sends this button down the else branch of
		// buttonClicked.
		myParentLayout.addView(getButton("Cancel", null));
	}
	
	
	private Button getButton(String text, String SKU){
		Button b = (Button)inflater.inflate(R.layout.template_dialog_button, null);
		if(SKU != null)
		{
			if(SKU.endsWith("combinedflash")) //apply red to batch buy
				b.setTextColor(getResources().getColor(R.color.red));
		}
		
		b.setText(text);
		b.setTag(SKU);
		
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonClicked(v);
			}
		});
		
		return b;
	}
	
	
	private void buttonClicked(View v){
		// A button whose tag is not a String, such as cancel, finishes with RESULT_OK and no SKU
		// extra.
		if((v != null) && (v.getTag() instanceof String))
			purchaseItem((String)v.getTag());
		else
		{
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}
	
	
	private void purchaseItem(String SKU){
		
		if(mode == SingleConstants.flashCardDialogModeCallTopicActivity) //purchase directly from app
		{
			Intent i = new Intent(this, TopicActivity.class);
			i.putExtra("topicActivitySKUToPurchase", SKU);
			startActivity(i);
			finish();
		}
		else if(mode == SingleConstants.flashCardDialogModeReturnValue) //return SKU so that lander can do the purchasing
		{
			setResult(RESULT_OK, returnIntent);
			returnIntent.putExtra("topicActivitySKUToPurchase",SKU);
			finish();
		}
		else
		{
			// An unknown mode is logged and finishes with RESULT_OK and no SKU.
			MeldenorLog.Log("e", "FlashCardPurchaseDialog", "purchaseItem", this, "unexpected mode value:"+mode);
			setResult(RESULT_OK, returnIntent);
			finish();
		}
	}
	
}
