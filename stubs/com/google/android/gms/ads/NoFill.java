// Stand-in helper for the Google Mobile Ads SDK (not served here): answers every load with "no fill" on the main looper.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class NoFill {
    public static final int ERROR_CODE_NO_FILL = 3;

    private NoFill() {
    }

    /** Posts the failure to the main looper, as the real SDK answers a request later, never inside it. */
    public static void answer(AdLoadCallback<?> callback) {
        if (callback != null) post(() -> callback.onAdFailedToLoad(error()));
    }

    static void answer(AdListener listener) {
        if (listener != null) post(() -> listener.onAdFailedToLoad(error()));
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static LoadAdError error() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }
}
