/*
 * Keeps a screen-off/screen-on receiver registered for the life of the service. On each event it
 * either stops the service, if the lock screen setting is off, or adds a full-screen pattern lock
 * view through the WindowManager. mLockView is the only shared state: showLock adds the overlay
 * only while it is null. A correct pattern, or onDestroy, removes the overlay and resets mLockView
 * to null, so the next screen event can show it again. startService is the entry point.
 * onStartCommand asks to be restarted by the system while the setting stays on.
 */
package com.welrovan.smart.android.beta.screenlock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;

import com.welrovan.smart.android.beta.lock.pattern.LockPatternView;
import com.welrovan.smart.android.beta.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.utils.PermissionUtils;

import java.util.List;

/**
 * Runs while the lock screen setting is on; it stops itself once the setting is off. When the
 * screen goes off (or on) it puts the lock screen over everything: the lock-screen pattern
 * (forHidden false), drawn in an overlay window, and removed once the right pattern is drawn.
 */
public class ScreenRecieverService extends Service implements PatternLockLayout.IOnPatternListener {

    /**
     * Non-null exactly while the overlay is attached; it stops a second overlay from being added
     * when both screen off and screen on arrive.
     */
    private PatternLockLayout mLockView;

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The setting is re-read on every event, so switching it off takes effect at the next
            // screen change.
            if (!LockSetting.get().isLockScreenEnable()) {
                stopSelf();
                return;
            }
            showLock();
        }
    };

    public static void startService(Context context) {
        try {
            // A refused start is logged and ignored, so callers need no error handling.
            context.startService(new Intent(context, ScreenRecieverService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // From API 33 a runtime receiver must state whether it is exported. Screen on/off come
        // from the system, which still reaches a non-exported receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mScreenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mScreenReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked at every start, so a start after the setting was turned off ends the service and
        // asks not to be restarted.
        if (!LockSetting.get().isLockScreenEnable()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        return START_STICKY;
    }

    /** Once: only with a lock-screen pattern set and the overlay access it is drawn with. */
    private void showLock() {
        // Lock mode 2 is the pattern mode of LockSetting. With a passcode, with no lock, or
        // without overlay access, nothing is shown.
        if (mLockView != null || LockSetting.get().getLockMode(false) != 2 || !PermissionUtils.canDrawLock(this)) {
            return;
        }
        PatternLockLayout lock = new PatternLockLayout(this);
        // false picks the lock screen's stored pattern and look, not the app lock's.
        lock.setForHidden(false);
        lock.setIOnPatternListener(this);
        lock.loadTheme();
        lock.initView(PatternLockLayout.Stage.Unlock);
        // From Android O apps may only use TYPE_APPLICATION_OVERLAY for such windows; before it
        // TYPE_PHONE is used.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);
        try {
            getSystemService(WindowManager.class).addView(lock, params);
            // Set only after addView succeeds, so a failed add leaves the guard clear for the next
            // screen event.
            mLockView = lock;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideLock() {
        if (mLockView != null) {
            getSystemService(WindowManager.class).removeView(mLockView);
            mLockView = null;
        }
    }

    @Override
    public void onPatternSuccess(PatternLockLayout.Stage state, List<LockPatternView.Cell> pattern) {
        hideLock();
    }

    /**
     * Nothing is done here on a wrong pattern, so the overlay stays up.
     */
    @Override
    public void onPatternWrong(PatternLockLayout.Stage state) {
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mScreenReceiver);
        // Removes the overlay too, so a stopped service leaves no lock drawn.
        hideLock();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }
}
