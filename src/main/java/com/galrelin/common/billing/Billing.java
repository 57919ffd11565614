/*
 * Groups the interfaces an app implements for the billing screens. PurchaseLicenseActivity keeps a
 * BillingCallback and a BillingProvider in static fields and drives its cart through the provider.
 */
package com.galrelin.common.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.galrelin.common.billing.model.ProductDetails;
import com.galrelin.common.billing.model.Purchase;
import com.galrelin.common.licensing.camera.CameraLicenseType;
import com.galrelin.common.licensing.divepal.DivePalTier;
import com.galrelin.common.networking.ResultCallback;

/**
 * The parts an app hands to the billing screens: the server that checks purchases, the provider
 * of products and licences, and the current DivePal and computer tiers.
 */
public class Billing {

	/** Checks a store purchase with the server. Returns false while another check is pending. */
	public interface BillingCallback {
		/**
		 * The server's answer arrives later through the callback; the return value only says
		 * whether this check was taken on.
		 */
		boolean verifyPurchase(String signedData, String signature, String productIdentifier, String udid,
				ResultCallback<BillingResult> callback);
	}

	/**
	 * PurchaseLicenseActivity calls getProductDetails, hasLicense and getLicenseExpiry for each
	 * cart row, and launchPurchase when Buy is pressed. It also forwards every activity result to
	 * onActivityResult and passes each purchased cart product the store reports to purchase.
	 */
	public interface BillingProvider {
		boolean isTestMode();

		ProductDetails getProductDetails(String id);

		void launchPurchase(String sku, String payload, int requestCode, Activity activity);

		boolean hasLicense(String productId, String payload);

		void onActivityResult(int requestCode, int resultCode, Intent data);

		/** Has the server check the purchase; only a purchase it accepts is kept. */
		void purchase(Purchase license, ResultCallback<BillingResult> resultCallback);

		Purchase findPurchase(String sku);

		long getDefaultExpiry();

		Purchase findLicense(String payload);

		/**
		 * Read as milliseconds since the epoch: the cart passes it straight to new Date and shows
		 * it as a day.
		 */
		long getLicenseExpiry(String productId, String payload);
	}

	public interface LicenseInfo {
		DivePalTier getCurrentDivePalTier();

		Intent createDivePalUpgradeIntent(Context context, DivePalTier upgradeToLicense);
	}

	public interface PurchaseItem {
		CameraLicenseType getCurrentComputerTier();

		Intent createComputerUpgradeIntent(Context context, CameraLicenseType upgradeFromLicense);
	}
}
