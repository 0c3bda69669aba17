package com.tordarix.tine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void installWebView() {
		// A device has a WebView package; Robolectric has none until one is set.
		PackageInfo webView = new PackageInfo();
		webView.packageName = "com.google.android.webview";
		webView.versionName = "120.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
	}

	private static MainActivity launch(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	private static Intent link(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	// Calls the one method of a JavaScript interface, as the page does.
	private static Object call(MainActivity activity, String name, Object... args) throws Exception {
		Object bridge = page(activity).getJavascriptInterface(name);
		Method method = bridge.getClass().getDeclaredMethods()[0];
		method.setAccessible(true);
		return method.invoke(bridge, args);
	}

	private static ShadowWebView page(MainActivity activity) {
		return shadowOf(activity.getBridge().getWebView());
	}

	@Test
	public void launchLoadsTheAppAndRegistersBothInterfaces() {
		// The second start in the same install reads the version that the first one stored.
		for (int start = 0; start < 2; start++) {
			ShadowWebView page = page(launch(null));
			assertEquals("http://localhost", page.getLastLoadedUrl());
			assertNotNull(page.getJavascriptInterface("SvsDeepLink"));
			assertNotNull(page.getJavascriptInterface("SvsShare"));
		}
	}

	@Test
	public void backAsksThePageAndOnlyHandledKeepsTheAppInFront() {
		for (String result : new String[] {"\"handled\"", "\"exit\"", null}) {
			MainActivity activity = launch(null);
			activity.getOnBackPressedDispatcher().onBackPressed();
			assertTrue(page(activity).getLastEvaluatedJavascript().contains("window.__tineBack()"));
			page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
			assertEquals(result, result != "\"handled\"", shadowOf(activity).isTaskMovedToBack());
			assertFalse(activity.isFinishing());
		}
	}

	@Test
	public void aTineLinkAtLaunchIsTakenOnce() throws Exception {
		MainActivity activity = launch(link("tine://notes/42?tab=done"));
		assertEquals("tine://notes/42?tab=done", call(activity, "SvsDeepLink"));
		assertEquals("", call(activity, "SvsDeepLink"));
		assertEquals("", call(launch(link("https://example.com/notes/42")), "SvsDeepLink"));
		// The manifest sends tine links, and only those, to MainActivity.
		assertEquals(MainActivity.class.getName(),
			activity.getPackageManager().resolveActivity(link("tine://notes/42"), 0).activityInfo.name);
		assertNull(activity.getPackageManager().resolveActivity(link("https://example.com/"), 0));
	}

	@Test
	public void aTineLinkWhileRunningReachesThePage() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		String dispatch = "window.dispatchEvent(new Event('svsdeeplink'))";
		controller.newIntent(link("https://example.com/notes/42"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotEquals(dispatch, page(activity).getLastEvaluatedJavascript());
		assertEquals("", call(activity, "SvsDeepLink"));
		controller.newIntent(link("tine://notes/42"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dispatch, page(activity).getLastEvaluatedJavascript());
		assertEquals("tine://notes/42", call(activity, "SvsDeepLink"));
		// singleTask hands a link to the running activity instead of starting another.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
			activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode);
	}
}
