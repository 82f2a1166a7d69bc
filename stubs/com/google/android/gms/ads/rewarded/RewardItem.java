// Stand-in for the Google Mobile Ads SDK's RewardItem (not served here): never handed out, as no rewarded ad loads.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
