/*
 * Exercises the home screen's startup prompts: a set-default dialog and reminder when another
 * launcher owns home, and, when this app is home, a sequence of prompts chosen from the launch
 * counter and the gap since the previous load. Those counters live in the "UserConfig"
 * preferences; lastLaunch rewrites them before each direct call to WelcomeWizard.onLoadComplete,
 * whose return value says whether it prompted. Dialogs are read through Robolectric's shadow
 * dialog lists and pressed through tap, which also empties the recorded activity starts so each
 * later check sees only new ones.
 */
package com.welrovan.smart.android.beta.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.concurrent.TimeUnit;

/** The prompts: the welcome wizard after load complete, and the set-default reminder. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardTest extends ServerTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The code under test reads and writes the same file, so these key names must match its own.
     */
    private SharedPreferences counters() {
        return app.getSharedPreferences("UserConfig", Context.MODE_PRIVATE);
    }

    /**
     * Sets the stored count and a last-launch time agoMillis before now; for example count 6 with
     * five hours puts the previous load five hours back, past the four-hour gap the second test
     * relies on.
     */
    private void lastLaunch(long count, long agoMillis) {
        counters().edit().putLong("launch_count", count)
                .putLong("last_launch_time", System.currentTimeMillis() - agoMillis).commit();
    }

    /**
     * Builds the home screen through create, start and resume, then idles the main looper so
     * prompts posted after loading are showing before the caller inspects dialogs.
     */
    private ActivityController<Launcher> startHome() {
        AppSettings.get(app).setAppFirstLaunch(false);
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class).setup();
        ShadowLooper.idleMainLooper();
        return home;
    }

    /** Taps the dialog's button and returns the activity this started (the latest comes first). */
    private static Intent tap(AlertDialog dialog, Launcher launcher) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        // Clearing the queue means a later getNextStartedActivity call returns only activities
        // started after this tap.
        Shadows.shadowOf(launcher).clearNextStartedActivities();
        return started;
    }

    private static String title(AlertDialog dialog) {
        return Shadows.shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void firstLoadAsksToSetDefaultAndTheReminderOpensTheChooser() {
        // Another launcher is the default home.
        ComponentName other = new ComponentName("com.example.home", "com.example.home.Home");
        // Registering the other component with a home filter and as the preferred activity makes
        // the package manager report it as the default home, which is what leads to the
        // set-default prompt.
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(other);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(other, filter);
        app.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY, new ComponentName[]{other}, other);

        ActivityController<Launcher> home = startHome();
        Launcher launcher = home.get();
        // Exactly one dialog shows, and the title check confirms it is the set-default prompt
        // rather than any other startup prompt.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.setting_title_home), title(prompt));
        // The counter goes from nothing stored to 1 on this first load.
        assertEquals(1, counters().getLong("launch_count", 0));
        assertEquals(Settings.ACTION_HOME_SETTINGS, tap(prompt, launcher).getAction());

        // The reminder posted on resume brings home forward with setDefault, which opens the chooser.
        Notification reminder = Shadows.shadowOf(app.getSystemService(NotificationManager.class)).getNotification(234);
        // The reminder is the notification posted under id 234; its content intent targets
        // Launcher with a setDefault extra of 1.
        Intent reminderTap = Shadows.shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(1, reminderTap.getIntExtra("setDefault", 0));
        assertEquals(Launcher.class.getName(), reminderTap.getComponent().getClassName());
        // Delivering that intent to the running home screen must open the system home settings
        // again.
        home.newIntent(reminderTap);
        assertEquals(Settings.ACTION_HOME_SETTINGS, Shadows.shadowOf(launcher).getNextStartedActivity().getAction());
    }

    @Test
    public void eachLoadCountsAndPromptsByTheGapSinceTheLastOne() {
        // Home is the default here (the only home app); an hour since the last load: the wizard asks
        // nothing, so the launcher's app-lock promo of a new install shows, once.
        lastLaunch(5, TimeUnit.HOURS.toMillis(1));
        Launcher launcher = startHome().get();
        // The one-hour gap triggers no wizard prompt and no permission request, yet the counter
        // still moves from 5 to 6 and the last-launch time is refreshed to within a minute of now.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(app.getString(R.string.dialog_applock_title), title(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(Shadows.shadowOf(launcher).getLastRequestedPermission());
        assertEquals(6, counters().getLong("launch_count", 0));
        assertTrue(System.currentTimeMillis() - counters().getLong("last_launch_time", 0) < TimeUnit.MINUTES.toMillis(1));

        // Over 4 hours: the notification permission.
        lastLaunch(6, TimeUnit.HOURS.toMillis(5));
        // Calling onLoadComplete directly avoids rebuilding the activity; true here comes with a
        // request for the notification permission.
        assertTrue(WelcomeWizard.onLoadComplete(launcher));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, Shadows.shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once that permission is granted, the same five-hour gap has nothing left to ask, so the
        // call returns false.
        lastLaunch(7, TimeUnit.HOURS.toMillis(5));
        assertFalse(WelcomeWizard.onLoadComplete(launcher));

        // Over 5 days, notifications allowed but not on the lock screen: the notification dialog.
        lastLaunch(8, TimeUnit.DAYS.toMillis(6));
        assertTrue(WelcomeWizard.onLoadComplete(launcher));
        assertEquals(app.getString(R.string.dialog_notification_title), title(ShadowAlertDialog.getLatestAlertDialog()));

        // Over 8 days with the 5-day prompts settled: the app lock, which opens its settings.
        LockSetting.get().setNotificationEnabled(true);
        lastLaunch(9, TimeUnit.DAYS.toMillis(9));
        assertTrue(WelcomeWizard.onLoadComplete(launcher));
        AlertDialog appLock = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_applock_title), title(appLock));
        assertEquals("com.welrovan.smart.android.beta.settings.ui.SettingsActivity",
                tap(appLock, launcher).getComponent().getClassName());

        // With app lock on as well, a nine-day gap has no prompt left and the call returns false.
        LockSetting.get().setAppLockEnabled(true);
        lastLaunch(10, TimeUnit.DAYS.toMillis(9));
        assertFalse(WelcomeWizard.onLoadComplete(launcher));
    }
}
