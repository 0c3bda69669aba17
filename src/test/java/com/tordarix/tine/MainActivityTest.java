package com.tordarix.tine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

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
}
