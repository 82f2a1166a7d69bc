// Stand-in for the Google Mobile Ads SDK entry point (not served here): initialization completes, with no adapters.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        InitializationStatus status = new InitializationStatus() {
        };
        if (listener != null) NoFill.post(() -> listener.onInitializationComplete(status));
    }
}
