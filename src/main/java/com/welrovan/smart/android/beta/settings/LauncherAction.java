/*
 * Maps the integer action ids stored for gestures to calls on the launcher's
 * LauncherGestureCallback, passing "Gesture" as the source where the callback takes one. Two
 * actions run here instead of in the callback: expanding the notification panel by reflection on
 * the status bar service, and locking the screen through DevicePolicyManager with the nested
 * LockAdmin receiver. NONE and unknown ids do nothing.
 */
package com.welrovan.smart.android.beta.settings;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;

import com.welrovan.smart.android.beta.R;

/**
 * The actions a gesture can be set to, and the launcher calls that run them.
 */
public class LauncherAction {
    /**
     * These values are stored in preferences (see AppSettings.getGestureHomeAction), so
     * renumbering them changes what saved gestures do.
     */
    public static final int NONE = 0;
    public static final int APP_DRAWER = 1;
    public static final int SEARCH = 2;
    public static final int MENU = 3;
    public static final int THEMES = 4;
    public static final int WALLPAPER = 5;
    public static final int LAUNCHER_SETTINGS = 6;
    public static final int BOOST = 7;
    public static final int SYSTEM_SETTINGS = 8;
    public static final int NOTIFICATIONS = 9;
    public static final int LOCK = 10;

    public static void onAction(int action, LauncherGestureCallback callback) {
        switch (action) {
            case APP_DRAWER:
                callback.showAppDrawer();
                break;
            case SEARCH:
                callback.openSearch("Gesture");
                break;
            case MENU:
                callback.showMenu("Gesture");
                break;
            case THEMES:
                callback.startThemesActivity("Gesture");
                break;
            case WALLPAPER:
                callback.startWallpaper("Gesture");
                break;
            case LAUNCHER_SETTINGS:
                callback.startLauncherSettings("Gesture");
                break;
            case BOOST:
                callback.boost("Gesture");
                break;
            case SYSTEM_SETTINGS:
                callback.startSettings();
                break;
            case NOTIFICATIONS:
                expandNotifications(callback.activity());
                break;
            case LOCK:
                lockScreen(callback.activity());
                break;
            default:
                break;
        }
    }

    /** Pulls down the notification panel; where the system refuses the call nothing happens. */
    private static void expandNotifications(Activity activity) {
        try {
            // The status bar service exposes no public method for this, so the method is looked up
            // and invoked by reflection. Any failure, including a null service, ends in the catch.
            Object statusBar = activity.getSystemService("statusbar");
            statusBar.getClass().getMethod("expandNotificationsPanel").invoke(statusBar);
        } catch (Exception ignored) {
        }
    }

    /** Turns the screen off and locks; the first time the user is asked to let the launcher do so. */
    private static void lockScreen(Activity activity) {
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        ComponentName admin = new ComponentName(activity, LockAdmin.class);
        // lockNow needs an active admin. Otherwise the system's add-admin screen opens with the
        // explanation text, and nothing is locked until the gesture is used again after the admin
        // is granted.
        if (dpm.isAdminActive(admin)) {
            dpm.lockNow();
        } else {
            activity.startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                    .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, activity.getString(R.string.lock_admin_explanation)));
        }
    }

    /** The device admin (force-lock only, res/xml/device_admin.xml) that lets the launcher lock the screen. */
    public static class LockAdmin extends DeviceAdminReceiver {
    }

    /**
     * Implemented by the launcher activity; activity() supplies the Activity used by the two
     * actions handled here.
     */
    public interface LauncherGestureCallback {
        Activity activity();

        Class<? extends Activity> getActivityClass();

        void showAppDrawer();

        void openSearch(String source);

        void showMenu(String source);

        void boost(String source);

        void startSettings();

        void startThemesActivity(String source);

        void startWallpaper(String source);

        void startLauncherSettings(String source);

        void openSearchSettings(String source);

        void openAppLockSetting();

        boolean isInOverviewMode();

        void onNotificationAccess(int requestCode);
    }
}
