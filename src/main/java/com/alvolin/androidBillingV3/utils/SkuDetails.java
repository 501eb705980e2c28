/*
 * Parses one product's details JSON. A missing productId throws JSONException, while price,
 * currency code and description fall back to empty strings when absent.
 */
package com.alvolin.androidBillingV3.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store reports them.
 */
public class SkuDetails {
	String sku, price, currencyCode, description;

	public SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		price = o.optString("price");
		currencyCode = o.optString("price_currency_code");
		description = o.optString("description");
	}

	public String getSku() { return sku; }
	public String getPrice() { return price; }
	public String getCurrencyCode() { return currencyCode; }
	public String getDescription() { return description; }

	public String toString() {
		return "SkuDetails: " + sku + " " + price;
	}
}
