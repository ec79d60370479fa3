/*
 * Billing stand-in (no store exists here; billing services are not rebuilt): billing is reported unsupported and a
 * purchase request answers unpaid (requestPurchase returns false, so the app shows its "billing problem" dialog).
 * Only a test's own call to BillingService.allowTestPurchase(sku) makes the next request for that SKU succeed.
 */
package com.meldenor.a.v5.single.billing;

import android.content.Context;

public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}

	// records the purchase and answers the registered observer on its Handler, as the store would
	static synchronized boolean purchased(Context context, final String productId) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer == null)
			return false;
		PurchaseDatabase db = new PurchaseDatabase(context);
		db.insertPurchase(productId);
		db.close();
		return observer.mHandler.post(new Runnable() {
			public void run() {
				observer.onRequestPurchaseResponse(new BillingService.RequestPurchase(productId), Consts.ResponseCode.RESULT_OK);
				observer.onPurchaseStateChange(new Security.MeldenorVerifiedPurchase(Consts.PurchaseState.PURCHASED, productId));
			}
		});
	}
}
