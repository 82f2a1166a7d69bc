/*
 * Follows launcher state changes: the menu is visible only in OPTION_MENU, and its onVisible and
 * onHidden hooks fire only when shown turns to hidden or back, not on every state call.
 */
package com.welrovan.smart.androidx.state;

import android.view.View;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherState;
import com.android.launcher3.StateManager;
import com.welrovan.smart.androidx.view.MenuOverviewLayout;

/**
 * Shows the option menu in the OPTION_MENU state and hides it in the others.
 */
public class OptionStateHandler implements StateManager.StateHandler {
    private MenuOverviewLayout mMenu;
    /**
     * Whether the menu was shown after the last setState; compared with the new state so each hook
     * fires once per change.
     */
    private boolean mShown;

    public OptionStateHandler(Launcher launcher) {
    }

    public void setupView(MenuOverviewLayout menu) {
        mMenu = menu;
    }

    @Override
    public void setState(LauncherState state) {
        // State changes before setupView are dropped and mShown stays false, so the first
        // OPTION_MENU state after setup still fires onVisible.
        if (mMenu == null) {
            return;
        }
        boolean show = state == LauncherState.OPTION_MENU;
        mMenu.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show && !mShown) {
            mMenu.onVisible();
        } else if (!show && mShown) {
            mMenu.onHidden();
        }
        mShown = show;
    }
}
