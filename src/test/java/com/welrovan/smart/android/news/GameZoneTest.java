/*
 * Covers GameZopUtils' game config and selection. loadJSON fetches the config from the test server
 * into the "UserRemoteConfig" preferences unless a recent bannerLastCheckTime is stored, the
 * optimal-game lookup filters entries by enable flag, user country and priority, and
 * FullNewsActivity.openGameZop shows a notice that must be agreed to before the game screen
 * starts. The game helper builds JSON entries that two tests write straight into preferences with
 * the check time set to now, so loadJSON works from them instead of fetching.
 */
package com.welrovan.smart.android.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.common.GameZopUtils;
import com.welrovan.smart.android.beta.theme.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The game config comes from the server at most hourly, a game is picked by its rules, and it opens after the notice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameZoneTest extends ServerTestBase {
    private Activity host;
    private SharedPreferences config;

    @Before
    public void setUp() {
        NewsTestSupport.online();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        config = host.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE);
        // Clearing first removes any stored check time so the first loadJSON fetches, and US is
        // the country the locale rules are matched against.
        config.edit().clear().putString("countryCode", "US").commit();
    }

    private long configFetches() {
        // Counts the config requests the test server has recorded, so fetches can be compared
        // before and after.
        return server.requests().stream().filter(r -> r.contains("/banners/banner_beta2.json")).count();
    }

    @Test
    public void configLoadedHourlyThenGameOpensAfterNotice() {
        long before = configFetches();
        GameZopUtils.loadJSON(host);
        // The test waits until the check time is written, which marks the fetched config as
        // stored.
        NewsTestSupport.await(() -> config.contains("bannerLastCheckTime"));
        assertTrue(config.getString("games", "").contains("snake-run"));
        // A second load straight after the first must not request the config again, so the count
        // rises by exactly one.
        GameZopUtils.loadJSON(host);
        assertEquals(before + 1, configFetches());

        String url = GameZopUtils.getOptimalGameUrl(host);
        assertTrue(url, url.startsWith(server.baseUrl() + "/games/"));
        FullNewsActivity.openGameZop(host, url);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        ((CheckBox) notice.findViewById(R.id.check)).setChecked(true);
        notice.findViewById(R.id.btn_agree).performClick();

        assertFalse(notice.isShowing());
        assertTrue(config.getBoolean("eula_accepted", false));
        Intent game = shadowOf(host).getNextStartedActivity();
        assertEquals(FullNewsActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(url, game.getStringExtra("news_url"));
    }

    @Test
    public void gameChoiceFollowsEnableLocaleAndPriority() {
        // Of four entries only "us" should win: "off" is disabled, "india" is limited to IN while
        // the user is US, and "never" has priority 0 against the US entry's 2.
        String games = "[" + game("off", false, 9, "\"ALL\"") + "," + game("india", true, 9, "\"IN\"")
                + "," + game("never", true, 0, "\"ALL\"") + "," + game("us", true, 2, "\"US\",\"GB\"") + "]";
        config.edit().putString("games", games).putLong("bannerLastCheckTime", System.currentTimeMillis()).commit();
        GameZopUtils.loadJSON(host);
        // Repeating the pick forty times checks that the result does not vary between calls.
        for (int i = 0; i < 40; i++) {
            assertEquals("https://g.example/us", GameZopUtils.getOptimalGame(null).getUrl());
        }
    }

    @Test
    public void bannersAndPicksWithoutAFittingLanguageOrPriority() {
        // Two games of priority 0, and only Indian-English banners for a US user.
        String banners = "[{\"url\":\"a.png\",\"lang\":\"en-IN\",\"type\":\"static\",\"size\":\"icon\"},"
                + "{\"url\":\"b.png\",\"lang\":\"en-IN\",\"type\":\"static\",\"size\":\"icon\"},"
                + "{\"url\":\"c.png\",\"lang\":\"en-IN\",\"type\":\"static\",\"size\":\"large\"},"
                + "{\"url\":\"d.png\",\"lang\":\"en-IN\",\"type\":\"static\",\"size\":\"large\"}]";
        // The four banners are spliced into "first" by replacing its empty banners array; with
        // both games at priority 0, "first" is the one picked.
        String games = "[" + game("first", true, 0, "\"ALL\"").replace("\"banners\":[]", "\"banners\":" + banners)
                + "," + game("second", true, 0, "\"ALL\"") + "]";
        config.edit().putString("games", games).putLong("bannerLastCheckTime", System.currentTimeMillis()).commit();
        GameZopUtils.loadJSON(host);
        assertEquals("https://g.example/first", GameZopUtils.getOptimalGame(null).getUrl());
        ImageView icon = new ImageView(host);
        // None of the banners is in the user's language, yet both loaders report success, and
        // after the main looper runs the view holds the bundled large banner drawable.
        assertTrue(GameZopUtils.loadIcon(icon));
        assertTrue(GameZopUtils.loadBanner(icon));
        ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.banner_large, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /**
     * Builds one game entry with an empty banners array, which the third test replaces as plain
     * text.
     */
    private static String game(String name, boolean enable, int priority, String locales) {
        return "{\"type\":\"quiz\",\"enable\":" + enable + ",\"priority\":" + priority + ",\"locales\":[" + locales
                + "],\"banners\":[],\"url\":\"https://g.example/" + name + "\"}";
    }
}
