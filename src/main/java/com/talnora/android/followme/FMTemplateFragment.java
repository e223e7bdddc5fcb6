package com.talnora.android.followme;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Template.Template;
import com.talnora.android.followme.aas_meetings.R;

/**
 * A screen that fills an HTML template and shows it in its web view (R.id.webview of its layout).
 * Links tapped in the page go to the URLListener if one is set, otherwise to
 * shouldOverrideUrlLoading, which is also the listener's fallback.
 */
public class FMTemplateFragment extends TimedFragment {

	public interface URLListener {
		/** True when the link was handled and the page must not follow it. */
		boolean overrideUrl(WebView view, String url);
	}

	/** The short links of template pages (event://ID ...) and the screen each opens. */
	private static final String[] DETAIL_SCHEMES = { "event", "speaker", "attendee", "exhibitor", "product" };

	protected WebView webView;
	/** Whether showLoadingDialog shows the progress dialog. */
	protected boolean showProgressDialog = true;
	private URLListener urlListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return onCreateView(inflater, container, savedInstanceState, R.layout.webview);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
		View view = super.onCreateView(inflater, container, savedInstanceState, layout);
		webView = (WebView) view.findViewById(R.id.webview);
		if (webView != null) {
			// Template pages run the script assigned as TEMPLATEJS. File access lets them load the
			// locally cached images that FMTemplateTheme puts in.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setDomStorageEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// A set listener replaces the default handling entirely; to fall back, it
					// calls shouldOverrideUrlLoading itself.
					if (urlListener != null) {
						return urlListener.overrideUrl(view, url);
					}
					return FMTemplateFragment.this.shouldOverrideUrlLoading(view, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// The page can finish after onDestroyView has cleared webView; nothing is done
					// then.
					if (webView == null) {
						return;
					}
					onLoadFinished(view, url);
					dismissProgressDialog();
				}
			});
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (webView != null) {
			// Destroyed, then cleared, so callbacks arriving late see null.
			webView.destroy();
			webView = null;
		}
	}

	public void setURLListener(URLListener listener) {
		this.urlListener = listener;
	}

	/** Called when the page has loaded. */
	public void onLoadFinished(WebView view, String url) {
		view.setVisibility(View.VISIBLE);
	}

	protected void showLoadingDialog() {
		if (showProgressDialog) {
			showProgressDialog();
		}
	}

	/** Renders the template's main block and returns the page. */
	protected String finishParsingTemplate(Template template) {
		template.parse("main");
		return template.out();
	}

	/**
	 * The default handling of a tapped link: mail, phone and text links go to the system, the
	 * short detail links (event://ID ...) become show links, and show links open their screen.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		// Links without a scheme load in the page as usual.
		if (scheme == null) {
			return false;
		}
		if (scheme.equals("mailto") || scheme.equals("tel") || scheme.equals("sms")) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			// Handled even when no app takes the link, so the page never tries to open it itself.
			return true;
		}
		for (String detail : DETAIL_SCHEMES) {
			if (scheme.equals(detail) && url.length() > detail.length() + 3) {
				String id = url.substring(detail.length() + 3);
				uri = Uri.parse(SyncEngine.urlscheme(activity) + "://" + detail + "?" + detail + "=" + Uri.encode(id));
				break;
			}
		}
		// Every other scheme, http included, goes to the launcher, and the page does not follow
		// it.
		PanesURILauncher.launchUri(activity, uri, this);
		return true;
	}
}
