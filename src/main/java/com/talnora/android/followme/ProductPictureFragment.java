/*
 * Shows the page at the "url" argument in a WebView, with the "title" argument as the bar title;
 * both arguments must be set, since getArguments() is used without a null check.
 */
package com.talnora.android.followme;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.talnora.android.followme.aas_meetings.R;

public class ProductPictureFragment extends TimedFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        disableCustomBackground();
        return super.onCreateView(inflater, container, savedInstanceState, R.layout.webview);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        WebView webView = (WebView) findViewById(R.id.webview);

        String url = getArguments().getString("url");

        defaultBar.setTitle(getArguments().getString("title"));

        // Prefers the locally cached copy; if that lookup throws, including a null result failing
        // on toString, it asks for the URL to be cached and loads the remote URL directly.
        try{
            webView.loadUrl(ImageCaching.localURLForURL(activity, url, false).toString());
        }
        catch(Exception e)
        {
            ImageCaching.cacheURL(activity, url, null);
            webView.loadUrl(url);
        }
    }
}
