/*
 * Builds a settings screen with one row per permission or special access, each showing its current
 * allowed or denied state and opening the matching grant flow when tapped. onCreateView inflates
 * two containers and has updatePermissions fill permissionList in a fixed order, and initLayout
 * turns each entry into a row. Results come back through onActivityResultHandle,
 * onRequestPermissionsResultHandle and two settings observers, which find the affected entry by
 * its list position, re-query the system and redraw its check icon. The observers are registered
 * in onCreateView only for grants still missing and are released in onDestroyView.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrovan.smart.android.beta.lock.AccessibilityUtils;
import com.welrovan.smart.android.beta.screenlock.NLService;
import com.welrovan.smart.android.beta.screenlock.locker.INotificationController;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.weather.WeatherActivity;
import com.welrovan.smart.android.beta.widget.R;
import com.welrovan.smart.androidx.search.utils.SearchFactory;
import com.welrovan.smart.androidx.utils.SettingsObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Row positions in permissionList are part of the contract: result handlers and observers use
 * hard-coded indexes, and runtime permission request codes are 991 plus the row's position.
 */
public class PermissionsCheckFragment extends BaseSettingFragment {

    /**
     * Secure settings key that the notification-listener observer is registered on and that
     * IconBadgingObserver reads back to find the listener component.
     */
    private static final String NOTIFICATION_ENABLED_LISTENERS = "enabled_notification_listeners";
    /**
     * Secure settings key that the accessibility observer is registered on while the accessibility
     * service is off.
     */
    public static final String ACCESSIBILITY_KEY = "enabled_accessibility_services";

    /**
     * Ordered list of rows; an entry's index equals the position passed to its click handler and
     * therefore the offset in its request code.
     */
    private final List<Permission> permissionList = new ArrayList<>();
    private AccessibilityServiceObserver accessibilityServiceObserver;
    private IconBadgingObserver mIconBadgingObserver;
    /**
     * Plain runtime permissions go into mainView, special-access entries into specialView.
     */
    private LinearLayout mainView, specialView;

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.title_permissions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView =inflater.inflate(R.layout.fragment_permissions_check, container, false);
        mainView  = rootView.findViewById(R.id.lin_main);
        specialView = rootView.findViewById(R.id.lin_special);
        // Rows are built before the observers exist, so a callback from an observer always finds
        // the list already filled.
        updatePermissions();

