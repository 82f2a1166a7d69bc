/*
 * Reuses the app list of LockedAppsFragment, but its checks read and write the hidden state
 * through CMMAppFilter. On first creation, if isLocked holds, the list is made invisible and the
 * passcode or pattern check starts. onActivityResult then shows the list on success or pops the
 * back stack otherwise. The lock row that the parent hides is shown again and opens
 * LockHiddenFragment. The lock summary is refreshed on each resume and reload.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.lock.PasscodeActivity;
import com.welrovan.smart.android.beta.lock.PatternActivity;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.androidx.CMMAppFilter;

/**
 * The installed apps, each with a check that hides it from the drawer and search, and the row
 * that opens the hidden-apps lock. While that lock is on, the list shows only after the secret is
 * given; without it the page closes.
 */
public class HiddenAppsFragment extends LockedAppsFragment {

    /**
     * Only a result with this code can show the list or close the page.
     */
    private static final int REQUEST_VERIFY = 19;

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_hidden_apps;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View lockRow = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_hidden);
        // Runs after super, which sets this row to GONE; the order is what makes the row show
        // here.
        lockRow.setVisibility(View.VISIBLE);
        lockRow.setOnClickListener(v -> requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(com.welrovan.smart.android.beta.widget.R.id.content_settings, new LockHiddenFragment(), "tag_lockhidden")
                .addToBackStack("tag_lockhidden")
                .commit());
        // Skipped on restored state, so a recreated page does not start a second check.
        if (savedInstanceState == null && isLocked()) {
            view.findViewById(R.id.activity_hide_apps_recycler_view).setVisibility(View.INVISIBLE);
            // Any mode other than 1 that reaches this point is 2, because isLocked is false for
            // the rest, so the pattern screen is used.
            startActivityForResult(LockSetting.get().getLockMode(true) == 1
                    ? PasscodeActivity.getIntent(getActivity(), true)
                    : PatternActivity.getIntent(getActivity(), true), REQUEST_VERIFY);
        }
    }

    /**
     * Needs the lock enabled and the secret for its mode stored. For example, lock enabled, mode 1
     * and an empty passcode gives false, so the list shows without a check.
     */
    private static boolean isLocked() {
        if (!LockSetting.get().isLockHiddenEnabled()) return false;
        int mode = LockSetting.get().getLockMode(true);
        return mode == 1 ? !AppSettings.get().getRecoveryPasscode(true).isEmpty()
                : mode == 2 && !AppSettings.get().getRecoveryPattern(true).isEmpty();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VERIFY) return;
        if (resultCode == Activity.RESULT_OK) {
            if (getView() != null) getView().findViewById(R.id.activity_hide_apps_recycler_view).setVisibility(View.VISIBLE);
        } else if (isAdded()) {
            // Any non-OK result pops the top back-stack entry, which closes this page; isAdded
            // keeps a detached fragment from touching its manager.
            getParentFragmentManager().popBackStack();
        }
    }

    /** Back from the lock page: the title and the list again. */
    public void reload() {
        if (getActivity() != null) getActivity().setTitle(getTitleRes());
        showLockSummary();
        loadApps();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parent's onResume has just reloaded the apps; only the summary is left, and the lock
        // may have changed on the pushed lock page.
        showLockSummary();
    }

    private void showLockSummary() {
        if (getView() == null) return;
        TextView summary = getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.tv_lock_hidden_summary);
        summary.setText(LockSetting.get().isLockHiddenEnabled()
                ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_on
                : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_off);
    }

    @Override
    protected boolean isChecked(Context context, ComponentKey key) {
        return CMMAppFilter.isHiddenApp(context, key);
    }

    @Override
    protected void setChecked(Context context, ComponentKey key, boolean checked) {
        CMMAppFilter.hideComponent(context, key, checked);
        // The drawer and search are built again when the launcher comes back.
        SharedValues.mShouldRestart = true;
    }
}
