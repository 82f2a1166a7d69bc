// Replaces part of the launcher framework the app is built on: the launcher's root view, which routes gestures to the touch controllers.
package com.android.launcher3.dragndrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.android.launcher3.util.TouchController;

public class DragLayer extends FrameLayout {

    private TouchController[] mControllers = new TouchController[0];
    private TouchController mActiveController;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchControllers(TouchController[] controllers) {
        mControllers = controllers;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return findActiveController(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mActiveController != null || findActiveController(ev)) {
            return mActiveController.onControllerTouchEvent(ev);
        }
        // Keeps the rest of a gesture that started on empty space, so the controllers see it.
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    private boolean findActiveController(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mActiveController = null;
        }
        if (mActiveController != null) {
            return true;
        }
        for (TouchController controller : mControllers) {
            if (controller.onControllerInterceptTouchEvent(ev)) {
                mActiveController = controller;
                return true;
            }
        }
        return false;
    }
}
