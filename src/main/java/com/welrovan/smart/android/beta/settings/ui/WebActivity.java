/*
 * Shows a licence HTML page bundled in the app's assets inside a WebView, with the toolbar up
 * button acting as back. Light mode is forced for this screen, whatever the user's dark setting.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;

public class WebActivity extends LocalizationFragmentActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so this screen always starts in light mode.
        updateThemeMode(false);
        super.onCreate(savedInstanceState);
        setContentView(com.welrovan.smart.android.beta.widget.R.layout.activity_web);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView view = findViewById(com.welrovan.smart.android.beta.widget.R.id.webview);
        view.setWebChromeClient(new WebChromeClient());
        // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
        // URLs to another app.
        view.setWebViewClient(new WebViewClient());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(com.welrovan.smart.android.beta.snakegame.R.string.about_licence);
        }
        view.loadUrl("file:///android_asset/liecense.html");
    }
}
