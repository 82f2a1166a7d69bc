/*
 * Calls the workspace makes to its left page: show, hide, scroll progress, and whether scrolling
 * is allowed.
 */
package com.welrovan.smart.androidx.callbacks;

/**
 * Callbacks of the custom content page to the left of the workspace.
 */
public interface CustomContentCallbacks {
    void onShow(boolean fromResume);

    void onHide();

    void onScrollProgressChanged(float progress);

    boolean isScrollingAllowed();
}
