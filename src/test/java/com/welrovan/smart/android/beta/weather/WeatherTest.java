/*
 * Drives the home screen's location-permission callback and checks the whole chain it starts: a
 * local weather-update broadcast, the static isWeatherChanged flag on WeatherActivity, and the
 * launch of that screen. A simulated GPS fix is then fed into the shadow location manager before
 * the weather screen is built from the captured intent, so the fix is available when the screen
 * creates itself; building it clears the flag, and its place label must match the formatted
 * coordinates.
 */
package com.welrovan.smart.android.beta.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.settings.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Granting location with request 985 on the home screen broadcasts a weather update and opens the weather screen. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest extends ServerTestBase {
    @Test
    public void locationGrantOpensWeather() {
        Context app = RuntimeEnvironment.getApplication();
        // Marking first launch as done keeps first-run handling out of the home screen's setup, so
        // only the permission path under test starts activities or sends broadcasts.
        AppSettings.get(app).setAppFirstLaunch(false);
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        List<Intent> updates = new ArrayList<>();
        // Collecting every update intent in a list lets the test assert that exactly one broadcast
        // was sent, not just that one arrived.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(WeatherActivity.ACTION_UPDATE_WEATHER));

        // The shadow grant comes before the callback so any permission check made inside it agrees
        // with the granted result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launcher.onRequestPermissionsResult(985, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Idling the main looper delivers the local broadcast and any posted work before the
        // assertions read their results.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, updates.size());
        assertTrue(WeatherActivity.isWeatherChanged);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WeatherActivity.class.getName(), next.getComponent().getClassName());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.61);
        here.setLongitude(77.21);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The fix is simulated before the weather screen is built, so the GPS provider already has
        // it when the screen starts up.
        shadowOf(locations).simulateLocation(here);
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, next).setup().get();
        assertFalse(WeatherActivity.isWeatherChanged);
        TextView place = weather.findViewById(R.id.weather_place);
        assertEquals(weather.getString(R.string.weather_location, 28.61, 77.21), place.getText().toString());
    }
}
