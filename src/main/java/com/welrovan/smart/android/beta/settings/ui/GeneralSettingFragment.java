/*
 * Builds a settings screen with four checkbox rows, a home-action picker and a
 * notification-badging row. Each checkbox starts from AppSettings and writes its new state back
 * through a change listener. Tapping a row toggles its box, which fires that same listener. The
 * two-line label and badge-counter changes also set SharedValues.mShouldRestart. The badging row
 * is driven by an observer of two secure settings, registered in onViewCreated and unregistered in
 * onDestroyView. It refreshes the row's icon and summary, and on tap either opens the system
 * listener settings or shows a dialog asking for notification access.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.screenlock.NLService;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.snakegame.R;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.androidx.utils.SettingsObserver;

public class GeneralSettingFragment
  extends BaseSettingFragment
  implements View.OnClickListener
{
  /**
   * Secure settings key holding the enabled notification listener components. It is registered
   * with the observer so that granting or revoking access refreshes the row.
   */
  private static final String NOTIFICATION_ENABLED_LISTENERS = "enabled_notification_listeners";
  /**
   * Secure settings key for icon badging, registered on the same observer as the listener key.
   */
  public static final String NOTIFICATION_BADGING = "notification_badging";
  
  private CheckBox mCbTwoLineLabel;
  private CheckBox mCbAddIcon;
  private CheckBox mCbTransNavBar;
  private CheckBox mCbNotificationCounter;
  private TextView mTvHomeAction;
  
  
  /**
   * Non-null only between onViewCreated and onDestroyView, and only when an activity was present
   * at view creation.
   */
  private IconBadgingObserver mIconBadgingObserver;
  
  public static GeneralSettingFragment getInstance()
  {
    return new GeneralSettingFragment();
  }
  
  @Override
  public int getTitleRes()
  {
    return R.string.setting_title_other;
  }
  
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(com.welrovan.smart.android.beta.R.layout.fragment_general, container, false);
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);
    mCbTwoLineLabel = view.findViewById(com.welrovan.smart.android.beta.R.id.cb_general_two_line);
    mCbAddIcon = view.findViewById(com.welrovan.smart.android.beta.R.id.cb_general_auto_add_shortcuts);
    mCbTransNavBar = view.findViewById(com.welrovan.smart.android.beta.R.id.cb_general_transparent_navigation_bar);
    mCbNotificationCounter = view.findViewById(com.welrovan.smart.android.beta.R.id.cb_general_notification_counter);
    ImageView img = view.findViewById(com.welrovan.smart.android.beta.R.id.im_general_notification);
    
    
    view.findViewById(com.welrovan.smart.android.beta.R.id.lin_general_notification_counter).setOnClickListener(this);
    view.findViewById(com.welrovan.smart.android.beta.R.id.lin_general_two_line).setOnClickListener(this);
    view.findViewById(com.welrovan.smart.android.beta.R.id.lin_general_transparent_navigation_bar).setOnClickListener(this);
    view.findViewById(com.welrovan.smart.android.beta.R.id.lin_general_auto_add_shortcuts).setOnClickListener(this);
    view.findViewById(com.welrovan.smart.android.beta.R.id.lin_general_home_action).setOnClickListener(this);
    mTvHomeAction = view.findViewById(com.welrovan.smart.android.beta.R.id.tv_general_home_action);
    // The stored home action number is used directly as an index into the home_actions array, so
    // it must lie within that array's range.
    mTvHomeAction.setText(getResources().getStringArray(com.welrovan.smart.android.beta.R.array.home_actions)[AppSettings.get().getGestureHomeAction()]);
    
    
    // Initial states are set before any listener is attached, so loading them neither writes back
    // to AppSettings nor flags a restart.
    mCbTwoLineLabel.setChecked(AppSettings.get().useTwoLineLabels());
    mCbAddIcon.setChecked(AppSettings.get().addIconToHomeScreen());
    mCbNotificationCounter.setChecked(AppSettings.get().canShowBadgeCounter());
    mCbTransNavBar.setChecked(AppSettings.get().isTransparentNavigationOnAddDrawer());
    
    
    mCbTwoLineLabel.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
    {
      AppSettings.get().setTwoLineLabels(isChecked);
      // Unlike the shortcut and navigation-bar boxes, this change sets the shared restart flag.
      SharedValues.mShouldRestart = true;
    });
    
    mCbAddIcon.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
            AppSettings.get().setAddIconToHomeScreen(isChecked));
    
    mCbTransNavBar.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) ->
            AppSettings.get().setTransparentNavigationOnAddDrawer(isChecked));
    
    mCbNotificationCounter.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
      
      AppSettings.get().setShowBadgeCounter(isChecked);
      SharedValues.mShouldRestart = true;
    });
    
    
    // With no activity, no observer is created. onDestroyView checks for null because of this.
    if (getActivity() == null) return;
    ContentResolver resolver = getActivity().getContentResolver();
    mIconBadgingObserver = new IconBadgingObserver(view.findViewById(com.welrovan.smart.android.beta.R.id.lin_general_notification),
            img, view.findViewById(com.welrovan.smart.android.beta.R.id.tv_general_notification_summery), resolver,
            getChildFragmentManager());
    // Both keys go to one observer, so a change to either setting lands in its onSettingChanged.
    mIconBadgingObserver.register(NOTIFICATION_BADGING, NOTIFICATION_ENABLED_LISTENERS);
  }
  
  
  @Override
  public void onDestroyView()
  {
    // The observer holds views and the child FragmentManager, so it is unregistered and dropped
    // with the view it was made for.
    if (mIconBadgingObserver != null)
    {
      mIconBadgingObserver.unregister();
      mIconBadgingObserver = null;
    }
    super.onDestroyView();
  }
  
  @Override
  public void onClick(View v)
  {
    // A row tap toggles its box, and the toggle fires the listener set in onViewCreated. Row taps
    // and box taps therefore share one write path.
    if (v.getId() == com.welrovan.smart.android.beta.R.id.lin_general_auto_add_shortcuts) mCbAddIcon.toggle();
    else if (v.getId() == com.welrovan.smart.android.beta.R.id.lin_general_transparent_navigation_bar) mCbTransNavBar.toggle();
    else if (v.getId() == com.welrovan.smart.android.beta.R.id.lin_general_two_line) mCbTwoLineLabel.toggle();
    else if (v.getId() == com.welrovan.smart.android.beta.R.id.lin_general_notification_counter) mCbNotificationCounter.toggle();
    else if (v.getId() == com.welrovan.smart.android.beta.R.id.lin_general_home_action) showHomeActions();
  }
  
  /** The actions a home press can run, by LauncherAction number; the choice is stored and shown in the row. */
  private void showHomeActions()
  {
    // The dialog preselects the stored action number. A choice stores its index, updates the row
    // label and closes the dialog.
    String[] actions = getResources().getStringArray(com.welrovan.smart.android.beta.R.array.home_actions);
    new AlertDialog.Builder(getActivity())
            .setTitle(com.welrovan.smart.android.beta.R.string.general_home_action)
            .setSingleChoiceItems(actions, AppSettings.get().getGestureHomeAction(), (dialog, which) ->
            {
              AppSettings.get().setGestureHomeAction(which);
              mTvHomeAction.setText(actions[which]);
              dialog.dismiss();
            })
            .show();
  }
  
  /**
   * Keeps the badging row's icon, summary and click action in step with the badging setting and
   * this app's notification-listener access. It holds views and the child FragmentManager, so it
   * must not outlive the fragment's view.
   */
  private static class IconBadgingObserver
          extends SettingsObserver.Secure
          implements View.OnClickListener
  {
    
    private final LinearLayout mBadgingPref;
    private final ImageView img;
    private final TextView tvSummary;
    private final FragmentManager mFragmentManager;
    private final ContentResolver mResolver;
    /**
     * Starts true and is recomputed only while badging is enabled. With badging off, the icon and
     * the click action keep the result of the last check.
     */
    private boolean serviceEnabled = true;
    
    public IconBadgingObserver(LinearLayout badgingPref, ImageView img, TextView tvSummary,
                               ContentResolver resolver, FragmentManager fragmentManager)
    {
      super(resolver);
      mBadgingPref = badgingPref;
      mResolver = resolver;
      this.img = img;
      this.tvSummary = tvSummary;
      mFragmentManager = fragmentManager;
    }
    
    @Override
    public void onSettingChanged(boolean isEnabled)
    {
      // The on or off summary is chosen first, then replaced when badging is on but the listener
      // is missing.
      int summary = isEnabled ? R.string.icon_badging_desc_on : R.string.icon_badging_desc_off;
      
      if (isEnabled)
      {
        String enabledListeners = Settings.Secure.getString(mResolver, NOTIFICATION_ENABLED_LISTENERS);
        final ComponentName cn = new ComponentName(mBadgingPref.getContext(), NLService.class);
        // Both the full and the short flattened forms of NLService's component name are searched
        // as substrings of the listener list. A null list counts as access not granted.
        serviceEnabled = enabledListeners != null &&
                (enabledListeners.contains(cn.flattenToString()) ||
                        enabledListeners.contains(cn.flattenToShortString()));
        
        if (!serviceEnabled)
        {
          summary = R.string.title_missing_notification_access;
        }
      }
      img.setImageResource(serviceEnabled ?
              com.welrovan.smart.android.beta.weather.R.drawable.ic_notifications :
              com.welrovan.smart.android.beta.R.drawable.ic_warning);
      // The click listener is attached on each callback rather than in the constructor, so the row
      // ignores taps until the first change is reported.
      mBadgingPref.setOnClickListener(this);
      tvSummary.setText(summary);
    }
    
    @Override
    public void onClick(View v)
    {
      // With access granted, this opens the system notification-listener settings, passing this
      // component's flattened name as a fragment argument. Without access, it shows the
      // confirmation dialog instead.
      if (serviceEnabled)
      {
        final ComponentName cn = new ComponentName(v.getContext(), NLService.class);
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(":settings:fragment_args_key", cn.flattenToString());
        v.getContext().startActivity(intent);
      }
      else
      {
        new NotificationAccessConfirmation().show(mFragmentManager, "notification_access");
      }
    }
  }
  
  /**
   * Public and static so that the FragmentManager can recreate it from its class after a
   * configuration change.
   */
  public static class NotificationAccessConfirmation
          extends DialogFragment
          implements DialogInterface.OnClickListener
  {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
      final Context context = getActivity();
      // The application name is formatted into the missing-access message.
      final String msg = context.getString(R.string.msg_missing_notification_access,
              context.getString(R.string.application_name));
      return new AlertDialog.Builder(context)
              .setTitle(R.string.title_missing_notification_access)
              .setMessage(msg)
              .setNegativeButton(android.R.string.cancel, null)
              .setPositiveButton(R.string.title_change_settings, this)
              .create();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
      // Any exception from building or starting the intent is swallowed, so the dialog simply
      // closes. The result goes to the activity under REQUEST_NOTIFICATION_ACCESS, not to this
      // fragment.
      try
      {
        Intent intent = PermissionUtils.getIntentForNotificationAccess(getActivity());
        getActivity().startActivityForResult(intent, PermissionUtils.REQUEST_NOTIFICATION_ACCESS);
      }
      catch (Exception ignored)
      {
      }
    }
  }
}
