/*
 * Keeps a process-wide singleton with an in-memory set of theme packages. update rebuilds that set
 * from a package-manager query, and isInstalledTheme reads it. The apply queue lives in the
 * "UserConfig" preferences. getVersionCode turns a lookup failure into 0. The static apply helpers
 * start ApplyThemeActivity with a package and a type extra.
 */
package com.welrovan.smart.android.beta.theme.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * Theme helpers: the theme package queued for the next apply, the dark flag of the theme
 * screens, package versions, and the theme packages installed on the device (apps that declare
 * themselves launcher themes with the "org.adw.launcher.THEMES" action).
 */
public class ThemeUtils {
    private static final String PREFS = "UserConfig";
    private static final String KEY_QUEUE = "queue_package";
    private static final String ACTION_THEMES = "org.adw.launcher.THEMES";
    private static final ThemeUtils instance = new ThemeUtils();
    /**
     * update replaces the whole set in one write, so readers see either the old set or the new
     * one, never one half built. It stays empty until update first runs, and until then every
     * lookup is false.
     */
    private volatile Set<String> installedThemes = new HashSet<>();

    public static boolean isDark;

    public static ThemeUtils get() {
        return instance;
    }

    /** The package waiting to be applied, or "" when none is. */
    public String getQueuePackage(Context context) {
        // Read fresh from preferences on each call; nothing is cached.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_QUEUE, "");
    }

    /** Queues a package for the next apply; "" clears the queue. */
    public void addToQueueData(Context context, String pkg) {
        // apply() writes in the background, but later reads in this process already see the new
        // value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_QUEUE, pkg).apply();
    }

    /** The installed version code of the package, 0 when it is not installed. */
    public int getVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            // From Android P the long code is cast to int, which keeps its low 32 bits; older
            // releases read versionCode directly. Any lookup failure, such as a package that is
            // not installed, gives 0.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** Reads the installed theme packages again; this app's own is not one of them. */
    public void update(Context context) {
        Set<String> themes = new HashSet<>();
        // Every activity that answers the theme action counts, one package at a time; the set
        // removes repeats.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(new Intent(ACTION_THEMES), 0)) {
            if (!info.activityInfo.packageName.equals(context.getPackageName()))
                themes.add(info.activityInfo.packageName);
        }
        installedThemes = themes;
    }

    public boolean isInstalledTheme(String pkg) {
        return installedThemes.contains(pkg);
    }

    /** Applies a downloaded store theme (its icons and wallpaper) through the apply screen, which then goes home. */
    public static void applyDIYTheme(Activity activity, String packageName) {
        apply(activity, packageName, "dy_theme");
    }

    /** Applies a downloaded store icon pack; the wallpaper stays. */
    public static void applyDIYIconPack(Activity activity, String uuid) {
        apply(activity, uuid, "dy_iconpack");
    }

    private static void apply(Activity activity, String pack, String type) {
        // setClassName resolves the class inside the calling app's package, so the apply screen
        // must be declared in this app. The type extra tells it whether to apply a theme or an
        // icon pack.
        activity.startActivity(new Intent().setClassName(activity, "com.welrovan.smart.android.beta.ApplyThemeActivity")
                .putExtra("package", pack).putExtra("type", type));
    }
}
