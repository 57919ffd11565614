/*
 * Shares one store helper and one listener list across the whole process through static members.
 * setHelper must be called before BillingClient uses getHelper. BillingClient fires the two
 * package-private notifications, and each goes to every listener registered at that moment.
 */
package com.galrelin.common.billing.core;

import android.app.Activity;
import android.content.Intent;

import com.galrelin.common.billing.BillingListener;
import com.galrelin.common.billing.model.ProductDetails;
import com.galrelin.common.billing.model.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the app's connection to the store and tells the listeners of purchases and of finished
 * purchase requests.
 */
public class BillingManager {

	/** The app's connection to the store. */
	public interface Helper {
		/** Null for a product the store doesn't list. */
		ProductDetails getProductDetails(String sku);

		/** Runs the store's purchase flow; returns its result data (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE). */
		Intent launchPurchaseFlow(Activity activity, String sku, String payload);

		/** The purchases the store holds for this user. */
		List<Purchase> getPurchases();
	}

	private static Helper helper;
	/**
	 * Static, so a listener stays registered until it is removed, whatever its owner's lifecycle;
	 * a listener added twice is called twice.
	 */
	private static final List<BillingListener> listeners = new ArrayList<BillingListener>();

	public static void setHelper(Helper billingHelper) {
		helper = billingHelper;
	}

	public static Helper getHelper() {
		return helper;
	}

	public static void addListener(BillingListener listener) {
		listeners.add(listener);
	}

	public static void removeListener(BillingListener listener) {
		listeners.remove(listener);
	}

	static void purchaseUpdated(Purchase purchase) {
		// Iterates over a copy, so a listener that adds or removes listeners during its callback
		// does not disturb this loop; those changes apply from the next event.
		for (BillingListener listener : new ArrayList<BillingListener>(listeners)) {
			listener.onPurchaseUpdated(purchase);
		}
	}

	static void requestCompleted(String requestId, String productId, int responseCode) {
		for (BillingListener listener : new ArrayList<BillingListener>(listeners)) {
			listener.onRequestCompleted(requestId, productId, responseCode);
		}
	}
}
