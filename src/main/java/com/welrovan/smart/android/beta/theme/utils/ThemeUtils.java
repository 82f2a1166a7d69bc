package com.welrovan.smart.android.beta.theme.utils;

import android.content.Context;

/**
 * Theme helpers: the theme package queued for the next apply, and the dark flag of the theme
 * screens.
 */
public class ThemeUtils {
    private static final String PREFS = "UserConfig";
    private static final String KEY_QUEUE = "queue_package";
    private static final ThemeUtils instance = new ThemeUtils();

    public static boolean isDark;

    public static ThemeUtils get() {
        return instance;
    }

    /** The package waiting to be applied, or "" when none is. */
    public String getQueuePackage(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_QUEUE, "");
    }

    /** Queues a package for the next apply; "" clears the queue. */
    public void addToQueueData(Context context, String pkg) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_QUEUE, pkg).apply();
    }
}
