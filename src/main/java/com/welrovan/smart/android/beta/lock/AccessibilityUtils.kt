/*
 * Checks the secure settings for this package's accessibility service. When asked, it shows a
 * dialog that sends the user to the system accessibility settings, and the result comes back to
 * the activity under REQUEST_ACCESSIBILITY.
 */
package com.welrovan.smart.android.beta.lock

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings

/** The launcher's accessibility service: whether it is on, and the way to turn it on. */
class AccessibilityUtils {
    companion object {
        const val REQUEST_ACCESSIBILITY = 12

        /** True when accessibility is on and one of the enabled services is this app's. */
        fun isAccessibilityServiceEnabled(context: Context): Boolean {
            val resolver = context.contentResolver
            // The global accessibility switch must be on before the service list is read.
            if (Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) return false
            val services = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
            // The list holds colon-separated component names. Any service whose package is this
            // app's counts, whatever its class.
            return services.split(':').any {
                ComponentName.unflattenFromString(it)?.packageName == context.packageName
            }
        }

        /** Explains why the service is needed, then opens the accessibility settings (request 12); onCancel runs if declined. */
        fun handleAccessibility(activity: Activity, messageRes: Int, onCancel: Runnable?) {
            AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_allow) { _, _ ->
                    try {
                        // If the settings screen cannot be opened, the dialog just closes and
                        // onCancel is not run.
                        activity.startActivityForResult(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), REQUEST_ACCESSIBILITY)
                    } catch (e: Exception) {
                    }
                }
                .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_later) { _, _ -> onCancel?.run() }
                .show()
        }
    }
}
