/*
 * Robolectric tests of the shared settings, permission, crash and country classes, run on a plain
 * Application rather than the app's own. The local server is started once per JVM, and the host
 * property points the country lookup at it. Tests that change process-wide state, such as the host
 * property or the default uncaught-exception handler, restore it in finally.
 */
package com.welrovan.smart.android.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import com.welrovan.smart.android.beta.common.Crash;
import com.welrovan.smart.android.beta.common.CustomExceptionHandler;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.utils.PermissionUtils.PermissionState;
import com.welrovan.smart.androidx.utils.SettingsObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Rules of the shared settings, permission, crash and country classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedClassesTest {

    /**
     * Static so it outlives the test instances JUnit makes for each method; it is never stopped.
     */
    private static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) server = LocalServer.start(0);
        System.setProperty("launcher.server", server.baseUrl());
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsDefaultsAndStoredValues() {
        AppSettings settings = AppSettings.get(app);
        // No preferences are stored yet, so all of these read defaults.
        assertTrue(settings.isAppFirstLaunch());
        assertTrue(settings.getAnalytics() && settings.getCrash());
        assertEquals(4, settings.getRecoveryPasscodeDigit(true));
        assertEquals("", settings.getRecoveryPasscode(true));

        settings.setAppFirstLaunch(false);
        // Checked in the default preferences file under first_launch, which shows the setter
        // writes there and not to a file of its own.
        assertFalse(app.getSharedPreferences(app.getPackageName() + "_preferences", 0).getBoolean("first_launch", true));

        // One passcode per length and per store; the current length picks the one in use.
        settings.setRecoveryPasscode(true, "12345");
        settings.setRecoveryPasscode(false, "1111");
        // Store true still reads empty: 12345 was filed under length 5 while that store's length
        // is still 4, so it only shows once the length becomes 5 below.
        assertEquals("", settings.getRecoveryPasscode(true));
        settings.setRecoveryPasscodeDigit(true, 5);
        assertEquals("12345", settings.getRecoveryPasscode(true));
        assertEquals("1111", settings.getRecoveryPasscode(false));
        settings.setRecoveryPasscodeDigit(true, 9);
        // A length above the allowed range does not stick: 9 reads back as 6.
        assertEquals(6, settings.getRecoveryPasscodeDigit(true));

        settings.setStringList("locked", Arrays.asList("b/c", "a/d"));
        // Order is kept as written, b/c before a/d, not sorted.
        assertEquals(Arrays.asList("b/c", "a/d"), settings.getStringList("locked"));
        settings.setHiddenAppsList(new ArrayList<>());
        // An empty list reads back empty, not null.
        assertTrue(settings.getHiddenAppsList().isEmpty());

        LockSetting.init(app);
        LockSetting.get().setLockMode(7, true);
        // Mode 7 reads back as 2 for store true, and store false keeps its default of 0, so the
        // two stores hold separate modes.
        assertEquals(2, LockSetting.get().getLockMode(true));
        assertEquals(0, LockSetting.get().getLockMode(false));
        LockSetting.get().setVibrationEnabled(true, false);
        assertFalse(LockSetting.get().isVibrationEnabled(true));
        assertTrue(LockSetting.get().isVibrationEnabled(false));
    }

    @Test
    public void permissionStates() {
        // setup() runs create, start and resume, so the permission calls get a live activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String contacts = Manifest.permission.READ_CONTACTS;
        assertEquals(PermissionState.ASK, PermissionUtils.checkPermission(activity, contacts));

        // Asked and refused with no rationale left: denied for good.
        assertTrue(PermissionUtils.onRequestPermissionsResult(activity, 987, new String[]{contacts}, new int[]{-1}));
        assertEquals(PermissionState.DISABLE, PermissionUtils.checkPermission(activity, contacts));
        // Once the system would show a rationale again, the state is back to ASK, so DISABLE rests
        // on the rationale flag being false.
        Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(contacts, true);
        assertEquals(PermissionState.ASK, PermissionUtils.checkPermission(activity, contacts));
        Shadows.shadowOf(app).grantPermissions(contacts);
        assertEquals(PermissionState.GRANTED, PermissionUtils.checkPermission(activity, contacts));

        assertFalse("a cancelled request", PermissionUtils.onRequestPermissionsResult(activity, 987, new String[0], new int[0]));

        // From Android 13 on storage is not asked for; notifications are, once.
        assertFalse(PermissionUtils.onWallpaperPermission(activity));
        // true means a request was sent, which the next line finds on the activity with request
        // code 989.
        assertTrue(PermissionUtils.onApplyPostNotificationPermission(activity));
        assertEquals(989, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);
        PermissionUtils.onRequestPermissionsResult(activity, 989, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        assertFalse(PermissionUtils.onApplyPostNotificationPermission(activity));

        // Without the lock: location (coarse will do), contacts and notifications.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse location and contacts, granted above, are in, but notifications are not, so the
        // check still fails.
        assertFalse(PermissionUtils.hasAllPermissionNoLock(activity, true));
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(PermissionUtils.hasAllPermissionNoLock(activity, true));
        // The full check needs more than these three, so it fails where the no-lock check passes.
        assertFalse(PermissionUtils.hasAllPermissionEnabled(activity, true));
    }

    @Test
    public void searchUriKeepsTheWholeQuery() {
        // Spaces, an ampersand and a hash survive as one kw value only if the query is encoded.
        assertEquals("news & more #1", SharedValues.getCMMSearchUri("news & more #1").getQueryParameter("kw"));
    }

    @Test
    public void countryCheck() throws Exception {
        assertEquals(Boolean.TRUE, checkCountry());

        String address = server.baseUrl();
        try {
            // With an address nothing answers on, the lookup answers FALSE rather than staying
            // silent.
            System.setProperty("launcher.server", "http://127.0.0.1:1");
            assertEquals(Boolean.FALSE, checkCountry());
            // commit() writes at once, so the stored code is in place before the next lookup reads
            // it.
            app.getSharedPreferences("UserRemoteConfig", Context.MODE_PRIVATE).edit().putString("countryCode", "DE").commit();
            assertEquals("a stored country needs no lookup", Boolean.TRUE, checkCountry());
        } finally {
            // Restored in finally so a failed assertion does not leave later tests on the dead
            // address.
            System.setProperty("launcher.server", address);
        }
    }

    /**
     * The callback may come from another thread or through the main looper, so this polls 200
     * times at 25 ms, about five seconds, idling the looper on each round, and returns null if no
     * answer came.
     */
    private Boolean checkCountry() throws InterruptedException {
        AtomicReference<Boolean> result = new AtomicReference<>();
        Crash.checkCountry(app, result::set);
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }

    @Test
    public void crashReportWrittenThenHandedOn() {
        File dir = new File(app.getFilesDir(), "CMM2_crash");
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // The default handler is process-wide, so it is saved here and put back in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Installed before the handler is built, so the crash it hands on reaches this
            // recorder.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.set(e));
            CustomExceptionHandler handler = new CustomExceptionHandler(app, dir.getAbsolutePath(), "2.4.2");
            RuntimeException crash = new RuntimeException("boom");
            // Called directly; the recorder swallows the crash, so the test goes on.
            handler.uncaughtException(Thread.currentThread(), crash);
            assertEquals(crash, handedOn.get());
            File[] reports = dir.listFiles();
            assertNotNull(reports);
            assertEquals(1, reports.length);

            // With crash reports off nothing is written, but the crash still goes on.
            app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("send_crash", false).commit();
            // Cleared so the next assertion proves the second crash was handed on, not the first.
            handedOn.set(null);
            handler.uncaughtException(Thread.currentThread(), crash);
            assertEquals(crash, handedOn.get());
            // Still one file: the first report stays and no second one is written.
            assertEquals(1, dir.listFiles().length);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void settingsObserverReportsFirstKeyAtOnce() {
        Settings.Secure.putInt(app.getContentResolver(), "notification_badging", 0);
        AtomicReference<Boolean> state = new AtomicReference<>();
        SettingsObserver.Secure observer = new SettingsObserver.Secure(app.getContentResolver()) {
            @Override
            public void onSettingChanged(boolean keySettingEnabled) {
                state.set(keySettingEnabled);
            }
        };
        // Only the first of the two keys decides: badging at 0 gives FALSE even though the second
        // key is unset.
        observer.register("notification_badging", "enabled_notification_listeners");
        assertEquals(Boolean.FALSE, state.get());
        observer.unregister();

        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "a/b.C");
        // Cleared so the TRUE below can only come from the new registration.
        state.set(null);
        observer.register("enabled_notification_listeners");
        assertEquals("a list of components is not a number and counts as on", Boolean.TRUE, state.get());
        observer.unregister();
    }
}
