/*
 * Builds a ThemeInterface from the stored icon-pack name, or this app's package when none is
 * stored; get makes a fresh factory on every call.
 */
package com.welrovan.smart.androidx.themepack;

import android.content.Context;

import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.theme.ThemeInterface;

/**
 * Makes the theme in use from the pack chosen in the settings, or this app's own theme.
 */
public class ThemeFactory {
    private final Context mContext;

    private ThemeFactory(Context context) {
        mContext = context.getApplicationContext();
    }

    public static ThemeFactory get(Context context) {
        return new ThemeFactory(context);
    }

    public ThemeInterface getTheme() {
        String pack = AppSettings.get(mContext).getIconPack();
        String themePackage = pack == null || pack.isEmpty() ? mContext.getPackageName() : pack;
        // The name is read once here, so the returned lambda keeps yielding it after the setting
        // changes; it is the raw stored name, any "_" or "~" prefix included.
        return () -> themePackage;
    }
}
