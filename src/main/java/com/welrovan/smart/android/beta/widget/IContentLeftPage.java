/*
 * What the workspace asks of its left page: setup with the activity, show and hide, resets, and
 * whether a game is playing.
 */
package com.welrovan.smart.android.beta.widget;

import android.app.Activity;

/**
 * The left content page hosted by the workspace.
 */
public interface IContentLeftPage {
    void onCreate(Activity activity);

    void onShow();

    void onHide();

    void resetScroll();

    boolean isGamePlaying();

    void resetWebView();
}
