// Stand-in for the InMobi Ads SDK's interstitial listener (not served here).
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

/**
 * Only two of InMobi's callbacks here.
 */
public abstract class InterstitialAdEventListener {
    public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
    }

    public void onAdDismissed(InMobiInterstitial ad) {
    }
}
