/*
 * Reports whether the launcher's notification listener has been granted notification access, by
 * asking PermissionUtils.
 */
package com.welrovan.smart.android.beta.screenlock.locker;

import android.content.Context;

import com.welrovan.smart.android.beta.utils.PermissionUtils;

public interface INotificationController {

    /** The launcher's notification listener holds notification access. */
    static boolean isEnabled(Context context) {
        return PermissionUtils.hasNotification(context);
    }
}
