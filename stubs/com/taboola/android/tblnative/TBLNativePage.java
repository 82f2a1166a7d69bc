// Stand-in for the Taboola SDK's native page (not served here): builds units that get no recommendations.
package com.taboola.android.tblnative;

import android.graphics.drawable.Drawable;

import com.taboola.android.TBLPublisherInfo;
import com.taboola.android.listeners.TBLNativeListener;

public class TBLNativePage {
    private final String sourceType;
    private final String pageUrl;

    public TBLNativePage(String sourceType, String pageUrl) {
        this.sourceType = sourceType;
        this.pageUrl = pageUrl;
    }

    /** Items would show it while their images load; none come here. */
    public void setImagePlaceholder(Drawable placeholder) {
    }

    public TBLNativeUnit build(String placementName, TBLPublisherInfo publisherInfo, TBLRequestData requestData,
            TBLNativeListener listener) {
        // publisherInfo and listener are ignored, so item clicks never reach the listener.
        return new TBLNativeUnit(placementName, requestData);
    }
}
