/*
 * Shows the newest last-known location from the enabled providers as the place the weather is for.
 * update runs on create, on each local UPDATE_WEATHER broadcast, and on resume when the static
 * isWeatherChanged flag is set. The receiver is registered in onCreate and removed in onDestroy,
 * so broadcasts are handled even while the screen is in the background.
 */
package com.welrovan.smart.android.beta.weather;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The weather screen: shows the place the weather is for, and reloads when the location changed
 * (isWeatherChanged) or an UPDATE_WEATHER broadcast arrives.
 */
public class WeatherActivity extends AppCompatActivity {
    public static final String ACTION_UPDATE_WEATHER = "com.welrovan.smart.android.beta.action.UPDATE_WEATHER";
    /**
     * Static, so it is shared by all instances and outlives this activity; setting it to true
     * makes the next resume reload.
     */
    public static boolean isWeatherChanged = false;
    private TextView mPlace;

    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        mPlace = findViewById(R.id.weather_place);
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateReceiver, new IntentFilter(ACTION_UPDATE_WEATHER));
        update();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isWeatherChanged) update();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateReceiver);
        super.onDestroy();
    }

    private void update() {
        // The flag is cleared first, so an update started by a broadcast also cancels a pending
        // reload on resume.
        isWeatherChanged = false;
        Location location = null;
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Without fine location permission no provider is read and the no-location text shows;
        // this class never asks for the permission itself.
        if (manager != null && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            for (String provider : manager.getProviders(true)) {
                Location last = manager.getLastKnownLocation(provider);
                // Keeps the fix with the latest time across providers. For example, a GPS fix
                // taken at 10:00 loses to a network fix taken at 10:05.
                if (last != null && (location == null || last.getTime() > location.getTime())) location = last;
            }
        }
        // Latitude and longitude are passed as format arguments to the weather_location string.
        mPlace.setText(location == null ? getString(R.string.weather_no_location)
                : getString(R.string.weather_location, location.getLatitude(), location.getLongitude()));
    }
}
