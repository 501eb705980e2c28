/*
 * Drives Plugin against a BillingServiceStandIn that Robolectric binds as the device's billing
 * service, with an RSA key pair shared by the class to sign purchases. Each test gets a fresh
 * store holding two products and a freshly launched activity. init binds the store and starts the
 * plug-in with the public key, and settle pumps the main looper, since worker threads post their
 * results there. Most checks read the plug-in's log lines or its getters.
 */
package com.alvolin.androidBillingV3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.alvolin.AlvolinNativeActivity;
import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	static KeyPair keys;
	/**
	 * Fields are rebuilt for each test, so purchases added to one store never leak into another
	 * test.
	 */
	Application app = RuntimeEnvironment.getApplication();
	BillingServiceStandIn store = new BillingServiceStandIn(app);
	AlvolinNativeActivity activity;
	Plugin plugin;

	@BeforeClass
	public static void makeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		// The private key signs purchases in sign, and the public key is what init hands to
		// Plugin.Init.
		keys = generator.generateKeyPair();
	}

	@Before
	public void launch() throws Exception {
		store.addProduct("gold", "$0.99", "USD", "A bag of gold");
		store.addProduct("gem", "1,99 €", "EUR", "A shiny gem");
		activity = Robolectric.buildActivity(AlvolinNativeActivity.class).setup().get();
		plugin = new Plugin(activity);
	}

	// Binds the store as the device's billing service, then initialises the plug-in and waits for it
	void init() {
		// Without this binding, the setup in the first test reports response 3.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
		plugin.Init(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
		settle(plugin);
	}

	// Runs the main looper until the helper's async operation is over
	static void settle(Plugin plugin) {
		// Up to 500 rounds with 10 ms sleeps, about five seconds. Each idle runs posted tasks,
		// including the one that clears asyncOperation. The loop gives up silently at the limit.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (plugin.iabHelper == null || !plugin.iabHelper.isAsyncInProgress())
				return;
			try { Thread.sleep(10); } catch (InterruptedException e) { return; }
		}
	}

	static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.alvolin.androidBillingV3"))
			if (item.msg.startsWith(message))
				return true;
		return false;
	}

	static String purchaseData(String sku) {
		// For "gold" this gives orderId "order-gold" and purchaseToken "token-gold"; the store
		// keys owned purchases by that token.
		return "{\"orderId\":\"order-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
	}

	static String sign(String data) throws Exception {
		// Same algorithm and UTF-8 encoding as the helper's check, so a signature over the same
		// string verifies.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	@Test
	public void initSetsUpTheHelperOnlyWithAKeyAndABillingService() {
		plugin.Init("");
		assertTrue(logged("Invalid public key - cannot initialise"));
		assertFalse(plugin.IsReady());

		// This key is not checked at setup; the failure logged comes from the missing binding.
		plugin.Init("key");
		settle(plugin);
		assertTrue(logged("Problem setting up In-app Billing: IabResult: Billing service unavailable on device. (response: 3)"));
		plugin.Shutdown();

		init();
		assertTrue(plugin.IsReady());
		assertEquals("", plugin.getStatusString());
		assertNotNull(plugin.GetInventory());
	}

	@Test
	public void catalogQueryKeepsTheProductsTheStoreSells() {
		init();
		// Spaces around ids are expected to be dropped; "nope" is not sold, so two products
		// remain.
		plugin.StartCatalogQuery("gold; gem;nope");
		settle(plugin);
		assertEquals(2, plugin.GetCatalog().size());
		assertEquals("$0.99", plugin.GetProductPrice("gold"));
		assertEquals("A bag of gold", plugin.GetProductDescription("gold"));
		assertEquals("EUR", plugin.GetPriceCurrencyCode("gem"));
		assertNull(plugin.GetProductPrice("nope"));
	}

	@Test
	public void inventoryCountsOnlyPurchasesSignedForTheKey() throws Exception {
		init();
		assertEquals(0, plugin.CountOwnedItems());
		store.addPurchase(purchaseData("gold"), sign(purchaseData("gold")));
		// The gem data carries a signature over the gold data, so it fails verification and is
		// dropped, leaving one owned item.
		store.addPurchase(purchaseData("gem"), sign(purchaseData("gold")));
		plugin.RequestInventoryUpdate();
		settle(plugin);
		assertEquals(1, plugin.CountOwnedItems());
		assertEquals("order-gold", plugin.GetOrderId("gold"));
		assertEquals(purchaseData("gold"), plugin.GetPurchaseData("gold"));
		assertEquals(sign(purchaseData("gold")), plugin.GetPurchaseSignature("gold"));
		assertNull(plugin.GetOrderId("gem"));
	}

	@Test
	public void statusNamesTheOperationInProgressAndAllowsOneAtATime() {
		assertEquals("iabHelper==null", plugin.getStatusString());
		init();
		plugin.RequestInventoryUpdate();
		// The second call meets the running refresh, flagStartAsync throws IllegalStateException,
		// and the plug-in logs it.
		plugin.RequestInventoryUpdate();
		assertFalse(plugin.IsReady());
		assertEquals("AsyncOp=refresh inventory", plugin.getStatusString());
		assertTrue(logged("RequestInventoryUpdate error - java.lang.IllegalStateException"));
		settle(plugin);
		assertTrue(plugin.IsReady());
	}

	@Test
	public void purchaseTakesTheStoreDialogsAnswerThroughTheActivity() throws Exception {
		plugin.RequestPurchase("gold", "payload");
		assertTrue(logged("Error - not initialised?"));
		init();
		plugin.RequestPurchase("", "payload");
		assertTrue(logged("Invalid item id"));
		// The store answers 4 for an unknown SKU; the failure is reported at once and the helper
		// is idle again.
		plugin.RequestPurchase("silver", "payload");
		assertTrue(logged("Error purchasing: IabResult: Unable to buy item silver (response: 4)"));
		assertTrue(plugin.IsReady());

		plugin.RequestPurchase("gold", "payload");
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertEquals("AsyncOp=launchPurchaseFlow", plugin.getStatusString());
		// A different request code is ignored, so the purchase is still in progress.
		shadowOf(activity).callOnActivityResult(10002, Activity.RESULT_OK, new Intent());
		assertFalse(plugin.IsReady());
		// A canceled dialog maps to response 1 and frees the helper.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
		assertTrue(logged("Error purchasing: IabResult: Purchase failed. (response: 1)"));
		assertTrue(plugin.IsReady());

		// An answer that the store signed for this key, as a paid dialog would give, and one it did not
		plugin.RequestPurchase("gold", "payload");
		// The signature is over the gem data, so verification of the gold data fails with response
		// 6.
		Intent answer = new Intent().putExtra("INAPP_PURCHASE_DATA", purchaseData("gold")).putExtra("INAPP_DATA_SIGNATURE", sign(purchaseData("gem")));
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, answer);
		assertTrue(logged("Error purchasing: IabResult: Purchase failed. (response: 6)"));
		plugin.RequestPurchase("gold", "payload");
		// putExtra replaces the bad signature with one over the same data, so the purchase
		// verifies.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, answer.putExtra("INAPP_DATA_SIGNATURE", sign(purchaseData("gold"))));
		assertTrue(logged("Purchase successful: Purchase: " + purchaseData("gold")));
	}

	@Test
	public void consumeUsesUpAPurchaseTheStoreOwns() throws Exception {
		store.addPurchase(purchaseData("gold"), sign(purchaseData("gold")));
		init();
		// gem was never bought, so the plug-in refuses without reaching the store.
		plugin.RequestConsumePurchase("gem");
		assertTrue(logged("Unable to consume puchase: it was not bought:gem"));
		plugin.RequestConsumePurchase("gold");
		settle(plugin);
		assertTrue(logged("Purchase consumed: Purchase: " + purchaseData("gold")));
		// The first consume removed the token from the store, which now answers 8.
		plugin.RequestConsumePurchase("gold");
		settle(plugin);
		assertTrue(logged("Error consuming purchase: IabResult: consume failed. (response: 8)"));
	}

	@Test
	public void pauseResumeAndShutdown() {
		init();
		plugin.Pause();
		assertFalse(plugin.IsReady());
		// Pause unbinds the one billing connection; Resume binds again and setup runs anew.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		plugin.Resume();
		settle(plugin);
		assertTrue(plugin.IsReady());
		plugin.Shutdown();
		assertFalse(plugin.IsReady());
		// After Shutdown the plug-in is no longer registered with the activity.
		assertFalse(activity.RemoveActivityListener(plugin));
	}
}
