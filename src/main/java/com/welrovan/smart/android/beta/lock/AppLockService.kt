/*
 * Follows which package is in front from the order of accessibility events. For a launchable app
 * that Launcher.shouldOpenAppLock says must be unlocked, it starts AppLockActivity in a new task.
 */
package com.welrovan.smart.android.beta.lock

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.os.Process
import android.view.accessibility.AccessibilityEvent
import com.android.launcher3.util.ComponentKey
import com.welrovan.smart.android.beta.Launcher
import com.welrovan.smart.android.beta.applock.AppLockActivity

/**
 * The launcher's accessibility service: when a locked app's window comes to the front from anywhere but this app
 * (the launcher already asks on launch), it asks for the app lock by the launcher's own rules (Launcher.shouldOpenAppLock).
 */
class AppLockService : AccessibilityService() {
    /**
     * Package of the previous event, compared with the next one to detect a switch.
     */
    private var front: String? = null

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        val pkg = event.packageName?.toString() ?: return
        val from = front
        // Updated before the checks, so every event moves it on, including ones that return early.
        front = pkg
        // Left alone: more windows of the app in front, this app's own, and an app opened from this app (its
        // launch asked, or its lock screen was just answered).
        if (pkg == from || pkg == packageName || from == packageName) return
        // Packages without a launch activity are skipped.
        val cmp = packageManager.getLaunchIntentForPackage(pkg)?.component ?: return
        val key = ComponentKey(cmp, Process.myUserHandle())
        if (Launcher.shouldOpenAppLock(this, key)) {
            // A service has no task of its own, so NEW_TASK is needed to start an activity from
            // it.
            startActivity(Intent(this, AppLockActivity::class.java).putExtra("cmp", key.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK))
        }
    }

    override fun onInterrupt() {
    }
}
