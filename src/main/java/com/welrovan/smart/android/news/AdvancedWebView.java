/*
 * A WebView that turns on JavaScript and DOM storage in its constructor and installs a default
 * WebViewClient. Under that client, link taps load in this view instead of leaving for another
 * app.
 */
package com.welrovan.smart.android.news;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser view: scripts and DOM storage on, and links stay inside it.
 */
public class AdvancedWebView extends WebView {
    public AdvancedWebView(Context context) {
        // Views built in code get the same setup as inflated ones.
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
    }
}
