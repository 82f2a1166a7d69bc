/*
 * Tests under Robolectric whether tapping an app in home's drawer asks for the app lock, how a
 * hidden app leaves the drawer, and the rules of Launcher.Companion.shouldOpenAppLock. setUp
 * registers two launcher activities. click() opens the drawer, taps an icon and returns the lock
 * request if there is one. answer() runs the lock screen on that request, types codes with
 * AppLockTest.type and passes its result back to the launcher. Lock mode, passcodes and locked or
 * hidden components are kept in LockSetting, AppSettings and CMMAppFilter, so each test sets what
 * it relies on.
 */
package com.welrovan.smart.android.beta;

import static com.welrovan.smart.android.beta.lock.AppLockTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.applock.AppLockActivity;
import com.welrovan.smart.android.beta.lock.AppLockTest;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.androidx.CMMAppFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The app lock on launching an app from home, hidden apps in the drawer and the lock rules. */
@RunWith(RobolectricTestRunner.class)
public class LauncherAppLockTest extends ServerTestBase {

    /**
     * Two components in made-up packages that the tests lock, hide or open.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentKey mail = key("com.example.mail");
    private final ComponentKey notes = key("com.example.notes");

    private static ComponentKey key(String pkg) {
        // Builds pkg plus ".Main" under the current user, which matches the components registered
        // in setUp.
        return new ComponentKey(new ComponentName(pkg, pkg + ".Main"), Process.myUserHandle());
    }

    @Before
    public void setUp() {
        // Clears the first-launch flag so home opens directly instead of handing over to the
        // splash.
        AppSettings.get(app).setAppFirstLaunch(false);
        for (ComponentKey k : new ComponentKey[]{mail, notes}) {
            // The label is set on the ActivityInfo that the shadow returns; row() later finds the
            // hidden-apps entry by this exact text.
            Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(k.componentName).nonLocalizedLabel =
                    k == mail ? "Mail" : "Notes";
            // A MAIN/LAUNCHER filter is what makes the app appear in home's apps list.
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(k.componentName, filter);
        }
    }

    private static Launcher startHome() {
        Launcher launcher = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup().get();
        ShadowLooper.idleMainLooper();
        return launcher;
    }

    private static BubbleTextView icon(View view, String pkg) {
        // A depth-first search that returns the first icon whose package-user key names the
        // package; icons with no key are skipped, and null means there is no such icon.
        if (view instanceof BubbleTextView && ((BubbleTextView) view).getPackageUserKey() != null
                && pkg.equals(((BubbleTextView) view).getPackageUserKey().mPackageName)) {
            return (BubbleTextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BubbleTextView found = icon(((ViewGroup) view).getChildAt(i), pkg);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the app's icon in the drawer; the lock screen started for a result, if any. */
    private static ShadowActivity.IntentForResult click(Launcher launcher, ComponentKey key) {
        launcher.showAppDrawer();
        // Runs the looper so the drawer has laid out its icons before the search.
        ShadowLooper.idleMainLooper();
        icon(launcher.getAppsView(), key.componentName.getPackageName()).performClick();
        ShadowActivity.IntentForResult lock = Shadows.shadowOf(launcher).getNextStartedActivityForResult();
        // Only request code 22211 counts as the lock screen; otherwise null is returned and the
        // plain start stays queued for nextStarted.
        if (lock == null || lock.requestCode != 22211) return null;
        // The lock intent is also in the plain started queue; taking it off leaves nextStarted to
        // see only what the unlock result starts.
        Shadows.shadowOf(launcher).getNextStartedActivity();
        return lock;
    }

