/*
 * Shows the launcher's AlertDialogs and hands the positive answer to a callback, HomeUtils or the
 * store; every Later button only closes the dialog. Theme rating runs through one private
 * preference. launchTheme records the applied theme's package, getRateThemePackage reads it back,
 * and showThemeRateDialog clears it before asking, so each recorded theme is asked about once.
 */
package com.welrovan.smart.android.beta.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.config.HomeUtils;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.android.beta.utils.PermissionUtils;

/**
 * The launcher's prompts: set as default, notification access, app lock, and rating a theme.
 */
public class DialogUtils {
    private static final String THEME_RATE_PREF = "_theme_rate";
    /**
     * One key holds one package, so a later launchTheme replaces a theme not yet rated.
     */
    private static final String KEY_RATE_PACKAGE = "rate_package";

    /**
     * The applied theme waiting to be rated, or null.
     */
    public static String getRateThemePackage(Activity activity) {
        return activity.getSharedPreferences(THEME_RATE_PREF, Context.MODE_PRIVATE).getString(KEY_RATE_PACKAGE, null);
    }

    /**
     * Notes an applied theme so that home asks to rate it later; this app's own pack is not rated.
     */
    public static void launchTheme(Activity activity, String themePackage) {
        // A null package is skipped too, leaving any earlier pending theme untouched.
        if (themePackage == null || themePackage.equals(activity.getPackageName()))
            return;
        activity.getSharedPreferences(THEME_RATE_PREF, Context.MODE_PRIVATE).edit().putString(KEY_RATE_PACKAGE, themePackage).apply();
    }

    /**
     * Asks once to rate the theme in the store; the request is dropped whatever the answer.
     */
    public static void showThemeRateDialog(Activity activity, String themePackage) {
        // Cleared with apply before the dialog shows, so getRateThemePackage returns null from
        // here on, even while the dialog is still open.
        activity.getSharedPreferences(THEME_RATE_PREF, Context.MODE_PRIVATE).edit().remove(KEY_RATE_PACKAGE).apply();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_rate_theme_title)
                .setMessage(R.string.dialog_rate_theme_message)
                .setPositiveButton(R.string.dialog_rate, (d, w) -> {
                    // Opens the store page through a market: link. If startActivity throws, for
                    // example because no app handles such links, the error is swallowed and
                    // nothing opens.
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + themePackage)));
                    } catch (Exception ignored) {
                    }
                })
                .setNegativeButton(R.string.dialog_later, null)
                .show();
    }

    /**
     * onEnable runs only on the positive button; Later and back just close the dialog.
     */
    public static void showAppLockDialog(Activity activity, Runnable onEnable) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_applock_title)
                .setMessage(R.string.dialog_applock_message)
                .setPositiveButton(R.string.dialog_enable, (d, w) -> onEnable.run())
                .setNegativeButton(R.string.dialog_later, null)
                .show();
    }

    /**
     * Same dialog as showDefaultDialog, shown on the callback's activity.
     */
    public static void showDefaultFirstDialog(LauncherAction.LauncherGestureCallback callback, Class<? extends Activity> activityClass) {
        showDefaultDialog(callback.activity(), activityClass);
    }

    /**
     * The positive button asks HomeUtils to make activityClass the home activity. It passes both
     * the class and a ComponentName built from it in this app's package.
     */
    public static void showDefaultDialog(Activity activity, Class<? extends Activity> activityClass) {
        new AlertDialog.Builder(activity)
                .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.setting_title_home)
                .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.dialog_setdefault_message)
                .setPositiveButton(R.string.dialog_set_default, (d, w) ->
                        HomeUtils.selectHome(activity, activityClass, new ComponentName(activity, activityClass)))
                .setNegativeButton(R.string.dialog_later, null)
                .show();
    }

    /**
     * The caller chooses the request code handed to onNotificationAccess; showNotificationDialog
     * always uses PermissionUtils.REQUEST_NOTIFICATION_ACCESS.
     */
    public static void showLockNotificationDialog(LauncherAction.LauncherGestureCallback callback, int requestCode) {
        new AlertDialog.Builder(callback.activity())
                .setTitle(R.string.dialog_lock_notification_title)
                .setMessage(R.string.dialog_lock_notification_message)
                .setPositiveButton(R.string.dialog_enable, (d, w) -> callback.onNotificationAccess(requestCode))
                .setNegativeButton(R.string.dialog_later, null)
                .show();
    }

    public static void showNotificationDialog(LauncherAction.LauncherGestureCallback callback) {
        new AlertDialog.Builder(callback.activity())
                .setTitle(R.string.dialog_notification_title)
                .setMessage(R.string.dialog_notification_message)
                .setPositiveButton(R.string.dialog_enable, (d, w) -> callback.onNotificationAccess(PermissionUtils.REQUEST_NOTIFICATION_ACCESS))
                .setNegativeButton(R.string.dialog_later, null)
                .show();
    }
}
