/*
 * Sends a single GET request on the network pool when a search opens. The status is read and the
 * connection closed; nothing is returned, and every failure is swallowed.
 */
package com.welrovan.smart.android.beta.theme.utils

import android.content.Context
import com.welrovan.smart.android.beta.common.ServerSetting
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import java.net.HttpURLConnection
import java.net.URL

object NetworkHelper {
    /** Tells the search partner that a search was opened; fire and forget. */
    fun launchBeacon(context: Context) {
        AppExecutors.executeOnNetworkThread {
            try {
                val connection = URL(ServerSetting.url("http://search-ads.example/beacon.php?c=YOUR_PARTNER_ID&app=" + context.packageName))
                    .openConnection() as HttpURLConnection
                // Five seconds each for connecting and reading, which bounds how long one of the
                // three network threads stays busy.
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                // Reading the status sends the request and waits for the reply; the value itself
                // is dropped.
                connection.responseCode
                connection.disconnect()
            } catch (ignored: Exception) {
            }
        }
    }
}
