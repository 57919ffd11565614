/*
 * Parses the signed store JSON once in the constructor and keeps the raw data and signature
 * unchanged, so LicenseStore can write them back and rebuild the same fields later.
 */
package com.galrelin.common.billing.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store purchase: the purchase data (JSON) the store signed, and the signature. The server
 * checks the two; the fields are read from the data.
 */
public class Purchase {
	private final String purchaseData;
	private final String signature;
	private final String orderId;
	private final String productId;
	private final String developerPayload;
	private final long purchaseTime;
	/**
	 * 0 means purchased; only purchases in that state are sent from the cart to the server check.
	 */
	private final int purchaseState;

	/** Throws IllegalArgumentException for data that is not a store purchase. */
	public Purchase(String purchaseData, String signature) {
		this.purchaseData = purchaseData;
		this.signature = signature;
		try {
			// orderId, productId, purchaseTime and purchaseState are required, and a missing one
			// ends in the IllegalArgumentException. developerPayload is optional and becomes an
			// empty string when absent.
			JSONObject json = new JSONObject(purchaseData);
			orderId = json.getString("orderId");
			productId = json.getString("productId");
			developerPayload = json.optString("developerPayload");
			purchaseTime = json.getLong("purchaseTime");
			purchaseState = json.getInt("purchaseState");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public String getOrderId() {
		return orderId;
	}

	public String getProductId() {
		return productId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getPurchaseData() {
		return purchaseData;
	}

	public String getSignature() {
		return signature;
	}
}
