/*
 * Offers one static call for the app to pass the key parts; the call returns at once.
 */
package com.galrelin.common.billing.config;

/**
 * Where the app hands over the store key, in parts. Nothing reads the key, so it is not kept.
 */
public class BillingConfig {
	public static void init(String[] parts) {
	}
}
