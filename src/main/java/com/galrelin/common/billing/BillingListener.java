/*
 * BillingManager calls both methods on every registered listener; BillingClient sends a purchase
 * first, then the completion of its request.
 */
package com.galrelin.common.billing;

import com.galrelin.common.billing.model.Purchase;

/** Told of store purchases (state 0 = purchased) and of finished purchase requests (code 0 = ok). */
public interface BillingListener {
	void onPurchaseUpdated(Purchase updated);

	void onRequestCompleted(String requestId, String productId, int responseCode);
}
