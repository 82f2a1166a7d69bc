// Stand-in for the InMobi Ads SDK's interstitial (not served here): loads fail with no fill, so it is never ready.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

public class InMobiInterstitial {
    private final long placementId;
    private final InterstitialAdEventListener listener;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdLoadFailed(this,
                new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL,
                        "No fill for placement " + placementId)));
    }

    public boolean isReady() {
        return false;
    }

    /** Never ready, so there is nothing to show. */
    public void show() {
    }
}
