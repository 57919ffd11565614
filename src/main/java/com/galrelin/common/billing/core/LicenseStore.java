/*
 * Persists checked purchases as text in one private preferences entry. add appends a line only
 * when a scan of getAllLicenses finds no purchase with the same order id. Both readers rebuild the
 * Purchase objects from the lines on every call.
 */
package com.galrelin.common.billing.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrelin.common.billing.model.Purchase;

import java.util.ArrayList;

/**
 * The purchases that passed the server check and those BillingClient.syncBilling restores from the
 * store, kept in the preferences in the order they were added, one line each (purchase data, tab,
 * signature).
 */
public class LicenseStore {
	private final SharedPreferences prefs;

	public LicenseStore(Context context) {
		prefs = context.getSharedPreferences("com.galrelin.common.billing.licenses", Context.MODE_PRIVATE);
	}

	/** A purchase already kept (same order id) is not added twice. */
	public void add(Purchase purchase) {
		for (Purchase p : getAllLicenses()) {
			if (p.getOrderId().equals(purchase.getOrderId())) {
				return;
			}
		}
		// commit writes synchronously, so a getAllLicenses call right after it sees the new line.
		prefs.edit().putString("licenses", prefs.getString("licenses", "")
				+ purchase.getPurchaseData() + "\t" + purchase.getSignature() + "\n").commit();
	}

	public ArrayList<Purchase> getAllLicenses() {
		ArrayList<Purchase> licenses = new ArrayList<Purchase>();
		// An empty entry splits into one empty line, which has no tab and is skipped, giving an
		// empty list.
		for (String line : prefs.getString("licenses", "").split("\n")) {
			String[] parts = line.split("\t", 2);
			if (parts.length == 2) {
				licenses.add(new Purchase(parts[0], parts[1]));
			}
		}
		return licenses;
	}

	/** The kept purchases made with the given payload. */
	public Purchase[] getLicenses(String payload) {
		ArrayList<Purchase> licenses = new ArrayList<Purchase>();
		for (Purchase p : getAllLicenses()) {
			// A purchase without a developerPayload reads as the empty string, so it matches an
			// empty payload argument.
			if (payload.equals(p.getDeveloperPayload())) {
				licenses.add(p);
			}
		}
		return licenses.toArray(new Purchase[licenses.size()]);
	}
}
