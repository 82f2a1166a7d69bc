/*
 * Gives the ad its host activity and reports whether showing worked and when the ad closed.
 */
package com.welrovan.smart.android.beta.utils;

import android.app.Activity;

/** What an app-open ad reports to the screen that asked for it. */
public interface OnAdDismissListener {
    Activity getActivity();

    void adShowed(boolean succ);

    void onAdDismissed();
}
