/*
 * Tracks the active notifications per package and user for the home-icon dots, and cancels locked
 * apps' notifications when blocking is on. The system calls onListenerConnected first; it clears
 * the map and replays every active notification through onNotificationPosted. Posts and removals
 * then keep the map current, and each change broadcasts the package name to this app only.
 * notificationCount reads the shared static map from any thread. While no listener is connected,
 * it falls back to the NotificationManager for this app's own notifications.
 */
package com.welrovan.smart.android.beta.screenlock;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.android.launcher3.util.ComponentKey;
import com.android.launcher3.util.PackageUserKey;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.androidx.CMMAppFilter;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The launcher's notification listener; the settings check whether it has access. While the app
 * lock blocks the notifications of locked apps it cancels them; the others feed the notification
 * dots of the home icons.
 */
public class NLService extends NotificationListenerService {
    /** Sent to this app with EXTRA_PACKAGE when a package's notifications change. */
    public static final String ACTION_DOTS_CHANGED = "com.welrovan.smart.android.beta.action.NOTIFICATION_DOTS";
    public static final String EXTRA_PACKAGE = "package";

    /** Notification key to its package and user, while the listener is connected. */
    private static final Map<String, PackageUserKey> sActive = new ConcurrentHashMap<>();
    /**
     * Volatile so a reader on another thread sees the change made in the connect and disconnect
     * callbacks.
     */
    private static volatile boolean sConnected;

    /**
     * How many notifications the package has: all packages' while the listener is connected,
     * otherwise only this app's own can be read.
     */
    public static int notificationCount(Context context, PackageUserKey key) {
        if (sConnected) {
            // Counts the entries whose value equals key, so three recorded notifications of one
            // package for one user give 3. Blocked ones were never recorded and add nothing.
            return Collections.frequency(sActive.values(), key);
        }
        // Without the listener only this app's own notifications are readable, so every other
        // package counts 0.
        if (!key.mPackageName.equals(context.getPackageName())) {
            return 0;
        }
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        return nm == null ? 0 : nm.getActiveNotifications().length;
    }

    @Override
    public void onListenerConnected() {
        sConnected = true;
        // Cleared before the replay so that keys removed while disconnected do not linger as stale
        // dots.
        sActive.clear();
        StatusBarNotification[] active = getActiveNotifications();
        if (active != null) {
            for (StatusBarNotification sbn : active) {
                // Each replayed notification goes through the same block check and broadcast as a
                // new post.
                onNotificationPosted(sbn);
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        sConnected = false;
        sActive.clear();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (isBlocked(sbn)) {
            // Cancelled and never recorded, so it adds nothing to a dot.
            cancelNotification(sbn.getKey());
            return;
        }
        sActive.put(sbn.getKey(), new PackageUserKey(sbn.getPackageName(), sbn.getUser()));
        dotsChanged(sbn.getPackageName());
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // Only keys that were recorded trigger a broadcast; removing a cancelled blocked
        // notification stays silent.
        if (sActive.remove(sbn.getKey()) != null) {
            dotsChanged(sbn.getPackageName());
        }
    }

    /** A locked app's notification, while the app lock is on and blocks them. */
    private boolean isBlocked(StatusBarNotification sbn) {
        // Both switches must be on: the block setting in AppSettings and the app lock itself.
        if (!AppSettings.get(this).isBlockedNotification() || !LockSetting.get().isAppLockEnabled()) {
            return false;
        }
        // Locked apps are stored as ComponentKey strings. A match needs both package and user, so
        // locking an app for one user does not block the same package for another user.
        for (String locked : AppSettings.get(this).getStringList(CMMAppFilter.LOCKED_APPS_PREF)) {
            ComponentKey key = ComponentKey.fromString(locked, this);
            if (key != null && key.componentName.getPackageName().equals(sbn.getPackageName())
                    && key.user.equals(sbn.getUser())) {
                return true;
            }
        }
        return false;
    }

    private void dotsChanged(String packageName) {
        // setPackage limits the broadcast to receivers in this app.
        sendBroadcast(new Intent(ACTION_DOTS_CHANGED).setPackage(getPackageName()).putExtra(EXTRA_PACKAGE, packageName));
    }
}
