/*
 * Two checkbox rows mirror LockSetting, and updateRows rebuilds both from the stored values after
 * every change, so a box never shows a state that was not saved. The lock-screen row turns off
 * directly. Turning it on needs overlay access: without it, pending is set and the access prompt
 * shown, and the REQUEST_OVERLAY result retries once. The pattern row starts PatternActivity, and
 * each OK result flips the lock mode between 0 and 2. Both requests start from the activity, so
 * the activity must pass them to onActivityResultHandle.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welrovan.smart.android.beta.lock.PatternActivity;
import com.welrovan.smart.android.beta.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.widget.R;

/**
 * Lock-screen settings: the lock screen (it needs the overlay access the lock screen draws with)
 * and the lock-screen pattern (the lock-screen secret store, forHidden false), without which the
 * lock screen does not show. Results come through SettingsActivity.
 */
public class LockSettingFragment extends BaseSettingFragment {

    /**
     * Shares PermissionUtils' code, so the overlay result can be told apart from other activity
     * results.
     */
    static final int REQUEST_OVERLAY = PermissionUtils.REQUEST_OVERLAY;
    static final int REQUEST_PATTERN = 61;

    private CheckBox cbLockScreen, cbPattern;
    private TextView tvPatternSummary;
    /** The lock screen waits for the overlay access screen, and turns on when the access comes back. */
    private boolean pending;

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_lockscreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_lockscreen, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cbLockScreen = view.findViewById(R.id.cb_lockscreen_enable);
        cbPattern = view.findViewById(R.id.cb_lockscreen_pattern);
        tvPatternSummary = view.findViewById(R.id.tv_lockscreen_pattern_summary);
        updateRows();
        view.findViewById(R.id.lin_lockscreen_enable).setOnClickListener(v -> onSwitch());
        view.findViewById(R.id.lin_lockscreen_pattern).setOnClickListener(v ->
                requireActivity().startActivityForResult(PatternActivity.getIntent(requireActivity(), false), REQUEST_PATTERN));
    }

    private void updateRows() {
        LockSetting setting = LockSetting.get();
        cbLockScreen.setChecked(setting.isLockScreenEnable());
        // Only mode 2 counts as the pattern being on; any other mode leaves the box clear.
        cbPattern.setChecked(setting.getLockMode(false) == 2);
        tvPatternSummary.setText(cbPattern.isChecked()
                ? com.welrovan.smart.android.beta.snakegame.R.string.lockscreen_pattern_on
                : com.welrovan.smart.android.beta.snakegame.R.string.lockscreen_pattern_off);
    }

    private void onSwitch() {
        // Reads the box before any change, so checked means the lock screen is on now and the
        // click turns it off.
        if (cbLockScreen.isChecked()) {
            store(false);
        } else {
            turnOn(0);
        }
        // After a turn-on that only opened the prompt, this leaves the box clear until access
        // really comes back.
        updateRows();
    }

    /** Turns the lock screen on once its access is held; asks for the access, unless it was just declined. */
    private void turnOn(int returnedFrom) {
        Activity activity = requireActivity();
        if (!PermissionUtils.canDrawLock(activity)) {
            // Called again from the overlay result with access still missing, it gives up quietly
            // instead of showing the prompt in a loop.
            if (returnedFrom == REQUEST_OVERLAY) return;
            pending = true;
            PermissionUtils.showAlertForLockScreenOverlay(activity);
        } else {
            store(true);
        }
    }

    private void store(boolean enabled) {
        LockSetting.get().setLockScreenEnable(enabled);
        // Only enabling starts the service; disabling just stores the flag.
        if (enabled) ScreenRecieverService.startService(requireContext().getApplicationContext());
    }

    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        // False for a detached fragment or an unknown code, so the caller can route the result
        // elsewhere.
        if (getActivity() == null) return false;
        if (requestCode == REQUEST_PATTERN) {
            // PatternActivity creates the pattern when none is stored, else verifies it: each
            // success switches the pattern lock.
            if (resultCode == Activity.RESULT_OK) {
                // Example: mode 0 and OK gives 2; mode 2 and OK gives 0; a cancelled result keeps
                // the mode.
                LockSetting.get().setLockMode(LockSetting.get().getLockMode(false) == 2 ? 0 : 2, false);
            }
        } else if (requestCode == REQUEST_OVERLAY) {
            if (pending) {
                pending = false;
                // Passing REQUEST_OVERLAY makes turnOn store the lock if access is now held, and
                // stop otherwise. The result code itself is not read; the access is checked
                // directly.
                turnOn(requestCode);
            }
        } else {
            return false;
        }
        updateRows();
        return true;
    }

    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        // Always false; this page handles no runtime-permission results.
        return false;
    }
}
