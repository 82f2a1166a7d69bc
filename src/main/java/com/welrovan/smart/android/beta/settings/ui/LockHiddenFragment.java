/*
 * Drives the hidden-lock settings screen: an enable box, a type choice of none, passcode or
 * pattern, passcode length, random keyboard, hidden pattern and fingerprint. State lives in
 * LockSetting and AppSettings; onViewCreated reads it, and onCheckedChanged, the dialogs and
 * onActivityResult write it. Leaving an active lock type first starts PasscodeActivity or
 * PatternActivity to verify the current lock, and the request code carries the chosen type. A type
 * with no recovery value yet starts a create flow, and the mode is stored when that flow returns
 * OK. Boxes are set through setCheck, which detaches the listener so that programmatic changes
 * write nothing.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.smart.android.beta.lock.PasscodeActivity;
import com.welrovan.smart.android.beta.lock.PatternActivity;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.widget.R;

public class LockHiddenFragment
        extends BaseSettingFragment
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener
{
  /**
   * Create and change codes are handled in the result switch. Codes 16 to 18 equal
   * REQUEST_VERIFY_NONE plus a lock_type index, so openVerify(REQUEST_VERIFY_NONE + which) maps
   * choices 0, 1 and 2 to 16, 17 and 18.
   */
  private static final int REQUEST_CHANGE_PASSCODE = 2;
  private static final int REQUEST_CREATE_PASSCODE = 3;
  private static final int REQUEST_CHANGE_PATTERN = 4;
  private static final int REQUEST_CREATE_PATTERN = 5;
  private static final int REQUEST_VERIFY_NONE = 16;
  private static final int REQUEST_VERIFY_PASS = 17;
  private static final int REQUEST_VERIFY_PATT = 18;
  
  private TextView tvSecureType;
  private TextView tvPasscodeLength;
  private TextView tvAppLockFpSummary;
  private TextView tvHiddenLockSummary;
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_hiddenlock, container, false);
  }
  
  @Override
  public int getTitleRes()
  {
    return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_hiddenlock;
  }
  
  /**
   * The activity title is reset each time the hint changes, whatever its value, once the fragment
   * is attached.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);
    if (getActivity() != null)
    {
      getActivity().setTitle(com.welrovan.smart.android.beta.snakegame.R.string.setting_title_hiddenlock);
    }
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    tvSecureType = view.findViewById(R.id.tvsub_lock_security_type);
    tvPasscodeLength = view.findViewById(R.id.tvsub_lock_passcode_length);
    tvAppLockFpSummary = view.findViewById(R.id.tv_applock_fp_summery);
    tvHiddenLockSummary = view.findViewById(R.id.tv_hiddenlock_enable_summery);
    view.findViewById(R.id.lin_hiddenlock_enable).setOnClickListener(this);
    view.findViewById(R.id.lin_lock_security_type).setOnClickListener(this);
    view.findViewById(R.id.lin_lock_passcode_random).setOnClickListener(this);
    view.findViewById(R.id.lin_lock_passcode_length).setOnClickListener(this);
    view.findViewById(R.id.lin_lock_passcode_change).setOnClickListener(this);
    view.findViewById(R.id.lin_lock_pattern_change).setOnClickListener(this);
    view.findViewById(R.id.lin_lock_pattern_hide).setOnClickListener(this);
  
  
    // All four boxes are set through setCheck, which is also what attaches this fragment as their
    // change listener.
    setCheck(R.id.cb__lock_passcode_random, LockSetting.get().isRandomKeyboardEnabled(true));
    setCheck(R.id.cb__lock_pattern_hide, LockSetting.get().isPatternHidden(true));
    
    // lock mode: 0 none, 1 passcode, 2 pattern (index into R.array.lock_type)
    int mode = 0;
    
    // With the lock off, mode stays 0 even if a type is stored. The passcode and pattern sections
    // then hide and the type reads as none.
    boolean isLockHiddenEnabled = LockSetting.get().isLockHiddenEnabled();
    if(isLockHiddenEnabled)
    {
      mode = LockSetting.get().getLockMode(true);
    }
    setCheck(R.id.cb__hiddenlock_enable, isLockHiddenEnabled);
    
    
    view.findViewById(R.id.lin_lock_passcode).setVisibility(mode == 1 ?
            View.VISIBLE : View.GONE);
    view.findViewById(R.id.lin_lock_pattern).setVisibility(mode == 2 ?
            View.VISIBLE : View.GONE);
  
  
    // The fingerprint row and its divider show only when fingerprint use is available, but the box
    // is still set from the stored value.
    final boolean fingerprintEnabled = PasscodeActivity.hasFingerMode(getActivity());
    view.findViewById(R.id.lin_applock_fp).setVisibility(fingerprintEnabled ? View.VISIBLE : View.GONE);
    view.findViewById(R.id.div_applock_fp).setVisibility(fingerprintEnabled ? View.VISIBLE : View.GONE);
    view.findViewById(R.id.lin_applock_fp).setOnClickListener(this);
    setCheck(R.id.cb__applock_fp, LockSetting.get().isFingerprintEnabled());
    tvHiddenLockSummary.setText(isLockHiddenEnabled?
            com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_on:
            com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_off);
    tvAppLockFpSummary.setText(LockSetting.get().isFingerprintEnabled() ?
            com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_on :
            com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_off);
  
  
    tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[mode]);
    
    // Checks the stored mode, not the displayed one. On first creation, and not on restore, with
    // no type ever chosen, the type dialog opens at once.
    if (LockSetting.get().getLockMode(true) == 0 &&
            savedInstanceState == null)
    {
      view.findViewById(R.id.lin_lock_security_type).performClick();
    }
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
  
    // Verification passed for a choice of none: the lock is switched off while the stored mode is
    // kept.
    if (REQUEST_VERIFY_NONE == requestCode && resultCode == Activity.RESULT_OK)
    {
      LockSetting.get().setLockHiddenEnable(false);
      // The setting is already saved, so a missing view only skips the screen update.
      if(getView() == null) return;
      ((CheckBox) getView().findViewById(R.id.cb__hiddenlock_enable)).setChecked(false);
      getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
      getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
      tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[0]);
      // Unchecked by hand the box fired no listener, so the summary is set here.
      tvHiddenLockSummary.setText(com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_off);
    }
    else if (REQUEST_VERIFY_NONE == requestCode)
    {
      // Verification given up: the box shows the lock as still on.
      setCheck(R.id.cb__hiddenlock_enable, LockSetting.get().isLockHiddenEnabled());
    }
    else if (REQUEST_VERIFY_PASS == requestCode && resultCode == Activity.RESULT_OK)
    {
      // Verification passed for a switch to passcode. With no recovery passcode, the create flow
      // runs and its result arrives as REQUEST_CREATE_PASSCODE; otherwise the mode is stored here.
      if (AppSettings.get().getRecoveryPasscode(true).isEmpty())
      {
        startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), REQUEST_CREATE_PASSCODE);
      }
      else
      {
        LockSetting.get().setLockMode(1, true);
        if(getView() == null) return;
        getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[1]);
      }
    }
    else if (REQUEST_VERIFY_PATT == requestCode && resultCode == Activity.RESULT_OK)
    {
      if (AppSettings.get().getRecoveryPattern(true).isEmpty())
      {
        startActivityForResult(PatternActivity.getIntent(getActivity(), true), REQUEST_CREATE_PATTERN);
      }
      else
      {
        LockSetting.get().setLockMode(2, true);
        if(getView() == null) return;
        getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
        getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[2]);
      }
    }
    else if (resultCode == Activity.RESULT_OK)
    {
      // Remaining codes count only on RESULT_OK; a cancelled create or change flow leaves
      // everything as it was.
      switch (requestCode)
      {
        // Ticking the box with setChecked, not setCheck, fires onCheckedChanged with mode 2. That
        // enables the lock, shows the pattern section and sets the summary. The case then falls
        // through for the shared screen update.
        case REQUEST_CREATE_PATTERN:
        {
          LockSetting.get().setLockMode(2, true);
          if(getView() != null)
          {
            ((CheckBox) getView().findViewById(R.id.cb__hiddenlock_enable)).setChecked(true);
          }
        }
        // falls through
        case REQUEST_CHANGE_PATTERN:
        {
          if(getView() != null)
          {
            getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
          }
          LockSetting.get().setLockMode(2, true);
        
          tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[2]);
        
          break;
        }
        
        case REQUEST_CREATE_PASSCODE:
        {
          // A result carrying "length" comes from a length change: the new digit count is stored
          // and shown. In either branch the fall-through then stores mode 1.
          if (data != null && data.hasExtra("length"))
          {
            int len = data.getIntExtra("length", 4);
            tvPasscodeLength.setText(len + " Digit");
            AppSettings.get().setRecoveryPasscodeDigit(true, len);
          }
          else
          {
            // A new passcode was created. As in the pattern case, ticking the box runs
            // onCheckedChanged, which turns the lock on.
            LockSetting.get().setLockMode(1, true);
            if(getView() != null)
            {
              ((CheckBox) getView().findViewById(R.id.cb__hiddenlock_enable)).setChecked(true);
            }
          }
        }
        // falls through
        case REQUEST_CHANGE_PASSCODE:
        {
          LockSetting.get().setLockMode(1, true);
          if(getView() != null)
          {
            getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
          }
          tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[1]);
          break;
        }
      }
    }
  }
  
  /**
   * Verifies the current lock: mode 1 uses the passcode screen and any other mode the pattern
   * screen. The request code is passed through unchanged to onActivityResult.
   */
  private void openVerify(int requestCode)
  {
    if (LockSetting.get().getLockMode(true) == 1)
    {
      startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), requestCode);
    }
    else
    {
      startActivityForResult(PatternActivity.getIntent(getActivity(), true), requestCode);
    }
  }
  
  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    // Callbacks can arrive without a view, and every branch here may touch views.
    if(getView() == null) return;
    if (buttonView.getId() == R.id.cb__hiddenlock_enable)
    {
      int mode = LockSetting.get().getLockMode(true);
      // Turning the lock on with no type chosen quietly unticks the box and opens the type dialog
      // instead.
      if (isChecked && mode == 0)
      {
        setCheck(buttonView.getId(), false);
        getView().findViewById(R.id.lin_lock_security_type).performClick();
        return;
      }
      else if (!isChecked && LockSetting.get().isLockHiddenEnabled() && mode > 0)
      {
        // The box stays unticked while verification runs. A cancelled verification re-ticks it in
        // onActivityResult, and an OK result turns the lock off.
        openVerify(REQUEST_VERIFY_NONE);
        return;
      }
      getView().findViewById(R.id.lin_lock_passcode).setVisibility((isChecked &&
              mode == 1) ? View.VISIBLE : View.GONE);
      getView().findViewById(R.id.lin_lock_pattern).setVisibility((isChecked &&
              mode == 2) ? View.VISIBLE : View.GONE);
      // Reached when enabling with a type already stored, or when unticking while the lock is
      // already off or has no type.
      LockSetting.get().setLockHiddenEnable(isChecked);
      tvHiddenLockSummary.setText(isChecked?
              com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_on:
              com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_off);
    }
    else if (buttonView.getId() == R.id.cb__lock_pattern_hide)
    {
      LockSetting.get().setPatternHidden(isChecked, true);
    }
    else if (buttonView.getId() == R.id.cb__lock_passcode_random)
    {
      LockSetting.get().setRandomKeyboardEnabled(isChecked, true);
    }
    else if (buttonView.getId() == R.id.cb__applock_fp)
    {
      tvAppLockFpSummary.setText(isChecked ?
              com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_on :
              com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_off);
      LockSetting.get().setFingerprintEnabled(isChecked);
    }
  }
  
  
  @Override
  public void onClick(View v)
  {
    // A row made of exactly two children with a CheckBox second toggles that box, and
    // onCheckedChanged does the work. Any other view falls through to dispatch by id.
    if (v instanceof LinearLayout)
    {
      LinearLayout lin = (LinearLayout) v;
      if (lin.getChildCount() == 2)
      {
        View childAt = lin.getChildAt(1);
        if (childAt instanceof CheckBox)
        {
          ((CheckBox) childAt).toggle();
          return;
        }
      }
    }
    
    int id = v.getId();
    if (id == R.id.lin_lock_security_type)
    {
      onLockType(v);
    }
    else if (id == R.id.lin_lock_passcode_change)
    {
      // The "verify_n_create" extra is sent with this request, and its result comes back as
      // REQUEST_CHANGE_PASSCODE.
      startActivityForResult(PasscodeActivity.getIntent(getActivity(), true)
              .putExtra("verify_n_create", true), REQUEST_CHANGE_PASSCODE);
    }
    else if (id == R.id.lin_lock_passcode_length)
    {
      onPasswordLength(v);
    }
    else if (id == R.id.lin_lock_pattern_change)
    {
      startActivityForResult(PatternActivity.getIntent(getActivity(), true)
              .putExtra("verify_n_create", true), REQUEST_CHANGE_PATTERN);
    }
  }
  
  /**
   * Detaching the listener keeps onCheckedChanged from running for programmatic states. A missing
   * view or id does nothing.
   */
  public void setCheck(int id, boolean isCheck)
  {
    if(getView() == null) return;
    CheckBox cb = getView().findViewById(id);
    if (cb == null) return;
    cb.setOnCheckedChangeListener(null);
    cb.setChecked(isCheck);
    cb.setOnCheckedChangeListener(this);
  
  }
  
  private void onPasswordLength(View v)
  {
    // The preselected index is passLen - 4, so lengths 4, 5 and 6 map to rows 0, 1 and 2; a stored
    // 6 selects row 2.
    int passLen = AppSettings.get().getRecoveryPasscodeDigit(true);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_passcode_digit);
    // This button, labelled cancel, only closes the dialog.
    builder.setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
    String digit = " " + getResources().getString(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_digit);
    builder.setSingleChoiceItems(new String[]{"4" + digit, "5" + digit, "6" + digit},
            passLen - 4, (dialog, which) ->
            {
              // The row index maps back to a length: row 1 gives 5 digits.
              int len = which + 4;
              // Each length has its own recovery passcode. If none is stored for it, a passcode of
              // that length is created first and the length is stored from the result's "length"
              // extra.
              String recoveryPasscode = AppSettings.get().getRecoveryPasscode(len, true);
              if (recoveryPasscode.isEmpty())
              {
                startActivityForResult(PasscodeActivity.getIntent(getActivity(), true)
                        .putExtra("length", len), REQUEST_CREATE_PASSCODE);
              }
              else
              {
                AppSettings.get().setRecoveryPasscodeDigit(true, len);
                tvPasscodeLength.setText(len + digit);
              }
              dialog.dismiss();
            });
    builder.create().show();
  }
  
  private void onLockType(View v)
  {
    // As in onViewCreated, a lock that is off preselects none whatever type is stored.
    int mode = 0;
    
    if(LockSetting.get().isLockHiddenEnabled())
    {
      mode = LockSetting.get().getLockMode(true);
    }
  
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_select_style);
    builder.setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
    int finalMode = mode;
    builder.setSingleChoiceItems(getResources().getStringArray(R.array.lock_type), mode, (dialog, which) ->
    {
      // Choosing another type over an active lock goes through verification of the current one,
      // with the code REQUEST_VERIFY_NONE + which.
      if (finalMode > 0 && which != finalMode)
      {
        dialog.dismiss();
        openVerify(REQUEST_VERIFY_NONE + which);
        return;
      }
      // Picking a type with no recovery value starts its create flow. The lock is turned on only
      // when that flow's result ticks the box.
      if (which == 1)
      {
        if (AppSettings.get().getRecoveryPasscode(true).isEmpty())
        {
          startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), REQUEST_CREATE_PASSCODE);
          dialog.dismiss();
          return;
        }
      }
      else if (which == 2)
      {
        if (AppSettings.get().getRecoveryPattern(true).isEmpty())
        {
          startActivityForResult(PatternActivity.getIntent(getActivity(), true), REQUEST_CREATE_PATTERN);
          dialog.dismiss();
          return;
        }
      }
      // With the lock off, or its own type chosen again, a type that already has a recovery value
      // applies at once. The mode is stored only for nonzero choices, so "none" keeps the last type.
      LockSetting.get().setLockHiddenEnable(which > 0);
      setCheck(R.id.cb__hiddenlock_enable, which > 0);
      if (which > 0) LockSetting.get().setLockMode(which, true);
      
      // The settings are saved before this check, so a missing view only skips the screen update.
      if(getView() == null) return;
      getView().findViewById(R.id.lin_lock_passcode).setVisibility(which == 1 ?
              View.VISIBLE : View.GONE);
      getView().findViewById(R.id.lin_lock_pattern).setVisibility(which == 2 ?
              View.VISIBLE : View.GONE);
      // The choice indexes lock_type directly, so choice 2 shows the pattern label and the pattern
      // section.
      tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[which]);
      dialog.dismiss();
    });
    builder.create().show();
  }
}
