package com.talnora.android.followme;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.aas_meetings.R;

/**
 * A titled piece of HTML text (arguments "title" and "text"), shown in a page of its own.
 * Subclasses give the title and text of a record instead.
 */
public class SimpleWebTextFragment extends TimedFragment {
	public static final String TAG = "SimpleWebTextFragment";

	protected WebView webView;

	public SimpleWebTextFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
		// Kept for onActivityCreated, which loads the page into it.
		webView = (WebView) view.findViewById(R.id.webview);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("Text View");
		String title = getTitle();
		String text = getText();
		setActionBarTitle(title);
		// The title is escaped, but the text goes in as HTML. A null title or text becomes empty,
		// not the word "null" that string joining would give.
		webView.loadDataWithBaseURL(null, "<html><body><h3>" + TextUtils.htmlEncode(title == null ? "" : title) + "</h3>"
				+ (text == null ? "" : text) + "</body></html>", "text/html", "utf-8", null);
	}

	protected String getTitle() {
		return getArguments() != null ? getArguments().getString("title") : null;
	}

	/** HTML. */
	protected String getText() {
		return getArguments() != null ? getArguments().getString("text") : null;
	}

	/** s as HTML text, line breaks kept. */
	protected static String html(String s) {
		// Escaping comes before the replace so the added <br> tags are not escaped too. For
		// example, "a<b\nc" gives "a&lt;b<br>c".
		return s == null ? "" : TextUtils.htmlEncode(s).replace("\n", "<br>");
	}
}
