// Stand-in for the Google Mobile Ads SDK's LoadAdError (not served here): the error every load answers with.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
