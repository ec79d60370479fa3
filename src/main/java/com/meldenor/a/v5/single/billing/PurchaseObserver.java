/*
 * Billing stand-in (no store exists here; billing services are not rebuilt): billing is reported unsupported and a
 * purchase request answers unpaid (requestPurchase returns false, so the app shows its "billing problem" dialog).
 * Only a test's own call to BillingService.allowTestPurchase(sku) makes the next request for that SKU succeed.
 */
package com.meldenor.a.v5.single.billing;

import android.content.Context;
import android.os.Handler;

public abstract class PurchaseObserver {
	final Handler mHandler;

	public PurchaseObserver(Context context, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Security.MeldenorVerifiedPurchase purchase);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);
}
