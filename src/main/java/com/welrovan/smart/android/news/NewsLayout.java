/*
 * Hosts the launcher's news page: a trending section, a search bar, a game shortcut button and
 * banner, and a Taboola feed inside a frame. create wires the click and scroll handlers after
 * inflation; onShow, run directly or five seconds after onShowDelayed, builds the feed widget when
 * a working WebView exists, then fetches or refreshes content, and tears the feed down when the
 * network is gone. feedLoaded records whether the feed has produced content and decides between a
 * first fetch and a refresh; resetWebview and destroy cancel pending work and release the widget.
 */
package com.welrovan.smart.android.news;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.webkit.WebViewCompat;

import com.welrovan.smart.android.beta.theme.view.FloatingActionButton;
import com.welrovan.smart.android.beta.weather.util.WeatherApi;
import com.taboola.android.TBLClassicPage;
import com.taboola.android.TBLClassicUnit;
import com.taboola.android.TBLPublisherInfo;
import com.taboola.android.Taboola;
import com.taboola.android.listeners.TBLClassicListener;

import java.util.HashMap;
import java.util.Map;

import me.crosswall.lib.coverflow.core.Utils;

public class NewsLayout extends FrameLayout {

    private TBLClassicUnit mTaboolaWidget;
    private FloatingActionButton btnFab;
    private TrendingLayout mLayout;
    private FrameLayout frameRootLayout;
    private NestedScrollView mScrollView;
    /**
     * Set true when the feed finishes updating or resizes taller than 100, false on reset, rebuild
     * or loss of network; read by onShow and isTaboola.
     */
    private boolean feedLoaded = false;
    private FloatingActionImage imgBanner;
    private int width = 0, max = 0;
    /**
     * Main-thread handler used only for the delayed onShow; every show, reset and destroy clears
     * all its pending callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable delayedRunnable = this::onShow;
    public static void initTaboola() {
        // Registers the publisher with the Taboola SDK statically; setupTaboola later asks the
        // same SDK for a page.
        Taboola.init(new TBLPublisherInfo("YOUR_TABOOLA_PUBLISHER_ID"));
    }
    public void resetWebview() {
        try {
            // Cancels a pending delayed show so it cannot rebuild the feed right after this reset.
            mHandler.removeCallbacksAndMessages(null);
            feedLoaded = false;
            if (mTaboolaWidget != null)
                mTaboolaWidget.onDestroy();
            mTaboolaWidget = null;
            frameRootLayout.removeAllViews();
            frameRootLayout.setVisibility(GONE);
            mTaboolaWidget = null;

        }catch (Exception ignored){}
    }
    public NewsLayout(Context context) {
        this(context, null);
    }
    public NewsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    private static boolean hasWebView(Activity activity) {
        try {
            // A WebView counts as working only if a provider package is reported and a WebView can
            // actually be constructed; any exception on the way means false.
            PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(activity);
            if (packageInfo != null) {
                // Fails when the WebView provider cannot be loaded
                WebView webView = new WebView(activity);
                webView.destroy();
                return true;
            }
        }catch (Exception ignored){}
        return false;
    }
    public NewsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binds the child views by id; create and onShow rely on these, so the layout must contain
        // all of them.
        mScrollView = findViewById(R.id.scroll_news);
        frameRootLayout = this.findViewById(R.id.frame_in_taboola);
        btnFab = this.findViewById(R.id.fab_to_game);
        imgBanner = this.findViewById(R.id.fab_gamezop_banner);
        btnFab.setImageResource(R.drawable.ic_mt_game);
        mLayout = this.findViewById(R.id.trending);
    }
    private void inflateTaboola(Activity activity) {
        try{
            boolean webViewWorks = hasWebView(activity);
            // Three cases: WebView works and no widget yet, so one is built into a cleared frame;
            // WebView works and a widget exists, so it is kept as is; no WebView, so any widget is
            // cleared and destroyed and the frame is hidden.
            if (webViewWorks && mTaboolaWidget == null) {
                frameRootLayout.removeAllViews();
                setupTaboola(activity);
            } else if (!webViewWorks) {
                if (mTaboolaWidget != null) {
                    mTaboolaWidget.clear();
                    mTaboolaWidget.onDestroy();
                }
                frameRootLayout.removeAllViews();
                frameRootLayout.setVisibility(GONE);
                mTaboolaWidget = null;
            }
        }catch (Exception ignored){
            frameRootLayout.removeAllViews();
            frameRootLayout.setVisibility(GONE);
        }
    }
    public void create(Activity activity, IOnNewsLayoutListener listener){
        width = getResources().getDisplayMetrics().widthPixels;
        mLayout.findViewById(R.id.btn_open_settings).setOnClickListener((view)->{
            listener.onSearchSetting();
        });
        mLayout.create(activity);

        btnFab.setOnClickListener((view)->{
            listener.onSwitchToGameClicked();
        });
        TextView searchBar = findViewById(R.id.mt_searchbar);
        searchBar.setTextColor(0xFF595959);
        searchBar.setOnClickListener((view)->{
            listener.onSearchClicked();
        });
        // Threshold from Utils.dpToPx for 75; once the content scrolls past it the game button and
        // banner hide, and at or above it they show again.
        final int max_height = Utils.dpToPx(activity.getResources(), 75);
        mScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if(scrollY > max_height){
                btnFab.hide(true);
                imgBanner.hide(true);
            }
            else{
                btnFab.show(true);
                imgBanner.show(true);
            }
        });
    }
    private void setupTaboola(Activity ac){
        if (frameRootLayout == null) {
            return;
        }
        // Cleared so the feed counts as loaded only after this new widget reports content.
        feedLoaded = false;
        TBLClassicListener listener = new TBLClassicListener() {
            // Only organic items are opened here; other clicks keep the default handling
            @Override
            public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic, String unitName) {
                if(!isOrganic) return true;
                // For organic items the link opens through FullNewsActivity.openTaboola, and only
                // while the activity is still alive.
                if(ac != null && !ac.isDestroyed() && !ac.isFinishing()) FullNewsActivity.openTaboola(ac, clickUrl);
                return false;
            }
            @Override
            public void onUpdateContentCompleted() {
                super.onUpdateContentCompleted();
                feedLoaded = true;
            }

            @Override
            public void onAdReceiveSuccess() {
                super.onAdReceiveSuccess();
            }

            @Override
            public void onAdReceiveFail(String s) {
                super.onAdReceiveFail(s);
            }

            @Override
            public void onEvent(int i, String s) {
                super.onEvent(i, s);
            }

            @Override
            public void onTaboolaWidgetOnTop() {
                super.onTaboolaWidgetOnTop();
            }

            @Override
            public void onResize(int height) {
                super.onResize(height);
                // Recomputed on every resize: a height of 80 gives false and 400 gives true, so a
                // feed that shrinks to 100 or less counts as not loaded.
                feedLoaded = height > 100;
            }
        };
        String publisherUrl = "https://play.google.com/store/apps/details?id=com.welrovan.smart.android.beta";
        String pageType = "article";
        final TBLClassicPage classicPage = Taboola.getClassicPage(publisherUrl, pageType);
        classicPage.setTargetType("mix");
        int placementType = 2;
        String placementName = "Feed App below main column thumbnails";
        String mode = "alternating-thumbnails-a";
        mTaboolaWidget = classicPage.build(ac,placementName, mode, placementType, listener);
        mTaboolaWidget.setProgressBarEnabled(true);
        mTaboolaWidget.setProgressBarDuration(1.0f);
        mTaboolaWidget.setProgressBarColor(0xFFDE454E);
        frameRootLayout.setVisibility(VISIBLE);
        frameRootLayout.addView(mTaboolaWidget);
        Map<String, String> extraProperties = new HashMap<>();
        extraProperties.put("useOnlineTemplate", "true");
        mTaboolaWidget.setUnitExtraProperties(extraProperties);
        // The frame is visible while the widget is added, then left invisible, so the first onShow
        // takes its fetch branch and reveals the feed.
        frameRootLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
    public boolean onShow(){
        mHandler.removeCallbacksAndMessages(null);
        // An Activity context is needed for the widget and the WebView probe; without one the feed
        // is reported as not shown.
        if(!(getContext() instanceof Activity))return false;
        Activity context = (Activity) getContext();
        inflateTaboola(context);
        if(mLayout != null) mLayout.update();
        if(mTaboolaWidget != null) {
            // Losing the network destroys the widget and empties the frame, so the next onShow
            // with network builds a fresh one.
            if(!WeatherApi.isNetworkAvailable(context)){
                feedLoaded = false;
                mTaboolaWidget.onDestroy();
                mTaboolaWidget = null;
                frameRootLayout.removeAllViews();
                frameRootLayout.setVisibility(GONE);
                return false;
            }
            // A visible frame with loaded content is refreshed and scrolled to the top; otherwise,
            // as on the first show, the frame is revealed and content fetched.
            if(frameRootLayout.getVisibility() == VISIBLE && feedLoaded){
                if (mTaboolaWidget != null) {
                    mTaboolaWidget.updateContent();
                    mScrollView.smoothScrollTo(0,0);
                }
            }
            else{
                frameRootLayout.setVisibility(VISIBLE);
                if(mTaboolaWidget != null)
                    mTaboolaWidget.fetchContent();
            }
        }
        // True when the feed frame is visible; with no working WebView the frame was hidden above,
        // so this is false.
        return frameRootLayout.getVisibility() == VISIBLE;
    }
    public void onHide(){
    }
    public void destroy(){
        mHandler.removeCallbacksAndMessages(null);
        if(mTaboolaWidget != null) {
            mTaboolaWidget.onDestroy();
        }
    }
    public boolean isTaboola(){
        // Reports a usable feed only when the network is up now and the widget has produced
        // content.
        return WeatherApi.isNetworkAvailable(getContext()) && feedLoaded;
    }
    public void onShowDelayed(){
        // Restarts the five-second wait: two calls two seconds apart lead to a single onShow, five
        // seconds after the second call.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(delayedRunnable, 5000);
    }
}
