/*
 * Static helpers around the home-screen default. One checks what the system would launch for Home.
 * One asks for the default through the best route the platform offers. One clears this package's
 * saved preferred activities.
 */
package com.welrovan.smart.android.beta.config;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;

/**
 * Whether this launcher is the default home app, and the ways to make it so.
 */
public class HomeUtils {
    /**
     * Request code for the role request; the calling activity matches it in onActivityResult.
     */
    public static final int REQUEST_HOME_ROLE = 1001;

    public static boolean isDefaultSet(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // With no default chosen, resolveActivity returns the system chooser, whose package
        // differs from ours, so the result is false.
        ResolveInfo info = context.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return info != null && info.activityInfo != null
                && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * Asks the system to make the given activity the home app: the home role request where there
     * is one, else the home settings screen, else the home chooser.
     */
    public static void selectHome(Activity activity, Class<? extends Activity> activityClass, ComponentName component) {
        // RoleManager exists only from Android 10 (API 29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = activity.getSystemService(RoleManager.class);
            // When the role is unavailable or already held, the flow falls through to the home
            // settings screen.
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                    && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                activity.startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME), REQUEST_HOME_ROLE);
                return;
            }
        }
        try {
            // Devices without this settings screen throw ActivityNotFoundException, which the
            // chooser fallback handles.
            activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
        } catch (Exception e) {
            Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            // EXTRA_INITIAL_INTENTS adds the given component at the top of the chooser list.
            activity.startActivity(Intent.createChooser(home, null).putExtra(Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[]{new Intent(Intent.ACTION_MAIN).setComponent(component)}));
        }
    }

    /**
     * Drops this app's own preferred-activity entries, so the system asks again for home.
     */
    public static void cleanHome(Activity activity) {
        activity.getPackageManager().clearPackagePreferredActivities(activity.getPackageName());
    }
}
