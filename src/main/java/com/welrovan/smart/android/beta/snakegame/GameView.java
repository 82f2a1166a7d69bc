package com.welrovan.smart.android.beta.snakegame;

import android.content.Context;

import com.welrovan.smart.android.beta.weather.util.WeatherApi;

public class GameView {
    public static boolean isNetworkAvailable(Context context) {
        return WeatherApi.isNetworkAvailable(context);
    }
}
