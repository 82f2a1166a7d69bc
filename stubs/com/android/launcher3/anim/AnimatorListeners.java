// Replaces part of the launcher framework the app is built on: animator listener helpers.
package com.android.launcher3.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public class AnimatorListeners {

    /** Runs the callback when the animation ends, unless it was cancelled. */
    public static Animator.AnimatorListener forSuccessCallback(Runnable callback) {
        return new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    callback.run();
                }
            }
        };
    }
}
