package com.galrelin.common.billing.model;

/** A store product as the store lists it: id, title and price text. */
public class ProductDetails {
	private final String sku;
	private final String title;
	private final String price;

	public ProductDetails(String sku, String title, String price) {
		this.sku = sku;
		this.title = title;
		this.price = price;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}
}
