package com.welrovan.smart.android.beta.common

import android.content.Context
import com.welrovan.smart.android.beta.dytheme.utils.isNetworkAvailable as hasNetwork

// The network check in the three forms the code calls: plain, extension function and extension property.
fun isNetworkAvailable(context: Context): Boolean = context.hasNetwork()

@JvmName("isNetworkAvailableOf")
fun Context.isNetworkAvailable(): Boolean = hasNetwork()

val Context.isNetworkAvailable: Boolean
    @JvmName("networkAvailable") get() = hasNetwork()
