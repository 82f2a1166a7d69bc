// Replaces part of the launcher framework the app is built on: a touch handler of the drag layer.
package com.android.launcher3.util;

import android.view.MotionEvent;

/**
 * The drag layer offers each touch to its controllers in order; the first that intercepts gets the
 * rest of the gesture.
 */
public interface TouchController {

    boolean onControllerInterceptTouchEvent(MotionEvent ev);

    boolean onControllerTouchEvent(MotionEvent ev);
}
