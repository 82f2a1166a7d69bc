// Stand-in for the InMobi Ads SDK's banner (not served here): an empty view whose loads fail with no fill.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends FrameLayout {
    private final long placementId;
    private BannerAdEventListener listener;
    private int bannerWidth;
    private int bannerHeight;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void setBannerSize(int width, int height) {
        bannerWidth = width;
        bannerHeight = height;
    }

    public void load() {
        BannerAdEventListener l = listener;
        if (l == null) return;
        // Always fails with NO_FILL and never requests an ad as InMobi does; with no listener
        // nothing happens at all.
        new Handler(Looper.getMainLooper()).post(() -> l.onAdLoadFailed(this,
                new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL,
                        "No fill for placement " + placementId + " (" + bannerWidth + "x" + bannerHeight + ")")));
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
