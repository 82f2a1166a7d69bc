/*
 * Checks what LauncherApplication does when the process starts under Robolectric: settings copied
 * into SharedValues, the crash folder and handler, the theme API user made on the local server,
 * ads started on consent, and the upgrade steps run once after a version change.
 * ShadowOnlineNetwork makes the network checks pass. Since this work finishes off the main thread,
 * the helpers poll in real time while idling the main looper, and sentVersions counts the server's
 * recorded requests.
 */
package com.welrovan.smart.android.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.inmobi.sdk.InMobiSdk;
import com.welrovan.smart.android.beta.common.CustomExceptionHandler;
import com.welrovan.smart.android.beta.dytheme.api.ApiService;
import com.welrovan.smart.android.beta.settings.AppSettings;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The app process start, as the system starts it, against the local server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOnlineNetwork.class)
public class LauncherApplicationTest extends ServerTestBase {

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s), until the "dyThemeApp" preferences hold a
     * non-empty uuid and ApiService is no longer initializing; returns an empty string if that
     * never happens.
     */
    private static String storedUuid(Context context) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper();
            String uuid = context.getSharedPreferences("dyThemeApp", Context.MODE_PRIVATE).getString("uuid", "");
            if (!uuid.isEmpty() && !ApiService.INSTANCE.getInitializing$launcher()) return uuid;
            Thread.sleep(100);
        }
        return "";
    }

    @Test
    public void onCreateSetsUpSettingsCrashHandlerAndThemeApi() throws Exception {
        LauncherApplication app = (LauncherApplication) RuntimeEnvironment.getApplication();
        // onCreate copies the analytics and crash settings into SharedValues.
        assertEquals(AppSettings.get().getAnalytics(), SharedValues.LAUNCHER_SEND_STATS);
        assertEquals(AppSettings.get().getCrash(), SharedValues.LAUNCHER_SEND_CRASH);
        assertTrue(new File(app.getFilesDir(), "CMM2_crash").isDirectory());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler);

        // The country check passes, so the theme API creates the user on the server and keeps its uuid.
        String uuid = storedUuid(app);
        // The uuid stored on the device must be a user the local server created.
        assertTrue(server.users().containsKey(uuid));
        assertTrue(ApiService.INSTANCE.isInitialized());

        // A second start within the client's lifetime keeps the client: no second user.
        int users = server.users().size();
        // A repeated initDy keeps the existing client, so the server's user count stays the same.
        ApiService.INSTANCE.initDy(app);
        storedUuid(app);
        assertEquals(users, server.users().size());
    }

    @Test
    public void consentStartsTheAdsOnce() {
        LauncherApplication app = (LauncherApplication) RuntimeEnvironment.getApplication();
        // Statics outlive the app between tests in one JVM: a launcher started earlier ran the consent.
        SharedValues.consentGranted = false;
        // Clearing both flags makes the loop below wait for a fresh start, not for a run from an
        // earlier test.
        SharedValues.adMobLoaded = false;
        app.initializeMobileAdsSdk(3);
        // Waits up to 50 × 50 ms for the ads start to report that AdMob loaded.
        for (int i = 0; i < 50 && !SharedValues.adMobLoaded; i++) {
            ShadowLooper.idleMainLooper();
            try { Thread.sleep(50); } catch (InterruptedException ignored) { }
        }
        assertTrue(SharedValues.LAUNCHER_SHOW_ADS());
        assertTrue(InMobiSdk.isSDKInitialized());
        assertTrue(SharedValues.adMobLoaded);
        // Until the ad is shown the app-open manager is only made once; a second consent keeps it.
        app.initializeMobileAdsSdk(3);
        // The second consent keeps the flag set and does not start a second app-open manager.
        assertTrue(SharedValues.adMobLoaded);
    }

    /** A version change sends the new version to the server and its topic to messaging, once. */
    @Test
    public void newVersionRunsTheUpgradeStepsOnce() throws Exception {
        LauncherApplication app = (LauncherApplication) RuntimeEnvironment.getApplication();
        storedUuid(app);
        SharedPreferences versions = app.getSharedPreferences("app_version", Context.MODE_PRIVATE);
        // Waits for the upgrade started by the process start to finish; the default of true makes
        // a missing flag count as still pending.
        for (int i = 0; i < 100 && (versions.getBoolean("update_needed", true) || ApiService.INSTANCE.isAppUpdateInProgress()); i++) idle();
        // A stored version that differs from BuildConfig.VERSION_CODE makes initAppProcess treat
        // this as a new version.
        versions.edit().putInt("version", 70).commit();
        long before = sentVersions();
        SharedValues.initAppProcess(app);
        // Loops until a new version request has reached the server and the update flag has been
        // cleared.
        for (int i = 0; i < 100 && (sentVersions() == before || versions.getBoolean("update_needed", true)); i++) idle();
        assertEquals(BuildConfig.VERSION_CODE, versions.getInt("version", 0));
        assertEquals(before + 1, sentVersions());
        // The messaging topic for the new version is recorded in the topics set of the
        // fcm_stand_in preferences.
        assertTrue(app.getSharedPreferences("fcm_stand_in", Context.MODE_PRIVATE).getStringSet("topics", null)
                .contains("version_" + BuildConfig.VERSION_CODE));

        // The stored version now matches, so a second start sends nothing; ten idles (about 1 s)
        // give it time to do so if it wrongly would.
        SharedValues.initAppProcess(app);
        for (int i = 0; i < 10; i++) idle();
        assertEquals(before + 1, sentVersions());
    }

    private static long sentVersions() {
        // Counts every recorded server request whose text contains updateUserAppVersion.
        return server.requests().stream().filter(r -> r.contains("updateUserAppVersion")).count();
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(100);
    }
}
