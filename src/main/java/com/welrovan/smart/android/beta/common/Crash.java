/*
 * Collects static reporting helpers. Analytics events go through log, which sends only while
 * mFirebaseAnalytics is set. Non-fatal reports are written by CustomExceptionHandler.writeReport
 * into the folder given to onStart, so onStart must run first. getUserid keeps one random id per
 * install in preferences. checkCountry answers from a stored country code, or else tries two
 * lookup services in turn on the network thread and reports back on the main thread.
 */
package com.welrovan.smart.android.beta.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.UUID;

/** Screen-view analytics, crash and non-fatal reports, and the country check at start. */
public class Crash {

    private static final String TAG = "Crash";

    /**
     * Sent by name, so renaming a constant changes the screen_name that is recorded.
     */
    public enum Screens {
        ThemesByGesture, ThemesByLeft, ThemesByMenu, ThemesBySearch, WallpapersByGesture, WallpapersByMenu,
        LauncherSettingMenu, SearchSettingsBySearch, AppLockSetting, HiddenAppsByPop, AppDrawerSettingByPop,
        ApplyTheme, AppDrawerEffect, DesktopEffect, LeftPage, ThemeRateDialog, Boost, SystemSettings,
        AllAppsButton, Search, Widgets, ManageApps, AllApps, SearchByGesture, SearchByLeftPage, MenuScreen
    }

    public interface CountryCallback {
        void onResult(boolean available);
    }

    /** Set only while analytics is on; null means nothing is logged. */
    public static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Both stay null until onStart, and sendNonFatal writes nothing before then.
     */
    private static File crashDir;
    private static String versionName;

    /** Reports go into crashDir, tagged with versionName. */
    public static void onStart(Context context, File crashDir, String versionName) {
        Crash.crashDir = crashDir;
        Crash.versionName = versionName;
    }

    public static void logScreenView(Screens screen, String source, Class<?> screenClass) {
        logScreenView(screen.name(), source, screenClass);
    }

    public static void logScreenView(String screen, String source, Class<?> screenClass) {
        Bundle params = new Bundle();
        params.putString("screen_name", screen);
        params.putString("screen_class", screenClass == null ? null : screenClass.getSimpleName());
        // A null screen class gives a null screen_class, and a null source is logged as unknown.
        params.putString("source", source == null ? "unknown" : source);
        log("screen_view", params);
    }

    public static void logEventTheme(String event, String screen, String id) {
        Bundle params = new Bundle();
        params.putString("screen_name", screen);
        params.putString("item_id", id);
        log(event, params);
    }

    private static void log(String event, Bundle params) {
        // Read once into a local so that a concurrent reset to null between the check and the call
        // cannot throw.
        FirebaseAnalytics analytics = mFirebaseAnalytics;
        if (analytics != null) analytics.logEvent(event, params);
    }

    /** Writes a report of a caught exception, while crash reports are on. */
    public static void sendNonFatal(Context context, String message, Exception e) {
        Log.w(TAG, message, e);
        if (crashDir != null && AppSettings.get(context).getCrash())
            CustomExceptionHandler.writeReport(crashDir, "nonfatal", versionName, message, e);
    }

    /** The id of this install, made once and kept. */
    public static synchronized String getUserid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
        String id = prefs.getString("userid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("userid", id).apply();
        }
        return id;
    }

    /**
     * The theme service is available once the country is known: the one stored by an earlier
     * lookup (answered at once), or else the one the IP lookup gives now (answered on the main
     * thread). Storing the country is left to the theme API's own lookup.
     */
    public static void checkCountry(Context context, CountryCallback callback) {
        // A stored code answers true at once, on the caller's thread.
        if (!storedCountry(context).isEmpty()) {
            callback.onResult(true);
            return;
        }
        AppExecutors.INSTANCE.executeOnNetworkThread(() -> {
            // Only whether a code was found matters here; the code itself is dropped.
            boolean available = !lookUpCountry().isEmpty();
            AppExecutors.INSTANCE.executeOnMainThread(() -> callback.onResult(available));
        });
    }

    private static String storedCountry(Context context) {
        // The first preference file wins; the second is read only when the first has no code.
        String code = context.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE).getString("countryCode", "");
        if (code == null || code.isEmpty())
            code = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).getString("countryCode", "");
        return code == null ? "" : code;
    }

    /** The same two lookups as the theme API's, in its order; "" when neither answers. */
    static String lookUpCountry() {
        // The services are tried in order and the first non-empty code wins; ServerSetting may
        // redirect each address.
        for (String address : new String[]{"http://203.0.113.1:5000/api/ip", "http://203.0.113.2/ip/ip2locationf1.php"}) {
            try {
                JSONObject json = new JSONObject(read(ServerSetting.url(address)));
                // A reply with an ip field carries countrycode at top level. Any other reply must
                // hold a country object with iso_code; a reply without one throws, and the loop
                // moves on to the next address.
                String code = json.has("ip") ? json.optString("countrycode", "")
                        : json.getJSONObject("country").optString("iso_code", "");
                if (!code.isEmpty()) return code;
            } catch (Exception e) {
                Log.d(TAG, "Country lookup failed at " + address + ": " + e);
            }
        }
        return "";
    }

    private static String read(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connect and each read give up after 10 s, ending in an exception that lookUpCountry
        // catches.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (Scanner scanner = new Scanner(connection.getInputStream(), StandardCharsets.UTF_8.name())) {
            // The \A delimiter makes the whole body one token; an empty body gives an empty
            // string, which the JSONObject constructor then rejects.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } finally {
            // Disconnect runs even when reading throws.
            connection.disconnect();
        }
    }
}
