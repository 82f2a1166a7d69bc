/*
 * Holds at most one native ad. Setting a new ad first destroys the old one and clears the child
 * views. setNativeAd returns false when given null, which leaves the layout empty.
 */
package com.welrovan.smart.android.beta.widget;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Holds a loaded AdMob native ad until it is destroyed.
 */
public class AdMobNativeLayout extends FrameLayout {
    private NativeAd mNativeAd;

    public AdMobNativeLayout(Context context) {
        super(context);
    }

    public boolean setNativeAd(NativeAd nativeAd) {
        destroyNativeAd();
        mNativeAd = nativeAd;
        return nativeAd != null;
    }

    public void destroyNativeAd() {
        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }
        removeAllViews();
    }
}
