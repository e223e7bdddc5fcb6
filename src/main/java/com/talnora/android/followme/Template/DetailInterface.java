package com.talnora.android.followme.Template;

import android.content.Context;
import android.webkit.WebView;

/**
 * The detail pages' script calls (session, exhibitor).
 */
public class DetailInterface extends TemplateInterface {

	public DetailInterface(Context context, WebView webView) {
		super(context, webView);
	}

	/** Marks the list item of the handout with this id as having notes. */
	public void addHandoutNotesAdornment(String id) {
		// The id goes in as a quoted JavaScript string literal, so quotes or backslashes in it
		// stay part of the value.
		executeUiJavascript(context, "Template.addHandoutNotesAdornment(" + escapeParameter(id) + ")");
	}
}
