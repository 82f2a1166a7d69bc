/*
 * Gathers small device queries: network reachability, dp-to-pixel conversion and tablet detection.
 * Each is a plain function with Context extension forms that just delegate to it. The JvmName
 * annotations keep the Java signatures of those forms from clashing with the plain functions.
 */
@file:JvmName("Common")

package com.welrovan.smart.android.beta.common

import android.content.Context
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** True when an active network can reach the internet. */
fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
    // Reading network state without the needed permission throws SecurityException, which is
    // treated here as no network.
    return try {
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return false
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    } catch (e: SecurityException) {
        false
    }
}

@JvmName("isNetworkAvailableExt")
fun Context.isNetworkAvailable(): Boolean = isNetworkAvailable(this)

val Context.isNetworkAvailable: Boolean
    @JvmName("hasNetwork") get() = isNetworkAvailable(this)

/**
 * Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 =
 * 5 px.
 */
fun dip2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

@JvmName("dip2pxExt")
fun Context.dip2px(dp: Float): Int = dip2px(this, dp)

/** Smallest width of 600 dp or more. */
fun isTablet(context: Context): Boolean =
    context.resources.configuration.smallestScreenWidthDp.let { it != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED && it >= 600 }

@JvmName("isTabletExt")
fun Context.isTablet(): Boolean = isTablet(this)
