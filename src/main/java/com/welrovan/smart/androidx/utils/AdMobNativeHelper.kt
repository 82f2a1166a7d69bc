/*
 * Loads a native AdMob ad into a caller's container, with throttling kept in process-wide
 * timestamps. loadAdMobNative clears the frame and returns false without requesting if ads are
 * off, the device is offline or the throttle applies. Otherwise it starts an asynchronous load,
 * returns true and later passes a filled AdMobNativeLayout, or null, to the callback. Success and
 * failure each reset the other timestamp, so shouldSkipLoadNative waits 5 minutes after an error
 * and 10 minutes after a success.
 */
package com.welrovan.smart.androidx.utils

import android.app.Activity
import android.util.Log
import android.view.ViewGroup
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.welrovan.smart.android.beta.SharedValues
import com.welrovan.smart.android.beta.common.isNetworkAvailable
import com.welrovan.smart.android.beta.widget.AdMobNativeLayout

object AdMobNativeHelper {

    private const val TAG = "TAG"

    /**
     * Time of the last successful load in milliseconds; 0 means none, so the first call is not
     * throttled by it.
     */
    private var lastLoadTime: Long = 0

    /**
     * Time of the last failed load; while nonzero it alone decides throttling.
     */
    private var lastErrorLoadTime: Long = 0

    fun loadAdMobNative(
        activity: Activity,
        frame: ViewGroup,
        id: String,
        callback: (AdMobNativeLayout?) -> Unit
    ): Boolean {
        // This runs before any early return, so a false result still leaves the frame empty.
        frame.removeAllViews()

        if (!SharedValues.SHOW_ADMOB() || !activity.isNetworkAvailable()) {
            return false
        }

        if (shouldSkipLoadNative()) {
            Log.e(TAG, "Skipping loading ad for now")
            return false
        }

        AdLoader.Builder(activity, id)
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    super.onAdFailedToLoad(adError)
                    callback.invoke(null)
                    lastErrorLoadTime = System.currentTimeMillis()
                    lastLoadTime = 0
                }
            })
            .forNativeAd { nativeAd: NativeAd ->
                lastLoadTime = System.currentTimeMillis()
                // Clearing the error time puts throttling back on the success window.
                lastErrorLoadTime = 0

                val nativeLayout = AdMobNativeLayout(activity)
                // The layout is attached before it is filled, so when setNativeAd fails it stays
                // in the frame while the callback gets null.
                frame.addView(nativeLayout)
                if (nativeLayout.setNativeAd(nativeAd)) {
                    callback.invoke(nativeLayout)
                } else {
                    callback.invoke(null)
                }
            }
            .build()
            .loadAd(AdRequest.Builder().build())

        return true
    }

    private fun shouldSkipLoadNative(): Boolean {
        val currentTime = System.currentTimeMillis()
        if (lastErrorLoadTime > 0) {
            Log.d(TAG, "Last err Diff: ${(currentTime - lastErrorLoadTime) / 1000} sec")
            // 1000 * 60 * 60 / 12 is 300000 ms, or 5 minutes: an error 4 minutes ago (240000 ms)
            // skips, and one 6 minutes ago loads.
            return currentTime - lastErrorLoadTime < 1000 * 60 * 60 / 12
        }
        Log.d(TAG, "Last time Diff: ${(currentTime - lastLoadTime) / 1000} sec")
        // 1000 * 60 * 60 / 6 is 600000 ms, or 10 minutes; with lastLoadTime 0 the difference is
        // the whole clock value, so it loads.
        return currentTime - lastLoadTime < 1000 * 60 * 60 / 6
    }

}
