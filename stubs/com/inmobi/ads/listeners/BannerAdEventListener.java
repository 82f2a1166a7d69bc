// Stand-in for the InMobi Ads SDK's banner listener (not served here).
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;

/**
 * Lacks InMobi's other banner callbacks.
 */
public abstract class BannerAdEventListener {
    public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status) {
    }
}
