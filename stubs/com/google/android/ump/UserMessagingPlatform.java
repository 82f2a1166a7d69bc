// Stand-in for the User Messaging Platform entry point (not served here): consent is never REQUIRED, so no form shows.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    /** The state lives in the app's preferences, so every instance answers the same. */
    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context.getApplicationContext());
    }

    /** Shows a form only while consent is REQUIRED; no form can be had here, so that case answers an error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        int status = getConsentInformation(activity).getConsentStatus();
        FormError error = status == ConsentInformation.ConsentStatus.REQUIRED
                ? new FormError(1, "No consent form is available.") : null;
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(error));
    }
}
