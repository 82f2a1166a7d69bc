/*
 * A Robolectric shadow of ConnectivityManager that reports internet over wifi for every capability
 * query, whatever network is asked about, so the app's start sees an online device without a
 * network being set up.
 */
package com.welrovan.smart.android.beta;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** A device that is online from the start (Robolectric's starts with no internet), so the app's start sees the network.
 * Used by the start and the start's test only. */
@Implements(ConnectivityManager.class)
public class ShadowOnlineNetwork extends ShadowConnectivityManager {
    @Implementation
    @Override
    protected NetworkCapabilities getNetworkCapabilities(Network network) {
        // A new object is built on every call and the network argument is never read, so even a
        // null network gets these capabilities.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        return capabilities;
    }
}
