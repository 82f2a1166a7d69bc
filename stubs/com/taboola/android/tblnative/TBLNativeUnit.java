// Stand-in for the Taboola SDK's native unit (not served here): every fetch fails, with no recommendations.
package com.taboola.android.tblnative;

import android.os.Handler;
import android.os.Looper;

import com.taboola.android.Taboola;

public class TBLNativeUnit {
    private final String placementName;
    private final TBLRequestData requestData;

    TBLNativeUnit(String placementName, TBLRequestData requestData) {
        this.placementName = placementName;
        this.requestData = requestData;
    }

    public void fetchRecommendations(TBLRecommendationRequestCallback callback) {
        Exception error = new Exception(Taboola.noItemsReason() + " for " + placementName
                + " (" + requestData.getRecCount() + " asked)");
        // onRecommendationsFetched is never called; the failure is posted and arrives after this
        // returns.
        new Handler(Looper.getMainLooper()).post(() -> callback.onRecommendationsFailed(error));
    }
}
