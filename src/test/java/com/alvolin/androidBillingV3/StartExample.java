/*
 * Runs the start-up path once and prints what happens: it binds a store selling two products,
 * launches the activity from an App Link, then uses the plug-in as a game script would, from setup
 * through a catalog query to a purchase whose dialog is canceled.
 */
package com.alvolin.androidBillingV3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.alvolin.AlvolinNativeActivity;
import com.alvolin.applinks.AppLinks;
import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The start: Android (here Robolectric) launches the game's activity from an App Link, then a game script uses the billing plug-in
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		// Sends the plug-in's Log lines to standard output alongside the printed lines.
		ShadowLog.stream = System.out;

		// The device's part: the store's billing service, selling two products
		Application app = RuntimeEnvironment.getApplication();
		BillingServiceStandIn store = new BillingServiceStandIn(app);
		store.addProduct("gold", "$0.99", "USD", "A bag of gold");
		store.addProduct("gem", "$1.99", "USD", "A shiny gem");
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);

		Bundle appLinkData = new Bundle();
		appLinkData.putString("target_url", "https://game.example/level/3");
		Intent appLink = new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLinkData);
		AlvolinNativeActivity activity = Robolectric.buildActivity(AlvolinNativeActivity.class, appLink).setup().get();
		System.out.println("AppLinks.targetURL = " + AppLinks.targetURL);
		System.out.println(ShadowToast.shownToastCount() + " toasts shown: " + ShadowToast.getTextOfLatestToast());

		// The game script's part
		Plugin plugin = new Plugin(activity);
		// IabHelper decodes the key only inside verified, so setup and the catalog query go ahead
		// with this string; the canceled purchase below never reaches verification.
		plugin.Init("your-base64-public-key-from-the-play-console");
		PluginTest.settle(plugin);
		plugin.StartCatalogQuery("gold;gem");
		PluginTest.settle(plugin);
		System.out.println("gold costs " + plugin.GetProductPrice("gold") + ", gem costs " + plugin.GetProductPrice("gem"));
		plugin.RequestPurchase("gold", "payload");
		// The store's purchase dialog answers unpaid
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		// Nothing is owned: the store holds no purchase, and the canceled dialog added none.
		System.out.println("CountOwnedItems() = " + plugin.CountOwnedItems());
		System.out.println("getStatusString() = \"" + plugin.getStatusString() + "\"");
		// Unbinds the billing service and detaches the plug-in from the activity.
		plugin.Shutdown();
	}
}
