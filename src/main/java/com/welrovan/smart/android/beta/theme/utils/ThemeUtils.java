package com.welrovan.smart.android.beta.theme.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/** Theme state of the app: dark mode and package versions. */
public class ThemeUtils {
    public static boolean isDark;
    private static final ThemeUtils INSTANCE = new ThemeUtils();

    public static ThemeUtils get() {
        return INSTANCE;
    }

    /** The installed version code of the package, 0 when it is not installed. */
    public int getVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }
}
