/*
 * Robolectric UI tests that open SettingsActivity at a row, click its rows and drive the passcode
 * and pattern screens the page starts for a result. Each of those screens is built from the
 * captured intent and fed input through AppLockTest's type and draw helpers. Its result is then
 * handed back to the page, which updates what LockSetting and AppSettings store. The tests check
 * the stored values, the checkboxes and summaries, and the locked or hidden state of one
 * registered app. The last test follows the accessibility service, which starts AppLockActivity
 * when that app comes to the front.
 */
package com.welrovan.smart.android.beta.lock;

import static com.welrovan.smart.android.beta.lock.AppLockTest.draw;
import static com.welrovan.smart.android.beta.lock.AppLockTest.sha1;
import static com.welrovan.smart.android.beta.lock.AppLockTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.applock.AppLockActivity;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.settings.ui.SettingsActivity;
import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.widget.R;
import com.welrovan.smart.androidx.CMMAppFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Consumer;

/** The app-lock and hidden-apps settings pages with the lock screens they start. */
@RunWith(RobolectricTestRunner.class)
public class AppLockSettingsTest extends ServerTestBase {

    /**
     * The Robolectric application. It owns the package manager, the content resolver and the queue
     * of started activities that the tests read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one launcher app every test locks or hides. setUp registers it so the app lists can find
     * it.
     */
    private final ComponentKey mail = new ComponentKey(new ComponentName("com.example.mail", "com.example.mail.Main"), Process.myUserHandle());
    /**
     * The settings activity currently open. open replaces it, and every view lookup and result
     * delivery goes through it.
     */
    private SettingsActivity host;

    @Before
    public void setUp() {
        ComponentName cn = mail.componentName;
        // Adds the component to Robolectric's package manager, then a MAIN/LAUNCHER filter, so a
        // launcher query lists it as an app.
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    /** Settings opened at a row, as the launcher opens them. */
    private void open(int row) {
        // The row id in EXTRA_ID selects the page the activity shows.
        host = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra(SettingsActivity.EXTRA_ID, row)).setup().get();
        // Idles the main looper so that work posted during creation has run before the test reads
        // any views.
        ShadowLooper.idleMainLooper();
    }

    private View view(int id) {
        return host.findViewById(id);
    }

