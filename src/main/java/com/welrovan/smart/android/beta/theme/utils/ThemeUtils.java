package com.welrovan.smart.android.beta.theme.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

    /** Applies a downloaded store theme (its icons and wallpaper) through the apply screen, which then goes home. */
    public static void applyDIYTheme(Activity activity, String packageName) {
        apply(activity, packageName, "dy_theme");
    }

    /** Applies a downloaded store icon pack; the wallpaper stays. */
    public static void applyDIYIconPack(Activity activity, String uuid) {
        apply(activity, uuid, "dy_iconpack");
    }

    private static void apply(Activity activity, String pack, String type) {
        activity.startActivity(new Intent().setClassName(activity, "com.welrovan.smart.android.beta.ApplyThemeActivity")
                .putExtra("package", pack).putExtra("type", type));
    }
}
