/*
 * Fills the result panel with the boost message and a done or optimized title, then loads an
 * InMobi banner into the panel's ad frame. Only one banner lives at a time, held in a static
 * field. Each load destroys the previous banner first, and releaseAd ends the current one.
 */
package com.welrovan.smart.android.beta.wizard;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.inmobi.ads.InMobiBanner;
import com.welrovan.smart.android.beta.BuildConfig;
import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.SharedValues;

/**
 * The booster's result panel, and the InMobi banner used where an AdMob native ad is not shown.
 */
public class CleanWizard {
    /**
     * The banner currently shown, or null; static, so every caller's load or release acts on the
     * same one.
     */
    private static InMobiBanner sBanner;

    /**
     * Shows the message in the result panel; without a panel it falls back to a toast.
     */
    public static void showBoostResult(Activity activity, View container, String message, boolean isCompleted) {
        if (container == null) {
            new CustomToast.Builder(activity).setMessage(message)
                    .setIcon(com.welrovan.smart.android.beta.widget.R.drawable.ic_cleaner_done).setTop().show();
            return;
        }
        ((TextView) container.findViewById(R.id.boost_result_message)).setText(message);
        ((TextView) container.findViewById(R.id.boost_result_title)).setText(isCompleted
                ? R.string.boost_result_done : R.string.boost_result_optimized);
        // Closing only hides the panel; the banner stays alive until the next load or releaseAd.
        container.findViewById(R.id.boost_result_close).setOnClickListener(v -> container.setVisibility(View.GONE));
        container.setVisibility(View.VISIBLE);
        loadAdnShow(activity, container.findViewById(R.id.boost_result_ad));
    }

    public static void loadAdnShow(Activity activity, FrameLayout frame) {
        // No frame, or InMobi turned off, returns before releaseAd and leaves any earlier banner
        // in place.
        if (frame == null || !SharedValues.SHOW_INMOBI()) {
            return;
        }
        releaseAd();
        frame.removeAllViews();
        sBanner = new InMobiBanner(activity, BuildConfig.PLACEMENT_ID_BANNER);
        frame.addView(sBanner);
        sBanner.load();
    }

    public static void releaseAd() {
        if (sBanner != null) {
            sBanner.destroy();
            sBanner = null;
        }
    }
}
