package com.talnora.android.followme;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mapsaurus.paneslayout.PanesActivity;
import com.talnora.android.followme.aas_meetings.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The show picker's screen (scheme://shows?filter=installed|browse, scheme://browseShows): it shows
 * the page of its TemplateShowList and opens what the page links to: openshow://ABBREVIATION
 * opens that show, scheme://reload reloads the list, other links go through PanesURILauncher.
 */
public class ShellController extends TimedFragment {

	/**
	 * Also used as this screen's fragment tag.
	 */
	public static final String TAG = "ShellController";

	private WebView webView;
	private ShowListController controller;

	public ShellController() {
		super();
		fragmentTag = TAG;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
		webView = (WebView) view.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				openLink(Uri.parse(url));
				// Returning true keeps every link out of the WebView; openLink decides where it
				// goes.
				return true;
			}
		});

		Map<String, String> params = new HashMap<String, String>();
		Bundle args = getArguments();
		if (args != null) {
			for (String key : args.keySet()) {
				// Only string arguments carry a value; any other type is put in as null.
				params.put(key, args.getString(key));
			}
		}
		// Made here so that onActivityCreated and the menu callbacks find it.
		controller = new TemplateShowList((PanesActivity) activity, params, this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setActionBarTitle(ShellUtils.localizeString(activity, "Shows"));
		controller.reloadList();
	}

	/** Shows the list's page. */
	public void showPage(String html) {
		if (webView != null && html != null) {
			// With assets as the base URL, the page can load asset files by relative path.
			webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
		}
	}

	@Override
	protected void populateActionBarMenuItems(List<View> arraylist) {
		controller.populateMenu(arraylist);
	}

	/** The list's secondary items go to the right end of the bar. */
	@Override
	public void onActionBarAttach() {
		super.onActionBarAttach();
		// Without the default bar, the secondary items are not shown.
		if (defaultBar != null) {
			List<View> secondary = new ArrayList<View>();
			controller.populateSecondaryMenu(secondary);
			for (View v : secondary) {
				defaultBar.addViewToRight(v);
			}
		}
	}

	void openLink(Uri uri) {
		if ("openshow".equals(uri.getScheme())) {
			openShow(uri.getHost());
		} else if (SyncEngine.urlscheme(activity).equalsIgnoreCase(uri.getScheme()) && "reload".equals(uri.getHost())) {
			controller.reloadList();
		} else {
			PanesURILauncher.launchUri(activity, uri, this);
		}
	}

	/**
	 * The installed show opens at its dashboard; this app's own show, when not installed yet, is
	 * synced first. Other shows are not part of this app.
	 */
	private void openShow(String abbreviation) {
		// An openshow link with no host is ignored.
		if (abbreviation == null) {
			return;
		}
		if (abbreviation.equals(SyncEngine.abbreviation(activity))) {
			PanesURILauncher.launchDashboard(activity, this);
		} else if (abbreviation.equals(activity.getString(R.string.show_abbreviation))) {
			showProgressDialog();
			SyncEngine.sync(activity, new SyncEngine.Delegate() {
				public void syncDone() {
					dismissProgressDialog();
					// Opens the dashboard only if the screen still has its activity and the sync
					// left a show installed. The progress dialog is dismissed in every case.
					if (activity != null && SyncEngine.abbreviation(activity) != null) {
						PanesURILauncher.launchDashboard(activity, ShellController.this);
					}
				}
			}, false);
		} else {
			new AlertDialog.Builder(activity)
					.setMessage(ShellUtils.localizeString(activity, "This show is not available in this app."))
					.setPositiveButton(ShellUtils.localizeString(activity, "OK"), null)
					.show();
		}
	}
}
