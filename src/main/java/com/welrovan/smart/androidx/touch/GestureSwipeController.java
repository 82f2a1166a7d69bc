/*
 * Turns a downward drag on the home pages into a LauncherAction. The intercept method records the
 * down point and finger count, then decides on each move from the first pointer's travel;
 * onControllerTouchEvent fires the action on ACTION_UP, choosing by the most fingers seen since
 * the last down.
 */
package com.welrovan.smart.androidx.touch;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.android.launcher3.LauncherState;
import com.android.launcher3.util.TouchController;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.androidx.NexusLauncherActivity;

/**
 * A downward swipe on the home pages runs a LauncherAction: with one finger the search, with two
 * the notification panel.
 */
public class GestureSwipeController implements TouchController {
    private final NexusLauncherActivity mLauncher;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    /**
     * Largest pointer count since the last ACTION_DOWN, which resets it to 1.
     */
    private int mFingers;

    public GestureSwipeController(NexusLauncherActivity launcher) {
        mLauncher = launcher;
        mTouchSlop = ViewConfiguration.get(launcher).getScaledTouchSlop();
    }

    @Override
    public boolean onControllerInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mFingers = 1;
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Keeps the maximum, so lifting one of two fingers before the release still counts
                // as a two-finger swipe.
                mFingers = Math.max(mFingers, ev.getPointerCount());
                return false;
            case MotionEvent.ACTION_MOVE:
                // Needs a downward travel of more than twice the touch slop and more than twice
                // the horizontal travel, and only in NORMAL state off the custom-content page;
                // e.g. with slop 24 px, dy 60 and dx 20 intercepts (60 > 48 and 60 > 40), while dy
                // 60 and dx 35 does not (70 ≥ 60).
                float dy = ev.getY() - mDownY;
                return mLauncher.isInState(LauncherState.NORMAL)
                        && !mLauncher.getWorkspace().isOnOrMovingToCustomContent()
                        && dy > mTouchSlop * 2 && dy > Math.abs(ev.getX() - mDownX) * 2;
            default:
                return false;
        }
    }

    @Override
    public boolean onControllerTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            LauncherAction.onAction(mFingers > 1 ? LauncherAction.NOTIFICATIONS : LauncherAction.SEARCH, mLauncher);
        }
        // Returns true for every event, so the rest of the gesture stays consumed here.
        return true;
    }
}
