// Stand-in for Google Play's billing service, in memory: it is not rebuilt here. It sells the products
// that whoever sets it up adds, owns no purchase unless a test's own call adds one, and answers unpaid:
// its purchase dialog is never completed, so nothing is bought through it.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {
	final Context context;
	final Map<String, String> products = new LinkedHashMap<String, String>(); // sku -> details JSON
	final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // purchase token -> data, signature

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	public synchronized void addProduct(String sku, String price, String currencyCode, String description) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("price", price)
				.put("price_currency_code", currencyCode).put("description", description).toString());
	}

	public synchronized void addPurchase(String purchaseData, String signature) throws JSONException {
		owned.put(new JSONObject(purchaseData).getString("purchaseToken"), new String[] { purchaseData, signature });
	}

	static Bundle answer(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", responseCode);
		return bundle;
	}

	/**
	 * Every call here ignores the API version, package name and type, and this one always answers
	 * 0, unlike the Play service, which answers an error code for an unsupported API version.
	 */
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku))
				details.add(products.get(sku));
		}
		Bundle bundle = answer(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!products.containsKey(sku))
			return answer(4);
		Intent dialog = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
		Bundle bundle = answer(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, dialog, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * Unlike the Play service, the answer carries no INAPP_PURCHASE_ITEM_LIST and no continuation
	 * token, so every owned purchase comes in one page.
	 */
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		Bundle bundle = answer(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