    private static void answer(Launcher launcher, ShadowActivity.IntentForResult lock, String... codes) {
        Activity screen = Robolectric.buildActivity(AppLockActivity.class, lock.intent).setup().get();
        for (String code : codes) type(screen, code);
        // A right code finishes the lock screen itself; otherwise back is pressed, so there is
        // always a result to pass on.
        if (!screen.isFinishing()) screen.onBackPressed();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        // Hands the lock screen's result code and data to the launcher as the reply to that
        // request, then runs the looper so the launcher acts on it.
        Shadows.shadowOf(launcher).receiveResult(lock.intent, shadow.getResultCode(), shadow.getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** The row of the hidden-apps list that shows the label. */
    private static View row(View view, String label) {
        // Matches a row by its container id and name text; contentEquals compares the TextView's
        // CharSequence by its characters.
        if (view.getId() == com.welrovan.smart.android.beta.R.id.hide_app_container
                && label.contentEquals(((android.widget.TextView) view.findViewById(com.welrovan.smart.android.beta.R.id.hide_app_name)).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ComponentName nextStarted(Launcher launcher) {
        Intent started = Shadows.shadowOf(launcher).getNextStartedActivity();
        // Null when nothing was started, so a refused unlock can be asserted with assertNull.
        return started == null ? null : started.getComponent();
    }

    @Test
    public void lockedAppOpensOnlyAfterTheRightPasscode() {
        LockSetting.get().setAppLockEnabled(true);
        LockSetting.get().setLockMode(1, true);
        AppSettings.get().setRecoveryPasscode(true, "1357");
        // Mode 1 with a stored recovery passcode and a locked mail app is the combination that
        // shouldOpenAppLockRules shows is needed to lock.
        CMMAppFilter.lockComponent(app, mail, true);
        Launcher launcher = startHome();

        ShadowActivity.IntentForResult lock = click(launcher, mail);
        assertEquals(AppLockActivity.class.getName(), lock.intent.getComponent().getClassName());
        // The lock screen gets the locked component's key string under "cmp".
        assertEquals(mail.toString(), lock.intent.getStringExtra("cmp"));
        // A wrong code leaves the lock screen open until back, and mail does not start.
        answer(launcher, lock, "2468");
        assertNull(nextStarted(launcher));

        lock = click(launcher, mail);
        assertNotNull(lock);
        // Wrong and then right on the same screen still opens mail.
        answer(launcher, lock, "2468", "1357");
        assertEquals(mail.componentName, nextStarted(launcher));

        // Screen on: asked again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen off and on broadcasts drop the earlier unlock, so the next tap asks again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        lock = click(launcher, mail);
        assertNotNull(lock);
        answer(launcher, lock, "1357");
        assertEquals(mail.componentName, nextStarted(launcher));

        // An app that is not locked opens at once.
        assertNull(click(launcher, notes));
        // With no lock request, the tap starts notes directly.
        assertEquals(notes.componentName, nextStarted(launcher));
    }

    @Test
    public void hiddenAppLeavesTheDrawerAfterTheLauncherComesBack() {
        ActivityController<Launcher> home = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        ShadowLooper.idleMainLooper();
        Launcher launcher = home.get();
        // Mail is listed before it is hidden.
        assertNotNull(launcher.getAppsView().getAppsStore().getApp(mail));

        launcher.openHiddenApps("MenuScreen");
        // The hidden-apps page is the settings screen, started for a result from home.
        Intent settings = Shadows.shadowOf(launcher).getNextStartedActivityForResult().intent;
        // Home is paused and stopped as it would be when the settings page covers it.
        home.pause().stop();
        Activity page = Robolectric.buildActivity(com.welrovan.smart.android.beta.settings.ui.SettingsActivity.class, settings).setup().get();
        ShadowLooper.idleMainLooper();
        View row = row(page.getWindow().getDecorView(), "Mail");
        row.performClick();
        // Tapping the row both hides mail and excludes it from search.
        assertTrue(CMMAppFilter.isHiddenApp(app, mail));
        assertTrue(CMMAppFilter.isExcludedSearch(app, mail));
        page.finish();

        // Coming back makes the launcher start a new copy of itself and finish; rebuilding from
        // that intent shows the list without mail.
        home.restart().start().resume();
        Intent again = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertTrue(launcher.isFinishing());
        Launcher rebuilt = Robolectric.buildActivity(Launcher.class, again).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(rebuilt.getAppsView().getAppsStore().getApp(mail));
        assertNotNull(rebuilt.getAppsView().getAppsStore().getApp(notes));
        assertNull(icon(rebuilt.getAppsView(), "com.example.mail"));
    }

    @Test
    public void shouldOpenAppLockRules() {
        // With the app-lock switch off, nothing is locked.
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, mail));
        LockSetting.get().setAppLockEnabled(true);
        // The switch alone locks nothing; the app must also be locked.
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, mail));
        CMMAppFilter.lockComponent(app, mail, true);
        // Passcode mode with no passcode stored: no lock.
        LockSetting.get().setLockMode(1, true);
        // Mode 1 with no passcode stored gives no lock.
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, mail));
        AppSettings.get().setRecoveryPasscode(true, "1357");
        assertTrue(Launcher.Companion.shouldOpenAppLock(app, mail));
        // The app waiting for its unlock is let through once.
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, mail));
        assertTrue(Launcher.Companion.shouldOpenAppLock(app, mail));
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, mail));
        // Pattern mode needs a pattern, whatever passcode is stored.
        LockSetting.get().setLockMode(2, true);
        // Mode 2 ignores the stored passcode until a pattern is saved.
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, mail));
        // The pattern is stored as AppLockTest.sha1 of the cells 0, 1, 2 and 5.
        AppSettings.get().setRecoveryPattern(true, AppLockTest.sha1(0, 1, 2, 5));
        assertTrue(Launcher.Companion.shouldOpenAppLock(app, mail));
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, mail));
        // Other apps and the launcher itself are not locked; the switch off frees all.
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, notes));
        ComponentKey self = new ComponentKey(new ComponentName(app, Launcher.class), Process.myUserHandle());
        CMMAppFilter.lockComponent(app, self, true);
        // Locking the launcher's own component never asks for the lock.
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, self));
        LockSetting.get().setAppLockEnabled(false);
        // Turning the switch off frees mail even though it is still locked.
        assertFalse(Launcher.Companion.shouldOpenAppLock(app, mail));
    }
}
