/*
 * Uses the web feed when the device reports a current WebView package, and the native list
 * otherwise. The inflated view's type decides whether mNewsLayout or mNewsListLayout is set, and
 * each lifecycle call forwards to whichever is set. onCreate must run first, because it inflates
 * the feed and stores the activity that the search and game callbacks use. The feed reports clicks
 * through IOnNewsLayoutListener, and this page routes them to that activity.
 */
package com.welrovan.smart.android.beta.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebViewCompat;

import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.common.GameZopUtils;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.android.news.FullNewsActivity;
import com.welrovan.smart.android.news.IOnNewsLayoutListener;
import com.welrovan.smart.android.news.NewsLayout;
import com.welrovan.smart.android.news.NewsListLayout;
import com.welrovan.smart.android.news.R;

/**
 * The page to the left of the workspace: the news feed with the search bar, trending searches and
 * the game zone. The web feed (NewsLayout) needs a WebView; without one the native list
 * (NewsListLayout) stands in.
 */
public class ContentLeftPage extends FrameLayout implements IContentLeftPage, IOnNewsLayoutListener {
    private Activity mActivity;
    private NewsLayout mNewsLayout;
    private NewsListLayout mNewsListLayout;

    public ContentLeftPage(Context context) {
        this(context, null);
    }

    public ContentLeftPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCreate(Activity activity) {
        mActivity = activity;
        GameZopUtils.loadJSON(activity);
        // A null package means no WebView provider is available, so the native list is used.
        boolean web = WebViewCompat.getCurrentWebViewPackage(activity) != null;
        // The view is inflated without attaching and then added, so its layout params are
        // generated by this FrameLayout.
        View page = LayoutInflater.from(activity).inflate(web ? R.layout.layout_news : R.layout.layout_news_list, this, false);
        addView(page);
        // The root type of the inflated layout, not the web flag, decides which field is set.
        if (page instanceof NewsLayout) {
            mNewsLayout = (NewsLayout) page;
            mNewsLayout.create(activity, this);
        } else {
            mNewsListLayout = (NewsListLayout) page;
            mNewsListLayout.create(activity, this);
        }
    }

    @Override
    public void onShow() {
        if (mNewsLayout != null) mNewsLayout.onShow();
        if (mNewsListLayout != null) mNewsListLayout.onShow();
        // The banner is looked up on each show and skipped when the inflated layout has no such
        // view.
        ImageView banner = findViewById(R.id.fab_gamezop_banner);
        if (banner != null) {
            // The banner shows only when SharedValues allows it and loadBanner reports success;
            // loadBanner is not called when the setting is off.
            boolean shown = SharedValues.showGameZop(getContext()) && GameZopUtils.loadBanner(banner);
            banner.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    @Override
    public void onHide() {
        if (mNewsLayout != null) mNewsLayout.onHide();
        if (mNewsListLayout != null) mNewsListLayout.onHide();
    }

    @Override
    public void resetScroll() {
        // Both containers are tried because only the one in the inflated layout exists; the other
        // lookup returns null.
        NestedScrollView scroll = findViewById(R.id.scroll_news);
        if (scroll != null) scroll.scrollTo(0, 0);
        RecyclerView list = findViewById(R.id.recycler_news);
        if (list != null) list.scrollToPosition(0);
    }

    @Override
    public boolean isGamePlaying() {
        return false;
    }

    @Override
    public void resetWebView() {
        if (mNewsLayout != null) mNewsLayout.resetWebview();
    }

    @Override
    public void onSearchSetting() {
        // The click reaches the activity only when it implements LauncherGestureCallback, with
        // "LeftPage" as the argument; otherwise nothing happens.
        if (mActivity instanceof LauncherAction.LauncherGestureCallback)
            ((LauncherAction.LauncherGestureCallback) mActivity).openSearchSettings("LeftPage");
    }

    @Override
    public void onSwitchToGameClicked() {
        // Before onCreate, mActivity is null and the click is ignored.
        if (mActivity != null) FullNewsActivity.openGameZop(mActivity, GameZopUtils.getOptimalGameUrl(mActivity));
    }

    @Override
    public void onSearchClicked() {
        if (mActivity instanceof LauncherAction.LauncherGestureCallback)
            ((LauncherAction.LauncherGestureCallback) mActivity).openSearch("LeftPage");
    }
}
