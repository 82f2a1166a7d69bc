/*
 * Checks the rules under the home jobs mostly by calling Launcher and LauncherAction methods
 * directly instead of going through views. The action test records every call made on a dynamic
 * proxy of LauncherGestureCallback, so each action number's effect can be compared as one string.
 * The other tests start the launcher with startHome and read its state, shadows, toasts and
 * started intents. Contacts is a two-row provider registered under the contacts authority for the
 * permission test.
 */
package com.welrovan.smart.androidx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.launcher3.LauncherState;
import com.android.launcher3.R;
import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.android.beta.settings.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules the home jobs rest on: the gesture action numbers, the boost result counter, back, search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class HomeRulesTest extends HomeTestBase {

    @Test
    public void actionNumbersMapToLauncherCalls() {
        // Built but not set up: it only serves as the value the proxy returns for activity().
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        List<String> calls = new ArrayList<>();
        LauncherAction.LauncherGestureCallback callback = (LauncherAction.LauncherGestureCallback) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {LauncherAction.LauncherGestureCallback.class},
                (proxy, method, args) -> {
                    // Records each call as the method name plus its arguments, so openSearch
                    // called with "Gesture" reads openSearch[Gesture].
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    // Only activity() returns a value, the host activity; every other method
                    // returns null.
                    return method.getName().equals("activity") ? activity : null;
                });
        // The index is the action number. 0 and 11 make no call, 1 opens the drawer, 8 calls
        // startSettings with no argument, and 9 and 10 only ask for the activity.
        String[] expected = {"", "showAppDrawer", "openSearch[Gesture]", "showMenu[Gesture]",
                "startThemesActivity[Gesture]", "startWallpaper[Gesture]", "startLauncherSettings[Gesture]",
                "boost[Gesture]", "startSettings", "activity", "activity", ""};
        for (int action = 0; action < expected.length; action++) {
            // The record is cleared for every number, so each expected string holds only that
            // action's calls.
            calls.clear();
            LauncherAction.onAction(action, callback);
            assertEquals("action " + action, expected[action], String.join(",", calls));
        }
    }

    /** The lock action asks for the launcher's device admin first, then locks the screen. */
    @Test
    public void lockActionNeedsTheDeviceAdmin() throws Exception {
        Launcher launcher = startHome();
        // The first call finds no active admin: it starts the add-device-admin request and leaves
        // the keyguard unlocked.
        LauncherAction.onAction(LauncherAction.LOCK, launcher);
        Intent ask = nextStarted(launcher);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        ComponentName admin = ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        // The requested admin must be a receiver that the package manager knows.
        assertNotNull(app.getPackageManager().getReceiverInfo(admin, 0));
        assertFalse(app.getSystemService(KeyguardManager.class).isKeyguardLocked());

        // Once the shadow reports that component as an active admin, the same action locks the
        // keyguard.
        Shadows.shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
        LauncherAction.onAction(LauncherAction.LOCK, launcher);
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    /** The first result (with network, on home) is the panel; then a toast; the panel again the time after. */
    @Test
    public void boostResultCounter() {
        setNetwork(true);
        Launcher launcher = startHome();
        // First result with network on home: the panel shows this message.
        launcher.onBoostCompleted("one", true);
        TextView panel = launcher.findViewById(R.id.boost_result_message);
        assertTrue(panel.isShown());
        assertEquals("one", panel.getText().toString());
        launcher.findViewById(R.id.boost_result_close).performClick();

        // Second result: a toast, with the panel still hidden.
        launcher.onBoostCompleted("two", true);
        assertFalse(panel.isShown());
        assertEquals("two", lastToast());

        launcher.onBoostCompleted("three", true);
        assertTrue(panel.isShown());
        assertEquals("three", panel.getText().toString());
        // Third result: the panel again, and the toast count is still 1, so only the second result
        // became a toast.
        assertEquals(1, ShadowToast.shownToastCount());
        launcher.findViewById(R.id.boost_result_close).performClick();

        // Without network neither result uses the panel; both go to toasts, and the last toast
        // holds the later text.
        setNetwork(false);
        launcher.onBoostCompleted("offline", false);
        launcher.onBoostCompleted("still offline", false);
        assertFalse(panel.isShown());
        assertEquals("still offline", lastToast());

        setNetwork(true);
        // With network back on but the drawer open, the result is still a toast, so the panel also
        // needs the home state.
        launcher.showAppDrawer();
        launcher.onBoostCompleted("in drawer", true);
        assertFalse(panel.isShown());
        assertEquals("in drawer", lastToast());
    }

    private static String lastToast() {
        // Reads the toast_text view of the latest toast, because the toast carries its own layout
        // rather than a plain message.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(com.welrovan.smart.android.beta.R.id.toast_text);
        return text.getText().toString();
    }

    @Test
    public void backLeavesDrawerOverviewThenEditModeThenLeftPage() {
        Launcher launcher = startHome();
        launcher.showAppDrawer();
        // Back first leaves the drawer's effect overview and stays in ALL_APPS; a second back
        // returns to NORMAL.
        launcher.openDrawerEffect();
        launcher.onBackPressed();
        assertTrue(launcher.isInState(LauncherState.ALL_APPS));
        assertFalse(launcher.getAppsView().isInOverviewMode());
        launcher.onBackPressed();
        assertTrue(launcher.isInState(LauncherState.NORMAL));

        // Opens the desktop effects with a null view, which enters EDIT_MODE; one back leaves it.
        launcher.onClickDesktopEffect(null);
        assertTrue(launcher.isInState(LauncherState.EDIT_MODE));
        launcher.onBackPressed();
        assertTrue(launcher.isInState(LauncherState.NORMAL));

        // Item 0 is the left page. Back from it moves the workspace to item 1 while the state
        // stays NORMAL.
        launcher.getWorkspace().setCurrentItem(0, false);
        assertTrue(launcher.getWorkspace().isOnOrMovingToCustomContent());
        launcher.onBackPressed();
        assertEquals(1, launcher.getWorkspace().getCurrentItem());
        assertTrue(launcher.isInState(LauncherState.NORMAL));
    }

    /** Search leaves out apps excluded from it, adds new apps to open results, empties on screen off. */
    @Test
    public void searchFollowsExclusionsAndPackageChanges() {
        Launcher launcher = startHome();
        launcher.openSearch("LeftPage");
        ViewGroup search = launcher.findViewById(R.id.search_view);
        EditText query = (EditText) HomeJobsTest.first(search, EditText.class);
        // Maps is hidden from search before typing, so the query "ma" lists Mail but not Maps.
        CMMAppFilter.hideComponentSearch(app, new ComponentKey(
                new ComponentName("com.example.maps", "com.example.maps.Main"), android.os.Process.myUserHandle()), true);
        query.setText("ma");
        assertNotNull(withText(search, "Mail"));
        assertNull(withText(search, "Maps"));

        install("com.example.mailbox", "Mailbox");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.mailbox")));
        // Running only the queued tasks does not yet show Mailbox; it appears after 800 ms of
        // looper time, so the refresh after a package change is delayed.
        ShadowLooper.idleMainLooper();
        assertNull(withText(search, "Mailbox"));
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertNotNull(withText(search, "Mailbox"));

        // Screen off empties the query text.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals("", query.getText().toString());
    }

    /** Contacts need their permission (request 988); once granted the open search lists the matches. */
    @Test
    public void contactsPermissionResultReachesSearch() {
        // Registers the Contacts provider before start, so the search's contact queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Launcher launcher = startHome();
        launcher.openSearch("Gesture");
        ViewGroup search = launcher.findViewById(R.id.search_view);
        ((EditText) HomeJobsTest.first(search, EditText.class)).setText("ann");
        // Without READ_CONTACTS no contact is listed. The row with the search_contacts_permission
        // text asks for the permission.
        assertNull(withText(search, "Ann Lee"));
        withText(search, launcher.getString(com.welrovan.smart.android.beta.R.string.search_contacts_permission)).performClick();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(launcher).getLastRequestedPermission();
        // The shadow records the request with code 988; the result below must carry the same code.
        assertEquals(988, request.requestCode);

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The permission is granted on the application shadow before the result is delivered by
        // hand. The open search then lists Ann Lee, and Bob Ray is left out because he does not
        // match "ann".
        launcher.onRequestPermissionsResult(988, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertNotNull(withText(search, "Ann Lee"));
        assertNull(withText(search, "Bob Ray"));
    }

    /** The search's settings link opens the settings at the search row, for a result back to home. */
    @Test
    public void searchSettingsOpenAtTheirRow() {
        Launcher launcher = startHome();
        launcher.openSearch("Gesture");
        withText(launcher.findViewById(R.id.search_view),
                launcher.getString(com.welrovan.smart.android.beta.R.string.search_settings)).performClick();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(launcher).getNextStartedActivityForResult();
        // The settings are started for a result with request code 222.
        assertEquals(222, started.requestCode);
        assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Built from the recorded intent, the settings screen shows list_search_apps, which shows
        // it opened at the search row.
        assertNotNull(settings.findViewById(com.welrovan.smart.android.beta.widget.R.id.list_search_apps));

        // A cancelled result for that intent leaves the launcher in NORMAL.
        Shadows.shadowOf(launcher).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertTrue(launcher.isInState(LauncherState.NORMAL));
    }

    /** A contacts provider with two people. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Returns the same two rows for every query whatever the projection or selection, so
            // any matching by name happens in the search.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts.DISPLAY_NAME});
            cursor.addRow(new Object[] {"Ann Lee"});
            cursor.addRow(new Object[] {"Bob Ray"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