    private boolean checked(int id) {
        // Looks the id up and then looks it up again inside that view. findViewById returns the
        // view itself when its own id matches, so this works whether the id names the checkbox or
        // a container around a checkbox with the same id.
        return ((CheckBox) view(id).findViewById(id)).isChecked();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Runs the screen the page started for a result, lets input act on it and hands its result back. */
    private Activity answer(Consumer<Activity> input) {
        // If no lock screen was started, started is null and the next line throws, which fails the
        // test.
        ShadowActivity.IntentForResult started = nextLockScreen();
        // Only two screen classes are expected: a class name ending in PatternActivity builds
        // PatternActivity, and any other builds PasscodeActivity.
        Class<? extends Activity> cls = started.intent.getComponent().getClassName().endsWith("PatternActivity")
                ? PatternActivity.class : PasscodeActivity.class;
        Activity screen = Robolectric.buildActivity(cls, started.intent).setup().get();
        input.accept(screen);
        ShadowActivity shadow = Shadows.shadowOf(screen);
        // Delivers the screen's result code and result intent to the page under the same request
        // intent, so the page can match them to its own request.
        Shadows.shadowOf(host).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        // Idles so the page's reaction has run, including starting the next screen when a step
        // needs one.
        ShadowLooper.idleMainLooper();
        // Returned so that a test can inspect the screen after its input.
        return screen;
    }

    /** The next passcode or pattern screen the page started for a result (other requests skipped). */
    private ShadowActivity.IntentForResult nextLockScreen() {
        ShadowActivity.IntentForResult started;
        do {
            // Pops requests until one whose component lies in PasscodeActivity's package. Requests
            // with no component, such as system settings actions, are consumed and skipped. The
            // result is null once the queue is empty.
            started = Shadows.shadowOf(host).getNextStartedActivityForResult();
        } while (started != null && (started.intent.getComponent() == null
                || !started.intent.getComponent().getClassName().startsWith(PasscodeActivity.class.getPackage().getName())));
        return started;
    }

    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void chooseItem(int index) {
        // Clicks an item by its position in the newest dialog's list, then idles so the page's
        // handler has run.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appLockSetUp() {
        open(com.welrovan.smart.android.beta.R.id.lin_applock);
        assertEquals(View.VISIBLE, view(R.id.lin_applock_card).getVisibility());
        // With nothing set up yet, the lock type reads None.
        assertEquals("None", text(R.id.tvsub_applock_security_type));

        // On with no lock type: the type is asked for, and a passcode is created.
        click(R.id.lin_applock_enable);
        // The checkbox stays off until a passcode has been confirmed.
        assertFalse(checked(R.id.cb__applock_enable));
        // Accepting the dialog leads to the passcode screen that answer picks up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The passcode is typed once to enter it and once to confirm it.
        answer(a -> { type(a, "2580"); type(a, "2580"); });
        assertTrue(LockSetting.get().isAppLockEnabled());
        // The passcode path stores mode 1. The pattern below stores mode 2.
        assertEquals(1, LockSetting.get().getLockMode(true));
        assertEquals("2580", AppSettings.get().getRecoveryPasscode(true));
        assertTrue(checked(R.id.cb__applock_enable));
        assertEquals("Passcode", text(R.id.tvsub_applock_security_type));
        assertEquals(View.VISIBLE, view(R.id.lin_applock_passcode).getVisibility());

        // Change the passcode: the old one first.
        click(R.id.lin_applock_passcode_change);
        // After the wrong old code 1111, the screen is still open even though 1470 was typed
        // twice. The full sequence with the right old code 2580 then sets 1470.
        answer(a -> { type(a, "1111"); type(a, "1470"); type(a, "1470"); assertFalse(a.isFinishing()); type(a, "2580"); type(a, "1470"); type(a, "1470"); });
        assertEquals("1470", AppSettings.get().getRecoveryPasscode(true));

        // The pattern as lock type: the passcode first, then the pattern is created, then changed.
        click(R.id.lin_applock_security_type);
        // Switching to the pattern first checks the current passcode 1470 on one screen, then
        // creates the pattern, drawn twice, on a second screen.
        chooseItem(1);
        answer(a -> type(a, "1470"));
        answer(a -> { draw(a, 0, 1, 2, 5); draw(a, 0, 1, 2, 5); });
        assertEquals(2, LockSetting.get().getLockMode(true));
        assertEquals(View.VISIBLE, view(R.id.lin_applock_pattern).getVisibility());
        assertEquals(View.GONE, view(R.id.lin_applock_passcode).getVisibility());
        click(R.id.lin_applock_pattern_change);
        // A change asks for the current pattern 0-1-2-5 first, then the new pattern twice.
        answer(a -> { draw(a, 0, 1, 2, 5); draw(a, 6, 4, 2, 5); draw(a, 6, 4, 2, 5); });
        // The stored value equals AppLockTest's sha1 of the cell sequence, so the store keeps that
        // digest rather than the cells.
        assertEquals(sha1(6, 4, 2, 5), AppSettings.get().getRecoveryPattern(true));
        assertTrue(LockSetting.get().isAppLockEnabled());

        // Options.
        click(R.id.lin_applock_pattern_hide);
        // Each click toggles one option. The boolean argument picks which lock's settings are
        // read, and the one read with false was not touched by these clicks.
        click(R.id.lin_applock_vibration);
        assertTrue(LockSetting.get().isPatternHidden(true));
        assertFalse(LockSetting.get().isVibrationEnabled(true));
        assertFalse(LockSetting.get().isPatternHidden(false));

        // The locked-apps list.
        click(R.id.lin_applist);
        RecyclerView list = host.findViewById(com.welrovan.smart.android.beta.R.id.activity_hide_apps_recycler_view);
        // Measured and laid out by hand so that view holders exist for the first rows.
        // findViewHolderForAdapterPosition returns null for a row that was never bound.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Position 0 is expected to be the app registered in setUp, and each click toggles its
        // lock.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(CMMAppFilter.isLockedApp(app, mail));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(CMMAppFilter.isLockedApp(app, mail));
    }

    @Test
    public void passcodeLengthIsReadAndWrittenInTheAppLockStore() {
        // A 4-digit passcode is set for the app lock (true) and a 5-digit length for the other
        // store (false), to show the two are kept apart.
        LockSetting.get().setAppLockEnabled(true);
        LockSetting.get().setLockMode(1, true);
        AppSettings.get().setRecoveryPasscode(true, "1234");
        AppSettings.get().setRecoveryPasscodeDigit(false, 5);
        open(com.welrovan.smart.android.beta.R.id.lin_applock);
        click(R.id.lin_applock_passcode_random);
        assertTrue(LockSetting.get().isRandomKeyboardEnabled(true));

        click(R.id.lin_applock_passcode_length);
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Checked item 0 reflects the app lock's own length, not the 5 stored with false.
        assertEquals(0, items.getCheckedItemPosition());
        chooseItem(2);
        // The mismatched confirmation 123450 does not end the screen. The code is then entered and
        // confirmed again.
        answer(a -> { type(a, "123456"); type(a, "123450"); type(a, "123456"); type(a, "123456"); });
        assertEquals(6, AppSettings.get().getRecoveryPasscodeDigit(true));
        assertEquals("123456", AppSettings.get().getRecoveryPasscode(true));
        // The other store keeps its 5.
        assertEquals(5, AppSettings.get().getRecoveryPasscodeDigit(false));

        click(R.id.lin_applock_passcode_length);
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
        // Back to 4 digits: that passcode is still stored, so nothing is asked.
        chooseItem(0);
        // Null means no lock screen at all was started for a result.
        assertNull(nextLockScreen());
        assertEquals(4, AppSettings.get().getRecoveryPasscodeDigit(true));
        assertEquals("1234", AppSettings.get().getRecoveryPasscode(true));
    }

    @Test
    public void hiddenAppsAndTheirLock() {
        open(com.welrovan.smart.android.beta.R.id.lin_hideapps);
        RecyclerView list = host.findViewById(com.welrovan.smart.android.beta.R.id.activity_hide_apps_recycler_view);
        // With no lock on the hidden list, it shows at once, and a click hides the app.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(CMMAppFilter.isHiddenApp(app, mail));

        // The lock of the hidden apps: with no lock type the picker opens by itself.
        click(R.id.lin_lock_hidden);
        // Item 1 of the picker leads to passcode creation, typed and confirmed below.
        chooseItem(1);
        answer(a -> { type(a, "3690"); type(a, "3690"); });
        assertTrue(LockSetting.get().isLockHiddenEnabled());
        assertTrue(checked(R.id.cb__hiddenlock_enable));
        assertEquals("Passcode", text(R.id.tvsub_lock_security_type));

        // With the lock on, the list shows only after the passcode.
        open(com.welrovan.smart.android.beta.R.id.lin_hideapps);
        assertEquals(View.INVISIBLE, host.findViewById(com.welrovan.smart.android.beta.R.id.activity_hide_apps_recycler_view).getVisibility());
        answer(a -> type(a, "3690"));
        list = host.findViewById(com.welrovan.smart.android.beta.R.id.activity_hide_apps_recycler_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The stored hidden state is shown: the first row's checkbox is ticked.
        assertTrue(((CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(com.welrovan.smart.android.beta.R.id.hide_app_checkbox)).isChecked());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertFalse(CMMAppFilter.isHiddenApp(app, mail));

        // Another lock type asks for the passcode first; back keeps the passcode.
        click(R.id.lin_lock_hidden);
        click(R.id.lin_lock_security_type);
        chooseItem(2);
        // The screen started after picking another type is the passcode check. Leaving it with
        // back cancels the change.
        answer(a -> { assertTrue(a instanceof PasscodeActivity); a.onBackPressed(); });
        assertEquals(1, LockSetting.get().getLockMode(true));
        // No pattern was stored, so mode 1 and an empty pattern remain.
        assertEquals("", AppSettings.get().getRecoveryPattern(true));

        // Turning it off asks for the passcode; back keeps it on.
        click(R.id.lin_hiddenlock_enable);
        answer(a -> { type(a, "1111"); a.onBackPressed(); });
        assertTrue(LockSetting.get().isLockHiddenEnabled());
        assertTrue(checked(R.id.cb__hiddenlock_enable));
        // This click only starts the check, so the lock stays on until the right code comes back.
        click(R.id.lin_hiddenlock_enable);
        assertTrue(LockSetting.get().isLockHiddenEnabled());
        answer(a -> type(a, "3690"));
        assertFalse(LockSetting.get().isLockHiddenEnabled());
        assertFalse(checked(R.id.cb__hiddenlock_enable));
        // The summary text follows the stored state.
        assertEquals("Off", text(R.id.tv_hiddenlock_enable_summery));
    }

    @Test
    public void blockNotificationsIsStoredOnceAccessIsGrantedAndKeptOnReopen() {
        open(com.welrovan.smart.android.beta.R.id.lin_applock);
        click(R.id.lin_applock_notification);
        // The checkbox turns on at once, but the setting is not stored until listener access
        // exists.
        assertTrue(checked(R.id.cb__applock_notification));
        assertFalse(AppSettings.get().isBlockedNotification());
        // Accepting the dialog sends the user to the notification-listener settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started;
        do {
            started = Shadows.shadowOf(host).getNextStartedActivityForResult();
        } while (!android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.equals(started.intent.getAction()));
        // Grants access the way the system records it, by listing this app's NLService component
        // in the secure setting.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, com.welrovan.smart.android.beta.screenlock.NLService.class).flattenToString());
        // The result is RESULT_CANCELED, yet the page stores the choice. So it decides by the
        // granted access, not by the result code.
        Shadows.shadowOf(host).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertTrue(checked(R.id.cb__applock_notification));
        assertTrue(AppSettings.get().isBlockedNotification());

        click(R.id.lin_applock_notification);
        // Turning the option off needs no access check. Reopening the page then shows the stored
        // off state.
        assertFalse(AppSettings.get().isBlockedNotification());
        open(com.welrovan.smart.android.beta.R.id.lin_applock);
        assertFalse(checked(R.id.cb__applock_notification));
        assertFalse(AppSettings.get().isBlockedNotification());
    }

    /** A window of the app comes to the front, as the system tells the enabled service; the screen the service started, if any. */
    private Intent front(AccessibilityService service, String pkg) {
        // A window-state change that carries only the package name is all the service gets here.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        service.onAccessibilityEvent(event);
        // The next activity started through the application, or null if none was started.
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void accessibilityServiceLocksAnAppOpenedElsewhere() throws Exception {
        // Passcode lock on with code 1357, the first-launch flag cleared, and the app locked.
        LockSetting.get().setAppLockEnabled(true);
        LockSetting.get().setLockMode(1, true);
        AppSettings.get().setRecoveryPasscode(true, "1357");
        AppSettings.get().setAppFirstLaunch(false);
        CMMAppFilter.lockComponent(app, mail, true);
        Robolectric.buildActivity(Launcher.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        open(com.welrovan.smart.android.beta.R.id.lin_applock);
        click(R.id.lin_applock_access);
        // The access row cannot be turned on directly: the checkbox stays off, and a dialog leads
        // to the accessibility settings.
        assertFalse(checked(R.id.cb__applock_access));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult started;
        do started = Shadows.shadowOf(host).getNextStartedActivityForResult();
        while (!Settings.ACTION_ACCESSIBILITY_SETTINGS.equals(started.intent.getAction()));

        // The user turns on the app's service there; the system binds it.
        ServiceInfo info = app.getPackageManager().queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE), 0).get(0).serviceInfo;
        // Turns accessibility on and lists the app's service by its flattened component name, as
        // the system stores enabled services. The first service found for the accessibility
        // interface is taken as the app's.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, new ComponentName(info.packageName, info.name).flattenToString());
        // After idling, the checkbox reflects the granted access without the page being reopened.
        ShadowLooper.idleMainLooper();
        assertTrue(checked(R.id.cb__applock_access));
        // Robolectric creates the service object directly, since no system binds it here.
        AccessibilityService service = Robolectric.buildService(Class.forName(info.name).asSubclass(AccessibilityService.class)).create().get();
        // Clears activities started so far, so front sees only what the service starts.
        Shadows.shadowOf(app).clearNextStartedActivities();

        Intent lock = front(service, "com.example.mail");
        assertEquals(AppLockActivity.class.getName(), lock.getComponent().getClassName());
        // The lock screen receives the locked component's string form in the cmp extra.
        assertEquals(mail.toString(), lock.getStringExtra("cmp"));
        Activity screen = Robolectric.buildActivity(AppLockActivity.class, lock).setup().get();
        // The lock screen's own window belongs to this app, so it starts nothing.
        assertNull(front(service, app.getPackageName()));
        type(screen, "1357");
        assertTrue(screen.isFinishing());
        // After the right code the screen finishes, and the app comes to the front without a
        // second lock.
        assertNull(front(service, "com.example.mail"));

        // Screen off and on: the keyguard's window, then the app's asks again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        ShadowLooper.idleMainLooper();
        // The keyguard window starts nothing, but the app that comes next is locked again.
        assertNull(front(service, "com.android.systemui"));
        lock = front(service, "com.example.mail");
        assertEquals(mail.toString(), lock.getStringExtra("cmp"));

        // Back goes home and leaves the app locked, wherever it is opened from next; so do Home and Recents.
        Robolectric.buildActivity(AppLockActivity.class, lock).setup().get().onBackPressed();
        // Back from the lock screen starts the home screen.
        assertTrue(Shadows.shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertNull(front(service, "com.android.systemui"));
        lock = front(service, "com.example.mail");
        // userLeaving, as when Home or Recents is pressed, also finishes the lock screen.
        assertTrue(Robolectric.buildActivity(AppLockActivity.class, lock).setup().userLeaving().get().isFinishing());
        assertNull(front(service, "com.android.systemui"));
        // The app is still locked afterwards.
        assertNotNull(front(service, "com.example.mail"));
    }
}
