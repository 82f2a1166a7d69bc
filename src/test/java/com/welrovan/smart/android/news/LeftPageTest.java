/*
 * Drives the left page reached as workspace page 0 of the home screen, plus a standalone
 * ContentLeftPage. The first test waits for trending tags from the test server, then checks that a
 * tag opens a search, that leaving the page resets its scroll, that the reset-webview broadcast
 * empties and hides the feed container, and that the search bar puts the launcher in search state.
 * The second test removes the WebView package so the page falls back to a RecyclerView feed, which
 * with no items holds only its empty-feed header.
 */
package com.welrovan.smart.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welrovan.smart.android.beta.Launcher;
import com.android.launcher3.LauncherState;
import com.android.launcher3.Workspace;

import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.androidx.NexusLauncherActivity;
import com.welrovan.smart.android.beta.theme.widget.FlowLayout;
import com.welrovan.smart.android.beta.widget.ContentLeftPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** From the home screen, the left page shows the search bar, the server's trending tags, the game button and the (empty) feed. */
@RunWith(RobolectricTestRunner.class)
public class LeftPageTest extends ServerTestBase {
    @Before
    public void setUp() {
        NewsTestSupport.online();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        // Reporting a WebView package as present lets the launcher's left page build its web feed.
        ShadowWebView.setCurrentWebViewPackage(webView);
        AppSettings.get(RuntimeEnvironment.getApplication()).setAppFirstLaunch(false);
    }

    @Test
    public void leftPageFromHomeScreen() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Workspace workspace = launcher.getWorkspace();
        // Switching to page 0 without animation and idling the looper lets the page's show
        // handling run before its views are checked.
        workspace.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The left page's views are found through the root of its scroll view.
        View page = launcher.findViewById(R.id.scroll_news).getRootView();
        FlowLayout tags = page.findViewById(R.id.flow_tag_layout);
        // Tags arrive from the test server off the test's own flow, so the test waits for the
        // layout to gain more than four children.
        NewsTestSupport.await(() -> tags.getChildCount() > 4);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fab_to_game).getVisibility());
        FrameLayout feed = page.findViewById(R.id.frame_in_taboola);
        assertEquals(View.VISIBLE, feed.getVisibility());

        tags.getChildAt(0).performClick();
        Intent search = shadowOf(launcher).getNextStartedActivity();
        // Tapping the first tag starts a search whose news_url carries a kw parameter.
        assertTrue(search.getStringExtra("news_url").contains("&kw="));

        NestedScrollView scroll = page.findViewById(R.id.scroll_news);
        scroll.scrollTo(0, 300);
        // Moving to page 1 must return the left page's scroll from 300 to the top.
        workspace.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, scroll.getScrollY());

        // The broadcast removes every child of the feed container and hides it.
        LocalBroadcastManager.getInstance(launcher).sendBroadcast(new Intent(NexusLauncherActivity.ACTION_RESET_WEBVIEW));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, feed.getVisibility());
        assertEquals(0, feed.getChildCount());

        workspace.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // Returning to page 0 first puts the search bar on the visible page before it is tapped.
        page.findViewById(R.id.mt_searchbar).performClick();
        assertTrue(launcher.isInState(LauncherState.SEARCH));
    }

    @Test
    @Config(application = Application.class)
    public void withoutWebViewTheNativeListStandsIn() {
        // With no WebView package the page must build its native list instead of a web feed.
        ShadowWebView.setCurrentWebViewPackage(null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ContentLeftPage page = new ContentLeftPage(host);
        host.setContentView(page);
        // onCreate is called before onShow, and the looper is idled afterwards so posted loading
        // work finishes.
        page.onCreate(host);
        page.onShow();
        RecyclerView list = page.findViewById(R.id.recycler_news);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Measuring and laying out gives the list a size so it binds its visible item and the
        // header view can be found.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        TextView header = list.findViewById(R.id.header_feed);
        assertEquals(host.getString(R.string.news_feed_empty), header.getText().toString());
        // The header is the adapter's only item, so an empty feed still shows one row.
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
