package com.talnora.android.followme;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView of the app's pages: it takes the keyboard (forms on the pages) and keeps its
 * scroll position in its own state.
 */
public class WebViewMod extends WebView {

	public WebViewMod(Context context) {
		super(context);
		init();
	}

	public WebViewMod(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Focusable in touch mode, so a tap can focus a form field on the page.
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Saved state is kept only for a view with an id.
		setSaveEnabled(true);
	}

	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}
}
