/*
 * Checks AlvolinNativeActivity under Robolectric: the four long toasts shown at launch, the App
 * Link target URL it copies into the static AppLinks.targetURL, and its forwarding of activity
 * events to registered listeners.
 */
package com.alvolin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alvolin.applinks.AppLinks;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlvolinNativeActivityTest {
	/**
	 * The static field outlives each test in the same JVM, so it is reset to keep the tests
	 * independent of their order.
	 */
	@After
	public void resetTargetURL() {
		AppLinks.targetURL = null;
	}

	@Test
	public void launchShowsThePromoMessageAsFourLongToasts() {
		Robolectric.buildActivity(AlvolinNativeActivity.class).setup();
		// Counts every toast the application showed during this launch.
		List<Toast> toasts = shadowOf((Application) RuntimeEnvironment.getApplication()).getShownToasts();
		assertEquals(4, toasts.size());
		for (Toast toast : toasts)
			assertEquals(Toast.LENGTH_LONG, toast.getDuration());
		assertEquals("www.promo-site.example", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appLinkTargetUrlIsKeptOnlyWhenLaunchedFromAnAppLink() {
		// A plain intent with no App Link extras must leave the field null.
		Robolectric.buildActivity(AlvolinNativeActivity.class, new Intent()).setup();
		assertNull(AppLinks.targetURL);

		Bundle appLinkData = new Bundle();
		appLinkData.putString("target_url", "https://game.example/level/3");
		// The URL travels in a bundle stored under "al_applink_data", keyed "target_url".
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLinkData);
		Robolectric.buildActivity(AlvolinNativeActivity.class, intent).setup();
		assertEquals("https://game.example/level/3", AppLinks.targetURL);
	}

	@Test
	public void listenersGetTheActivityEventsUntilRemoved() {
		final List<String> events = new ArrayList<String>();
		AlvolinActivityListener listener = new AlvolinActivityListener() {
			public void onActivityResult(int requestCode, int resultCode, Intent data) { events.add("result " + requestCode + " " + resultCode + " " + data.getAction()); }
			public void onBackPressed() { events.add("back"); }
			public void onCreate(Bundle savedInstanceState) { events.add("create"); }
		};
		ActivityController<AlvolinNativeActivity> controller = Robolectric.buildActivity(AlvolinNativeActivity.class);
		AlvolinNativeActivity activity = controller.get();
		// Added before setup so the listener sees onCreate. The null listener checks that the
		// activity tolerates one while forwarding.
		activity.AddActivityListener(listener);
		activity.AddActivityListener(null);
		controller.setup();
		shadowOf(activity).callOnActivityResult(7, 1, new Intent("answer"));
		activity.onBackPressed();
		// Events must reach the listener in the order the activity received them.
		assertEquals(List.of("create", "result 7 1 answer", "back"), events);

		// Removal answers true only for a listener that is registered; null or an unregistered
		// instance gives false.
		assertFalse(activity.RemoveActivityListener(null));
		assertFalse(activity.RemoveActivityListener(new AlvolinActivityListener()));
		assertTrue(activity.RemoveActivityListener(listener));
		shadowOf(activity).callOnActivityResult(7, 1, new Intent("answer"));
		// The removed listener no longer records results, so the count stays at three.
		assertEquals(3, events.size());
	}
}
