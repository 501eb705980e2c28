package com.alvolin.androidBillingV3.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The owned purchases and the product details that an inventory query brought back.
 */
public class Inventory {
	/**
	 * Both maps are keyed by SKU; the getters give null for an SKU that was not returned.
	 */
	Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

	public int countOwnedSkus() {
		return purchaseMap.size();
	}

	public Purchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}

	public String toString() {
		return "Inventory: owned " + purchaseMap.keySet() + ", details of " + skuMap.keySet();
	}
}
