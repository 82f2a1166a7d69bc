package com.welrovan.smart.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.theme.widget.FlowLayout;
import com.welrovan.smart.android.beta.widget.ContentLeftPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** J9: the left page shows the search bar, the server's trending tags, the game button and the (empty) feed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LeftPageTest extends ServerTestBase {
    private Activity host;

    @Before
    public void setUp() {
        NewsTestSupport.online();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(webView);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void leftPageShowsTrendsGameAndEmptyFeed() {
        ContentLeftPage page = new ContentLeftPage(host);
        host.setContentView(page);
        page.onCreate(host);
        page.onShow();
        FlowLayout tags = page.findViewById(R.id.flow_tag_layout);
        NewsTestSupport.await(() -> tags.getChildCount() > 4);
        assertEquals(View.VISIBLE, page.findViewById(R.id.mt_searchbar).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.fab_to_game).getVisibility());
        FrameLayout feed = page.findViewById(R.id.frame_in_taboola);
        assertEquals(View.VISIBLE, feed.getVisibility());

        tags.getChildAt(0).performClick();
        Intent search = shadowOf(host).getNextStartedActivity();
        assertTrue(search.getStringExtra("news_url").contains("&kw="));

        NestedScrollView scroll = page.findViewById(R.id.scroll_news);
        scroll.scrollTo(0, 300);
        page.resetScroll();
        assertEquals(0, scroll.getScrollY());

        page.resetWebView();
        assertEquals(View.GONE, feed.getVisibility());
        assertEquals(0, feed.getChildCount());

        android.content.SharedPreferences config = host.getSharedPreferences("UserRemoteConfig", 0);
        NewsTestSupport.await(() -> config.contains("games"));
        page.findViewById(R.id.fab_to_game).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void withoutWebViewTheNativeListStandsIn() {
        ShadowWebView.setCurrentWebViewPackage(null);
        ContentLeftPage page = new ContentLeftPage(host);
        host.setContentView(page);
        page.onCreate(host);
        page.onShow();
        RecyclerView list = page.findViewById(R.id.recycler_news);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView header = list.findViewById(R.id.header_feed);
        assertEquals(host.getString(R.string.news_feed_empty), header.getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
