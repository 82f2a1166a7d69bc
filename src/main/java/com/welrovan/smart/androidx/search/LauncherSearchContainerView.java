/*
 * Binds the generic search screen to the Launcher activity type, adding nothing but the
 * two-argument constructor that layout inflation calls.
 */
package com.welrovan.smart.androidx.search;

import android.content.Context;
import android.util.AttributeSet;

import com.android.launcher3.Launcher;

/**
 * The launcher's search screen.
 */
public class LauncherSearchContainerView extends ActivitySearchContainerView<Launcher> {
    public LauncherSearchContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
