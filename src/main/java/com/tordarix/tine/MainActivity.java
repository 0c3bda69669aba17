/*
 * Hosts the Capacitor web app and links it to Android in three ways. Deep links with the tine
 * scheme are stored in pendingUrl, and the page collects them through SvsDeepLink. Text from the
 * page is shared through SvsShare: it is written to a cache file and offered in a share chooser.
 * The back button asks the page first.
 */
package com.tordarix.tine;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class MainActivity extends BridgeActivity {

	private static final String SCHEME = "tine";

	// Set on the main thread, taken on the WebView's JavaBridge thread.
	private volatile String pendingUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		capture(getIntent());

		// Reading the link clears it, so each link is handed over once. Later calls return an
		// empty string until capture stores a new one.
		getBridge().getWebView().addJavascriptInterface(new Object() {
			@JavascriptInterface
			public String takeLaunchUrl() {
				synchronized (MainActivity.this) {
					String url = pendingUrl;
					pendingUrl = "";
					return url;
				}
			}
		}, "SvsDeepLink");

		getBridge().getWebView().addJavascriptInterface(new Object() {
			@JavascriptInterface
			public boolean shareText(String fileName, String mimeType, String text) {
				return MainActivity.this.shareText(fileName, mimeType, text);
			}
		}, "SvsShare");

		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				getBridge().getWebView().evaluateJavascript(
					"(function(){try{return window.__tineBack?window.__tineBack():'exit'}catch(e){return 'exit'}})()",
					result -> {
						// The page's return value arrives JSON-encoded, so the code tests it with
						// contains. If the result is null or lacks "handled", the task goes to the
						// background instead of finishing.
						if (result == null || !result.contains("handled")) {
							moveTaskToBack(true);
						}
					}
				);
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (capture(intent)) {
			// The svsdeeplink event only tells the page that a link is waiting. The page must then
			// call takeLaunchUrl to get it.
			getBridge().getWebView().post(() ->
				getBridge().getWebView().evaluateJavascript(
					"window.dispatchEvent(new Event('svsdeeplink'))", null));
		}
	}

	private boolean shareText(String requestedFileName, String requestedMimeType, String content) {
		if (content == null) return false;

		// Runs of disallowed characters become one dash, then leading dots and dashes are
		// stripped. For example, "../my notes.txt" becomes "my-notes.txt".
		String fileName = requestedFileName == null
			? ""
			: requestedFileName.replaceAll("[^A-Za-z0-9._-]+", "-").replaceAll("^[.-]+", "");
		if (fileName.isEmpty()) fileName = "tine-export.txt";
		String mimeType = requestedMimeType == null || requestedMimeType.isEmpty()
			? "text/plain"
			: requestedMimeType;

		try {
			File directory = new File(getCacheDir(), "exports");
			if (!directory.isDirectory() && !directory.mkdirs()) return false;
			File file = new File(directory, fileName);
			// A file with the same name in exports is overwritten.
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
				writer.write(content);
			}

			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
			Intent send = new Intent(Intent.ACTION_SEND)
				.setType(mimeType)
				.putExtra(Intent.EXTRA_STREAM, uri)
				.putExtra(Intent.EXTRA_TITLE, fileName)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Setting ClipData carries the read grant through the chooser to the app the user
			// picks.
			send.setClipData(ClipData.newRawUri(fileName, uri));
			Intent chooser = Intent.createChooser(send, fileName);
			// The bridge call runs off the main thread, so the chooser is started on the UI
			// thread. True only means the chooser was scheduled.
			runOnUiThread(() -> {
				try {
					startActivity(chooser);
				} catch (ActivityNotFoundException ignored) {
					// Nothing can handle the share; ignore it.
				}
			});
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	private synchronized boolean capture(Intent intent) {
		if (intent == null || intent.getData() == null) return false;
		if (!SCHEME.equals(intent.getData().getScheme())) return false;
		pendingUrl = intent.getData().toString();
		return true;
	}
}
