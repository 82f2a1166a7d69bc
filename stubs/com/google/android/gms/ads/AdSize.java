// Stand-in for the Google Mobile Ads SDK's AdSize (not served here): a banner size in dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.res.Configuration;

public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** A full-width banner: 50 dp per 320 dp of width, kept between 50 and 90 dp (50 in landscape). */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        boolean landscape = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        // The SDK bases the height on screen height; here width 360 gives 360 * 50 / 320 = 56 dp.
        int height = landscape ? 50 : Math.max(50, Math.min(90, width * 50 / 320));
        return new AdSize(width, height);
    }
}
