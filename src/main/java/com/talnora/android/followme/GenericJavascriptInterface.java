package com.talnora.android.followme;

import android.app.Activity;
import android.webkit.WebView;

/**
 * The "Android" object of detail pages; their templates' scripts call no method of it.
 */
public class GenericJavascriptInterface {

	public GenericJavascriptInterface(Activity activity, WebView webView) {
	}
}