        Activity activity = getActivity();
        // Without an activity no observer is registered and the rows stay as first drawn.
        if(activity==null) return rootView;
        // The accessibility row exists only on P and above, so the observer is only needed there,
        // and only while the service is still off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                !AccessibilityUtils.Companion.isAccessibilityServiceEnabled(activity)) {
            accessibilityServiceObserver = new AccessibilityServiceObserver(activity, this);
            accessibilityServiceObserver.register(ACCESSIBILITY_KEY);
        }
        // Watches the notification-listener setting only while access is missing, so the Access
        // row can turn to allowed as soon as the user grants it.
        if (!PermissionUtils.hasNotification(activity)) {
            mIconBadgingObserver = new IconBadgingObserver(activity.getContentResolver(),this);
            mIconBadgingObserver.register(NOTIFICATION_ENABLED_LISTENERS);
        }
        return rootView;
    }

    /**
     * Fills permissionList and inflates one row per entry. On M and above with P or above the
     * order is phone 0, location 1, contacts 2, camera 3, storage or post-notifications 4, overlay
     * 5, write settings 6, notification access 7, battery optimization 8, accessibility 9; the
     * handlers below rely on these positions.
     */
    private void updatePermissions(){
        // A recreated view builds its rows afresh.
        permissionList.clear();
        int index = 0;
        // Runtime permissions and the overlay and write-settings entries are only added from M on;
        // below M the list starts with notification access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            permissionList.add(new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_phone,
                    com.welrovan.smart.android.beta.widget.R.drawable.ic_call_black_24dp,
                    com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_phone,
                    Manifest.permission.READ_PHONE_STATE));

            permissionList.add(new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_location,
                    com.welrovan.smart.android.beta.widget.R.drawable.ic_place_black_24dp,
                    com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_location,
                    Manifest.permission.ACCESS_FINE_LOCATION));

            permissionList.add(new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_contact,
                    com.welrovan.smart.android.beta.widget.R.drawable.ic_contacts_black_24dp,
                    com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_contact,
                    Manifest.permission.READ_CONTACTS));

            permissionList.add(new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_camera,
                    R.drawable.ic_camera_alt_black_24dp,
                    com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_camera,
                    Manifest.permission.CAMERA));


            // Before TIRAMISU the slot at index 4 holds external storage reading; from TIRAMISU on
            // the same slot holds POST_NOTIFICATIONS, so the position count stays the same.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissionList.add(new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_storage,
                        R.drawable.ic_folder_black_24dp,
                        com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_storage,
                        Manifest.permission.READ_EXTERNAL_STORAGE));
            } else {
                permissionList.add(new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_post_notification,
                        R.drawable.ic_notifications_active,
                        com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_post_notification,
                        Manifest.permission.POST_NOTIFICATIONS));
            }

            // Special-access entries carry a tag string instead of a manifest permission;
            // Permission.updateState and onClick switch on that tag.
            permissionList.add(new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_overlay,
                    R.drawable.ic_layers_black_24dp,
                    com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_overlay,
                    "Overlay", true));

            permissionList.add(new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_writesetting,
                    R.drawable.ic_settings_applications_black_24dp,
                    com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_writesetting,
                    "Write", true));
        }

        permissionList.add(new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_read_notification,
                R.drawable.ic_settings_badge,
                com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_read_notification,
                "Access", true));

        permissionList.add(new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_nokill,
                R.drawable.icon_battery_optimal,
                com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_nokill,
                "BatteryOpt", true));

        // Last entry, so on P and above accessibility sits at index 9 and on M to O the list ends
        // at index 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            permissionList.add(new Permission(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_accessibility,
                    R.drawable.ic_accessibility,
                    com.welrovan.smart.android.beta.snakegame.R.string.permission_desc_accessibility,
                    "Accessibility", true));
        }

        // index grows with the list order, so each row's position matches its index in
        // permissionList.
        for (Permission permission : permissionList) {
            initLayout(permission, index);
            index++;
        }
    }

    private void initLayout(final Permission permission, final int index) {
        // Placement is chosen per entry from its specialAccess flag, not from its position.
        ViewGroup parent = permission.specialAccess ? specialView : mainView;
        View view = getLayoutInflater().inflate(R.layout.layout_item_permission,parent,false);
        TextView title = view.findViewById(R.id.title_perm);
        TextView description = view.findViewById(R.id.subtitle_perm);
        ImageView check = view.findViewById(R.id.image_check);
        ImageView icon = view.findViewById(R.id.image_icon);
        parent.addView(view);

        // The check icon must be attached before updateUI, because updateUI does nothing while no
        // icon is set.
        permission.updateView(check);
        boolean allowed = permission.updateState(getActivity());
        title.setText(permission.textId);
        description.setText(permission.descId);
        icon.setImageResource(permission.iconId);
        permission.updateUI(allowed);

        // getActivity is read again at click time rather than captured here, so the click uses
        // whatever activity the fragment is attached to then.
        view.findViewById(R.id.lin_click).setOnClickListener(v -> permission.onClick(getActivity(), index));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Kept as a public method so the same refresh logic can also be invoked directly with a
        // result.
        onActivityResultHandle(requestCode, resultCode, data);
    }

    /**
     * Maps each request code to the single row it concerns by fixed index and refreshes only that
     * row; any other code refreshes every row. For example REQUEST_WRITE_SETTINGS re-queries the
     * entry at index 6 and redraws its icon.
     */
    public void onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        if (requestCode == PermissionUtils.REQUEST_BATTERY_OPTIMIZATION) {
            // The size guards skip the refresh when the list is too short, such as a list that
            // ends at index 8 and has no accessibility row.
            if (permissionList.size() > 8) {
                Permission batteryOptimization = permissionList.get(8);
                batteryOptimization.updateUI(batteryOptimization.updateState(getActivity()));
            }
        } else if (requestCode == AccessibilityUtils.REQUEST_ACCESSIBILITY && permissionList.size() > 9) {
            Permission accessibility = permissionList.get(9);
            accessibility.updateUI(accessibility.updateState(getActivity()));
        } else if (requestCode == PermissionUtils.REQUEST_OVERLAY) {
            Permission overlay = permissionList.get(5);
            overlay.updateUI(overlay.updateState(getActivity()));
        } else if (requestCode == PermissionUtils.REQUEST_WRITE_SETTINGS) {
            Permission writeSettings = permissionList.get(6);
            writeSettings.updateUI(writeSettings.updateState(getActivity()));
        } else if (requestCode == PermissionUtils.REQUEST_NOTIFICATION_ACCESS) {
            Permission access = permissionList.get(7);
            access.updateUI(access.updateState(getActivity()));
        } else {
            // Full refresh: every row is re-queried, and newly granted contacts or location
            // trigger their side effects.
            for (Permission permission : permissionList) {
                boolean allowed = permission.updateState(getActivity());
                permission.updateUI(allowed);
                // Contacts being allowed makes the search layer reload all contacts, and location
                // being allowed sets the weather screen's changed flag so it can refresh.
                if (allowed && permission.permission.equals(Manifest.permission.READ_CONTACTS)) {
                    SearchFactory.Companion.getInstance(getActivity()).reloadAllContacts();
                } else if (allowed && permission.permission.equals(Manifest.permission.CAMERA)) {

                } else if (allowed && permission.permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    WeatherActivity.isWeatherChanged = true;
                }
            }
        }
    }

    public void onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes start at 991 and are offset by the item's position in the list
        if (requestCode >= 991) {
            // Reverses the request code built in Permission.onClick: camera at position 3 is
            // requested with 994, and 994 minus 991 gives index 3 again.
            int index = requestCode - 991;
            // A code at or above 991 whose offset lies past the end of the list is ignored.
            if (index < permissionList.size()) {
                final Permission permission = permissionList.get(index);
                boolean allowed = permission.updateState(getActivity());
                permission.updateUI(allowed);
                if (allowed && permission.permission.equals(Manifest.permission.READ_CONTACTS)) {
                    SearchFactory.Companion.getInstance(getActivity()).reloadAllContacts();
                } else if (allowed && permission.permission.equals(Manifest.permission.CAMERA)) {

                } else if (allowed && permission.permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    WeatherActivity.isWeatherChanged = true;
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters both observers with the view that onCreateView registered them for, so that
        // setting changes no longer call back into old rows. Nulling them keeps a second call
        // harmless.
        if (accessibilityServiceObserver != null) {
            accessibilityServiceObserver.unregister();
            accessibilityServiceObserver = null;
        }
        if (mIconBadgingObserver != null) {
            mIconBadgingObserver.unregister();
            mIconBadgingObserver = null;
        }
        super.onDestroyView();
    }

    /**
     * Called by IconBadgingObserver; the flag is not used, because the row's state is re-queried
     * from the system at index 7, the notification access entry.
     */
    void onNotificationSettingChanged(boolean hasSetting) {
        if (permissionList.size() > 7) {
            Permission access = permissionList.get(7);
            access.updateUI(access.updateState(getActivity()));
        }
    }

    /**
     * Called by AccessibilityServiceObserver; re-queries the row at index 9 and redraws it, and
     * does nothing when the list has no tenth entry.
     */
    private void updateAdvanced() {
        if (permissionList.size() > 9) {
            Permission accessibility = permissionList.get(9);
            accessibility.updateUI(accessibility.updateState(getActivity()));
        }
    }

    /**
     * One row's data: string and icon resources, the permission name or special-access tag, the
     * last checked state and the row's check icon.
     */
    private static class Permission {
        public final int textId;
        /**
         * Either a manifest permission name or, for special access, one of the tags Accessibility,
         * Overlay, Write, BatteryOpt or Access.
         */
        private final String permission;
        public final int iconId;
        public final int descId;
        /**
         * Chooses the container in initLayout and whether updateState and onClick switch on the
         * tag.
         */
        private final boolean specialAccess;
        /**
         * Last result of updateState; onClick reads it right after refreshing it.
         */
        private boolean check = false;
        /**
         * Null until updateView is called, which happens when the row is inflated.
         */
        private ImageView checkIcon;

        public Permission(int textId, int iconId,int descId, String permission) {
            this.textId = textId;
            this.iconId = iconId;
            this.descId = descId;
            this.permission = permission;
            this.specialAccess = false;
        }

        public Permission(int textId,int iconId,int descId, String permission, boolean specialAccess) {
            this.textId = textId;
            this.iconId = iconId;
            this.descId = descId;
            this.permission = permission;
            this.specialAccess = specialAccess;
        }

        void updateView(ImageView checkIcon) {
            this.checkIcon = checkIcon;
        }

        /**
         * Only draws the icon; the caller supplies the state, usually taken straight from
         * updateState.
         */
        public void updateUI(boolean allowed) {
            if (checkIcon == null) {
                return;
            }
            checkIcon.setImageResource(allowed ? R.drawable.ic_settings_allowed :
                            R.drawable.ic_settings_denied_close);
        }

        /**
         * Queries the system for the current grant, caches it in check and returns it. Each
         * special tag maps to its own check; a special entry with an unknown tag falls back to a
         * plain permission check.
         */
        boolean updateState(Activity context) {
            if (specialAccess) {
                switch (permission) {
                    case "Accessibility":
                        check = AccessibilityUtils.Companion.isAccessibilityServiceEnabled(context);
                        break;
                    case "Overlay":
                        check = PermissionUtils.canDraw(context);
                        break;
                    case "Write":
                        check = PermissionUtils.canWrite(context);
                        break;
                    case "BatteryOpt":
                        check = PermissionUtils.isBatteryOptimizationDisabled(context);
                        break;
                    case "Access":
                        check = PermissionUtils.hasNotification(context);
                        break;
                    default:
                        check = PermissionUtils.hasPermission(context, permission);
                        break;
                }
            } else {
                check = PermissionUtils.hasPermission(context, permission);
            }
            return check;
        }

        /**
         * Re-checks before acting so a grant made elsewhere shows a toast instead of opening a
         * flow. Special tags open their own dialog or settings screen.
         */
        public void onClick(Activity context, int position) {
            updateState(context);
            if (check) {
                Toast.makeText(context, "Permission already allowed", Toast.LENGTH_LONG).show();
                return;
            }

            switch (permission) {
                case "Accessibility":
                    AccessibilityUtils.Companion.handleAccessibility(context,com.welrovan.smart.android.beta.snakegame.R.string.permission_msg_accessibility_alert,null);
                    break;
                case "Overlay":
                    PermissionUtils.showAlertForLockScreenOverlay(context);
                    break;
                case "Write":
                    PermissionUtils.showAlertForLockScreenWrite(context);
                    break;
                case "BatteryOpt":
                    PermissionUtils.openBatteryOptimization(context);
                    break;
                case "Access":
                    PermissionUtils.showNotificationDialog(context, null);
                    break;
                default:
                    // A permission in the DISABLE state cannot be asked for again in a dialog, so
                    // the user gets a toast naming the row and is sent to the app's settings
                    // instead.
                    if (PermissionUtils.checkPermission(context, permission)
                            == PermissionUtils.PermissionState.DISABLE) {
                        Toast.makeText(context, context.getString(com.welrovan.smart.android.beta.snakegame.R.string.msg_toast_permission,context.getString(textId)),
                                Toast.LENGTH_LONG).show();
                        PermissionUtils.openSetting(context);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The request goes through the activity with code position plus 991,
                            // which onRequestPermissionsResultHandle turns back into the row
                            // index.
                            context.requestPermissions(new String[]{permission}, position + 991);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Settings observer that forwards any change of its watched key to updateAdvanced, which
     * re-queries the accessibility row.
     */
    static class AccessibilityServiceObserver extends SettingsObserver.Secure {
        private final PermissionsCheckFragment fragment;

        public AccessibilityServiceObserver(Context context, PermissionsCheckFragment fragment) {
            super(context.getContentResolver());
            this.fragment = fragment;
        }

        /**
         * The flag is ignored; updateAdvanced asks the system again instead.
         */
        @Override
        public void onSettingChanged(boolean isServiceEnabled) {
            this.fragment.updateAdvanced();
        }
    }

    /**
     * Settings observer for the notification-listener key that decides whether this app's
     * NLService is listed and reports the result to the fragment.
     */
    private static class IconBadgingObserver extends SettingsObserver.Secure {
        private final ContentResolver mResolver;
        /**
         * Latest listener state, set at construction and after each change.
         */
        private boolean serviceEnabled;
        final PermissionsCheckFragment fragment;

        public IconBadgingObserver(ContentResolver resolver,PermissionsCheckFragment fragment) {
            super(resolver);
            mResolver = resolver;
            this.fragment = fragment;
            // Reads the fragment's activity, so it must be built while the fragment is attached,
            // as onCreateView does.
            this.serviceEnabled = INotificationController.isEnabled(fragment.getActivity());
        }


        @Override
        public void onSettingChanged(boolean isNotificationListenerEnabled) {
            if (isNotificationListenerEnabled) {
                String flat = Settings.Secure.getString(
                        mResolver, NOTIFICATION_ENABLED_LISTENERS);
                final ComponentName cn = new ComponentName(fragment.getActivity(), NLService.class);
                // The setting holds flattened component names; both the full and short forms of
                // NLService's name are accepted, and a missing setting counts as disabled.
                boolean enabled =
                        (flat != null)
                                && (flat.contains(cn.flattenToString())
                                || flat.contains(cn.flattenToShortString()));
                serviceEnabled = enabled;
                fragment.onNotificationSettingChanged(enabled);
            } else {
                // A change reported as not enabled is passed on as false without reading the
                // setting.
                serviceEnabled = false;
                fragment.onNotificationSettingChanged(false);
            }
        }
    }
}
