/*
 * Checks launcher rules using the static helpers of HomeScreenTest: the skip path taken by
 * startHomeIntent, component-key parsing and the app-lock decision, and a locked launch that
 * passes through AppLockActivity. setUp installs Mail and Notes for every test. The lock tests
 * enable the app lock in LockSetting, set lock mode 1 and set a recovery passcode before the
 * decisions that depend on them; the launch test does all of this before the launcher starts.
 */
package com.welrovan.smart.androidx;

import static com.welrovan.smart.androidx.HomeScreenTest.findIcon;
import static com.welrovan.smart.androidx.HomeScreenTest.installApp;
import static com.welrovan.smart.androidx.HomeScreenTest.startHome;
import static com.welrovan.smart.androidx.HomeScreenTest.startHomeIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Process;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.launcher3.LauncherState;
import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.applock.AppLockActivity;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules the home screen's jobs rest on: the skip path, state changes, keys and the locked launch. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenRulesTest extends ServerTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Key of Mail's main activity for the current user, shared by the lock tests.
     */
    private final ComponentKey mail = new ComponentKey(
            new ComponentName("com.example.mail", "com.example.mail.Main"), Process.myUserHandle());

    @Before
    public void setUp() {
        installApp("com.example.mail", "Mail", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        installApp("com.example.notes", "Notes", ApplicationInfo.CATEGORY_UNDEFINED);
    }

    /**
     * Counts the local ON_RESUME broadcasts sent during one pause and resume of the activity,
     * draining the looper so queued sends are delivered before the count is read.
     */
    private int countOnResumeBroadcasts(ActivityController<Launcher> controller) {
        AtomicInteger count = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        }, new IntentFilter("com.welrovan.smart.android.beta.action.ON_RESUME"));
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        return count.get();
    }

    @Test
    public void skipPathDoesNoHomeWork() {
        ActivityController<Launcher> skipping = startHomeIntent();
        // An activity started through startHomeIntent skips: it has no model, sends no resume
        // broadcast, and back does not leave ALL_APPS.
        assertTrue(skipping.get().shouldSkip());
        assertNull(skipping.get().getModel());
        assertEquals(0, countOnResumeBroadcasts(skipping));
        skipping.get().getStateManager().goToState(LauncherState.ALL_APPS);
        skipping.get().handleBackPressed();
        assertTrue(skipping.get().isInState(LauncherState.ALL_APPS));

        ActivityController<Launcher> home = startHome();
        assertFalse(home.get().shouldSkip());
        // A normal home start sends exactly one broadcast for the resume.
        assertEquals(1, countOnResumeBroadcasts(home));
    }


    @Test
    public void componentKeysRoundTripAndDecideTheAppLock() {
        // toString and fromString round-trip; text that is not a key gives null.
        assertEquals(mail, ComponentKey.fromString(mail.toString(), app));
        assertNull(ComponentKey.fromString("not a component", app));

        CMMAppFilter.lockComponent(app, mail, true);
        assertTrue(CMMAppFilter.isLockedApp(app, mail));
        // With the app lock off, a locked app does not open the lock screen.
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, mail));

        LockSetting.get().setAppLockEnabled(true);
        LockSetting.get().setLockMode(1, true);
        AppSettings.get().setRecoveryPasscode(true, "1234");
        // With the lock enabled, mode 1 set and a recovery passcode stored, the locked app asks
        // for unlock.
        assertTrue(Launcher.Companion.shouldOpenAppLock(app, mail));
        // The app waiting for its unlock goes through once, then asks again.
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, mail));
        assertTrue(Launcher.Companion.shouldOpenAppLock(app, mail));
        // The launcher's own component does not open the lock screen even when it is locked.
        ComponentKey own = new ComponentKey(new ComponentName(app, Launcher.class), Process.myUserHandle());
        CMMAppFilter.lockComponent(app, own, true);
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, own));

        // A hidden app fails shouldShowApp.
        CMMAppFilter.hideComponent(app, mail, true);
        assertFalse(new CMMAppFilter(app).shouldShowApp(mail.componentName, mail.user));
    }

    @Test
    public void lockedLaunchStartsAfterUnlockAndAFailedOneEndsItsList() {
        LockSetting.get().setAppLockEnabled(true);
        LockSetting.get().setLockMode(1, true);
        AppSettings.get().setRecoveryPasscode(true, "1234");
        CMMAppFilter.lockComponent(app, mail, true);
        Launcher launcher = startHome().get();
        // Clears the starts recorded during start-up, so the next start read is the one caused by
        // the click.
        Shadows.shadowOf(launcher).clearNextStartedActivities();
        launcher.showAppDrawer();
        ShadowLooper.idleMainLooper();

        findIcon(launcher.getAppsView(), "Mail").performClick();
        Intent lock = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(mail.toString(), lock.getStringExtra("cmp"));
        // Mail itself does not start until the lock returns a result.
        assertNull(Shadows.shadowOf(launcher).getNextStartedActivity());
        Shadows.shadowOf(launcher).receiveResult(lock, Activity.RESULT_OK, null);
        // RESULT_OK starts the pending component.
        assertEquals(mail.componentName, Shadows.shadowOf(launcher).getNextStartedActivity().getComponent());

        // The app is gone by the time the lock is passed: the launch fails and the pending list
        // is cleared from inside its own run.
        findIcon(launcher.getAppsView(), "Mail").performClick();
        lock = Shadows.shadowOf(launcher).getNextStartedActivity();
        Shadows.shadowOf(app.getPackageManager()).removePackage("com.example.mail");
        // With the package removed and activity checking on, the launch after unlock fails:
        // nothing starts and the not-found toast shows.
        Shadows.shadowOf(app).checkActivities(true);
        Shadows.shadowOf(launcher).receiveResult(lock, Activity.RESULT_OK, null);
        assertNull(Shadows.shadowOf(launcher).getNextStartedActivity());
        assertEquals(app.getString(com.android.launcher3.R.string.l3_activity_not_found), ShadowToast.getTextOfLatestToast());
    }
}
