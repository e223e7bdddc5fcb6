package com.talnora.android.followme.Template;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs JavaScript in a template page. Scripts sent before setTemplateLoaded are kept and run, in
 * order, once the page is marked loaded.
 */
public class TemplateInterface {
	protected WebView webView;
	protected Context context;
	private boolean templateLoaded = false;
	/**
	 * pending also guards templateLoaded.
	 */
	private final List<String> pending = new ArrayList<String>();

	public TemplateInterface() {
	}

	public TemplateInterface(Context context, WebView webView) {
		this.context = context;
		this.webView = webView;
	}

	public void setWebview(WebView webView) {
		this.webView = webView;
	}

	public void setTemplateLoaded(Context context) {
		this.context = context;
		List<String> scripts;
		synchronized (pending) {
			// Setting the flag and taking the queue under one lock means a script arriving
			// meanwhile either is in the copy or sees loaded.
			templateLoaded = true;
			scripts = new ArrayList<String>(pending);
			pending.clear();
		}
		for (String js : scripts) {
			// Queued scripts are posted again, in order, and rechecked on the UI thread; with no
			// web view they queue again.
			executeUiJavascript(context, js);
		}
	}

	/** Runs the script now; the caller is on the UI thread. */
	public void executeJavascript(String javascript) {
		synchronized (pending) {
			// Kept for later while the page is not loaded or there is no web view.
			if (!templateLoaded || webView == null) {
				pending.add(javascript);
				return;
			}
		}
		webView.evaluateJavascript(javascript, null);
	}

	/** Runs the script on the UI thread, from any thread. */
	public void executeUiJavascript(Context context, final String javascript) {
		// Posting to the main looper keeps the order of calls made from one thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				executeJavascript(javascript);
			}
		});
	}

	/** A JavaScript string literal, quotes included. */
	protected String escapeParameter(String value) {
		return JSONObject.quote(value);
	}

	/** The text escaped for use inside a JavaScript string literal, without the quotes. */
	public static String javascriptEscape(String value) {
		if (value == null) {
			return null;
		}
		String quoted = JSONObject.quote(value);
		// Strips the surrounding quotes: a"b is quoted as "a\"b" and returned as a\"b.
		return quoted.substring(1, quoted.length() - 1);
	}
}
