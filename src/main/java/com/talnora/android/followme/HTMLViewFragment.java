package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.aas_meetings.R;

/**
 * A web page in the app (arguments "url" and "title"). Web links stay in the page; the app's own
 * links open their screens. With "sessionVerification" the page is a session check-in: when it
 * is closed, the session "eventId" is reloaded so its page shows the check-in.
 */
public class HTMLViewFragment extends TimedFragment {
	public static final String TAG = "HTMLViewFragment";

	protected WebView webView;

	public HTMLViewFragment() {
		fragmentTag = TAG;
		leftPaneFragment = false;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
		webView = (WebView) view.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
					return false;
				}
				PanesURILauncher.launchUri(activity, uri, HTMLViewFragment.this);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProgressDialog();
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTimedAction("HTML View");
		Bundle args = getArguments();
		if (args == null) {
			return;
		}
		if (args.getString("title") != null) {
			setActionBarTitle(args.getString("title"));
		}
		String url = args.getString("url");
		if (url != null) {
			setTimedId(url);
			showProgressDialog();
			webView.loadUrl(url);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Bundle args = getArguments();
		if (args != null && args.getBoolean("sessionVerification", false) && activity != null) {
			Intent intent = new Intent("reloadEvent");
			intent.putExtra("eventId", args.getString("eventId"));
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
		}
	}
}
