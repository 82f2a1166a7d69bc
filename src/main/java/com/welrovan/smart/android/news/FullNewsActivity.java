/*
 * Opens web links for the launcher through one of three routes, tried in an order that depends on
 * the entry point: a Custom Tab, an external app via ACTION_VIEW, or this activity's own WebView
 * screen. The static helpers pick the route and pass the page to this screen as a title and URL
 * extra; openGameZop first gates games behind a notice whose acceptance is stored in the
 * "UserRemoteConfig" preferences. Once started, the activity loads the URL, mirrors load progress
 * in a progress bar, takes the page title when none was passed, and walks back through web history
 * before closing.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import androidx.browser.customtabs.CustomTabsIntent;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.beta.common.ServerSetting;
import com.welrovan.smart.android.beta.snakegame.GameView;
import com.welrovan.smart.android.beta.theme.R;
import com.welrovan.smart.android.beta.theme.utils.CustomTabActivityHelper;
import com.welrovan.smart.android.beta.theme.utils.NetworkHelper;

import org.chromium.customtabsclient.shared.CustomTabsHelper;

public class FullNewsActivity extends LocalizationFragmentActivity{
    /**
     * Intent extra keys written by every helper that starts this screen and read back in onCreate.
     */
    private static final String EXTRA_TITLE = "news_title", EXTRA_URL = "news_url";
    private AdvancedWebView mView;
    private ProgressBar mProgress;
    public static void openGameZop(final Activity launcher, String url) {
        SharedPreferences shared = launcher.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE);
        // Anything not starting with "http" is dropped without showing a prompt.
        if(!url.startsWith("http")) return;
        // The notice is skipped only once "eula_accepted" was stored as true.
        if(shared.getBoolean("eula_accepted", false))
            open(launcher, url);
        else {
            View notice = launcher.getLayoutInflater().inflate(R.layout.dialog_notice, null);
            CheckBox remember = notice.findViewById(R.id.check);
            notice.findViewById(R.id.readmore).setOnClickListener((v) -> openDisclaimer(launcher));
            AlertDialog dialog = new AlertDialog.Builder(launcher).setView(notice)
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.game_title).create();
            notice.findViewById(R.id.btn_cancel).setOnClickListener((v) -> dialog.dismiss());
            notice.findViewById(R.id.btn_agree).setOnClickListener((v) -> {
                dialog.dismiss();
                // The stored value is the checkbox state, not simply true: agreeing without
                // ticking it opens the link this time but stores false, so the notice appears
                // again next time.
                shared.edit().putBoolean("eula_accepted", remember.isChecked()).apply();
                open(launcher, url);
            });
            dialog.show();
        }
    }

    private static void open(Activity launcher, String url) {
        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .enableUrlBarHiding().setShowTitle(false)
                .setToolbarColor(0xFF303F9F).build();
        // When the Custom Tab cannot open, the link falls back to the in-app screen titled
        // "GameZop".
        if(CustomTabActivityHelper.canChromeTabOpen(launcher, intent, url)) {
            Uri uri = Uri.parse(url);
            intent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(launcher));
            intent.launchUrl(launcher, uri);
        } else openGameZopLocal(launcher, url);
    }
    public static void openTaboola(Activity ac, String url) {
        CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
        if(CustomTabActivityHelper.canChromeTabOpen(ac, intent, url)) {
            Uri uri = Uri.parse(url);
            intent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(ac));
            intent.launchUrl(ac, uri);
        }
        else openFullWebView(ac, "", url);
    }
    private static void openFullWebView(Activity ac, String name, String url) {
        try {
            // Fails when no WebView is available on the device
            WebView webView = new WebView(ac);
            // The probe view is destroyed at once; only whether constructing it succeeded matters.
            webView.destroy();
            Intent intent = new Intent(ac, FullNewsActivity.class);
            intent.putExtra(EXTRA_TITLE, name);
            intent.putExtra(EXTRA_URL, url);
            ac.startActivity(intent);
        }catch (Exception e){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            ac.startActivity(browserIntent);
        }
    }
    public static void openLink(Activity ac, String name, String url) {
        // Reverses the order used elsewhere: an external app is tried first, and only when that
        // throws, for example because no app handles the URL, a Custom Tab and then this screen.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            ac.startActivity(intent);
        }catch (Exception e){
            CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
            if(CustomTabActivityHelper.canChromeTabOpen(ac, intent, url)) {
                Uri uri = Uri.parse(url);
                intent.intent.setPackage(CustomTabsHelper.getPackageNameToUse(ac));
                intent.launchUrl(ac, uri);
            } else {
                Intent screenIntent = new Intent(ac, FullNewsActivity.class);
                screenIntent.putExtra(EXTRA_TITLE, name);
                screenIntent.putExtra(EXTRA_URL, url);
                ac.startActivity(screenIntent);
            }
        }
    }
    private static void openGameZopLocal(Activity ac, String url) {
        openFullWebView(ac, "GameZop", url);
    }

    private static void openDisclaimer(Activity ac) {
        try {
            // start web-view
            Intent intent = new Intent(ac, FullNewsActivity.class);
            intent.putExtra(EXTRA_TITLE, ac.getString(com.welrovan.smart.android.beta.snakegame.R.string.read_title));
            intent.putExtra(EXTRA_URL, "file:///android_asset/eula.html");
            ac.startActivity(intent);
        }catch (Exception ignored){}
    }

    public static void openKeyword(Activity ac, String keyword) {
        // Without a network nothing opens and no beacon is sent.
        if(!GameView.isNetworkAvailable(ac.getApplicationContext())){
            return;
        }
        try {
              // Uri.encode escapes the keyword for the query string, e.g. "red shoes" becomes
              // "red%20shoes".
              String url = ServerSetting.url("http://search-ads.example/yhs.php?c=YOUR_PARTNER_ID&surl=https://launcher-home.example&kw=") + Uri.encode(keyword);
              CustomTabsIntent intent = new CustomTabsIntent.Builder().build();
              // The in-app screen is started only when no Custom Tab could open. The beacon
              // fires whichever way this goes.
              if (!CustomTabActivityHelper.openCustomTab(ac, intent, Uri.parse(url))) {
                  Intent screenIntent = new Intent(ac, FullNewsActivity.class);
                  screenIntent.putExtra(EXTRA_TITLE, keyword);
                  screenIntent.putExtra(EXTRA_URL, url);
                  ac.startActivity(screenIntent);
              }
              NetworkHelper.INSTANCE.launchBeacon(ac.getApplicationContext());
        }catch (Exception ignored){}
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        updateThemeMode(false);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_full_news);
        mProgress = findViewById(R.id.progress_news);

        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_URL);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(title);
            // Pages whose URL contains "gamezop" or "qureka" are shown without the action bar.
            if(url != null && (url.contains("gamezop") || url.contains("qureka")))
                getSupportActionBar().hide();
        }
        // initView must run before loadUrl so the progress and title callbacks are attached for
        // the first page.
        initView(title);
        mView.loadUrl(url);
    }
    private void initView(final String appTitle) {
        mView = findViewById(R.id.newswebview);
        mView.setHapticFeedbackEnabled(true);
        mView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Progress is passed straight to the bar as WebView reports it, from 0 to 100.
                mProgress.setProgress(progress);
            }
            public void onReceivedTitle(WebView view, java.lang.String title) {
                super.onReceivedTitle(view, title);
                // A caller-supplied title wins; the page title is used only when the extra was
                // empty, as with openTaboola's fallback.
                if(appTitle.isEmpty() && getSupportActionBar() != null && title != null)
                    getSupportActionBar().setTitle(title);
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        if(mView != null)mView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(mView != null)mView.onResume();
    }

    @Override
    protected void onDestroy() {
        // The WebView is released first, then the "webviewCache.db" database in this app's storage
        // is deleted on every close.
        if(mView != null)
            mView.destroy();
        deleteDatabase("webviewCache.db");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and leaves the screen only when there is none.
        if (mView.canGoBack()) {
            mView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
