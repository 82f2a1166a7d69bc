/*
 * Prepares the Robolectric shadows that the left-page tests need, and drives the main looper while
 * they wait. online and installCustomTabsBrowser only change the shadow state of the running
 * application, so they must run before the view under test is created. await then loops: it checks
 * a condition, runs the queued main-looper work and sleeps briefly, which lets work on other
 * threads post back between checks.
 */
package com.welrovan.smart.android.news;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.function.BooleanSupplier;

/** Shared set-up of the left-page tests: an online network, a browser that serves Custom Tabs, waiting for the app's threads. */
final class NewsTestSupport {
    /**
     * Package name shared by the browser's activity and its service, so both resolve to one
     * installed app.
     */
    static final String BROWSER = "org.example.browser";

    private NewsTestSupport() {
    }

    static void online() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Attaches the capabilities to whatever network the shadow reports as active, so the
        // device reads as on Wi-Fi with internet.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static void installCustomTabsBrowser() {
        ComponentName activity = new ComponentName(BROWSER, BROWSER + ".Main");
        ComponentName service = new ComponentName(BROWSER, BROWSER + ".Tabs");
        var pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(activity);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        pm.addIntentFilterForActivity(activity, view);
        // The service filter on the Custom Tabs connection action makes the browser count as
        // serving Custom Tabs; the VIEW filter on http and https makes it a handler for web links.
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
    }

    /** Runs the main looper until the condition holds (the app's network threads post back to it). */
    static void await(BooleanSupplier condition) {
        // Ten-second deadline. The condition is checked before the deadline, so a condition that
        // already holds returns at once without idling.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs every task already posted to the main looper, then sleeps 20 ms so other
            // threads have time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
