// Stand-in for the Taboola SDK's classic page (not served here): builds feed units that get no content.
package com.taboola.android;

import android.content.Context;

import com.taboola.android.listeners.TBLClassicListener;

public class TBLClassicPage {
    private final String pageUrl;
    private final String pageType;
    private String targetType;

    TBLClassicPage(String pageUrl, String pageType) {
        this.pageUrl = pageUrl;
        this.pageType = pageType;
    }

    public void setTargetType(String targetType) {
        // Kept only for build's log line; no content request uses it here.
        this.targetType = targetType;
    }

    public TBLClassicUnit build(Context context, String placementName, String mode, int placementType,
            TBLClassicListener listener) {
        Taboola.log("Unit " + placementName + " (" + mode + ", type " + placementType + ", target " + targetType
                + ") on " + pageType + " " + pageUrl);
        return new TBLClassicUnit(context, placementName, listener);
    }
}
