/*
 * Billing stand-in (no store exists here; billing services are not rebuilt): billing is reported unsupported and a
 * purchase request answers unpaid (requestPurchase returns false, so the app shows its "billing problem" dialog).
 * Only a test's own call to BillingService.allowTestPurchase(sku) makes the next request for that SKU succeed.
 */
package com.meldenor.a.v5.single.billing;

import android.content.Context;

public class BillingService {
	private static String sTestSku;
	private Context mContext;

	public static class RequestPurchase {
		public String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	/** Test hook (nothing in the app calls it): the next requestPurchase of this SKU succeeds. */
	public static void allowTestPurchase(String sku) {
		sTestSku = sku;
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return false;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		if (productId == null || !productId.equals(sTestSku))
			return false;
		sTestSku = null;
		return ResponseHandler.purchased(mContext, productId);
	}

	public boolean restoreTransactions() {
		return false;
	}

	public void unbind() {
	}
}
