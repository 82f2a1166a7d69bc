/*
 * Keeps one shared interstitial for the process. init creates and loads it once. The listener
 * clears the field when loading fails or the ad is dismissed, so a later init loads a fresh one.
 * show returns false while nothing is loaded or the ad is not ready yet.
 */
package com.welrovan.smart.android.beta.utils;

import android.app.Activity;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.welrovan.smart.android.beta.BuildConfig;

/**
 * The settings screen's InMobi interstitial: init loads one, show shows it once it is ready.
 */
public class InMobiSettingsManager {
    private static InMobiSettingsManager sInstance;
    private InMobiInterstitial interstitial;

    /**
     * Synchronized, so two threads asking at once still get the same instance.
     */
    public static synchronized InMobiSettingsManager instance() {
        if (sInstance == null) {
            sInstance = new InMobiSettingsManager();
        }
        return sInstance;
    }

    public void init(Activity activity) {
        if (interstitial != null) return;
        interstitial = new InMobiInterstitial(activity, BuildConfig.PLACEMENT_ID_SETTING, new InterstitialAdEventListener() {
            @Override
            public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
                interstitial = null;
            }

            @Override
            public void onAdDismissed(InMobiInterstitial ad) {
                interstitial = null;
            }
        });
        interstitial.load();
    }

    /** True if an interstitial was shown. */
    public boolean show(Activity activity) {
        if (interstitial == null || !interstitial.isReady()) return false;
        interstitial.show();
        return true;
    }
}
