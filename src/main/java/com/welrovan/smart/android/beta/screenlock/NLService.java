package com.welrovan.smart.android.beta.screenlock;

import android.service.notification.NotificationListenerService;

/**
 * The launcher's notification listener; the settings check whether it has access.
 */
public class NLService extends NotificationListenerService {
}
