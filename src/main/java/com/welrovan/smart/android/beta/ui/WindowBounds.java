/*
 * Pairs a window's outer rectangle with its system-bar insets; fromWindowMetrics copies both into
 * new Rect objects.
 */
package com.welrovan.smart.android.beta.ui;

import android.graphics.Insets;
import android.graphics.Rect;
import android.view.WindowInsets;
import android.view.WindowMetrics;

/**
 * A window's bounds and the system-bar insets inside them.
 */
public class WindowBounds {
    public final Rect bounds;
    public final Rect insets;

    public WindowBounds(Rect bounds, Rect insets) {
        this.bounds = bounds;
        this.insets = insets;
    }

    public static WindowBounds fromWindowMetrics(WindowMetrics metrics) {
        // The Rect holds the left, top, right and bottom bar thicknesses, not a rectangle in
        // window coordinates.
        Insets i = metrics.getWindowInsets().getInsets(WindowInsets.Type.systemBars());
        return new WindowBounds(new Rect(metrics.getBounds()), new Rect(i.left, i.top, i.right, i.bottom));
    }
}
