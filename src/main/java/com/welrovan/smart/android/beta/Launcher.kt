/*
 * Runs a home-screen activity that supplies the host's hooks with concrete screens and puts a lock
 * screen in front of launches of locked apps. A launch goes through startActivitySafely, which
 * asks shouldOpenAppLock. If the app is locked, the launch is stored in appLockRunnable and
 * AppLockActivity is started for result with request code 22211. onActivityResult then either runs
 * that stored launch or drops it. The shared tempKey records the component that is waiting for
 * unlock, and it is cleared on the result and when the screen turns on. The settings entry points
 * each log a screen view through Crash, then open SettingsActivity with EXTRA_ID set to pick a
 * section.
 */
package com.welrovan.smart.android.beta

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.util.Log
import android.view.View
import com.android.launcher3.model.data.ItemInfo
import com.android.launcher3.util.ComponentKey
import com.android.launcher3.util.RunnableList
import com.google.firebase.messaging.FirebaseMessaging
import com.welrovan.smart.android.beta.applock.AppLockActivity
import com.welrovan.smart.android.beta.common.Crash
import com.welrovan.smart.android.beta.screenlock.NLService
import com.welrovan.smart.android.beta.settings.AppSettings
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.settings.ui.AppDrawerFragment
import com.welrovan.smart.android.beta.settings.ui.AppLockSettingFragment
import com.welrovan.smart.android.beta.settings.ui.LockedAppsFragment
import com.welrovan.smart.android.beta.settings.ui.SearchFragment
import com.welrovan.smart.android.beta.settings.ui.SettingsActivity
import com.welrovan.smart.android.beta.settings.ui.ThemesActivity
import com.welrovan.smart.androidx.CMMAppFilter
import com.welrovan.smart.androidx.NexusLauncherActivity

class Launcher : NexusLauncherActivity() {
    override fun getSplashActivity(): Class<out Activity> {
        return SplashActivity::class.java
    }

    override fun getThemesActivity(): Class<out Activity> {
        return ThemesActivity::class.java
    }

    override fun getSettingsClass(): Class<out Activity> {
        return SettingsActivity::class.java
    }

    override fun getActivityClass(): Class<out Activity> {
        // javaClass is the runtime class of this instance, so a subclass would report itself here
        // rather than Launcher.
        return javaClass
    }

    override fun onScreenOnChange(isOn: Boolean) {
        super.onScreenOnChange(isOn)
        if (isOn) {
            // Clearing the pending key means the next launch of that component after the screen
            // comes back on is checked again from scratch.
            tempKey = null
        }
    }

    override fun getNotificationClass(): Class<out NotificationListenerService> {
        return NLService::class.java
    }

    /**
     * Holds at most one deferred launch, because it is cleared before each add. The same instance
     * is handed back to callers of startActivitySafely.
     */
    private var appLockRunnable: RunnableList = RunnableList()
    override fun startActivitySafely(
        v: View?,
        intent: Intent,
        item: ItemInfo?
    ): RunnableList? {
        // Until the activity has been resumed once, launches skip the lock check entirely.
        if (!hasBeenResumed()) {
            return super.startActivitySafely(v, intent, item)
        }
        val key = item?.componentKey
        if (key != null && shouldOpenAppLock(applicationContext, key)) {
            tempKey = key
            appLockRunnable.clear()

            // Runs once the lock screen reports a successful unlock
            appLockRunnable.add(Runnable {
                // If the real launch returns its own list, that list is run and destroyed.
                // Otherwise the callbacks still queued on appLockRunnable are run and cleared.
                val future = this.startActivitySafelyOnly(v, intent, item)
                if (future != null) {
                    future.executeAllAndDestroy()
                } else {
                    appLockRunnable.executeAllAndClear()
                }
            })

            // The locked component's key string travels to the lock screen in the "cmp" extra. The
            // request code must match the one checked in onActivityResult.
            super.startActivityForResult(Intent(this, AppLockActivity::class.java)
                .putExtra("cmp", key.toString()), 22211)
            return appLockRunnable
        }
        return super.startActivitySafely(v, intent, item)
    }

    override fun startThemesActivity(source: String?) {
        // Picks the screen-view label from the source string. A null source, or any unmatched one,
        // is logged as ThemesBySearch, and a null source is recorded as "unknown".
        when (source) {
            "Gesture" -> {
                Crash.logScreenView(Crash.Screens.ThemesByGesture,source, ThemesActivity::class.java)
            }
            "LeftPage_More" -> {
                Crash.logScreenView(Crash.Screens.ThemesByLeft,source, ThemesActivity::class.java)
            }
            "MenuScreen" -> {
                Crash.logScreenView(Crash.Screens.ThemesByMenu,source, ThemesActivity::class.java)
            }
            else -> {
                Crash.logScreenView(Crash.Screens.ThemesBySearch,source?:"unknown", ThemesActivity::class.java)
            }
        }
        startSafeActivity(Intent(this, ThemesActivity::class.java))
    }

