/*
 * Passes the network availability check on to Common unchanged.
 */
package com.welrovan.smart.android.beta.weather.util;

import android.content.Context;

import com.welrovan.smart.android.beta.common.Common;

public class WeatherApi {
    public static boolean isNetworkAvailable(Context context) {
        return Common.isNetworkAvailable(context);
    }
}
