/*
 * Wraps the store helper for the licence code. setup must run first to create the LicenseStore,
 * which syncBilling and registerPurchase then fill. startPurchaseFlow records the request code and
 * product, runs the helper's flow and posts its result to handleActivityResult. That method clears
 * the pending code and tells BillingManager's listeners of the purchase and of the completed
 * request.
 */
package com.galrelin.common.billing.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.galrelin.common.billing.model.ProductDetails;
import com.galrelin.common.billing.model.Purchase;

/**
 * Talks to the store through the helper BillingManager holds: product details, the purchase flow
 * and the purchases the store holds. Purchases registered here (after the server check, or restored
 * from the store) are kept in the LicenseStore.
 */
public class BillingClient {
	private LicenseStore licenseStore;
	/**
	 * -1 means no flow is waiting. handleActivityResult compares against it and resets it, so each
	 * flow's result is handled once.
	 */
	private int pendingRequestCode = -1;
	private String pendingSku;

	public void setup(Context context) {
		licenseStore = new LicenseStore(context);
	}

	/** Restores the purchases the store holds for this account into the LicenseStore. */
	public void syncBilling() {
		for (Purchase purchase : BillingManager.getHelper().getPurchases()) {
			registerPurchase(purchase);
		}
	}

	public void registerPurchase(Purchase purchase) {
		licenseStore.add(purchase);
	}

	public ProductDetails queryProductDetails(String sku) {
		return BillingManager.getHelper().getProductDetails(sku);
	}

	/** The store's answer comes after this call returns, on the main thread. */
	public void startPurchaseFlow(String sku, String payload, int requestCode, Activity activity) {
		pendingRequestCode = requestCode;
		pendingSku = sku;
		Intent data = BillingManager.getHelper().launchPurchaseFlow(activity, sku, payload);
		// Posted rather than called directly, so listeners hear of the result only after the
		// caller's launch has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handleActivityResult(requestCode, Activity.RESULT_OK, data);
			}
		});
	}

	/**
	 * Reads the result of a purchase flow: a purchase goes to the listeners, then the request is
	 * reported complete with the store's response code (0 = purchased). Returns false for other
	 * request codes.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != pendingRequestCode) {
			return false;
		}
		pendingRequestCode = -1;
		// A cancelled result or missing data becomes code 1; a result without a RESPONSE_CODE
		// extra counts as 0, purchased.
		int responseCode = resultCode == Activity.RESULT_OK && data != null ? data.getIntExtra("RESPONSE_CODE", 0) : 1;
		if (responseCode == 0) {
			BillingManager.purchaseUpdated(new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
					data.getStringExtra("INAPP_DATA_SIGNATURE")));
		}
		// The product id is sent as both the request id and the product id.
		BillingManager.requestCompleted(pendingSku, pendingSku, responseCode);
		return true;
	}
}
