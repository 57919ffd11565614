// Stand-in for the Google Play store's in-app billing, which can't be had here. It lists the app's
// products with prices, holds no purchase of its own, and its purchase flow ends unpaid (the user
// cancelled). Only a test's own call to addPurchase puts an owned purchase into it.
package com.galrelin.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * The store as one user's account sees it, kept in its own preferences file. Purchase data is the
 * JSON the store signs (orderId, productId, purchaseTime, purchaseState, developerPayload); the
 * stand-in can't sign, so the signature is empty.
 */
public class StoreStandIn {
	/** Product id, title, price. */
	private static final String[][] PRODUCTS = {
		{ "watershot_android_advanced_camera_812", "Advanced camera", "US$ 4.99" },
		{ "watershot_android_air_dive_computer_814", "Air dive computer", "US$ 9.99" },
		{ "watershot_android_nitrox_dive_computer_815", "Nitrox dive computer", "US$ 14.99" },
	};

	private final SharedPreferences account;

	public StoreStandIn(Context context) {
		account = context.getSharedPreferences("store_standin", Context.MODE_PRIVATE);
	}

	/** Title and price, or null for a product the store doesn't list. */
	public String[] getProduct(String productId) {
		for (String[] product : PRODUCTS) {
			if (product[0].equals(productId)) {
				return new String[] { product[1], product[2] };
			}
		}
		return null;
	}

	/**
	 * The purchase flow's result data: RESPONSE_CODE 4 (unavailable) for a product the store
	 * doesn't list, 1 (cancelled) for the others: no payment is taken here. A purchase the account
	 * already holds (put there by a test) comes back as bought (0) with its data.
	 */
	public Intent purchase(String productId, String payload) {
		Intent result = new Intent().putExtra("RESPONSE_CODE", getProduct(productId) == null ? 4 : 1);
		for (String[] owned : getPurchases()) {
			if (owned[0].contains("\"productId\":\"" + productId + "\"")) {
				result.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", owned[0])
						.putExtra("INAPP_DATA_SIGNATURE", owned[1]);
			}
		}
		return result;
	}

	/** The account's purchases: purchase data and signature each. */
	public List<String[]> getPurchases() {
		List<String[]> purchases = new ArrayList<String[]>();
		for (String line : account.getString("purchases", "").split("\n")) {
			if (!line.isEmpty()) {
				purchases.add(new String[] { line, "" });
			}
		}
		return purchases;
	}

	/** For tests only: the account now owns the product, bought at purchaseTime. */
	public void addPurchase(String productId, String payload, long purchaseTime) {
		int order = getPurchases().size() + 1;
		String data = "{\"orderId\":\"standin." + order + "\",\"productId\":\"" + productId
				+ "\",\"purchaseTime\":" + purchaseTime + ",\"purchaseState\":0,\"developerPayload\":\"" + payload + "\"}";
		account.edit().putString("purchases", account.getString("purchases", "") + data + "\n").commit();
	}
}
