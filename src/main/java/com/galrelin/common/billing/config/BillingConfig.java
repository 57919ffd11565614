package com.galrelin.common.billing.config;

/**
 * The store key as the app hands it over, in parts. It is kept as given.
 */
public class BillingConfig {
	private static String[] keyParts;

	public static void init(String[] parts) {
		keyParts = parts;
	}
}