    override fun startWallpaper(source: String?) {
        // Only "Gesture" counts as a gesture launch; any other source, including null, is logged
        // as a menu launch.
        if (source == "Gesture") {
            Crash.logScreenView(Crash.Screens.WallpapersByGesture,source, WallpaperActivity::class.java)
        } else {
            Crash.logScreenView(Crash.Screens.WallpapersByMenu,source?:"unknown", WallpaperActivity::class.java)
        }
        val intent = Intent(Intent.ACTION_SET_WALLPAPER)
        // Setting the component explicitly makes the wallpaper action resolve to this app's
        // WallpaperActivity instead of offering a chooser.
        intent.component =
            ComponentName(this, WallpaperActivity::class.java)
        startSafeActivity(intent)
    }

    override fun startLauncherSettings(source: String?) {
        Crash.logScreenView(Crash.Screens.LauncherSettingMenu,source?:"unknown", SettingsActivity::class.java)
        startSafeActivity(Intent(this, SettingsActivity::class.java))
    }

    override fun openSearchSettings(source: String?) {
        Crash.logScreenView(Crash.Screens.SearchSettingsBySearch,source?:"unknown", SearchFragment::class.java)
        // EXTRA_ID carries a view id that tells SettingsActivity which section to open. The next
        // three methods follow the same pattern with other ids.
        startSafeActivityForResult(
            Intent(this, SettingsActivity::class.java)
                .putExtra(SettingsActivity.EXTRA_ID, R.id.lin_search)
        )
    }

    override fun openAppLockSetting() {
        Crash.logScreenView(Crash.Screens.AppLockSetting,"Dialog", AppLockSettingFragment::class.java)
        startSafeActivityForResult(
            Intent(this, SettingsActivity::class.java)
                .putExtra(SettingsActivity.EXTRA_ID, R.id.lin_applock)
        )
    }

    override fun openHiddenApps(source: String) {
        Crash.logScreenView(Crash.Screens.HiddenAppsByPop,source, LockedAppsFragment::class.java)
        startSafeActivityForResult(
            Intent(this, SettingsActivity::class.java)
                .putExtra(SettingsActivity.EXTRA_ID, R.id.lin_hideapps)
        )
    }

    override fun openDrawerSettings() {
        Crash.logScreenView(Crash.Screens.AppDrawerSettingByPop, "AppDrawerMenu", AppDrawerFragment::class.java)
        startSafeActivityForResult(
            Intent(this, SettingsActivity::class.java)
                .putExtra(SettingsActivity.EXTRA_ID, R.id.lin_app_drawer)
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of the app lock screen
        if (requestCode == 22211) {
            // On success the deferred launch runs. Any other result, including a cancel, throws it
            // away. Both branches clear tempKey so the next launch prompts again.
            if (resultCode == RESULT_OK) {
                appLockRunnable.executeAllAndClear()
                tempKey = null
            } else {
                appLockRunnable.clear()
                tempKey = null
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A failure to subscribe is swallowed, so the launcher keeps running without push topics.
     */
    override fun subscribeToPushService() {
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("news")
                .addOnCompleteListener { task -> Log.d("TAG", "Subscribed for news") }
        }catch (e:Exception){
        }
    }

    companion object {

        /**
         * This value is held in the companion object, so every Launcher instance shares it. It
         * names the component whose unlock prompt is pending or was just granted.
         */
        var tempKey: ComponentKey? = null
        /**
         * Returns true only when all of these hold: the key differs from tempKey, it belongs to
         * another package, app lock is on, the app is locked, and the lock mode has a stored
         * credential. Mode 1 needs a non-empty recovery passcode and mode 2 a non-empty recovery
         * pattern; any other mode returns false. A match with tempKey acts as a one-time pass. For
         * example, with tempKey = A, launching A returns false and sets tempKey to null, so
         * launching A again prompts. The app's own package is never locked.
         */
        fun shouldOpenAppLock(context: Context, key: ComponentKey): Boolean {
            if (tempKey != key && key.componentName.packageName != context.packageName) {
                if (LockSetting.get().isAppLockEnabled) {
                    if (CMMAppFilter.isLockedApp(context, key)) {
                        val mode = LockSetting.get().getLockMode (true)
                        if (mode == 1) {
                            val recoveryPasscode = AppSettings.get().getRecoveryPasscode(true)
                            if (recoveryPasscode.isNotEmpty()) {
                                tempKey = key
                                return true
                            }
                        }

                        if (mode == 2) {
                            val recoveryPattern = AppSettings.get().getRecoveryPattern(true)
                            if (recoveryPattern.isNotEmpty()) {
                                tempKey = key
                                return true
                            }
                        }

                    }
                }
                return false
            }
            tempKey = null
            return false
        }
    }
}
