/*
 * Holds a title and a price text, both set once in the constructor; the cart shows them as they
 * are.
 */
package com.galrelin.common.billing.model;

/** A store product as the store lists it: title and price text. */
public class ProductDetails {
	private final String title;
	private final String price;

	public ProductDetails(String title, String price) {
		this.title = title;
		this.price = price;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}
