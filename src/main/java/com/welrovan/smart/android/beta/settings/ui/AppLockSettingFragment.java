/*
 * Drives the app-lock settings screen, loading lock and notification choices from LockSetting and
 * AppSettings into checkboxes and summaries and writing them back as rows are tapped. The lock
 * mode is 0 when no type is chosen, 1 for passcode and 2 for pattern, and it decides which option
 * rows are visible. Creating, changing or verifying a passcode or pattern runs PasscodeActivity or
 * PatternActivity for a result. onActivityResult then stores the mode and calls
 * handleLockPostVerify to redraw. Two secure-settings observers push accessibility and
 * notification-listener changes back into the fragment; they are registered while the view is
 * built and released in onDestroyView.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.smart.android.beta.config.HomeUtils;
import com.welrovan.smart.android.beta.lock.AccessibilityUtils;
import com.welrovan.smart.android.beta.lock.PasscodeActivity;
import com.welrovan.smart.android.beta.lock.PatternActivity;
import com.welrovan.smart.android.beta.screenlock.NLService;
import com.welrovan.smart.android.beta.screenlock.locker.INotificationController;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.widget.R;
import com.welrovan.smart.androidx.utils.SettingsObserver;

public class AppLockSettingFragment extends BaseSettingFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, PermissionUtils.IOnPermissionActivity {

    /**
     * Each request code tells onActivityResult which flow a returning screen belongs to, so the
     * values must stay distinct.
     */
    private static final int REQUEST_CHANGE_PASSCODE = 2;
    private static final int REQUEST_CREATE_PASSCODE = 3;
    private static final int REQUEST_CHANGE_PATTERN = 4;
    private static final int REQUEST_CREATE_PATTERN = 5;
    private static final int REQUEST_VERIFY_NOTIFICATION = 6553;

    /**
     * REQUEST_VERIFY_NONE is a base that onLockType adds the chosen type to. Type 1 gives 17
     * (REQUEST_VERIFY_PASS) and type 2 gives 18 (REQUEST_VERIFY_PATT), so these three values must
     * stay consecutive.
     */
    private static final int REQUEST_VERIFY_NONE = 16;
    private static final int REQUEST_VERIFY_PASS = 17;
    private static final int REQUEST_VERIFY_PATT = 18;

    /**
     * Bound once in onViewCreated and reused by the result, dialog and observer callbacks;
     * handleLockPostVerify returns early when the view is gone.
     */
    private TextView tvAppLockSummary, tvAppLockNote, tvAppLockFpSummary;
    private TextView tvSecureType, tvPasscodeLength, tvNotificationLockSummary;
    private View applockCard;
    private CheckBox cbLockEnable;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_applock, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The title is set only while an activity is attached, since setUserVisibleHint can be
        // called before attach.
        if (getActivity() != null)
            getActivity().setTitle(com.welrovan.smart.android.beta.snakegame.R.string.setting_title_applock);
    }

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_applock;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvAppLockSummary = view.findViewById(R.id.tv_applock_enable_summery);
        tvAppLockNote = view.findViewById(R.id.tv_applock_note);
        tvAppLockFpSummary = view.findViewById(R.id.tv_applock_fp_summery);
        tvSecureType = view.findViewById(R.id.tvsub_applock_security_type);
        tvPasscodeLength = view.findViewById(R.id.tvsub_applock_passcode_length);
        tvNotificationLockSummary = view.findViewById(R.id.tv_applock_notification_summary);
        applockCard = view.findViewById(R.id.lin_applock_card);
        cbLockEnable = view.findViewById(R.id.cb__applock_enable);
        // Every row goes through onClick, where a two-child row with a checkbox simply toggles
        // that box and lets onCheckedChanged do the work.
        view.findViewById(R.id.lin_applock_enable).setOnClickListener(this);
        view.findViewById(R.id.lin_applist).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_vibration).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_security_type).setOnClickListener(this);
        // The fingerprint row and its divider are shown only when PasscodeActivity.hasFingerMode
        // reports support, so the fingerprint box cannot be reached otherwise.
        view.findViewById(R.id.lin_applock_fp).setVisibility(PasscodeActivity.hasFingerMode(getActivity()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.div_applock_fp).setVisibility(PasscodeActivity.hasFingerMode(getActivity()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lin_applock_fp).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_passcode_random).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_passcode_length).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_passcode_change).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_notification).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_pattern_change).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_pattern_hide).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_access).setOnClickListener(this);
        view.findViewById(R.id.tv_applock_header).setOnClickListener(v -> {
            // The mode is read again at tap time, so the header follows changes made after the
            // view was built.
            int lockType = LockSetting.get().getLockMode(true);
            if (LockSetting.get().isAppLockEnabled() && lockType > 0) {
                if (tvAppLockNote.getVisibility() == View.VISIBLE) {
                    tvAppLockNote.setVisibility(View.GONE);
                } else {
                    tvAppLockNote.setVisibility(View.VISIBLE);
                }
            } else {
                // Without an active lock the header instead toggles the info card that explains
                // the feature.
                if (applockCard.getVisibility() == View.VISIBLE) {
                    applockCard.setVisibility(View.GONE);
                } else {
                    applockCard.setVisibility(View.VISIBLE);
                }
            }
        });
        view.findViewById(R.id.tv_applock_info_header).setOnClickListener(v -> {
            // The info header can only hide the card; showing it again goes through the main
            // header.
            if (applockCard.getVisibility() == View.VISIBLE) {
                applockCard.setVisibility(View.GONE);
            }
        });
        int lockType = LockSetting.get().getLockMode(true);
        // Both the enabled flag and a chosen type are needed, so an enabled flag with mode 0 is
        // shown as off.
        boolean lockOn = LockSetting.get().isAppLockEnabled() && lockType > 0;
        // The card is shown only while no lock type exists, inviting the user to set one up.
        applockCard.setVisibility(lockType > 0 ? View.GONE : View.VISIBLE);
        tvAppLockSummary.setText(lockOn ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_on : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_off);
        // setCheck is used so loading a stored value does not run onCheckedChanged and write it
        // straight back.
        setCheck(R.id.cb__applock_enable, lockOn);
        tvAppLockNote.setVisibility(lockOn? View.VISIBLE : View.GONE);
        tvAppLockNote.setText(HomeUtils.isDefaultSet(getActivity()) ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_note : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_note_default);
        setCheck(R.id.cb__applock_vibration, LockSetting.get().isVibrationEnabled(true));
        setCheck(R.id.cb__applock_passcode_random, LockSetting.get().isRandomKeyboardEnabled(true));
        setCheck(R.id.cb__applock_pattern_hide, LockSetting.get().isPatternHidden(true));
        setCheck(R.id.cb__applock_fp, LockSetting.get().isFingerprintEnabled());
        setCheck(R.id.cb__applock_notification, AppSettings.get().isBlockedNotification());
        tvNotificationLockSummary.setText(AppSettings.get().isBlockedNotification() ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_noty_on : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_noty_off);
        tvAppLockFpSummary.setText(LockSetting.get().isFingerprintEnabled() ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_on : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_off);
        // Only the option group for the current mode is shown; mode 0 hides both groups.
        view.findViewById(R.id.lin_applock_passcode).setVisibility(lockType == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lin_applock_pattern).setVisibility(lockType == 2 ? View.VISIBLE : View.GONE);
        // The lock_type array is indexed by the mode itself, so it needs an entry for each of 0, 1
        // and 2; a mode outside that range throws.
        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[lockType]);

        // onInit uses requireActivity, so it runs while attached and before the null check below.
        onInit();


        if(null == getActivity())
            return;
        // The box starts from the real service state, not a stored preference.
        boolean enabled = AccessibilityUtils.Companion.isAccessibilityServiceEnabled(getActivity());
        setCheck(R.id.cb__applock_access, enabled);
        // The observer is registered only when the service is off at start, so the box can turn on
        // once the user enables it; it is released in onDestroyView.
        if(!enabled) {
            accessibilityServiceObserver = new AccessibilityServiceObserver(getActivity(), this);
            accessibilityServiceObserver.register(ACCESSIBILITY_KEY);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This runs for any result code, because leaving the system access screen says nothing
        // about the grant. The access state is read directly instead, and the code then matches
        // none of the branches below.
        if(REQUEST_VERIFY_NOTIFICATION == requestCode){
            // The box was left checked while access was asked for, so the setting is stored here.
            boolean enabled = INotificationController.isEnabled(getActivity());
            setCheck(R.id.cb__applock_notification, enabled);
            AppSettings.get().setBlockNotification(enabled);
            tvNotificationLockSummary.setText(enabled ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_noty_on : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_noty_off);
        }
        // A verify with the base code has no type to switch to, so nothing changes.
        if (REQUEST_VERIFY_NONE == requestCode && resultCode == Activity.RESULT_OK) {
            return;
        } else if (REQUEST_VERIFY_PASS == requestCode && resultCode == Activity.RESULT_OK) {
            // After the old lock is verified: with no passcode stored, one is created first and
            // the switch finishes under REQUEST_CREATE_PASSCODE; otherwise the mode changes to 1
            // at once.
            if (AppSettings.get().getRecoveryPasscode(true).isEmpty()) {
                startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), REQUEST_CREATE_PASSCODE);
            } else {
                int type = 1;
                LockSetting.get().setLockMode(type, true);
                handleLockPostVerify(LockSetting.get().isAppLockEnabled(), type);
            }
            return;
        } else if (REQUEST_VERIFY_PATT == requestCode && resultCode == Activity.RESULT_OK) {
            if (AppSettings.get().getRecoveryPattern(true).isEmpty()) {
                startActivityForResult(PatternActivity.getIntent(getActivity(), true), REQUEST_CREATE_PATTERN);
            } else {
                int type = 2;
                LockSetting.get().setLockMode(type, true);
                handleLockPostVerify(LockSetting.get().isAppLockEnabled(), type);
            }
            return;
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHANGE_PATTERN:
                    // The mode is already 2 when a pattern is changed, so only the views are
                    // redrawn.
                    handleLockPostVerify(LockSetting.get().isAppLockEnabled(), 2);
                    break;
                case REQUEST_CREATE_PATTERN:
                    // The enabled flag is set before the mode check, so both branches below go on
                    // to show the lock with pattern mode.
                    LockSetting.get().setAppLockEnabled(true);
                    // First lock choice: the lock is shown as on. Otherwise the type changes to
                    // pattern, as for a passcode below.
                    if (LockSetting.get().getLockMode(true) == 0) {
                        LockSetting.get().setLockMode(2, true);
                        handleLockPostVerify(true, 2);
                    } else {
                        LockSetting.get().setLockMode(2, true);
                        handleLockPostVerify(LockSetting.get().isAppLockEnabled(), 2);
                    }
                    break;
                case REQUEST_CHANGE_PASSCODE:
                    // The mode is stored as 1 again before redrawing, in case it was anything
                    // else.
                    LockSetting.get().setLockMode(1, true);
                    handleLockPostVerify(LockSetting.get().isAppLockEnabled(), 1);
                    break;
                case REQUEST_CREATE_PASSCODE:
                    // A "length" extra comes only from the digit dialog in onPasswordLength. It
                    // stores the new digit count and updates the label without touching the
                    // enabled flag; for example a result with length 6 stores 6 as the digit
                    // count.
                    if (data != null && data.hasExtra("length")) {
                        int length = data.getIntExtra("length", 4);
                        tvPasscodeLength.setText(length + getResources().getString(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_digit));
                        AppSettings.get().setRecoveryPasscodeDigit(true, length);
                    } else {
                        // Without the extra, the passcode was created from a type choice, so the
                        // lock is switched on. Mode 0 becomes 1 and shows as on, and the break
                        // skips the shared lines below.
                        LockSetting.get().setAppLockEnabled(true);
                        if (LockSetting.get().getLockMode(true) == 0) {
                            LockSetting.get().setLockMode(1, true);
                            handleLockPostVerify(true, 1);
                            break;
                        }
                    }
                    // Reached after a length change or a fresh passcode over an existing mode;
                    // either way passcode mode is stored and the screen redrawn with the current
                    // flag.
                    LockSetting.get().setLockMode(1, true);
                    handleLockPostVerify(LockSetting.get().isAppLockEnabled(), 1);
                    break;
            }

        }
    }

    /**
     * Redraws the lock summary, option groups, type label, main box and note for the given state
     * without storing anything itself, except through the box. A type of 0 forces the lock to show
     * as off. The method does nothing when a result arrives after the fragment lost its activity
     * or view.
     */
    protected void handleLockPostVerify(boolean lockEnabled, int lockType) {
        if (getActivity() == null)
            return;
        if(getView() == null)
            return;
        lockEnabled = lockEnabled && lockType > 0;
        tvAppLockSummary.setText(lockEnabled ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_on : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_off);
        getView().findViewById(R.id.lin_applock_passcode).setVisibility(lockType == 1 ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.lin_applock_pattern).setVisibility(lockType == 2 ? View.VISIBLE : View.GONE);
        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[lockType]);
        // setChecked leaves the listener attached. If the checked state changes, onCheckedChanged
        // runs and stores the same enabled state in LockSetting.
        cbLockEnable.setChecked(lockEnabled);
        tvAppLockNote.setVisibility(lockEnabled? View.VISIBLE : View.GONE);

    }

    /**
     * Asks for the current lock before a type change: a passcode screen for mode 1 and a pattern
     * screen for any other mode. The result comes back under the given request code.
     */
    private void openVerify(int requestCode) {
        if (LockSetting.get().getLockMode(true) == 1) {
            startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), requestCode);
        } else {
            startActivityForResult(PatternActivity.getIntent(getActivity(), true), requestCode);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int id = buttonView.getId();
        if (id == R.id.cb__applock_enable) {
            // Turning the lock off needs no verification and keeps the chosen type and stored
            // secrets.
            if (!isChecked) {
                tvAppLockNote.setVisibility(View.GONE);
                LockSetting.get().setAppLockEnabled(false);
            } else {
                if (LockSetting.get().getLockMode(true) == 0) {
                    // No lock type chosen yet: ask for one before enabling
                    buttonView.setChecked(false);
                    new android.app.AlertDialog.Builder(getActivity())
                            .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.alert_title_applock_type)
                            .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.alert_msg_applock_type)
                            .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_passcode, (dialog, which) -> {
                                // setAsPassword either starts passcode creation or sets mode 1 and
                                // checks the box. Checking the box runs this listener again with a
                                // nonzero mode, which enables the lock.
                                setAsPassword();
                            })
                            .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_pattern, (dialog, which) -> {
                                setAsPattern();
                            })
                            .setNeutralButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_later, null)
                            .create().show();
                } else {
                    tvAppLockNote.setVisibility(View.VISIBLE);
                    LockSetting.get().setAppLockEnabled(true);

                }
            }
        } else if (id == R.id.cb__applock_vibration) {
            // Each setter takes its arguments in its own order, as passed here.
            LockSetting.get().setVibrationEnabled(true, isChecked);
        } else if (id == R.id.cb__applock_passcode_random) {
            LockSetting.get().setRandomKeyboardEnabled(isChecked, true);
        } else if (id == R.id.cb__applock_pattern_hide) {
            LockSetting.get().setPatternHidden(isChecked, true);
        } else if (id == R.id.cb__applock_notification) {

            // Enabling without notification permission shows the dialog first. The box stays
            // checked meanwhile, and the setting is stored only by the activity result or cleared
            // by Later; turning it off is stored at once.
            if(!PermissionUtils.hasNotification(getActivity()) && isChecked){
                handlerNotificationAlert();
            }else {
                tvNotificationLockSummary.setText(isChecked ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_noty_on : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_noty_off);
                AppSettings.get().setBlockNotification(isChecked);
            }
        } else if (id == R.id.cb__applock_fp) {
            tvAppLockFpSummary.setText(isChecked ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_on : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_off);
            // The summary text and the stored flag are updated together so the row always matches
            // the setting.
            LockSetting.get().setFingerprintEnabled(isChecked);
        } else if (id == R.id.cb__applock_access) {
            if(null == getActivity())
                return;
            // The box cannot be ticked by hand while the service is off. It is reverted without
            // firing this listener, and the user is sent to enable the service, after which the
            // observer ticks it.
            if(!AccessibilityUtils.Companion.isAccessibilityServiceEnabled(getActivity()) && isChecked){
                setCheck(R.id.cb__applock_access, false);
                handleAccessibility();
            }
        }
    }

    private void handleAccessibility() {
        // The message resource explains the request, and no follow-up callback is passed.
        AccessibilityUtils.Companion.handleAccessibility(getActivity(), com.welrovan.smart.android.beta.snakegame.R.string.permission_msg_accessibility_alert, null);
    }

    private void handlerNotificationAlert() {
        // Returns early if permission was granted in the meantime, so the dialog is only shown
        // while access is missing.
        if (PermissionUtils.hasNotification(getActivity()))
            return;
        // The dialog cannot be cancelled, so it ends only through Allow or Later, each of which
        // leaves the box in a defined state.
        AlertDialog dlg = new AlertDialog.Builder(getActivity())
                .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.alert_title_applock_notification)
                .setCancelable(false)
                .setMessage(getResources().getString(com.welrovan.smart.android.beta.snakegame.R.string.alert_msg_applock_notification))
                .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_allow, (dialog, which) -> {
                    try {
                        // Any exception from starting the access screen is ignored; then no result
                        // arrives, the box stays checked and the stored value is unchanged.
                        startActivityForResult(PermissionUtils.getIntentForNotificationAccess(getContext()), REQUEST_VERIFY_NOTIFICATION);
                    } catch (Exception ignored){}
                })
                .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_later, (dialog, which) -> {
                    // Later unchecks the box without firing the listener, so the stored setting
                    // keeps its old value.
                    setCheck(R.id.cb__applock_notification, false);
                })
                .create();
        dlg.show();
    }

    @Override
    public void onClick(View view) {
        // A row holding a label and a checkbox toggles its checkbox
        if (view instanceof LinearLayout) {
            // Only rows with exactly two children whose second child is a CheckBox take this path;
            // others fall through to the id checks below.
            LinearLayout lin = (LinearLayout) view;
            if (lin.getChildCount() == 2) {
                View child = lin.getChildAt(1);
                if (child instanceof CheckBox) {
                    ((CheckBox) child).toggle();
                    return;
                }
            }
        }

        int id = view.getId();
        if (id == R.id.lin_applock_enable) {
            // Toggling the box runs onCheckedChanged, which does the enable or disable work.
            cbLockEnable.toggle();
        } else if (id == R.id.lin_applist) {
            // The locked-apps list is added over this screen in the settings container and put on
            // the back stack, so Back returns here.
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_settings, LockedAppsFragment.getInstance(), "tag_applocked")
                    .addToBackStack("tag_applock")
                    .commit();
        } else if (id == R.id.lin_applock_security_type) {
            onLockType(view);
        } else if (id == R.id.lin_applock_passcode_change) {
            // The result arrives as REQUEST_CHANGE_PASSCODE, which stores mode 1 on success.
            startActivityForResult(PasscodeActivity.getIntent(getActivity(), true).putExtra("verify_n_create", true), REQUEST_CHANGE_PASSCODE);

        } else if (id == R.id.lin_applock_passcode_length) {
            onPasswordLength(view);

        } else if (id == R.id.lin_applock_pattern_change) {
            // The result arrives as REQUEST_CHANGE_PATTERN and is only redrawn, since the mode is
            // already 2.
            startActivityForResult(PatternActivity.getIntent(getActivity(), true).putExtra("verify_n_create", true), REQUEST_CHANGE_PATTERN);

        }
    }

    /**
     * Sets a box without running onCheckedChanged, then attaches this fragment as its listener.
     * Any box set through here is therefore listened to afterwards, and nothing happens when the
     * view is gone.
     */
    public void setCheck(int id, boolean isChecked) {
        if(getView() == null)
            return;
        CheckBox cb = getView().findViewById(id);
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(isChecked);
        cb.setOnCheckedChangeListener(this);
    }

    private void onPasswordLength(View view) {
        // Item index is digits minus 4: 4 digits selects item 0 and 6 digits selects item 2.
        int checked = AppSettings.get().getRecoveryPasscodeDigit(true) - 4;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_passcode_digit);
        // The only button is Cancel, which just closes the dialog; a choice in the list takes
        // effect at once.
        builder.setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
        String digit = getResources().getString(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_digit);
        builder.setSingleChoiceItems(
                new String[]{
                        "4 " + digit,
                        "5 " + digit,
                        "6 " + digit
                },
                checked,
                (dialog, which) -> {
                    // Item index plus 4 gives the digit count, so item 1 means 5 digits.
                    int dig = which + 4;
                    // With no passcode stored for that length, one is created and the "length"
                    // extra routes the result to the digit-count branch of
                    // REQUEST_CREATE_PASSCODE. Otherwise only the digit count switches.
                    if (AppSettings.get().getRecoveryPasscode(dig, true).isEmpty()) {
                        startActivityForResult(PasscodeActivity.getIntent(getActivity(), true).putExtra("length", dig), REQUEST_CREATE_PASSCODE);

                    } else {
                        AppSettings.get().setRecoveryPasscodeDigit(true, dig);
                        tvPasscodeLength.setText(dig + " " + digit);

                    }
                    dialog.dismiss();
                });
        builder.create().show();
    }


    /**
     * Called from the type-choice dialog while no mode is set. If no passcode is stored it starts
     * creation; otherwise it sets mode 1 and checks the box, which enables the lock through
     * onCheckedChanged.
     */
    private void setAsPassword() {
        if (AppSettings.get().getRecoveryPasscode(true).isEmpty()) {
            startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), REQUEST_CREATE_PASSCODE);

        } else {
            LockSetting.get().setLockMode(1, true);
            cbLockEnable.setChecked(true);

        }
    }

    /**
     * Same steps as setAsPassword but for a pattern and mode 2.
     */
    private void setAsPattern() {
        if (AppSettings.get().getRecoveryPattern(true).isEmpty()) {
            startActivityForResult(PatternActivity.getIntent(getActivity(), true), REQUEST_CREATE_PATTERN);

        } else {
            LockSetting.get().setLockMode(2, true);
            cbLockEnable.setChecked(true);

        }
    }


    private void onLockType(View view) {
        // Mode minus 1 gives the list index: pattern (2) selects item 1, and no type (0) gives -1,
        // so nothing is preselected.
        int checked = LockSetting.get().getLockMode(true) - 1;
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_select_style);
        builder.setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.applock_type),
                checked,
                (dialog, which) -> {
                    // List item 0 means type 1 (passcode) and item 1 means type 2 (pattern).
                    int type = which + 1;
                    // Another type over an active lock is verified first, as the hidden lock does.
                    if (LockSetting.get().isAppLockEnabled() && checked >= 0 && which != checked) {
                        dialog.dismiss();
                        // For example, switching from passcode (checked 0) to pattern (which 1)
                        // gives type 2, so the verify runs with request code 18 and finishes in
                        // the REQUEST_VERIFY_PATT branch.
                        openVerify(REQUEST_VERIFY_NONE + type);
                        return;
                    }
                    if (type == 1) {
                        // With no lock on, or the same type picked again, a missing secret is
                        // created first, and the mode is stored later by onActivityResult.
                        if (AppSettings.get().getRecoveryPasscode(true).isEmpty()) {
                            startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), REQUEST_CREATE_PASSCODE);
                            dialog.dismiss();
                            return;
                        }
                    } else if (type == 2) {
                        if (AppSettings.get().getRecoveryPattern(true).isEmpty()) {
                            startActivityForResult(PatternActivity.getIntent(getActivity(), true), REQUEST_CREATE_PATTERN);
                            dialog.dismiss();
                            return;
                        }
                    }

                    // The view may be gone when the dialog callback runs, in which case the choice
                    // is dropped before anything is stored.
                    if(getView() == null)
                        return;

                    // Stores the type and redraws only the option groups and label; the enabled
                    // flag and main box are left as they are.
                    LockSetting.get().setLockMode(type, true);
                    getView().findViewById(R.id.lin_applock_passcode).setVisibility(type == 1 ? View.VISIBLE : View.GONE);
                    getView().findViewById(R.id.lin_applock_pattern).setVisibility(type == 2 ? View.VISIBLE : View.GONE);
                    // The label comes from lock_type indexed by type, while the list above uses
                    // applock_type indexed from 0.
                    tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[type]);
                    dialog.dismiss();

                });
        builder.create().show();
    }

    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        // Both methods of the permission interface return false for every request.
        return false;
    }

    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    /**
     * Watches both keys so that granting or revoking notification access updates the notification
     * checkbox; the observer is released in onDestroyView.
     */
    protected void onInit(){
        // The observer reads the current listener state in its constructor, so only later changes
        // are passed on.
        mIconBadgingObserver = new IconBadgingObserver(requireActivity().getContentResolver(), this);
        // Both keys go to one observer, which re-checks the notification-listener list whenever
        // either one changes.
        mIconBadgingObserver.register(NOTIFICATION_BADGING, NOTIFICATION_ENABLED_LISTENERS);
    }
    /**
     * Secure-settings keys watched by the observers. The listener key is also read directly to
     * look for NLService.
     */
    public static final String ACCESSIBILITY_KEY = "enabled_accessibility_services";
    public static final String NOTIFICATION_BADGING = "notification_badging";
    private static final String NOTIFICATION_ENABLED_LISTENERS = "enabled_notification_listeners";
    private IconBadgingObserver mIconBadgingObserver;
    private AccessibilityServiceObserver accessibilityServiceObserver;

    /**
     * Called from the accessibility observer; it re-reads the service state and sets the box
     * without firing onCheckedChanged. It does nothing once the activity is gone.
     */
    private void updateAdvanced() {
        if(null == getActivity())
            return;
        boolean enabled = AccessibilityUtils.Companion.isAccessibilityServiceEnabled(getActivity());
        setCheck(R.id.cb__applock_access, enabled);
    }
    @Override
    public void onDestroyView() {
        // Both observers are unregistered with the view they were registered for, so that later
        // settings changes no longer call back into the fragment.
        if(null != accessibilityServiceObserver) {
            accessibilityServiceObserver.unregister();
            accessibilityServiceObserver = null;
        }
        if(null != mIconBadgingObserver){
            mIconBadgingObserver.unregister();
            mIconBadgingObserver = null;
        }
        // The parent view teardown runs only after both observers have been released.
        super.onDestroyView();
    }
    /**
     * Re-reads the state through updateAdvanced on every change, whatever flag it is passed.
     */
    static class AccessibilityServiceObserver extends SettingsObserver.Secure {

        /**
         * A strong reference to the fragment, which is one reason the observer must be
         * unregistered in onDestroyView.
         */
        private final AppLockSettingFragment fragment;

        public AccessibilityServiceObserver(Context context, AppLockSettingFragment fragment) {
            super(context.getContentResolver());
            this.fragment = fragment;
        }

        @Override
        public void onSettingChanged(boolean isAccessibilityEnabled) {
            fragment.updateAdvanced();
        }
    }

    /**
     * Tracks whether NLService is among the enabled notification listeners and reports changes to
     * the fragment.
     */
    private static class IconBadgingObserver extends SettingsObserver.Secure {
        /**
         * Kept so each change can read the listener list straight from secure settings.
         */
        private final ContentResolver mResolver;
        final AppLockSettingFragment fragment;
        /**
         * The last state passed to the fragment, first set in the constructor from
         * INotificationController.isEnabled.
         */
        private boolean serviceEnabled;

        public IconBadgingObserver(ContentResolver resolver, AppLockSettingFragment fragment) {
            super(resolver);
            mResolver = resolver;
            this.fragment = fragment;
            serviceEnabled = INotificationController.isEnabled(fragment.getActivity());
        }

        @Override
        public void onSettingChanged(boolean isNotificationServiceEnabled) {
            boolean enabled = false;
            // When the parameter is false, access counts as off without reading the list.
            if (isNotificationServiceEnabled) {
                String flat = Settings.Secure.getString(mResolver,
                        NOTIFICATION_ENABLED_LISTENERS);
                // Building the component needs the fragment attached, because it uses the
                // fragment's activity as the context.
                final ComponentName cn = new ComponentName(fragment.getActivity(), NLService.class);
                // The stored list may hold either the full or the short component form, so both
                // are searched; a missing list counts as off.
                enabled = flat != null
                        && (flat.contains(cn.flattenToString()) || flat.contains(cn.flattenToShortString()));
            }
            // Only a change of access is reported, so registering (which reports at once) leaves
            // the stored choice as it is.
            if (enabled != serviceEnabled) {
                serviceEnabled = enabled;
                fragment.onNotificationSettingChanged(enabled);
            }
        }
    }

    /**
     * Reflects a change of notification access in the box, doing nothing when the view is gone.
     */
    void onNotificationSettingChanged(boolean enable) {

        if(getView() == null)
            return;
        CheckBox cb = getView().findViewById(R.id.cb__applock_notification);
        // setChecked keeps the listener attached, so if the state changes onCheckedChanged runs.
        // Turning off stores false; turning on re-checks PermissionUtils.hasNotification and then
        // either stores true with the summary or shows the permission dialog again.
        cb.setChecked(enable);
    }

}
