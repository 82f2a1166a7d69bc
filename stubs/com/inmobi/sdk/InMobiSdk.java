// Stand-in for the InMobi Ads SDK entry point (not served here): init completes locally (no account check possible).
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public final class InMobiSdk {
    public static final String IM_GDPR_CONSENT_AVAILABLE = "gdpr_consent_available";

    private static volatile boolean initialized;

    private InMobiSdk() {
    }

    public static void init(Context context, String accountId, JSONObject consentObject,
            SdkInitializationListener listener) {
        // consentObject is ignored here, unlike InMobi, which applies it to its ad requests.
        Error error = null;
        if (context == null || accountId == null || accountId.trim().isEmpty()) {
            error = new Error("Account id cannot be empty");
        } else {
            initialized = true;
        }
        final Error result = error;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(result));
        }
    }

    public static boolean isSDKInitialized() {
        return initialized;
    }
}
