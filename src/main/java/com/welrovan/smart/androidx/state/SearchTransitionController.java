/*
 * Ties the search screen to launcher state: visible in SEARCH, gone in every other state. No
 * earlier state is kept, so each setState call with SEARCH rebuilds the screen and requests focus
 * again, even when it is already showing.
 */
package com.welrovan.smart.androidx.state;

import android.view.View;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherState;
import com.android.launcher3.StateManager;
import com.welrovan.smart.androidx.search.ActivitySearchContainerView;

/**
 * Shows the search screen, listed afresh, in the SEARCH state and hides it in the others.
 */
public class SearchTransitionController implements StateManager.StateHandler {
    private ActivitySearchContainerView<Launcher> mSearchView;

    public SearchTransitionController(Launcher launcher) {
    }

    public void setupViews(ActivitySearchContainerView<Launcher> searchView) {
        mSearchView = searchView;
    }

    @Override
    public void setState(LauncherState state) {
        // Until setupViews supplies the screen, state changes are ignored.
        if (mSearchView == null) {
            return;
        }
        boolean show = state == LauncherState.SEARCH;
        mSearchView.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mSearchView.resetBuildUI();
            mSearchView.requestFocus();
        }
    }
}
