package com.welrovan.smart.androidx.themepack;

import android.content.Context;

import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.theme.ThemeInterface;

/**
 * Makes the theme in use from the pack chosen in the settings, or this app's own theme.
 */
public class ThemeFactory {
    private static ThemeFactory sInstance;
    private final Context mContext;

    private ThemeFactory(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ThemeFactory get(Context context) {
        if (sInstance == null) {
            sInstance = new ThemeFactory(context);
        }
        return sInstance;
    }

    public ThemeInterface getTheme() {
        String pack = AppSettings.get(mContext).getIconPack();
        String themePackage = pack == null || pack.isEmpty() ? mContext.getPackageName() : pack;
        return () -> themePackage;
    }
}
