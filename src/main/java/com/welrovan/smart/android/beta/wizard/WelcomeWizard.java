/*
 * Chooses at most one setup prompt each time the launcher finishes loading, and posts or clears a
 * reminder to make the app the default home screen. onLoadComplete stores the new launch count and
 * time in the "UserConfig" preferences first, then tests the previous values in a fixed order:
 * default-home dialogs, notification permission, notification or lock dialogs, then the app-lock
 * dialog. The channel helpers create a silent channel only when none exists under the given id,
 * and showNotification posts its reminder on one of them.
 */
package com.welrovan.smart.android.beta.wizard;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.welrovan.smart.android.beta.config.HomeUtils;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.snakegame.R;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.utils.Tool;

public class WelcomeWizard {
    /**
     * 3,600,000 ms; the launch-gap thresholds below are multiples of it.
     */
    private static final long HOUR_MILLIS = 60 * 60 * 1000L;

    private static boolean hasShownThemeDialog(Activity activity) {
        AppSettings settings = AppSettings.get(activity);
        String iconPack = settings.getIconPack();
        if(iconPack != null && iconPack.startsWith("_")) return false;
        if(iconPack == null || !iconPack.equals(activity.getPackageName())) return false;
        return false;
    }
    public static boolean onLoadComplete(LauncherAction.LauncherGestureCallback callback) {
        Activity activity = callback.activity();
        SharedPreferences sharePreference = activity.getSharedPreferences("UserConfig", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharePreference.edit();
        // count and last come from before this launch, since the new values are written just
        // below; both default to 0 when nothing was stored yet.
        long count = sharePreference.getLong("launch_count", 0);
        long last = sharePreference.getLong("last_launch_time", 0);
        editor.putLong("last_launch_time", System.currentTimeMillis());
        editor.putLong("launch_count", count + 1);
        editor.apply();

        if(!HomeUtils.isDefaultSet(activity)) {
            // A count of 0 means no earlier launch was recorded, so the first-run variant of the
            // dialog is chosen; later launches without a default home get the regular one.
            if(count == 0)
                DialogUtils.showDefaultFirstDialog(callback, callback.getActivityClass());
            else DialogUtils.showDefaultDialog(activity, callback.getActivityClass());
            return true;
        } else {
            // Example: a 5-hour gap is 18,000,000 ms, above 4 hours (14,400,000) but below 5 days
            // (432,000,000), so only the permission request can fire.
            long diff = System.currentTimeMillis() - last;
            // POST_NOTIFICATIONS is a runtime permission only from API 33; the request's result is
            // returned as is and no other prompt is tried on this load.
            if(diff > 4 * HOUR_MILLIS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !PermissionUtils.hasPermission(activity, Manifest.permission.POST_NOTIFICATIONS))
                return PermissionUtils.onApplyPostNotificationPermission(activity);
            if(diff > 5 * 24 * HOUR_MILLIS) {
                // If both the app's system notifications and the lock screen feature are off, the
                // combined dialog is shown; otherwise the notification dialog shows only when the
                // app's own notification setting is off, and if that is on the check falls through
                // to the app-lock test.
                if(!Tool.isNotificationEnabled(activity) && !LockSetting.get().isLockScreenEnable()) {
                    DialogUtils.showLockNotificationDialog(callback, 990);
                    return true;
                } else if(!LockSetting.get().isNotificationEnabled()) {
                    DialogUtils.showNotificationDialog(callback);
                    return true;
                }
            }
            // Reached only when no earlier prompt returned, so a nine-day gap shows this dialog
            // only if the five-day dialogs were not needed.
            if(diff > 8 * 24 * HOUR_MILLIS && !LockSetting.get().isAppLockEnabled()) {
                DialogUtils.showAppLockDialog(callback.activity(), callback::openAppLockSetting);
                return true;
            }
        }
        if(count > 1 && !HomeUtils.isDefaultSet(activity))
            HomeUtils.cleanHome(activity);
        return false;
    }
    public static String getNotificationDefaultChannelId(Context context, String id, String notificationTitle) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so a changed title or setting does not reach it;
        // id is returned unchanged either way so the call fits inline in a builder. This channel
        // is silent and hidden on the lock screen; NotificationChannel needs API 26, which
        // showNotification checks before calling.
        if (notificationManager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, notificationTitle, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(channel);
        }

        return id;
    }
    public static String getNotificationChannelId(Context context, String id, String notificationTitle) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(id) == null) {
            NotificationChannel channel = new NotificationChannel(id, notificationTitle, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            // Differs from the default-channel helper only here: notifications show on the lock
            // screen with their private content hidden.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        return id;
    }
    public static void showNotification(Activity activity, Class<?> activityClass){
        // Once the app is the default home, the reminder under id 234 is cancelled instead of
        // posted.
        if(HomeUtils.isDefaultSet(activity)) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(234);
            return;
        }
        try {
            int DEFAULT_NOTIFY_ID = 234;
            NotificationCompat.Builder builder =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ?
                    new NotificationCompat.Builder(activity, WelcomeWizard.getNotificationDefaultChannelId(activity, "set_default_channel", "Set Default Reminder"))
                    : new NotificationCompat.Builder(activity);
            builder.setContentTitle(activity.getString(R.string.setting_title_home));
            builder.setContentText(activity.getString(R.string.dialog_setdefault_message));
            builder.setSmallIcon(R.mipmap.ic_notification);
            Intent resultIntent = new Intent(activity, activityClass);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            resultIntent.putExtra("setDefault", 1);
            // From API 31 a mutability flag is mandatory, so the intent is immutable and replaces
            // any earlier one with request code 3; older versions update the existing one in
            // place.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(activity, 3, resultIntent,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setContentIntent(resultPendingIntent);
            Notification notification = builder.build();
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(DEFAULT_NOTIFY_ID, notification);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
