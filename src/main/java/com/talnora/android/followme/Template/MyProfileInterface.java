package com.talnora.android.followme.Template;

import android.content.Context;
import android.webkit.WebView;

/**
 * The profile page's script calls for its picture.
 */
public class MyProfileInterface extends TemplateInterface {

	public MyProfileInterface(Context context, WebView webView) {
		super(context, webView);
	}

	public void clearProfilePicture() {
		executeUiJavascript(context, "Template.clearProfilePicture()");
	}

	/** Shows the picture at path; null shows none. */
	public void setProfilePicture(String path) {
		// A null path is sent as the JavaScript null literal rather than as a quoted string.
		executeUiJavascript(context, "Template.setProfilePicture(" + (path == null ? "null" : escapeParameter(path)) + ")");
	}
}
