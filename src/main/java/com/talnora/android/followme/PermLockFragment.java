/*
 * Shows a full-screen dialog that can't be cancelled and holds a WebView with the localized
 * "deleteUserAppLockedHTML" page, where %%DELETEREQUESTID%% is replaced by the "permLock"
 * preference. showPermLock swaps out any fragment already tagged "dialog" before showing a new
 * one. onCreateView configures the WebView and starts a background task that builds the HTML off
 * the UI thread and loads it in onPostExecute. Links in the page are never followed inside the
 * dialog; each one is handed to an ACTION_VIEW intent.
 */
package com.talnora.android.followme;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talnora.android.followme.aas_meetings.R;

public class PermLockFragment extends DialogFragment {
	
	/**
	 * Set by showPermLock; init falls back to getActivity when it was not set.
	 */
	private Activity activity;

	protected WebViewMod webView;

	public static void showPermLock(Activity activity) {

		FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
		Fragment prev = activity.getFragmentManager().findFragmentByTag("dialog");
		// Removes an earlier dialog with the same tag so only one is shown.
		if (prev != null) {
	        ft.remove(prev);
	    }
		ft.addToBackStack(null);
		
		PermLockFragment pl = new PermLockFragment();
		pl.setActivity(activity);
		// Non-cancelable, so back presses and outside taps don't dismiss the lock.
		pl.setCancelable(false);
		// show throws IllegalStateException once the activity has saved its state; the error is
		// printed and no dialog appears.
		try {
			pl.show(ft,"dialog");
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View frag = inflater.inflate(R.layout.modal_webview, container, false);   

		// software rendering on pre-KitKat devices
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// Layer type is forced to software rendering for the whole inflated view below API 19.
			frag.setLayerType(View.LAYER_TYPE_SOFTWARE, new Paint());
		}

		webView = (WebViewMod) frag.findViewById(R.id.webview);
		webView.setWebViewClient(new PermLockWebViewClient());
		webView.setWebChromeClient(new PermLockChromeClient());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDisplayZoomControls(false);

		init();

		return frag;

	}

	private void init() {
		if (activity == null) {
			activity = getActivity();
		}
		new AsyncTask<Void,Void,String>(){

			@Override
			public String doInBackground(Void... params){
				String htmlText = SyncEngine.localizedStringResource(activity, "deleteUserAppLockedHTML");
				htmlText = SyncEngine.transmogrifyCaption(activity, "deleteUserAppLockedHTML", htmlText, null);
				// A missing "permLock" value gives "", so the placeholder is replaced by an empty
				// string.
				SharedPreferences prefs = activity.getSharedPreferences("Prefs", 0);
				htmlText = htmlText.replace("%%DELETEREQUESTID%%", prefs.getString("permLock", ""));
				return htmlText;
			}

			@Override
			public void onPostExecute(String html) {
				// A null base URL means relative links in the HTML resolve against nothing.
				webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
			}

		}.execute();
	}

	private class PermLockChromeClient extends WebChromeClient {

		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			System.out.println(consoleMessage.message());
			// Returning true marks the message as handled after it is printed to standard output.
			return true;
		}

	}

	public class PermLockWebViewClient extends WebViewClient {

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Below API 24 this overload does the work; from 24 on it just returns true, and the
			// WebResourceRequest overload handles the URL.
			if(Build.VERSION.SDK_INT < 24) {
				return handleOverride(view, url);
			} else return true;
		}

		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleOverride(view, request.getUrl().toString());
		}

		protected boolean handleOverride(WebView view, String url) {
			// Returning true stops the WebView from navigating, so the lock page stays while the
			// URL opens in another app.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
			return true;
		}

		public void onPageFinished(WebView view, String url) {

		}

	}


}
