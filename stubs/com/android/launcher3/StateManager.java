// Replaces part of the launcher framework the app is built on: moves the home screen between states.
package com.android.launcher3;

import android.animation.Animator;
import android.animation.ValueAnimator;

/**
 * Changes are applied at once (no transition animation); a listener gets its start and end
 * callbacks right after the handlers have applied the new state.
 */
public class StateManager {

    /** Applies a state to one part of the screen; Launcher gathers the handlers. */
    public interface StateHandler {
        void setState(LauncherState state);
    }

    private final Launcher mLauncher;
    private LauncherState mState = LauncherState.NORMAL;
    private boolean mApplying;

    StateManager(Launcher launcher) {
        mLauncher = launcher;
    }

    public LauncherState getState() {
        return mState;
    }

    public void goToState(LauncherState state) {
        goToState(state, true, null);
    }

    public void goToState(LauncherState state, boolean animated) {
        goToState(state, animated, null);
    }

    /**
     * The animated flag is ignored here, and the listener is handed an animator that never runs,
     * whereas Launcher3's StateManager plays the state transition when animated is true.
     */
    public void goToState(LauncherState state, boolean animated, Animator.AnimatorListener listener) {
        if (state != mState) {
            mState = state;
            reapplyState();
        }
        if (listener != null) {
            Animator done = ValueAnimator.ofFloat(0f, 1f);
            listener.onAnimationStart(done);
            listener.onAnimationEnd(done);
        }
    }

    /** Has every handler apply the current state again. */
    public void reapplyState() {
        mApplying = true;
        try {
            for (StateHandler handler : mLauncher.getStateHandlers()) {
                handler.setState(mState);
            }
        } finally {
            mApplying = false;
        }
    }

    boolean isApplyingState() {
        return mApplying;
    }
}
