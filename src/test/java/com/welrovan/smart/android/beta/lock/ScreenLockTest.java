/*
 * Exercises the lock screen from end to end. A launcher prompt turns it on, ScreenRecieverService
 * reacts to screen broadcasts by adding a PatternLockLayout window, and drawing the stored pattern
 * removes that window. Windows are read back from Robolectric's window manager shadow, and
 * broadcasts take effect only once the main looper is idled, which screen does. Another test
 * covers pattern creation with AppLockTest's draw and sha1 helpers. The last test feeds
 * StatusBarNotification objects straight into NLService to check that a locked app's notifications
 * are cancelled and not counted while blocking is on.
 */
package com.welrovan.smart.android.beta.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.launcher3.util.ComponentKey;
import com.android.launcher3.util.PackageUserKey;
import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.screenlock.NLService;
import com.welrovan.smart.android.beta.screenlock.ScreenRecieverService;
import com.welrovan.smart.android.beta.screenlock.locker.INotificationController;
import com.welrovan.smart.android.beta.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.widget.R;
import com.welrovan.smart.androidx.CMMAppFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationListenerService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The lock screen service and the notification listener, from the launcher's start. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLockTest extends ServerTestBase {

    /**
     * Application used for broadcasts, system services and settings in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads a TextView's current text; a ClassCastException follows if the id names another view
     * type.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private List<PatternLockLayout> lockViews() {
        // The shadow records every view added to the window manager, which is how the test sees
        // the lock-screen window.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(WindowManager.class));
        List<PatternLockLayout> locks = new ArrayList<>();
        // Only PatternLockLayout windows are kept, so other windows the app adds don't change the
        // counts asserted.
        for (View v : wm.getViews()) {
            if (v instanceof PatternLockLayout) locks.add((PatternLockLayout) v);
        }
        return locks;
    }

    private void screen(String action) {
        // Broadcasts are delivered on the main looper, and idling it makes the receiver's work
        // finish before the next assertion.
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void homePromptTurnsTheLockScreenOnAndThePatternUnlocksIt() {
        // Home after five days away, notifications off: the wizard offers the lock screen.
        AppSettings.get(app).setAppFirstLaunch(false);
        // Launch count 3 and a last launch six days back are written straight into the UserConfig
        // preferences. Together with first launch turned off, this gives the launcher a returning
        // user.
        app.getSharedPreferences("UserConfig", Context.MODE_PRIVATE).edit().putLong("launch_count", 3)
                .putLong("last_launch_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)).commit();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Notifications are disabled while the permission is granted, and overlays are allowed.
        // With the launch history above, this state leads the launcher to show the lock prompt
        // asserted below.
        Shadows.shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        ShadowSettings.setCanDrawOverlays(true);
        // The pattern goes under the false flag, which is the slot the lock screen later unlocks
        // with, and lock mode 2 is set for it.
        AppSettings.get(app).setRecoveryPattern(false, AppLockTest.sha1(0, 1, 2, 5));
        LockSetting.get().setLockMode(2, false);

        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The lock screen setting stays off until the prompt is accepted and its follow-up result
        // arrives.
        assertFalse(LockSetting.get().isLockScreenEnable());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.welrovan.smart.android.beta.R.string.dialog_lock_notification_title),
                Shadows.shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Accepting starts an activity for result with request code 990. The test answers
        // RESULT_CANCELED and the setting still turns on, so the launcher does not need that
        // result to be OK.
        ShadowActivity.IntentForResult access = Shadows.shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(990, access.requestCode);
        Shadows.shadowOf(launcher).receiveResult(access.intent, Activity.RESULT_CANCELED, null);
        assertTrue(LockSetting.get().isLockScreenEnable());
        // Started services are queued in order. Other services are drained until
        // ScreenRecieverService appears; null means it was never started.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        while (started != null && !ScreenRecieverService.class.getName().equals(started.getComponent().getClassName())) {
            started = Shadows.shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);
        // The service is built from the captured intent and started by hand, because Robolectric
        // does not run started services by itself.
        Robolectric.buildService(ScreenRecieverService.class, started).create().startCommand(0, 1);

        // After screen off and then screen on, exactly one lock window exists.
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        List<PatternLockLayout> locks = lockViews();
        assertEquals(1, locks.size());
        PatternLockLayout lock = locks.get(0);
        // Robolectric never lays out window views, so a fixed 480x800 measure and layout gives the
        // pattern view a size that draw can divide into cells.
        lock.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lock.layout(0, 0, 480, 800);

        // A wrong stroke shows the retry text, and after two seconds of looper time the title goes
        // back to the unlock prompt.
        AppLockTest.draw(lock, 0, 3, 6, 7);
        assertEquals(app.getString(com.welrovan.smart.android.beta.snakegame.R.string.msg_try_again), text(lock, R.id.pattern_lock_title));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(app.getString(com.welrovan.smart.android.beta.snakegame.R.string.lock_draw_pattern_to_unlock), text(lock, R.id.pattern_lock_title));
        // The stored pattern removes the lock window.
        AppLockTest.draw(lock, 0, 1, 2, 5);
        assertTrue(lockViews().isEmpty());
    }

    @Test
    public void lockScreenStopsWithItsSettingAndNeedsAPattern() {
        // Overlay access is granted and the lock screen enabled, but no lock mode is set yet.
        ShadowSettings.setCanDrawOverlays(true);
        LockSetting.get().setLockScreenEnable(true);
        ScreenRecieverService service = Robolectric.buildService(ScreenRecieverService.class).create().get();
        // No lock-screen pattern chosen: nothing to unlock with, so nothing is shown.
        screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(lockViews().isEmpty());

        // With a mode set but the setting turned off, the next screen-off adds no window and the
        // service stops itself.
        LockSetting.get().setLockMode(2, false);
        LockSetting.get().setLockScreenEnable(false);
        screen(Intent.ACTION_SCREEN_OFF);
        assertTrue(lockViews().isEmpty());
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aWrongConfirmationIsRetriedWithoutDrawingAnew() {
        // The creation flow on its own, without a launcher.
        Activity create = Robolectric.buildActivity(PatternActivity.class, PatternActivity.getIntent(app, false)).setup().get();
        View root = create.getWindow().getDecorView();
        // The first stroke is accepted, and the title asks for it again. A differing confirmation
        // shows the retry text. Redrawing the original stroke then finishes the activity and
        // stores it, so the first stroke is kept across a failed confirmation and need not be
        // drawn anew.
        AppLockTest.draw(root, 0, 4, 8, 5);
        assertEquals(app.getString(com.welrovan.smart.android.beta.snakegame.R.string.lock_redraw_pattern_to_confirm), text(root, R.id.pattern_lock_title));
        AppLockTest.draw(root, 0, 4, 8, 2);
        assertEquals(app.getString(com.welrovan.smart.android.beta.snakegame.R.string.msg_try_again), text(root, R.id.pattern_lock_title));
        AppLockTest.draw(root, 0, 4, 8, 5);
        assertTrue(create.isFinishing());
        assertEquals(AppLockTest.sha1(0, 4, 8, 5), AppSettings.get(app).getRecoveryPattern(false));
    }

    private StatusBarNotification post(NLService service, String pkg, int id) {
        // A channel id and a platform icon are enough to build the notification.
        Notification n = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build();
        // The package name also serves as opPkg, and the uid is 10001. The key compared later is
        // built by StatusBarNotification from these fields.
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 10001, 0, 0, n, Process.myUserHandle(), 0);
        // Registering the notification as active before onNotificationPosted runs means any cancel
        // the service makes shows up in getActiveNotifications.
        ShadowNotificationListenerService shadow = Shadow.extract(service);
        shadow.addActiveNotification(sbn);
        service.onNotificationPosted(sbn);
        return sbn;
    }

    private static boolean active(NLService service, StatusBarNotification sbn) {
        // Notifications are matched by key, so the check does not depend on instance identity.
        for (StatusBarNotification s : service.getActiveNotifications()) {
            if (s.getKey().equals(sbn.getKey())) return true;
        }
        return false;
    }

    @Test
    public void lockedAppsNotificationsAreCancelledWhileBlocked() {
        // App lock on, notification blocking on, and one app's launcher activity locked. The
        // listener is named in the secure setting so INotificationController.isEnabled sees it.
        LockSetting.get().setAppLockEnabled(true);
        AppSettings.get(app).setBlockNotification(true);
        CMMAppFilter.lockComponent(app, new ComponentKey(new ComponentName("com.example.mail", "com.example.mail.Main"), Process.myUserHandle()), true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        assertTrue(INotificationController.isEnabled(app));

        NLService service = Robolectric.buildService(NLService.class).create().get();
        // onListenerConnected is called by hand because Robolectric does not bind listener
        // services.
        service.onListenerConnected();
        StatusBarNotification mail = post(service, "com.example.mail", 1);
        StatusBarNotification chat = post(service, "com.example.chat", 2);
        // The locked app's notification is cancelled and counts zero. The other app's notification
        // stays and counts one.
        assertFalse(active(service, mail));
        assertTrue(active(service, chat));
        assertEquals(1, NLService.notificationCount(app, new PackageUserKey("com.example.chat", Process.myUserHandle())));
        assertEquals(0, NLService.notificationCount(app, new PackageUserKey("com.example.mail", Process.myUserHandle())));

        // Once blocking is off, a new notification from the same locked app stays active. Removing
        // it brings that app's count to zero.
        AppSettings.get(app).setBlockNotification(false);
        StatusBarNotification later = post(service, "com.example.mail", 3);
        assertTrue(active(service, later));
        service.onNotificationRemoved(later);
        assertEquals(0, NLService.notificationCount(app, new PackageUserKey("com.example.mail", Process.myUserHandle())));
    }
}
