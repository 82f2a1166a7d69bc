/*
 * Checks where FullNewsActivity's static openers send a link or search keyword from a plain host
 * activity: to a Custom Tabs browser when one is installed, otherwise to FullNewsActivity itself
 * with the page loaded into its WebView. Each test reads the next started intent from the host's
 * shadow and, on the in-app path, builds that screen from the intent to check its action bar title
 * and last loaded URL.
 */
package com.welrovan.smart.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.welrovan.smart.android.beta.ServerTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Links open in a Custom Tab where a browser serves one, else in the app's own web screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FullNewsActivityTest extends ServerTestBase {
    private Activity host;

    @Before
    public void setUp() {
        NewsTestSupport.online();
        // With activity checking on, a start whose intent resolves to no activity throws instead
        // of being recorded, so the browser only counts once NewsTestSupport installs it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void linkWithoutBrowserOpensInOwnWebScreen() {
        String url = "https://launcher-maker.example/privacy-policy/";
        // No browser is installed in this test, so the link must fall back to the in-app screen
        // titled with the given label.
        FullNewsActivity.openLink(host, "Privacy policy", url);

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(FullNewsActivity.class.getName(), next.getComponent().getClassName());
        FullNewsActivity screen = Robolectric.buildActivity(FullNewsActivity.class, next).setup().get();
        assertEquals("Privacy policy", screen.getSupportActionBar().getTitle());
        WebView web = screen.findViewById(com.welrovan.smart.android.beta.theme.R.id.newswebview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void keywordOpensSearchInCustomTabOnly() {
        NewsTestSupport.installCustomTabsBrowser();
        FullNewsActivity.openKeyword(host, "snake run");

        Intent tab = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(NewsTestSupport.BROWSER, tab.getPackage());
        // The search URL is built on the test server's base URL with the keyword percent-encoded
        // as the last parameter, so "snake run" ends the URL as kw=snake%20run.
        assertTrue(tab.getDataString().startsWith(server.baseUrl() + "/yhs.php?"));
        assertTrue(tab.getDataString().endsWith("&kw=snake%20run"));
        // A second recorded start would mean the in-app screen was opened as well; null shows only
        // the tab was used.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void keywordWithoutCustomTabOpensSearchInOwnWebScreen() {
        // Without a Custom Tabs browser the same search falls back to the in-app screen titled
        // with the keyword.
        FullNewsActivity.openKeyword(host, "themes");

        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(FullNewsActivity.class.getName(), next.getComponent().getClassName());
        FullNewsActivity screen = Robolectric.buildActivity(FullNewsActivity.class, next).setup().get();
        assertEquals("themes", screen.getSupportActionBar().getTitle());
        WebView web = screen.findViewById(com.welrovan.smart.android.beta.theme.R.id.newswebview);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&kw=themes"));
    }
}
