// Replaces part of the launcher framework the app is built on: swipe up on home opens the drawer, swipe down closes it.
package com.android.launcher3.touch;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.android.launcher3.AbstractFloatingView;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherState;
import com.android.launcher3.R;
import com.android.launcher3.util.TouchController;

public class AllAppsSwipeController implements TouchController {

    private final Launcher mLauncher;
    private final int mTouchSlop;
    private float mDownX, mDownY;

    public AllAppsSwipeController(Launcher launcher) {
        mLauncher = launcher;
        mTouchSlop = ViewConfiguration.get(launcher).getScaledTouchSlop();
    }

    @Override
    public boolean onControllerInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            return false;
        }
        if (ev.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        float dy = ev.getY() - mDownY;
        if (Math.abs(dy) < mTouchSlop || Math.abs(dy) < Math.abs(ev.getX() - mDownX)) {
            return false;
        }
        if (dy < 0 && mLauncher.isInState(LauncherState.NORMAL)
                && AbstractFloatingView.getTopOpenView(mLauncher) == null) {
            mLauncher.getStateManager().goToState(LauncherState.ALL_APPS);
            return true;
        }
        if (dy > 0 && mLauncher.isInState(LauncherState.ALL_APPS)
                && !mLauncher.findViewById(R.id.apps_list_view).canScrollVertically(-1)) {
            mLauncher.getStateManager().goToState(LauncherState.NORMAL);
            return true;
        }
        return false;
    }

    @Override
    public boolean onControllerTouchEvent(MotionEvent ev) {
        // Every later event of the gesture is taken and dropped, since the state already switched
        // on intercept; the launcher's own controller follows the finger and animates the change.
        return true;
    }
}
