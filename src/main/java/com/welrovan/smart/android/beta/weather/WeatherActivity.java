package com.welrovan.smart.android.beta.weather;

import android.app.Activity;

/**
 * The weather screen. isWeatherChanged tells it to reload when the location access changed.
 */
public class WeatherActivity extends Activity {
    public static boolean isWeatherChanged = false;
}
