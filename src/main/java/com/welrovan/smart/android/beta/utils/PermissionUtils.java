/*
 * Static helpers that check runtime permissions and open the settings screens for special access.
 * Which permissions were ever requested is kept in a shared-preferences set that
 * onRequestPermissionsResult fills. checkPermission reads that set to tell a first ask from a
 * permanent denial, so activities must forward their permission results there. Requests made here
 * update requestPermissionTime and requestPermissionCounter. Special-access screens are opened for
 * result, and their outcome returns to the activity under the matching request code.
 */
package com.welrovan.smart.android.beta.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.beta.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime permissions and special access (overlay, write settings, notification access, battery
 * optimisation). Request codes: 986 storage, 987 the splash rounds, 989 post notifications, 993
 * overlay, 994 write settings, 996 notification access, 113 battery optimisation.
 */
public class PermissionUtils {

    /**
     * Below Android 6 permissions are granted at install, so when ATLEAST_M is false the checks
     * here treat everything as granted.
     */
    public static final boolean ATLEAST_M = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    public static final boolean ATLEAST_T = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

    public static final int REQUEST_STORAGE = 986;
    public static final int REQUEST_PERMISSIONS = 987;
    public static final int REQUEST_POST_NOTIFICATION = 989;
    public static final int REQUEST_OVERLAY = 993;
    public static final int REQUEST_WRITE_SETTINGS = 994;
    public static final int REQUEST_NOTIFICATION_ACCESS = 996;
    public static final int REQUEST_BATTERY_OPTIMIZATION = 113;

    /** When the last request was made, and how many were made. */
    public static long requestPermissionTime;
    public static int requestPermissionCounter;

    /**
     * The preferences file that holds the "asked" string set of permissions requested at least
     * once.
     */
    private static final String PREFS = "permission_requests";

    /**
     * Implemented by activities that handle results themselves; a true return means the result was
     * consumed.
     */
    public interface IOnPermissionActivity {
        boolean onActivityResultHandle(int requestCode, int resultCode, Intent data);

        boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults);
    }

    public interface SplashCallback {
        void start();

        void requestSplashPermissions();
    }

    /** ASK: it can be asked for. DISABLE: denied for good, only the app settings can grant it. */
    public enum PermissionState {GRANTED, ASK, DISABLE}

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A permission asked for before, that the system no longer offers a rationale for, was denied
     * for good.
     */
    public static PermissionState checkPermission(Activity activity, String permission) {
        if (!ATLEAST_M || hasPermission(activity, permission)) return PermissionState.GRANTED;
        // The system offers a rationale only after an earlier denial that is not permanent, so the
        // permission can still be asked.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return PermissionState.ASK;
        // With no rationale, the stored set tells the two cases apart. A permission never
        // requested reads ASK. One already recorded as requested, with no rationale offered, reads
        // DISABLE.
        return wasRequested(activity, permission) ? PermissionState.DISABLE : PermissionState.ASK;
    }

    private static boolean wasRequested(Context context, String permission) {
        // A missing set reads as empty, so nothing counts as requested until the first result has
        // been stored.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet("asked", new HashSet<>()).contains(permission);
    }

    private static void request(Activity activity, String[] permissions, int requestCode) {
        // The timestamp and counter are updated before the system dialog opens, so readers of
        // these fields see the request while the dialog is up.
        requestPermissionTime = System.currentTimeMillis();
        requestPermissionCounter++;
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Notes which permissions were asked for. False when the request was cancelled or when the
     * activity's own handler took the result; true when the caller goes on with it.
     */
    public static boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // The system delivers an empty permissions array when a request is interrupted, so nothing
        // is recorded then.
        if (permissions == null || permissions.length == 0) return false;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The result is copied into a new set because the set returned by getStringSet must not be
        // modified.
        Set<String> asked = new HashSet<>(prefs.getStringSet("asked", new HashSet<>()));
        // Every permission in the result is recorded, granted or not, so a later check with no
        // rationale reads DISABLE.
        for (String permission : permissions) if (permission != null) asked.add(permission);
        prefs.edit().putStringSet("asked", asked).apply();
        // Recording happens before the activity's handler runs, so the handler already sees the
        // updated states from checkPermission.
        return !(activity instanceof IOnPermissionActivity
                && ((IOnPermissionActivity) activity).onRequestPermissionsResultHandle(requestCode, permissions, grantResults));
    }

    /**
     * Storage, which the wallpaper needs below Android 13. True when a request or the app settings
     * were opened; false when there is nothing to ask.
     */
    public static boolean onWallpaperPermission(Activity activity) {
        String storage = Manifest.permission.READ_EXTERNAL_STORAGE;
        // Below Android 6 this permission is granted at install, and from Android 13 it is not
        // asked; both cases return false.
        if (!ATLEAST_M || ATLEAST_T || hasPermission(activity, storage)) return false;
        // A permanent denial cannot raise the system dialog, so the app settings page opens
        // instead.
        if (checkPermission(activity, storage) == PermissionState.DISABLE) openSetting(activity);
        else request(activity, new String[]{storage}, REQUEST_STORAGE);
        return true;
    }

    /** On Android 13 and later, asks to post notifications; true when it asked. */
    public static boolean onApplyPostNotificationPermission(Activity activity) {
        // Only ASK leads to a request: GRANTED needs none, and DISABLE would raise no dialog.
        if (!ATLEAST_T || checkPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PermissionState.ASK)
            return false;
        request(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_POST_NOTIFICATION);
        return true;
    }

    /** The runtime permissions of the lock flow; once asked, coarse location stands in for fine. */
    public static boolean hasAllPermissionEnabled(Activity activity, boolean requested) {
        return new SplashHelper(activity).hasAllPermission(requested);
    }

    /** The lock flow's runtime permissions and its special access. */
    public static boolean hasAllPermission(Activity activity, boolean requested) {
        // The checks run in order, so the special-access checks run only when the runtime
        // permissions are held.
        return hasAllPermissionEnabled(activity, requested) && canDraw(activity) && canWrite(activity) && hasNotification(activity);
    }

    public static boolean hasAllPermissionNoLock(Activity activity, boolean requested) {
        return new SplashHelper(activity).hasNoLockPermission();
    }

    /**
     * Asks for what the lock flow still lacks; what is denied for good leads to the app settings.
     * onDone runs when nothing is left to ask.
     */
    public static void requestAllNormalPermissions(Activity activity, boolean requested, Runnable onDone) {
        // onDone runs at once below Android 6 or when everything is already held.
        if (!ATLEAST_M || hasAllPermissionEnabled(activity, requested)) {
            if (onDone != null) onDone.run();
            return;
        }
        List<String> ask = new ArrayList<>();
        boolean disabled = false;
        for (String permission : SplashHelper.getAllPermissions()) {
            // After a first request, fine location is skipped whenever coarse location is held, so
            // holding only coarse location starts no new request.
            if (requested && Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                    && hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) continue;
            PermissionState state = checkPermission(activity, permission);
            if (state == PermissionState.ASK) ask.add(permission);
            else if (state == PermissionState.DISABLE) disabled = true;
        }
        // Askable permissions come before denied ones. With one askable and one denied for good,
        // only the askable one is requested, and the settings alert waits for a later call. onDone
        // runs only when nothing is askable and nothing is denied, for example when the only gap
        // was the skipped fine location.
        if (!ask.isEmpty()) request(activity, ask.toArray(new String[0]), REQUEST_PERMISSIONS);
        else if (disabled) showAlertToDisabled(activity);
        else if (onDone != null) onDone.run();
    }

    /** The same for the flow without the lock screen. */
    public static void onApplyAllPermissionRequestNoLock(Activity activity, boolean requested, Runnable onDone) {
        // A true return means nothing is left to ask. When it is false, only the timestamp and
        // counter are updated, as request does for the other flows, and onDone is not run.
        boolean nothingToAsk = new SplashHelper(activity).requestNoLockPermission();
        if (nothingToAsk) {
            if (onDone != null) onDone.run();
        } else {
            requestPermissionTime = System.currentTimeMillis();
            requestPermissionCounter++;
        }
    }

    /**
     * Explains the special access the lock screen needs and opens the first one missing; the rest
     * follow from the activity's results (993, 994, 996). onDone runs when nothing is missing or
     * the user declines.
     */
    public static void openOtherPermissionAlert(Activity activity, Runnable onDone) {
        // With nothing missing, onDone runs without showing a dialog.
        if (canDraw(activity) && canWrite(activity) && hasNotification(activity)) {
            if (onDone != null) onDone.run();
            return;
        }
        // The dialog cannot be cancelled, so back cannot close it without one of the two buttons
        // running.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.core_perm_special_title)
                .setMessage(R.string.core_perm_special_message)
                .setPositiveButton(R.string.core_perm_continue, (dialog, which) -> {
                    // The order is overlay, then write settings, then notification access. For
                    // example, with overlay granted and write settings missing, only the write
                    // settings screen opens. onDone is not run on this path.
                    if (!canDraw(activity)) startOverdraw(activity);
                    else if (!canWrite(activity)) startWrite(activity);
                    else showNotificationDialog(activity);
                })
                .setNegativeButton(R.string.core_perm_skip, (dialog, which) -> {
                    if (onDone != null) onDone.run();
                })
                .setCancelable(false)
                .show();
    }

    /** Why the splash asks for permissions: allowing asks now, skipping goes on without. */
    public static void showReadMoreDialog(Activity activity, SplashCallback callback) {
        // Each button calls exactly one callback method. The dialog stays cancelable, so closing
        // it with back calls neither.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.core_perm_read_more_title)
                .setMessage(R.string.core_perm_read_more_message)
                .setPositiveButton(R.string.core_perm_allow, (dialog, which) -> callback.requestSplashPermissions())
                .setNegativeButton(R.string.core_perm_skip, (dialog, which) -> callback.start())
                .show();
    }

    /** Some permissions were denied for good: offers the app settings. */
    public static void showAlertToDisabled(Activity activity) {
        // Skip passes a null listener, so it only closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.core_perm_disabled_title)
                .setMessage(R.string.core_perm_disabled_message)
                .setPositiveButton(R.string.core_perm_settings, (dialog, which) -> openSetting(activity))
                .setNegativeButton(R.string.core_perm_skip, null)
                .show();
    }

    /** This app's page in the system settings. */
    public static void openSetting(Activity activity) {
        // The package URI makes the settings open on this app's own details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        // A failure to start, such as a missing settings screen, is swallowed, so callers get no
        // signal.
        try {
            activity.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    public static boolean canDraw(Context context) {
        // Overlay permission exists from Android 6 on; on older versions drawing counts as
        // allowed.
        return !ATLEAST_M || Settings.canDrawOverlays(context);
    }

    /** The lock screen draws over other apps. */
    public static boolean canDrawLock(Context context) {
        return canDraw(context);
    }

    public static void startOverdraw(Activity activity) {
        // The package URI opens the toggle for this app directly; the outcome returns under
        // REQUEST_OVERLAY.
        startForResult(activity, new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())), REQUEST_OVERLAY);
    }

    public static void showAlertForLockScreenOverlay(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.core_perm_special_title)
                .setMessage(R.string.core_perm_overlay_message)
                .setPositiveButton(R.string.core_perm_continue, (dialog, which) -> startOverdraw(activity))
                .setNegativeButton(R.string.core_perm_skip, null)
                .show();
    }

    public static boolean canWrite(Context context) {
        // Write-settings access counts as held below Android 6.
        return !ATLEAST_M || Settings.System.canWrite(context);
    }

    public static void startWrite(Activity activity) {
        startForResult(activity, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())), REQUEST_WRITE_SETTINGS);
    }

    public static void showAlertForLockScreenWrite(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.core_perm_special_title)
                .setMessage(R.string.core_perm_write_message)
                .setPositiveButton(R.string.core_perm_continue, (dialog, which) -> startWrite(activity))
                .setNegativeButton(R.string.core_perm_skip, null)
                .show();
    }

    /** This app holds notification-listener access. */
    public static boolean hasNotification(Context context) {
        // Compares this package against the packages that have an enabled notification listener;
        // it does not say which listener service is enabled.
        return NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.getPackageName());
    }

    public static Intent getIntentForNotificationAccess(Context context) {
        return new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
    }

    public static void showNotificationDialog(Activity activity) {
        // Without onCancel, skipping only closes the dialog.
        showNotificationDialog(activity, null);
    }

    /** Asks for notification access (996); onCancel, if any, runs when the user declines. */
    public static void showNotificationDialog(Activity activity, Runnable onCancel) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.core_perm_special_title)
                .setMessage(R.string.core_perm_notification_message)
                .setPositiveButton(R.string.core_perm_continue, (dialog, which) ->
                        startForResult(activity, getIntentForNotificationAccess(activity), REQUEST_NOTIFICATION_ACCESS))
                .setNegativeButton(R.string.core_perm_skip, (dialog, which) -> {
                    if (onCancel != null) onCancel.run();
                })
                .show();
    }

    public static boolean isBatteryOptimizationDisabled(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Before Android 6 there is no battery optimisation, so the result is true. A missing
        // PowerManager reads as optimisation still on.
        return !ATLEAST_M || (power != null && power.isIgnoringBatteryOptimizations(context.getPackageName()));
    }

    public static void openBatteryOptimization(Activity activity) {
        // Opens the general list of apps rather than a request for this package; the outcome
        // returns under REQUEST_BATTERY_OPTIMIZATION.
        startForResult(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), REQUEST_BATTERY_OPTIMIZATION);
    }

    private static void startForResult(Activity activity, Intent intent, int requestCode) {
        // Every special-access screen opens through here, so a device without that screen ends the
        // step silently and delivers no result.
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception ignored) {
            // No settings screen for it on this device.
        }
    }
}
