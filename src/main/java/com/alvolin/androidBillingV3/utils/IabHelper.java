/*
 * Binds the Play billing service and runs In-app Billing operations against it. Inventory queries
 * and consumes run on a new worker thread and hand their result to the main thread. A purchase
 * starts the store's dialog from an activity and ends when that activity passes its result to
 * handleActivityResult. The asyncOperation field allows one operation at a time: flagStartAsync
 * sets it, and it is cleared when the operation reports. startSetup must have connected before any
 * operation starts, and only purchases whose RSA signature verifies against the public key are
 * returned.
 */
package com.alvolin.androidBillingV3.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper for Google Play's In-app Billing version 3 service. Store calls of the async operations
 * run on a worker thread; their listeners are called on the main thread. One operation at a time.
 */
public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	// Store response codes used here
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ERROR = 6;
	static final String INAPP = "inapp";

	Context context;
	String signatureBase64;
	IInAppBillingService service;
	ServiceConnection serviceConnection;
	/**
	 * Bound to the main looper whatever thread builds the helper, so Worker results always land on
	 * the main thread.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Null when idle; holds the running operation's name. It is volatile because the worker thread
	 * reads it to build its message while the main thread writes it.
	 */
	volatile String asyncOperation;

	/**
	 * Set only once a buy intent has been launched; handleActivityResult needs both this code and
	 * a non-null listener to accept a result.
	 */
	int requestCode;
	OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		this.context = context;
		this.signatureBase64 = base64PublicKey;
	}

	/**
	 * Binds the store's billing service; the listener learns whether it could.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		serviceConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A null binder gives a null service, which is reported as response 3.
				service = IInAppBillingService.Stub.asInterface(binder);
				listener.onIabSetupFinished(service != null
						? new IabResult(OK, "Setup successful.")
						: new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			}

			public void onServiceDisconnected(ComponentName name) {
				// Later operations then fail in flagStartAsync; the setup listener is not called
				// again.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding is refused, the connection callback is called directly so the listener
		// still hears once (response 3), synchronously on the caller's thread.
		if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serviceConnection.onServiceConnected(null, null);
		}
	}

	public void dispose() {
		if (service != null) {
			context.unbindService(serviceConnection);
		}
		service = null;
		// Without a pending listener, a late handleActivityResult returns false.
		purchaseListener = null;
	}

	public boolean isAsyncInProgress() {
		return asyncOperation != null;
	}

	public String CurrentAsyncOperation() {
		return asyncOperation;
	}

	void flagStartAsync(String operation) {
		// Checked before the busy flag, so an unset helper reports "not set up" even while an
		// operation is flagged; either way nothing is started.
		if (service == null)
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
		if (asyncOperation != null)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + asyncOperation + ") is in progress.");
		asyncOperation = operation;
	}

	/**
	 * A store call run off the caller's thread; its result is handed over on the main thread.
	 */
	abstract class Worker implements Runnable {
		abstract int work() throws Exception;

		abstract void done(IabResult result);

		public void run() {
			int response;
			try {
				response = work();
			} catch (Exception e) {
				// Any exception, including a RemoteException or a JSON failure, becomes response
				// 6.
				response = ERROR;
			}
			// Built on the worker thread while asyncOperation is still set, e.g. "refresh
			// inventory successful." or "consume failed."
			final IabResult result = new IabResult(response, asyncOperation + (response == OK ? " successful." : " failed."));
			mainHandler.post(new Runnable() {
				public void run() {
					// Cleared before done runs, so a listener may start the next operation from
					// inside its callback.
					asyncOperation = null;
					done(result);
				}
			});
		}
	}

	void runAsync(String operation, Worker worker) {
		flagStartAsync(operation);
		new Thread(worker).start();
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		runAsync("refresh inventory", new Worker() {
			int work() throws Exception {
				int response = queryPurchases(inventory);
				// Details are fetched only after purchases came back OK and only when asked for.
				// The listener still gets the inventory on failure, possibly partly filled.
				return response != OK || !querySkuDetails ? response : querySkuDetails(inventory, moreSkus);
			}

			void done(IabResult result) {
				listener.onQueryInventoryFinished(result, inventory);
			}
		});
	}

	// Adds the owned purchases whose signatures verify
	int queryPurchases(Inventory inventory) throws RemoteException {
		Bundle owned = service.getPurchases(3, context.getPackageName(), INAPP, null);
		if (owned.getInt("RESPONSE_CODE") != OK)
			return owned.getInt("RESPONSE_CODE");
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are read as parallel: signature i belongs to data i. Unverified entries
		// are dropped silently, and a repeated SKU keeps the last one.
		for (int i = 0; i < data.size(); i++) {
			Purchase purchase = verified(data.get(i), signatures.get(i));
			if (purchase != null)
				inventory.purchaseMap.put(purchase.getSku(), purchase);
		}
		return OK;
	}

	int querySkuDetails(Inventory inventory, List<String> skus) throws Exception {
		Bundle query = new Bundle();
		// A null skus list throws here, which the Worker turns into response 6.
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(3, context.getPackageName(), INAPP, query);
		if (details.getInt("RESPONSE_CODE") != OK)
			return details.getInt("RESPONSE_CODE");
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			// A details entry without productId throws and fails the whole query with 6, keeping
			// entries already added.
			SkuDetails sku = new SkuDetails(json);
			inventory.skuMap.put(sku.getSku(), sku);
		}
		return OK;
	}

	/**
	 * Starts the store's purchase dialog; its answer comes back through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		// Throws when busy or not set up, before any state is touched.
		flagStartAsync("launchPurchaseFlow");
		int response;
		try {
			Bundle buy = service.getBuyIntent(3, context.getPackageName(), sku, INAPP, payload);
			response = buy.getInt("RESPONSE_CODE");
			if (response == OK) {
				// Stored before the dialog starts; the operation stays flagged until
				// handleActivityResult.
				this.requestCode = requestCode;
				purchaseListener = listener;
				PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
				activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			response = ERROR;
		}
		// Reached on any non-OK answer or exception. The listener is called synchronously with a
		// null purchase, e.g. an unknown SKU answered with 4 reports "Unable to buy item silver"
		// with response 4.
		asyncOperation = null;
		purchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
	}

	/**
	 * Takes the purchase dialog's answer; false when the result is not for the purchase in progress.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes leave all state untouched, so an activity can pass every
		// result here.
		if (requestCode != this.requestCode || purchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// Cleared before the listener runs so it may start a new purchase.
		purchaseListener = null;
		asyncOperation = null;

		// A canceled dialog gives 1, a missing intent gives 6, and a missing RESPONSE_CODE extra
		// counts as OK.
		int response = resultCode != Activity.RESULT_OK ? USER_CANCELED : data == null ? ERROR : data.getIntExtra("RESPONSE_CODE", OK);
		Purchase purchase = response == OK ? verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")) : null;
		// The store said OK but the data did not verify or parse, so the purchase fails with 6.
		if (response == OK && purchase == null)
			response = ERROR;
		listener.onIabPurchaseFinished(new IabResult(response, purchase != null ? "Purchase successful." : "Purchase failed."), purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		runAsync("consume", new Worker() {
			int work() throws Exception {
				// The store's integer answer is the result as is.
				return service.consumePurchase(3, context.getPackageName(), purchase.getToken());
			}

			void done(IabResult result) {
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	// The purchase in the data, when its signature verifies against the public key; else null
	Purchase verified(String data, String signature) {
		try {
			// The signature covers the UTF-8 bytes of the exact data string; any change to that
			// string fails verification.
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(signatureBase64, Base64.DEFAULT))));
			sig.update(data.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(data, signature) : null;
		} catch (Exception e) {
			return null;
		}
	}
}
