// Stand-in for the Taboola SDK entry point (not served here): pages are made locally and never get recommendations.
package com.taboola.android;

import android.util.Log;

import com.taboola.android.tblnative.TBLNativePage;

public final class Taboola {
    static final String TAG = "Taboola";
    private static TBLPublisherInfo publisherInfo;
    private static int logLevel = Log.INFO;

    private Taboola() {
    }

    public static void init(TBLPublisherInfo info) {
        // Only stored and later checked by noItemsReason; no SDK setup follows.
        publisherInfo = info;
    }

    public static void enableDebugModes() {
        logLevel = Log.DEBUG;
    }

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static TBLClassicPage getClassicPage(String pageUrl, String pageType) {
        log("Classic page " + pageType + " for " + pageUrl);
        return new TBLClassicPage(pageUrl, pageType);
    }

    public static TBLNativePage getNativePage(String sourceType, String pageUrl) {
        log("Native page " + sourceType + " for " + pageUrl);
        return new TBLNativePage(sourceType, pageUrl);
    }

    /** The reason every request fails: no recommendation server here (and none set up before init). */
    public static String noItemsReason() {
        return publisherInfo == null ? "Taboola was not initialized" : "NO_ITEMS";
    }

    static void log(String message) {
        if (logLevel <= Log.DEBUG) Log.d(TAG, message);
    }
}
