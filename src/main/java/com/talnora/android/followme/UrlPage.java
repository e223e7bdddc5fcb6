package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.Pager.Page;

/**
 * A page showing a web address in a WebView. Web links load in the page (or, with
 * openLinksExternally, go to the parent like any other link); links of the show's scheme are
 * offered to the callback as a screen name first, then to the parent.
 */
public class UrlPage extends Page {

	/** Told about the page's loads and the screens its links name. */
	public interface WebCallback {
		void onPageFinished(String url);

		/** True when the callback shows the named screen itself. */
		boolean handleScreen(String name);
	}

	public WebView webview;

	private String url;
	private String title;
	private boolean usePageTitle;
	private boolean openLinksExternally;
	private WebCallback callback;

	/**
	 * title: shown in the parent's action bar when the page is shown (null: none); usePageTitle:
	 * the loaded page's own title is shown instead.
	 */
	public UrlPage(ParentController controller, String url, String title, boolean usePageTitle, boolean openLinksExternally) {
		super(controller);
		this.url = url;
		this.title = title;
		this.usePageTitle = usePageTitle;
		this.openLinksExternally = openLinksExternally;
	}

	public void setCallback(WebCallback callback) {
		this.callback = callback;
	}

	public void setUsePageTitle(boolean usePageTitle) {
		this.usePageTitle = usePageTitle;
	}

	@Override
	public View initView(Context context) {
		webview = new WebViewMod(context);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setDomStorageEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				// True cancels the WebView's own load of the link.
				return openLink(link);
			}

			@Override
			public void onPageFinished(WebView view, String loaded) {
				super.onPageFinished(view, loaded);
				String pageTitle = view.getTitle();
				// A missing or empty page title keeps the title already shown.
				if (usePageTitle && pageTitle != null && pageTitle.length() > 0) {
					mParentController.updateActionBar(pageTitle);
				}
				if (callback != null) {
					callback.onPageFinished(loaded);
				}
			}
		});
		// Without a url the WebView stays blank until loadUrl.
		if (url != null && url.length() > 0) {
			webview.loadUrl(url);
		}
		return webview;
	}

	/** True when the link is handled outside the WebView. */
	private boolean openLink(String link) {
		Uri uri = Uri.parse(link);
		String scheme = uri.getScheme();
		// Schemes compare case-insensitively. A link without a scheme does not count as web.
		boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
		if (web && !openLinksExternally) {
			return false;
		}
		// For example, a link of the show's scheme with host "agenda" offers "agenda" as a screen
		// name. The link goes to the parent unless the callback claims it.
		if (scheme != null && scheme.equalsIgnoreCase(SyncEngine.urlscheme(getContext())) && uri.getHost() != null
				&& callback != null && callback.handleScreen(uri.getHost())) {
			return true;
		}
		// All other schemes, and web links when openLinksExternally is set, go to the parent.
		// Returning true keeps the WebView from loading them.
		mParentController.handleUrl(link);
		return true;
	}

	@Override
	public void onShow() {
		if (title != null) {
			mParentController.updateActionBar(title);
		}
	}

	@Override
	public void update() {
		reload();
	}

	public void loadUrl(String url) {
		// The url is kept even before the view exists, so initView loads the latest one.
		this.url = url;
		if (webview != null) {
			webview.loadUrl(url);
		}
	}

	public boolean canGoBack() {
		return webview != null && webview.canGoBack();
	}

	public void goBack() {
		if (canGoBack()) {
			webview.goBack();
		}
	}

	public boolean canGoForward() {
		return webview != null && webview.canGoForward();
	}

	public void goForward() {
		if (canGoForward()) {
			webview.goForward();
		}
	}

	public void reload() {
		if (webview != null) {
			webview.reload();
		}
	}
}
