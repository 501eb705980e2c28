package com.alvolin.androidBillingV3.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: its JSON data and the signature of that data.
 */
public class Purchase {
	String orderId, sku, token, originalJson, signature;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		// orderId is optional. productId and purchaseToken are required: a missing one throws
		// JSONException, which verified turns into null.
		orderId = o.optString("orderId");
		sku = o.getString("productId");
		token = o.getString("purchaseToken");
		originalJson = json;
		this.signature = signature;
	}

	public String getOrderId() { return orderId; }
	public String getSku() { return sku; }
	public String getToken() { return token; }
	public String getOriginalJson() { return originalJson; }
	public String getSignature() { return signature; }

	public String toString() {
		return "Purchase: " + originalJson;
	}
}
