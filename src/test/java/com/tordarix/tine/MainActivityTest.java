/*
 * Robolectric tests drive MainActivity through launch, the back gesture, incoming tine links and
 * text sharing. They check what the bridge's WebView loaded and evaluated, and what its two
 * JavaScript interfaces return. Each case builds a fresh activity through start, which first gives
 * Robolectric a WebView package. The page helper reaches the shadow of that WebView, and call
 * invokes a registered interface by name the way page script would.
 */
package com.tordarix.tine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static ActivityController<MainActivity> start(String url) {
		// A device has a WebView package; Robolectric has none until one is set.
		PackageInfo webView = new PackageInfo();
		webView.versionName = "120.0";
		ShadowWebView.setCurrentWebViewPackage(webView);
		// setup() runs the activity through create, start and resume, so the page is already
		// loaded when the test reads the shadow.
		return Robolectric.buildActivity(MainActivity.class, link(url)).setup();
	}

	private static Intent link(String url) {
		// A null url yields a null intent, so Robolectric supplies a plain launch intent.
		// Uri.parse takes any scheme, so tine and https links can both be sent.
		return url == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	private static ShadowWebView page(MainActivity activity) {
		return shadowOf(activity.getBridge().getWebView());
	}

	// Calls the one method of a JavaScript interface, as the page does.
	private static Object call(MainActivity activity, String name, Object... args) throws Exception {
		Object bridge = page(activity).getJavascriptInterface(name);
		// getDeclaredMethods has no defined order, so taking the first entry relies on each
		// interface class declaring just one method. setAccessible also covers a class that is not
		// public.
		Method method = bridge.getClass().getDeclaredMethods()[0];
		method.setAccessible(true);
		return method.invoke(bridge, args);
	}

	@Test
	public void launchLoadsTheAppAndRegistersBothInterfaces() {
		// The second start in the same install reads the version that the first one stored.
		for (int start = 0; start < 2; start++) {
			ShadowWebView page = page(start(null).get());
			assertEquals("http://localhost", page.getLastLoadedUrl());
			assertNotNull(page.getJavascriptInterface("SvsDeepLink"));
			assertNotNull(page.getJavascriptInterface("SvsShare"));
		}
	}

	@Test
	public void backAsksThePageAndOnlyHandledKeepsTheAppInFront() {
		// evaluateJavascript hands back JSON, so string results arrive quoted. The null case
		// stands for a script that returns nothing.
		for (String result : new String[] {"\"handled\"", "\"exit\"", null}) {
			MainActivity activity = start(null).get();
			activity.getOnBackPressedDispatcher().onBackPressed();
			assertTrue(page(activity).getLastEvaluatedJavascript().contains("window.__tineBack()"));
			page(activity).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
			// Only "handled" keeps the task in front. "exit" and null both move it to the back,
			// and the activity never finishes.
			assertEquals(result, !"\"handled\"".equals(result), shadowOf(activity).isTaskMovedToBack());
			assertFalse(activity.isFinishing());
		}
	}

	@Test
	public void aTineLinkAtLaunchIsTakenOnce() throws Exception {
		MainActivity activity = start("tine://notes/42?tab=done").get();
		assertEquals("tine://notes/42?tab=done", call(activity, "SvsDeepLink"));
		// Reading the link consumes it, so a second read returns the empty string.
		assertEquals("", call(activity, "SvsDeepLink"));
		// A launch link with another scheme is not kept.
		assertEquals("", call(start("https://tine.test/").get(), "SvsDeepLink"));
		// Resolving a bare tine:x link shows that the manifest routes the scheme to MainActivity.
		ActivityInfo target = activity.getPackageManager().resolveActivity(link("tine:x"), 0).activityInfo;
		assertEquals(MainActivity.class.getName(), target.name);
		// singleTask hands a later link to the running activity instead of starting another.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
	}

	@Test
	public void aTineLinkWhileRunningReachesThePage() throws Exception {
		ActivityController<MainActivity> controller = start(null);
		String dispatch = "window.dispatchEvent(new Event('svsdeeplink'))";
		for (String url : new String[] {"https://tine.test/", "tine://notes/42"}) {
			controller.newIntent(link(url));
			// Lets work posted to the main looper run before the checks.
			shadowOf(Looper.getMainLooper()).idle();
			boolean tine = url.startsWith("tine:");
			// Only a tine link makes the svsdeeplink event the page's last script. An https link
			// is dropped, so the pending read gives "".
			assertEquals(tine, dispatch.equals(page(controller.get()).getLastEvaluatedJavascript()));
			assertEquals(tine ? url : "", call(controller.get(), "SvsDeepLink"));
		}
	}

	@Test
	public void shareTextWritesTheFileOffersItAndFollowsItsRules() throws Exception {
		MainActivity activity = start(null).get();
		// "../my notes.txt" loses its parent part and its space becomes a hyphen, giving
		// my-notes.txt in the cache exports folder.
		assertEquals(true, call(activity, "SvsShare", "../my notes.txt", "text/markdown", "Grüße"));
		assertEquals("Grüße", Files.readString(activity.getCacheDir().toPath().resolve("exports/my-notes.txt")));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The authority is the package name plus .fileprovider, and the path keeps the exports
		// folder.
		assertEquals("content://com.tordarix.tine.fileprovider/exports/my-notes.txt", uri.toString());
		assertEquals(uri, send.getClipData().getItemAt(0).getUri());
		assertEquals("text/markdown", send.getType());
		assertEquals("my-notes.txt", send.getStringExtra(Intent.EXTRA_TITLE));
		assertNotEquals(0, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);

		// The rules share this test: FileProvider keeps the cache folder of the first test.
		assertEquals(true, call(activity, "SvsShare", null, "", "a"));
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("tine-export.txt", send.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("text/plain", send.getType());
		// Null text is refused: the call returns false and no chooser starts.
		assertEquals(false, call(activity, "SvsShare", "a.txt", null, null));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
