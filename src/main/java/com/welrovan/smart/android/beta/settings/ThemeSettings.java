/*
 * Holds the current ThemeInterface in a singleton that init replaces on every call; the context
 * argument is not used. get(Context) creates an instance with no theme when none exists, and
 * getLockPack then returns null. A later init still replaces it.
 */
package com.welrovan.smart.android.beta.settings;

import android.content.Context;

import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.theme.ThemeInterface;

/** The theme in use, set when the launcher starts. */
public class ThemeSettings {

    private static ThemeSettings instance;
    private final ThemeInterface theme;

    private ThemeSettings(ThemeInterface theme) {
        this.theme = theme;
    }

    public static synchronized void init(Context context, ThemeInterface theme) {
        instance = new ThemeSettings(theme);
    }

    /** Null until {@link #init(Context, ThemeInterface)}. */
    public static ThemeSettings get() {
        return instance;
    }

    /** Without a theme set yet, one with no theme stands in. */
    public static synchronized ThemeSettings get(Context context) {
        if (instance == null) instance = new ThemeSettings(null);
        return instance;
    }

    /** The lock-screen look of the theme, or null when the theme brings none. */
    public LockInterface getLockPack() {
        // Only a theme that also implements LockInterface brings a lock-screen look.
        return theme instanceof LockInterface ? (LockInterface) theme : null;
    }
}
