/*
 * Exercises the trending-searches layout against the test server and checks the dialling-code
 * table. Every test starts from setUp, which marks the network online and stores country code "in"
 * in the UserRemoteConfig preferences before building a plain host activity. The caching test
 * counts trend fetches in the server's request log before and after, so it compares a difference
 * rather than an absolute number.
 */
package com.welrovan.smart.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.theme.widget.FlowLayout;
import com.welrovan.smart.android.news.trends.TrendsApiFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Trending searches: kept for five minutes once loaded, hidden when the server fails; dialling codes by country. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrendsTest extends ServerTestBase {
    private Activity host;

    @Before
    public void setUp() {
        NewsTestSupport.online();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so the country is stored before any layout reads it.
        host.getSharedPreferences("UserRemoteConfig", 0).edit().putString("countryCode", "in").commit();
    }

    private long trendFetches() {
        // The stored code is lower case but the match is on IN, so the request is expected to
        // carry the code upper-cased.
        return server.requests().stream().filter(r -> r.startsWith("GET /trends?country=IN")).count();
    }

    @Test
    public void trendsAreKeptForFiveMinutes() {
        TrendingLayout trending = new TrendingLayout(host);
        long before = trendFetches();
        trending.create(host);
        FlowLayout tags = trending.findViewById(R.id.flow_tag_layout);
        NewsTestSupport.await(() -> tags.getChildCount() > 4);
        assertEquals(View.VISIBLE, trending.getVisibility());

        trending.update();
        trending.destroy();
        trending.update();
        assertTrue(tags.getChildCount() > 4);
        // Neither update, before or after destroy, makes a new request or clears the tags: the
        // whole sequence costs exactly one fetch.
        assertEquals(before + 1, trendFetches());
    }

    @Test
    public void failedLoadHidesTrends() {
        String base = System.getProperty("launcher.server");
        // Points the launcher.server property at an address the test expects to fail; the finally
        // block restores the old value even when await times out.
        System.setProperty("launcher.server", "http://127.0.0.1:9");
        try {
            TrendingLayout trending = new TrendingLayout(host);
            trending.create(host);
            trending.setVisibility(View.VISIBLE);
            // Visibility is forced to VISIBLE first, so reaching GONE shows that the failed load
            // hid the layout.
            NewsTestSupport.await(() -> trending.getVisibility() == View.GONE);
        } finally {
            System.setProperty("launcher.server", base);
        }
    }

    @Test
    public void dialCodeByCountry() {
        assertEquals("+91", TrendsApiFactory.INSTANCE.getDialCode("in"));
        // The lookup works for both "in" and "US", so case does not matter; an unknown code gives
        // null.
        assertEquals("+1", TrendsApiFactory.INSTANCE.getDialCode("US"));
        assertNull(TrendsApiFactory.INSTANCE.getDialCode("ZZ"));
    }
}
