package com.talnora.android.followme;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * The "Android" object of template pages: lets the page's script follow a link as if it had been
 * tapped, so the screen's own link handling opens it.
 */
public class GenericJavascriptInterface {
	private final Activity activity;
	private final WebView webView;

	public GenericJavascriptInterface(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;
	}

	@JavascriptInterface
	public void openUrl(final String url) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("javascript:window.location.href=" + JSONObject.quote(url) + ";");
			}
		});
	}
}
