// Stand-in for the Google Mobile Ads SDK's AdLoader (not served here): native ad loads answer no fill.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        NoFill.answer(adListener);
    }

    public static class Builder {
        private AdListener adListener;
        private NativeAd.OnNativeAdLoadedListener nativeListener;

        /**
         * The context and ad unit id are ignored, unlike the SDK, which loads ads for that unit.
         */
        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            if (nativeListener == null) {
                throw new IllegalStateException("No ad format was requested (forNativeAd was not called).");
            }
            return new AdLoader(adListener);
        }
    }
}
