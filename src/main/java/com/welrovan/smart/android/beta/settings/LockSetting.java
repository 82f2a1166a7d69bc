/*
 * A stateless singleton whose getters and setters use the same SharedPreferences as AppSettings,
 * through AppSettings.get().prefs, so AppSettings must be set up before any call. Per-lock values
 * go through AppSettings.lockKey, so the app lock and the lock screen each keep their own. The
 * switches for app lock, hidden lock, fingerprint, lock screen and lock-screen notifications are
 * single keys shared by both.
 */
package com.welrovan.smart.android.beta.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Lock-screen and app-lock settings, kept with AppSettings. The flag selects the store as in
 * AppSettings: true for the app lock and the hidden-apps lock, false for the lock screen.
 */
public class LockSetting {

    private static final LockSetting instance = new LockSetting();

    /**
     * There is nothing of its own to set up; this only makes sure AppSettings exists.
     */
    public static void init(Context context) {
        AppSettings.init(context);
    }

    /** Works once AppSettings is initialised (every process start does it). */
    public static LockSetting get() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return AppSettings.get().prefs;
    }

    /** 0 none, 1 passcode, 2 pattern. */
    public int getLockMode(boolean forHidden) {
        // Clamped to 0 through 2, so a stored 5 reads as pattern and a negative value as none.
        // ScreenRecieverService draws its lock only for mode 2.
        return Math.max(0, Math.min(2, prefs().getInt(AppSettings.lockKey("lock_mode", forHidden), 0)));
    }

    public void setLockMode(int mode, boolean forHidden) {
        // Clamped the same way on write, so only 0, 1 or 2 is ever stored here.
        prefs().edit().putInt(AppSettings.lockKey("lock_mode", forHidden), Math.max(0, Math.min(2, mode))).apply();
    }

    /**
     * Read together with the block setting by NLService to decide which notifications to cancel.
     */
    public boolean isAppLockEnabled() {
        return prefs().getBoolean("app_lock_enabled", false);
    }

    public void setAppLockEnabled(boolean enabled) {
        prefs().edit().putBoolean("app_lock_enabled", enabled).apply();
    }

    public boolean isLockHiddenEnabled() {
        return prefs().getBoolean("hidden_lock_enabled", false);
    }

    public void setLockHiddenEnable(boolean enabled) {
        prefs().edit().putBoolean("hidden_lock_enabled", enabled).apply();
    }

    public boolean isVibrationEnabled(boolean forHidden) {
        // Defaults to true, unlike the other lock switches here.
        return prefs().getBoolean(AppSettings.lockKey("vibration", forHidden), true);
    }

    /** Flag first, as its caller passes it. */
    public void setVibrationEnabled(boolean forHidden, boolean enabled) {
        prefs().edit().putBoolean(AppSettings.lockKey("vibration", forHidden), enabled).apply();
    }

    public boolean isRandomKeyboardEnabled(boolean forHidden) {
        return prefs().getBoolean(AppSettings.lockKey("random_keyboard", forHidden), false);
    }

    /**
     * The value comes first and the flag second, the opposite order to setVibrationEnabled.
     */
    public void setRandomKeyboardEnabled(boolean enabled, boolean forHidden) {
        prefs().edit().putBoolean(AppSettings.lockKey("random_keyboard", forHidden), enabled).apply();
    }

    public boolean isPatternHidden(boolean forHidden) {
        return prefs().getBoolean(AppSettings.lockKey("pattern_hidden", forHidden), false);
    }

    public void setPatternHidden(boolean hidden, boolean forHidden) {
        prefs().edit().putBoolean(AppSettings.lockKey("pattern_hidden", forHidden), hidden).apply();
    }

    public boolean isFingerprintEnabled() {
        return prefs().getBoolean("fingerprint", false);
    }

    public void setFingerprintEnabled(boolean enabled) {
        prefs().edit().putBoolean("fingerprint", enabled).apply();
    }

    public boolean isLockScreenEnable() {
        // ScreenRecieverService reads this on every start and screen event, so turning it off
        // stops that service at the next one.
        return prefs().getBoolean("lock_screen_enabled", false);
    }

    public void setLockScreenEnable(boolean enabled) {
        prefs().edit().putBoolean("lock_screen_enabled", enabled).apply();
    }

    /** Notifications are shown on the lock screen. */
    public boolean isNotificationEnabled() {
        return prefs().getBoolean("lock_notification_enabled", false);
    }

    public void setNotificationEnabled(boolean enabled) {
        prefs().edit().putBoolean("lock_notification_enabled", enabled).apply();
    }
}
