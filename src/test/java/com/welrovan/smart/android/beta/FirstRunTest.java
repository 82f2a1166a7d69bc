/*
 * Drives the first-run path under Robolectric: home hands over to the splash, the splash asks for
 * agreement and then permissions, its logo animation starts the apply screen, and the apply screen
 * sets the icon pack and wallpaper before going home. Tests share statics that outlive a single
 * test: the permission request counter, ThemeUtils.isDark, the AppCompat night mode, the default
 * locale and the secure notification-listener setting. reset() and restore() put these back around
 * every test. Every activity is built through start(), so restore() can close all of them.
 */
package com.welrovan.smart.android.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.androidx.themepack.CustomIconUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** First run: the splash, applying a pack and the screens' language and theme mode. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends ServerTestBase {
    /**
     * The permissions granted back to the splash when the lock-screen box is unchecked; LOCK is
     * the set for a checked box and adds camera and phone state.
     */
    private static final String[] NO_LOCK = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS};
    private static final String[] LOCK = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS};

    /**
     * The test application; its shadow records started activities and holds the granted
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // The counter is static and lockFlowPermissionRounds sets it to 3, so it must be cleared
        // or its instant-denial rule would swallow later results.
        PermissionUtils.requestPermissionCounter = 0;
        ThemeUtils.isDark = false;
        // An empty listener list means notification access starts out missing in every test.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
    }

    /**
     * Every controller made by start(), in order, so restore() can close them all.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** AppCompat keeps the night mode and the live activities in statics: close them for the next test. */
    @After
    public void restore() {
        for (ActivityController<?> c : started) c.close();
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Puts the default locale back to US so a language picked in one test cannot change
        // strings in the next.
        Locale.setDefault(Locale.US);
    }

    /**
     * setup() runs the activity through create, start, resume and visible, so its views exist when
     * the caller looks them up.
     */
    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        started.add(c);
        return c.setup().get();
    }

    private SplashActivity splash() {
        // With a null intent, the splash starts as if opened with no extras.
        return start(SplashActivity.class, null);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Runs the work the click posted, such as toasts, dialogs and visibility changes, so the
        // caller can assert on it at once.
        ShadowLooper.idleMainLooper();
    }

    private static int[] granted(int n) {
        // A fresh int array is all zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
        // entry reads as granted.
        return new int[n];
    }

    /** Lets the logo animation run out and returns what the splash started then. */
    private static Intent afterAnimation(Activity a) {
        // Advances the looper's clock by 5 seconds. getNextStartedActivity takes the intent off
        // the queue and gives null if nothing was started.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        return shadowOf(a).getNextStartedActivity();
    }

    private Intent home() {
        // An explicit class plus the home action and category makes Robolectric build Launcher as
        // the system home would.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setClass(app, Launcher.class);
    }

    @Test
    public void splashAgreementConsentPermissionsThenApply() {
        // A first launch of home hands over to the splash.
        Launcher launcher = start(Launcher.class, home());
        // Home's first start on a fresh install goes straight to the splash; this intent is then
        // replayed to build it.
        Intent toSplash = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());
        SplashActivity a = start(SplashActivity.class, toSplash);
        Button launch = a.findViewById(R.id.btn_launch);
        View panel = a.findViewById(R.id.permission_layout);

        click(a, R.id.btn_launch);
        // Tapping launch with the box unchecked only shows a toast and leaves the permission panel
        // hidden.
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("agree"));
        assertEquals(View.GONE, panel.getVisibility());

        TextView agreement = a.findViewById(R.id.textview_agreement);
        // The agreement text carries exactly two clickable spans, privacy first and terms second.
        // Each one opens a URL built on the local server's base URL.
        ClickableSpan[] links = ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(agreement);
        assertEquals(server.baseUrl() + "/privacy-policy/", String.valueOf(shadowOf(a).getNextStartedActivity().getData()));
        links[1].onClick(agreement);
        assertEquals(server.baseUrl() + "/terms-of-service/", String.valueOf(shadowOf(a).getNextStartedActivity().getData()));

        // Agreed: consent (stand-in) first, then the permission panel; the next tap asks for them.
        ((CheckBox) a.findViewById(R.id.cb_agr)).setChecked(true);
        click(a, R.id.btn_launch);
        // The first tap after agreeing only reveals the panel and the skip button and relabels
        // launch as continue; the second tap asks with code 987.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_skip).getVisibility());
        assertEquals(a.getString(R.string.btn_continue), launch.getText().toString());
        click(a, R.id.btn_launch);
        assertEquals(987, shadowOf(a).getLastRequestedPermission().requestCode);

        // The shadow grant makes later permission checks agree with the zeros passed to the
        // callback.
        shadowOf(app).grantPermissions(NO_LOCK);
        a.onRequestPermissionsResult(987, NO_LOCK, granted(NO_LOCK.length));
        // Once everything is granted, launch shows the splash label, so the next tap runs the
        // animation instead of asking again.
        assertEquals(a.getString(R.string.btn_splash), launch.getText().toString());

        // The reversed logo animation ends in the apply screen, with this app's own pack.
        click(a, R.id.btn_launch);
        Intent apply = afterAnimation(a);
        assertEquals(ApplyThemeActivity.class.getName(), apply.getComponent().getClassName());
        // The splash passes its own package with type "package", which makes the apply screen use
        // this app's pack.
        assertEquals(app.getPackageName(), apply.getStringExtra("package"));
        assertEquals("package", apply.getStringExtra("type"));
        // The splash finishes itself when it hands over, so back cannot return to it.
        assertTrue(a.isFinishing());
    }

    /** Agrees and passes the consent step, which shows the permission panel. */
    private SplashActivity agreed() {
        // Starts a fresh splash each time, so a test can call agreed() twice and get two
        // independent screens.
        SplashActivity a = splash();
        ((CheckBox) a.findViewById(R.id.cb_agr)).setChecked(true);
        click(a, R.id.btn_launch);
        return a;
    }

    @Test
    public void skipWithoutOverlayLeavesLockOffAndStorageGatesBelowTiramisu() {
        // Overlay permission is not granted by default, so the skip below has to clear a checked
        // lock box.
        SplashActivity a = agreed();
        CheckBox lock = a.findViewById(R.id.cb_lock_screen);
        lock.setChecked(true);
        click(a, R.id.btn_skip);
        assertFalse(lock.isChecked());
        // Without the overlay permission, skipping shows no dialog and goes on straight to the
        // animation.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ApplyThemeActivity.class.getName(), afterAnimation(a).getComponent().getClassName());
        // LockSetting is read only after init, so the assertion sees the value the skip stored.
        LockSetting.init(app);
        assertFalse(LockSetting.get().isLockScreenEnable());

        // Below Tiramisu storage is needed: skip asks for it, and Cancel leaves the splash waiting.
        SplashActivity b = agreed();
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to be API 30 only for the click. The finally block restores the real level even
        // if the click throws, so later code and tests see the true SDK.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            click(b, R.id.btn_skip);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        AlertDialog storage = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission required: Storage", shadowOf(storage).getTitle().toString());
        // The negative button dismisses without a request, so the 5-second run afterwards starts
        // nothing.
        storage.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(afterAnimation(b));
        // A storage grant (986) starts the animation.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        b.onRequestPermissionsResult(986, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, granted(1));
        assertEquals(ApplyThemeActivity.class.getName(), afterAnimation(b).getComponent().getClassName());
    }

    @Test
    public void lockScreenOptInAfterRuntimePermissionsAndSpecialAccessAlert() {
        // The overlay permission is granted up front, so only notification access is left to ask
        // for after the runtime permissions.
        ShadowSettings.setCanDrawOverlays(true);
        SplashActivity a = agreed();
        ((CheckBox) a.findViewById(R.id.cb_lock_screen)).setChecked(true);
        click(a, R.id.btn_launch);
        assertEquals(987, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(LOCK);
        a.onRequestPermissionsResult(987, LOCK, granted(LOCK.length));
        // The special-access alert is posted after the result, so the looper must run before the
        // dialog exists.
        ShadowLooper.idleMainLooper();
        // Notification access is still missing: declining the alert goes on like the skip button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(ApplyThemeActivity.class.getName(), afterAnimation(a).getComponent().getClassName());
        // The lock stays enabled even though notification access was declined.
        assertTrue(LockSetting.get().isLockScreenEnable());
    }

    @Test
    public void lockFlowPermissionRounds() {
        SplashActivity a = agreed();
        Button launch = a.findViewById(R.id.btn_launch);
        ((CheckBox) a.findViewById(R.id.cb_lock_screen)).setChecked(true);
        shadowOf(app).grantPermissions(LOCK);
        // A result right after the third request counts as an instant denial and starts nothing.
        PermissionUtils.requestPermissionCounter = 3;
        PermissionUtils.requestPermissionTime = System.currentTimeMillis();
        // Every permission is granted, yet the counter and the time stamp make this result count
        // as a denial.
        a.onRequestPermissionsResult(987, LOCK, granted(LOCK.length));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Settings steps chain overlay (993), write settings (994, granted here), notification access (996).
        a.onActivityResult(0, Activity.RESULT_CANCELED, null);
        assertEquals(993, shadowOf(a).getNextStartedActivityForResult().requestCode);
        a.onActivityResult(993, Activity.RESULT_CANCELED, null);
        // Write settings is already granted, so cancelling 993 opens no screen directly; it shows
        // an alert, and that alert's positive button leads to notification access.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(996, shadowOf(a).getNextStartedActivityForResult().requestCode);
        a.onActivityResult(996, Activity.RESULT_CANCELED, null);
        // Cancelling notification access leaves launch as continue, because the required special
        // access is still not held.
        assertEquals(a.getString(R.string.btn_continue), launch.getText().toString());

        ShadowSettings.setCanDrawOverlays(true);
        // Notification access is granted by listing the NLService component, flattened, in the
        // secure setting, which is the format Android itself uses.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, "com.welrovan.smart.android.beta.screenlock.NLService").flattenToString());
        a.onActivityResult(996, Activity.RESULT_OK, null);
        // With overlay and listener both present, an OK result from 996 completes the chain and
        // the button switches to the splash label.
        assertEquals(a.getString(R.string.btn_splash), launch.getText().toString());
    }

    /**
     * A component that this app's own pack has an icon for, as the apply test shows.
     */
    private static final ComponentName SETTINGS = new ComponentName("com.android.settings", "com.android.settings.Settings");

    /** Runs the apply screen until it hands over to home. */
    private ApplyThemeActivity apply(Intent intent) throws InterruptedException {
        ApplyThemeActivity a = start(ApplyThemeActivity.class, intent);
        // Polls in real time every 30 ms for up to 20 s. Sleeping lets background work progress,
        // and idling delivers what it posts to the main thread; the assert after the loop fails if
        // the screen never finishes.
        for (long end = System.currentTimeMillis() + 20000; !a.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(a.isFinishing());
        return a;
    }

    private Bitmap wallpaper() {
        // The system wallpaper bitmap recorded by the shadow, or null when nothing was set.
        return shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    @Test
    public void applyOwnPackSetsIconsAndWallpaperThenGoesHome() throws Exception {
        // Marks a first launch and queues the own pack, so the test can check that applying clears
        // both.
        AppSettings.get(app).setAppFirstLaunch(true);
        ThemeUtils.get().addToQueueData(app, app.getPackageName());
        ApplyThemeActivity a = apply(new Intent(app, ApplyThemeActivity.class)
                .putExtra("package", app.getPackageName()).putExtra("type", "package"));

        assertEquals(100, ((ProgressBar) a.findViewById(R.id.progress_applying)).getProgress());
        assertEquals(app.getPackageName(), AppSettings.get(app).getIconPack());
        assertFalse(AppSettings.get(app).isAppFirstLaunch());
        // An empty string shows that the queue was emptied once the pack was applied.
        assertEquals("", ThemeUtils.get().getQueuePackage(app));
        assertNotNull(wallpaper());
        assertNotNull(CustomIconUtils.getIcon(app, SETTINGS));
        // An app the pack does not cover gets no custom icon.
        assertNull(CustomIconUtils.getIcon(app, new ComponentName("x.y", "x.y.Main")));
        assertFalse(SharedValues.mShouldRestart);
        // Home is started as a main/home intent limited to this package, and no process restart is
        // flagged.
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(app.getPackageName(), home.getPackage());

        // Home now shows the pack's icon for an app the pack covers.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(SETTINGS);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(SETTINGS, launcher);
        Launcher l = start(Launcher.class, home());
        ShadowLooper.idleMainLooper();
        Drawable icon = l.getAppsView().getAppsStore()
                .getApp(new ComponentKey(SETTINGS, Process.myUserHandle())).icon;
        // The drawable must come from the pack's own resource, which proves the applied pack
        // reached home's icons.
        assertEquals(R.drawable.pack_icon_settings, shadowOf(icon).getCreatedFromResId());
    }

    @Test
    public void applyTypes() throws Exception {
        // A downloaded icon pack keeps the wallpaper.
        apply(new Intent(app, ApplyThemeActivity.class).putExtra("package", "uuid-1").putExtra("type", "dy_iconpack"));
        // A downloaded pack is stored as its id with a leading underscore, and no wallpaper is set
        // for it.
        assertEquals("_uuid-1", AppSettings.get(app).getIconPack());
        assertNull(wallpaper());
        // Without a package, the queued one is applied.
        ThemeUtils.get().addToQueueData(app, "uuid-2");
        // With no package extra, the uuid-2 entry queued just before is taken instead.
        apply(new Intent(app, ApplyThemeActivity.class).putExtra("type", "dy_iconpack"));
        assertEquals("_uuid-2", AppSettings.get(app).getIconPack());
        // Without a type, a package that is no icon pack gives way to this app's own pack.
        apply(new Intent(app, ApplyThemeActivity.class).putExtra("package", "com.example.none"));
        // With no type and a package that is not a pack, the screen falls back to this app's pack,
        // and that one does set the wallpaper.
        assertEquals(app.getPackageName(), AppSettings.get(app).getIconPack());
        assertNotNull(wallpaper());
    }

    @Test
    public void screensKeepLanguageAndThemeMode() {
        // The static is set before the splash is built, so creating it switches AppCompat to night
        // mode.
        ThemeUtils.isDark = true;
        SplashActivity a = splash();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        a.setLanguage("fr");
        // A new splash instance picks up "fr" in both its resources and getCurrentLanguage, so the
        // language is kept beyond the activity that set it.
        SplashActivity b = splash();
        assertEquals("fr", b.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("fr", b.getCurrentLanguage().getLanguage());
    }
}
