/*
 * Billing stand-in (no store exists here; billing services are not rebuilt): billing is reported unsupported and a
 * purchase request answers unpaid (requestPurchase returns false, so the app shows its "billing problem" dialog).
 * Only a test's own call to BillingService.allowTestPurchase(sku) makes the next request for that SKU succeed.
 */
package com.meldenor.a.v5.single.billing;

public class Consts {
	public enum PurchaseState { PURCHASED, REFUNDED }

	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED }
}
