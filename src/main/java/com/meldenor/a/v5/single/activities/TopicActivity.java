/*
 * Adds in-app billing to the shared topic quiz screen, so that locked bundle topics and flash
 * cards can be unlocked by purchase. startProcessing first builds the billing handler, observer,
 * service and purchase database. It then either starts a purchase right away for an SKU passed in
 * the intent, or falls through to the normal topic flow. Purchase results come back through the
 * observer, which records owned products, unlocks the matching bundle topic or flash cards, and
 * shows outcome dialogs. Flash-card topics reuse the question screen with the choices hidden and a
 * reveal-the-explanation step, and regular topics may prompt the user to buy locked flash cards.
 */
package com.meldenor.a.v5.single.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.tormedor.a.b4ee0c1f50113080001000de2.R;
import com.meldenor.a.v5.MyApp;
import com.meldenor.a.v5.activities.MeldenorV5Activity;
import com.meldenor.a.v5.layoutUtils.ExplanationLayoutV2;
import com.meldenor.a.v5.layoutUtils.QuestionBottomBar;
import com.meldenor.a.v5.layoutUtils.QuestionParentLayout;
import com.meldenor.a.v5.pojo.BundleTopic;
import com.meldenor.a.v5.pojo.Config;
import com.meldenor.a.v5.pojo.Topic;
import com.meldenor.a.v5.single.billing.BillingService;
import com.meldenor.a.v5.single.billing.Consts;
import com.meldenor.a.v5.single.billing.PurchaseDatabase;
import com.meldenor.a.v5.single.billing.PurchaseObserver;
import com.meldenor.a.v5.single.billing.ResponseHandler;
import com.meldenor.a.v5.single.billing.Security;
import com.meldenor.a.v5.single.pojo.FlashCard;
import com.meldenor.a.v5.single.utils.PromoUtils;
import com.meldenor.a.v5.single.utils.SingleConstants;
import com.meldenor.a.v5.utils.Constants;
import com.meldenor.a.v5.utils.MeldenorLog;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class TopicActivity extends com.meldenor.a.v5.activities.TopicActivity {
	/**
	 * Receives billing callbacks for this activity. It is registered with ResponseHandler in
	 * startProcessing and onStart, and unregistered in onStop.
	 */
	private MeldenorPurchaseObserver mMeldenorPurchaseObserver;
	private PurchaseDatabase mPurchaseDatabase;
	private Handler billingHandler;
	private BillingService mBillingService;
	/**
	 * Preference key recording that a transaction restore has succeeded once. It is written in
	 * onRestoreTransactionsResponse and read in restoreDatabase.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	private ProgressDialog myProgressDialog;
	/**
	 * Background drawable for the promo banner, fetched once in startProcessing and applied in
	 * questionParentFinalPreparation.
	 */
	private int myMeldenorPromoResource;

	/**
	 * When true, unlockFlashCards closes the activity after unlocking. It is set true when the
	 * intent asked for a purchase directly, and false when the purchase came from the flash card
	 * dialog opened inside a topic.
	 */
	boolean finishAfterPurchase = false;

	/**
	 * Starts true and becomes false if billing setup throws, if checkBillingSupported returns
	 * false, or if the observer reports no support.
	 */
	private boolean billingSupported = true;
	/**
	 * Product id that unlocks every flash card: the package name with "combinedflash" appended and
	 * no separator, so package "com.x" gives "com.xcombinedflash".
	 */
	String combinedSKU;

	/**
	 * Product ids known to be owned. The database load adds to it only through billingHandler, and
	 * PURCHASED callbacks add to it as well.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();

	/*
	 * initializeOwnedItems runs in a separate thread because it requires accessing the database
	 */
	private void initializeOwnedItems() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	}

	/**
	 * Collects the product id from the "_id" column of every purchased-item row. A null cursor
	 * leaves mOwnedItems unchanged.
	 */
	private void doInitializeOwnedItems() {
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		if (cursor == null) {
			return;
		}

		final Set<String> ownedItems = new HashSet<String>();
		try {
			int productIdCol = cursor.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
				String productId = cursor.getString(productIdCol);
				ownedItems.add(productId);
			}
		} finally {
			// Closing in finally releases the cursor even if the column lookup throws.
			cursor.close();
		}

		// We will add the set of owned items in a new Runnable that runs on
		// the UI thread so that we don't need to synchronize access to
		// mOwnedItems.
		billingHandler.post(new Runnable() {
			@Override
			public void run() {
				mOwnedItems.addAll(ownedItems);
			}
		});
	}

	/**
	 * Replays past transactions only until one restore has succeeded. It is called from
	 * onBillingSupported(true), and the flag lives in this activity's private preferences.
	 */
	private void restoreDatabase() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
		if (!initialized) {
			mBillingService.restoreTransactions();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void startProcessing() {
		try
		{
			// Runnables posted to this Handler run on the thread that called startProcessing.
			billingHandler = new Handler();
			mMeldenorPurchaseObserver = new MeldenorPurchaseObserver(billingHandler);
			mBillingService = new BillingService();
			mBillingService.setContext(this);
			mPurchaseDatabase = new PurchaseDatabase(this);
			ResponseHandler.register(mMeldenorPurchaseObserver);
			// Any exception during setup is caught below, so the topic flow continues with
			// billingSupported false.
			if (!mBillingService.checkBillingSupported()) {
				billingSupported = false;
			}
		}
		catch(Exception e)
		{
			MeldenorLog.Log("e", "TopicActivity", "startProcessing", this, e);
			billingSupported = false;
		}

		combinedSKU = getPackageName() + "combinedflash";

		myMeldenorPromoResource = PromoUtils.getPromoResource();

		// an SKU passed in the intent starts a purchase right away
		String SKU = getIntent().getStringExtra("topicActivitySKUToPurchase");
		// With an SKU extra, the activity acts only as a purchase front end. super.startProcessing
		// is skipped, and finishAfterPurchase makes the activity close once the flash cards are
		// unlocked.
		if (SKU != null) {
			finishAfterPurchase = true;
			purchaseItem(SKU);
		}
		else
			// normal function
			super.startProcessing();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Pairs with the unregister in onStop, so callbacks reach the observer only while the
		// activity is started.
		ResponseHandler.register(mMeldenorPurchaseObserver);
		// Owned items are reloaded on every start, on a background thread.
		initializeOwnedItems();
	}

	@Override
	public void onStop() {
		super.onStop();
		ResponseHandler.unregister(mMeldenorPurchaseObserver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the purchase database and the billing service binding when the activity is
		// destroyed.
		mPurchaseDatabase.close();
		mBillingService.unbind();
	}

	protected boolean getShowStartPage() {
		// Flash cards open straight onto the card, with no start page.
		if (topic instanceof FlashCard)
			return false;
		return super.getShowStartPage();
	}

	/**
	 * Returns true only when t has the same id as the current bundle topic, that topic is locked,
	 * and the user has answered at least its free questions. With 5 free questions, 5 answered
	 * gives true and 4 answered gives false.
	 */
	protected boolean requiresPayment(Topic t) {
		boolean result = false;
		BundleTopic bt = SingleLanderActivity.currentBundleTopic;
		if (bt != null && bt.getTopic().getId().equals(t.getId()) && bt.isLocked()) {
			// if the user has already answered at least the free Qs, then a payment must
			// be made
			int freeQ = bt.getNumberOfFreeQuestions();
			int questionsAnswered = t.getNumberOfAnswered(myapp().getHelper());

			if (questionsAnswered >= freeQ)
				result = true;
		}
		return result;
	}

	protected void setTopicFromIntent(Intent i) {
		// A missing mode extra yields -2, which falls through to the parent handling.
		mode = i.getIntExtra("mode", -2);
		if (mode == Constants.flashCardMode) {
			// flash card mode shows the current flash card as a topic
			topic = SingleLanderActivity.currentFlashCard;
			topicId = topic.getId();
			pathway = null;
			// The mode is rewritten to nextQuestionsMode so that the parent class runs the flash
			// card like an ordinary topic.
			mode = Constants.nextQuestionsMode;
		} else
			super.setTopicFromIntent(i);
	}

	/**
	 * Batch size is 10, except for a locked current bundle topic, where it is capped at the free
	 * questions left. With 15 free and 8 answered, 8+10=18>15, so the result is 7. With 20
	 * answered the result would be -5, which is clamped to 0. Unlike requiresPayment, the id of t
	 * is not compared here.
	 */
	protected int getNumberOfQuestions(Topic t) {
		int result = 10;
		if (SingleLanderActivity.currentBundleTopic != null
				&& SingleLanderActivity.currentBundleTopic.isLocked()) {
			int freeQ = SingleLanderActivity.currentBundleTopic.getNumberOfFreeQuestions();
			int questionsAnswered = t.getNumberOfAnswered(myapp().getHelper());

			if (questionsAnswered + 10 > freeQ) {
				result = freeQ - questionsAnswered;
				if (result < 0)
					result = 0;
			}
		}
		return result;
	}

	/**
	 * Asks whether to unlock the content. Yes goes on to paymentSelected, and No completes the
	 * topic through topicCompleted. Both buttons clear the shared okDialogIsShowing flag.
	 */
	protected void processPayment(final Topic t) {
		// ProgressDialog can show ahead of AlertDialog.
		if (myProgressDialog != null && myProgressDialog.isShowing())
			myProgressDialog.cancel();

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MeldenorV5Activity.okDialogIsShowing = false;
				dialog.dismiss();
				paymentSelected(t);
			}
		};

		DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MeldenorV5Activity.okDialogIsShowing = false;
				dialog.dismiss();
				topicCompleted();
			}
		};

		show2WayDialog(
				getString(R.string.unlockThisContentQM),
				getString(R.string.yes),
				getString(R.string.no),
				positiveListener,
				negativeListener
		);
	}

	/**
	 * Takes the SKU from the current bundle topic. A true return from requestPurchase only means
	 * the request was dispatched; the outcome arrives later in the observer's
	 * onRequestPurchaseResponse.
	 */
	protected void paymentSelected(Topic t) {
		Log.i("TopicActivity", "---------> PaymentSelected");

		boolean ok = true;
		String sku = null;
		if (SingleLanderActivity.currentBundleTopic != null) {
			sku = SingleLanderActivity.currentBundleTopic.getAndroidProductId();
		} else {
			ok = false;
		}

		if (ok) {
			Log.i("TopicActivity", "---------> Requesting purchase");

			// dispatch purchase
			ok = mBillingService.requestPurchase(sku, null);

			Log.i("TopicActivity", "---------> mBillingService returned:" + ok);
		}

		// Reached when there is no current bundle topic or the request could not be sent. The
		// dialog's button finishes the activity.
		if (!ok) {
			// ProgressDialog can show ahead of AlertDialog.
			if (myProgressDialog != null && myProgressDialog.isShowing())
				myProgressDialog.cancel();

			showOKDialog(getString(R.string.billingProblemContactMeldenor), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
			});
		}
	}

	/**
	 * Ads are never shown here: the ad layout is hidden whatever requestFresh is.
	 */
	protected void configureAdLayout(boolean requestFresh) {
		if (adLayout != null)
			adLayout.setVisibility(View.GONE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("TopicActivity", "---------> onActivityResult requestCode:" + requestCode + " resultCode" + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// Only an OK result from the flash card purchase dialog is handled. The purchase starts
		// with finishAfterPurchase false, so the user stays in the topic. A null or empty SKU does
		// nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case Constants.flashCardPurchaseDialog:
					String SKU = data.getStringExtra("topicActivitySKUToPurchase");
					if (SKU != null && SKU.length() > 0) {
						finishAfterPurchase = false;
						purchaseItem(SKU);
					}
					break;
			}
		}

		// nothing to do in the case of cancel.
	}

	protected QuestionParentLayout getQuestionParent() {
		// Inflated without a parent, using this variant's layout.
		return (QuestionParentLayout) inflater.inflate(R.layout.template_single_question_parent, null);
	}

	protected ExplanationLayoutV2 getExplanationLayout() {
		return (ExplanationLayoutV2) inflater.inflate(
				R.layout.template_explanation_layout_v2_single,
				null
		);
	}

	protected void questionParentFinalPreparation() {
		// remove unused promo if needed
		LinearLayout promoParent = (LinearLayout) questionParent.findViewById(R.id.meldenorPromoLayoutParent);
		if (promoParent != null) {
			// insert promo resource
			LinearLayout promoLayout = (LinearLayout) questionParent.findViewById(R.id.meldenorPromoLayout);

			if (Config.bundle != null && Config.bundle.getDisplayMeldenorLinkBanner() && promoLayout != null)
				promoLayout.setBackgroundResource(myMeldenorPromoResource);
			else
				promoParent.setVisibility(View.GONE);
		}

		// Flash cards have no answer choices. The next button reveals the explanation, and the
		// bottom bar is hidden.
		if (topic instanceof FlashCard) {
			questionParent.getMyChoicesLayout().setVisibility(View.GONE);

			nextActionButton.setText(getString(R.string.showExplanation));
			nextActionButton.setVisibility(View.VISIBLE);
			nextActionButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onShowExplanationButton(v);
				}
			});

			QuestionBottomBar qbb = (QuestionBottomBar) topicActivityLayoutParent.findViewById(R.id.questionBottomBar);
			if (qbb != null)
				qbb.setVisibility(View.GONE);

			// Flip animation for this step; explanationParentFinalPreparation switches flash cards
			// to the grow-from-middle animation.
			setFlipToLeft(myViewFlipper);
		}

		// Runs for every prepared question; the method itself skips flash-card topics.
		checkFlashCardPrompt();

	}

	/**
	 * For non-flash-card topics with at least one locked flash card, offers to buy flash cards at
	 * two points: exactly position 3, and any position from 9 on. Each prompt is shown at most
	 * once, tracked by its own preference flag.
	 */
	private void checkFlashCardPrompt() {
		if (!(topic instanceof FlashCard) && SingleLanderActivity.flashCards != null) {

			boolean canBuy = false;
			for (FlashCard fc : SingleLanderActivity.flashCards) {
				if (fc.isLocked()) {
					canBuy = true;
					break;
				}
			}

			if (canBuy) {
				if (pos_questions == 3) {
					boolean shown3 = MyApp.sharedPreferenceManager.getSharedPreferencesBoolean(
							"flashCardsSharedPreferenceKey",
							"flashCardsQuestion3PromptShown"
					);
					if (!shown3) {
						// The flag is written before the dialog is shown, so the prompt does not
						// come back even if the dialog is dismissed without a choice.
						MyApp.sharedPreferenceManager.putSharedPreferencesBoolean(
								"flashCardsSharedPreferenceKey",
								"flashCardsQuestion3PromptShown",
								true
						);
						super.show2WayDialog(
								getString(R.string.flashCard3QuestionPrompt),
								getString(R.string.buyNow),
								getString(R.string.noThanks),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										buyFlashCards();
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}
						);
					}
				} else if (pos_questions >= 9) {
					boolean shown10 = MyApp.sharedPreferenceManager.getSharedPreferencesBoolean(
							"flashCardsSharedPreferenceKey",
							"flashCardsQuestion10PromptShown"
					);

					if (!shown10) {
						MyApp.sharedPreferenceManager.putSharedPreferencesBoolean(
								"flashCardsSharedPreferenceKey",
								"flashCardsQuestion10PromptShown",
								true
						);

						super.show2WayDialog(
								getString(R.string.flashCard10QuestionPrompt),
								getString(R.string.buyNow),
								getString(R.string.noThanks),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										buyFlashCards();
									}
								},
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}
						);
					}
				}
			}
		}
	}

	/**
	 * Opens the purchase dialog in return-value mode. The chosen SKU comes back to
	 * onActivityResult under the flashCardPurchaseDialog request code.
	 */
	private void buyFlashCards() {
		Intent i = new Intent(this, FlashCardPurchaseDialog.class);
		i.putExtra("flashCardDialogModekey", SingleConstants.flashCardDialogModeReturnValue);
		startActivityForResult(i, Constants.flashCardPurchaseDialog);
	}

	protected void explanationParentFinalPreparation() {
		if (topic instanceof FlashCard) {
			explanationParent.setShowPopularAnswers(false);

			QuestionBottomBar qbb = (QuestionBottomBar) topicActivityLayoutParent.findViewById(R.id.questionBottomBar);
			if (qbb != null)
				qbb.setVisibility(View.GONE);

			// On the last card the button closes the topic. With 5 cards, position 3 is less than
			// 4 and gets "next card", while position 4 gets "close".
			if (pos_questions < questions.size() - 1) {
				nextActionButton.setText(getString(R.string.nextCard));
				nextActionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onExplanationNextButton(v);
					}
				});
			} else {
				nextActionButton.setText(getString(R.string.close));
				nextActionButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						topicCompleted();
					}
				});
			}

			setGrowFromMiddle(myViewFlipper);
		}
	}

	public void onShowExplanationButton(View v) {
		showExplanation();
	}

	@SuppressWarnings("unused")
	public void onMeldenorPromoClick(View v) {
		// The store page shown comes from SingleLanderActivity.meldenorMarketSearchTerm; the topic
		// id is passed along but not used to build it.
		askReMeldenorApp(topic.getId());
	}

	private void askReMeldenorApp(final String topicId) {
		super.show2WayDialog(
				getString(R.string.getTheMeldenorAppQM),
				getString(R.string.yes),
				getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MeldenorV5Activity.okDialogIsShowing = false;
						dialog.dismiss();
						getTheMeldenorApp(topicId);
					}
				},
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MeldenorV5Activity.okDialogIsShowing = false;
						dialog.dismiss();
					}
				}
		);
	}

	private void getTheMeldenorApp(String topicId) {
		searchMarket(SingleLanderActivity.meldenorMarketSearchTerm);
	}

	protected void searchMarket(String phrase) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The phrase is placed as the id in a market details URI and opened with ACTION_VIEW.
		intent.setData(Uri.parse("market://details?id=" + phrase));
		startActivity(intent);
	}

	protected String getAppVersion() {
		return "";
	}

	/**
	 * Starts a purchase for the given SKU. On dispatch failure it shows the billing problem
	 * dialog, whose button ends the activity.
	 */
	protected void purchaseItem(String SKU) {

		MeldenorLog.Log("i", getLocalClassName(), "purchaseItem", this, "Requesting purchase of SKU:" + SKU);

		// dispatch purchase
		boolean ok = mBillingService.requestPurchase(SKU, null);

		MeldenorLog.Log("i", getLocalClassName(), "purchaseItem", this, "Billing service returned:" + ok);

		if (!ok) {
			// ProgressDialog can show ahead of AlertDialog.
			if (myProgressDialog != null && myProgressDialog.isShowing())
				myProgressDialog.cancel();

			showOKDialog(
					getString(R.string.billingProblemContactMeldenor),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							end();
						}
					}
			);
		}
	}

	private void unlockFlashCards(String productId) {
		// A null productId unlocks nothing, but the activity can still close. The combined SKU
		// matches every card, and any other id matches cards with the same SKU. Only the in-memory
		// lock flags change here.
		if (productId != null) {
			for (FlashCard fc : SingleLanderActivity.flashCards) {
				// the combined SKU unlocks every card
				if (productId.equals(combinedSKU) || productId.equals(fc.getSKU()))
					fc.setLocked(false);
			}
		}

		if (finishAfterPurchase)
			end();
	}

	/**
	 * A null purchase targets the current bundle topic and restarts it. Otherwise the bundle topic
	 * whose product id matches is unlocked, and it is restarted only if it is the current one.
	 */
	private void unlockBundleTopic(Security.MeldenorVerifiedPurchase purchase) {
		BundleTopic toUnlock = null;
		boolean start = false;

		if (purchase == null) {
			// no purchase details, so unlock the current bundle topic
			toUnlock = SingleLanderActivity.currentBundleTopic;
			start = true;
		} else {
			if (SingleLanderActivity.bundleTopicsArray != null) {
				for (BundleTopic item : SingleLanderActivity.bundleTopicsArray) {
					if (purchase.productId != null && item.getAndroidProductId() != null
							&& purchase.productId.equals(item.getAndroidProductId())) {
						toUnlock = item;

						if (toUnlock == SingleLanderActivity.currentBundleTopic)
							start = true;

						break;
					}
				}
			}
		}

		// A topic that is already unlocked, or no match at all, changes nothing. If save throws,
		// startTopic is skipped because the exception leaves the try first.
		if (toUnlock != null && toUnlock.isLocked()) {
			toUnlock.setLocked(false);
			try {
				toUnlock.save();

				// start interrupted activity
				if (start)
					startTopic();
			} catch (SQLException e) {
				MeldenorLog.Log("e", "TopicActivity", "unlockBundleTopic", this, e);
			}
		}
	}

	/*****************************************************
	 * 
	 * 
	 * Billing Service methods
	 * 
	 * 
	 ********************************************************/

	private static class CatalogEntry {
		public String sku;
		public String name;
		public Managed managed;

		public CatalogEntry(String sku, String name, Managed managed) {
			this.sku = sku;
			this.name = name;
			this.managed = managed;
		}
	}

	/**
	 * Each product in the catalog is either MANAGED or UNMANAGED.
	 */
	private enum Managed {
		MANAGED,
		UNMANAGED
	}

	/**
	 * A {@link PurchaseObserver} is used to get billing callbacks so that we can update the UI.
	 */
	private class MeldenorPurchaseObserver extends PurchaseObserver {
		/**
		 * Hands the outer activity and the billing handler to PurchaseObserver.
		 */
		public MeldenorPurchaseObserver(Handler handler) {
			super(TopicActivity.this, handler);
		}

		/**
		 * On support, restores past transactions (until a restore has succeeded) and marks billing
		 * as supported.
		 */
		public void onBillingSupported(boolean supported) {

			if (supported) {
				restoreDatabase();
				billingSupported = true;
			} else
				billingSupported = false;
		}

		/**
		 * A PURCHASED state records the product as owned, cancels any progress dialog and unlocks
		 * the bundle topic whose product id matches. A REFUNDED state goes to
		 * handlePurchaseRefunded.
		 */
		public void onPurchaseStateChange(final Security.MeldenorVerifiedPurchase purchase) {

			if (purchase != null)
				MeldenorLog.Log("i", "PurchaseActivity", "onPurchaseStateChange", null, "product:" + purchase.productId + " purchaseState:" + purchase.purchaseState);
			else
				MeldenorLog.Log("i", "PurchaseActivity", "onPurchaseStateChange", null, "null");

			if (purchase.purchaseState == Consts.PurchaseState.PURCHASED) {
				mOwnedItems.add(purchase.productId);
			}

			if (purchase.purchaseState == Consts.PurchaseState.REFUNDED) {
				handlePurchaseRefunded(purchase);
			}

			if (purchase.purchaseState == Consts.PurchaseState.PURCHASED) {
				// ProgressDialog can show ahead of AlertDialog.
				if (myProgressDialog != null && myProgressDialog.isShowing())
					myProgressDialog.cancel();

				unlockBundleTopic(purchase);
			}
		}

		/**
		 * RESULT_OK means the request was accepted, and handlePurchaseSentOK unlocks at once from
		 * the request's product id. User cancel shows its own dialog, and every other code is
		 * treated as failure; both dialogs end the activity.
		 */
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			Log.d("onRequestPurchaseResponse", "--------->request:" + request + " responseCode:" + responseCode);

			Log.d("onRequestPurchaseResponse", "--------->" + request.mProductId + ": " + responseCode);
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				handlePurchaseSentOK(request);
			} else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
				handleUserCancelled(request);
			} else {
				handlePurchaseFailed(request);
			}
		}

		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			Log.d("onRestoreTransactionsResponse", "---------->request:" + request + " responseCode:" + responseCode);

			// Only a successful restore sets the flag; after a failure, another restore is
			// requested the next time billing support is reported. commit writes synchronously.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			}
		}
	}

	/**
	 * Tells the user the purchase was cancelled, then finishes when the dialog is acknowledged.
	 */
	private void handleUserCancelled(BillingService.RequestPurchase request) {
		// ProgressDialog can show ahead of AlertDialog.
		if (myProgressDialog != null && myProgressDialog.isShowing())
			myProgressDialog.cancel();

		showOKDialog(
				getString(R.string.purchaseCancelled),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MeldenorV5Activity.okDialogIsShowing = false;
						dialog.dismiss();
						end();
					}
				}
		);
	}

	/**
	 * Tells the user the purchase failed, then finishes when the dialog is acknowledged.
	 */
	private void handlePurchaseFailed(BillingService.RequestPurchase request) {
		// ProgressDialog can show ahead of AlertDialog.
		if (myProgressDialog != null && myProgressDialog.isShowing())
			myProgressDialog.cancel();

		showOKDialog(
				getString(R.string.purchaseUnSuccessful),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						MeldenorV5Activity.okDialogIsShowing = false;
						dialog.dismiss();
						end();
					}
				}
		);
	}

	private void handlePurchaseRefunded(Security.MeldenorVerifiedPurchase qvp) {

		// The refund notice and the finish happen only if a progress dialog was showing. No lock
		// state is changed here.
		if (myProgressDialog != null && myProgressDialog.isShowing()) {
			myProgressDialog.cancel();

			showOKDialog(
					getString(R.string.purchaseRefunded),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							MeldenorV5Activity.okDialogIsShowing = false;
							dialog.dismiss();
							end();
						}
					}
			);
		}
	}

	private void end() {
		finish();
	}

	/**
	 * Product ids containing "flash", and the test id, go to unlockFlashCards, so
	 * "com.xcombinedflash" unlocks every card. Any other id unlocks and restarts the current
	 * bundle topic.
	 */
	private void handlePurchaseSentOK(BillingService.RequestPurchase request) {
		// flash card SKUs and the test SKU unlock flash cards, anything else the current bundle topic
		if (!request.mProductId.contains("flash") && !request.mProductId.equals("android.test.purchased"))
			unlockBundleTopic(null); // bundle topic unlocking
		else
			unlockFlashCards(request.mProductId);
	}

}
