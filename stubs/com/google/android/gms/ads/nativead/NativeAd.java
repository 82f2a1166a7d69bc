// Stand-in for the Google Mobile Ads SDK's NativeAd (not served here): loads answer no fill, so none is ever made.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {
    public abstract void destroy();

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }
}
