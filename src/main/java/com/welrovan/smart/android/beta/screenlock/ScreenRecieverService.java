package com.welrovan.smart.android.beta.screenlock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.welrovan.smart.android.beta.settings.LockSetting;

/**
 * Runs while the lock screen setting is on; it stops itself once the setting is off.
 */
public class ScreenRecieverService extends Service {

    public static void startService(Context context) {
        try {
            context.startService(new Intent(context, ScreenRecieverService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!LockSetting.get().isLockScreenEnable()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
