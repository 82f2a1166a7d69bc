/*
 * Static helpers: the network check is passed on to Common, and the notification check reads the
 * app-wide switch, not single channels.
 */
package com.welrovan.smart.android.beta.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.welrovan.smart.android.beta.common.Common;

public class Tool {

    public static boolean isNetworkAvailable(Context context) {
        return Common.isNetworkAvailable(context);
    }

    /** The system's notification switch for this app is on. */
    public static boolean isNotificationEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
