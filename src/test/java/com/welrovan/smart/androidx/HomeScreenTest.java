/*
 * Robolectric tests that start the launcher activity with a HOME intent and check what the home
 * screen does: the first-launch hand-off, app launches and recent apps, the general options,
 * package add and remove broadcasts, theme broadcasts, the steps after loading, and adding apps to
 * a folder. Before each test, setUp installs three launchable apps in the shadow package manager,
 * so the launcher's app queries find them once it starts. The static helpers start the activity,
 * drain the main looper and search the view tree. packageBroadcast and textsDrawn feed the system
 * events and read back what was drawn. Tests share state through the static
 * SharedValues.mShouldRestart and the AppSettings values, so setUp resets the restart flag before
 * each test.
 */
package com.welrovan.smart.androidx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.view.WindowManager;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.launcher3.AbstractFloatingView;
import com.android.launcher3.BubbleTextView;
import com.android.launcher3.LauncherPrefs;
import com.android.launcher3.LauncherState;
import com.android.launcher3.folder.Folder;
import com.android.launcher3.folder.FolderIcon;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.model.data.WorkspaceItemInfo;
import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.ServerTestBase;
import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.SplashActivity;
import com.welrovan.smart.android.beta.screenlock.NLService;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.ui.SettingsActivity;
import com.welrovan.smart.android.beta.theme.blur.ImageUtils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/** The home screen's jobs, from the system's start of the HOME activity. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends ServerTestBase {
    /**
     * The app's own package, which the tests expect the icon-pack setting to fall back to after a
     * reset.
     */
    static final String OWN_PACKAGE = "com.welrovan.smart.android.beta";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric gives each test a new Application but leaves static fields alone, so a
        // restart request left by an earlier test would otherwise leak into this one.
        SharedValues.mShouldRestart = false;
        // Two productivity apps and one game; with the launcher's own entry the drawer then lists
        // four apps, as the first test asserts.
        installApp("com.example.mail", "Mail", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        installApp("com.example.notes", "Notes", ApplicationInfo.CATEGORY_PRODUCTIVITY);
        installApp("com.example.chess", "Chess", ApplicationInfo.CATEGORY_GAME);
    }

    /**
     * Registers a package and an activity named pkg + ".Main" that carries a MAIN/LAUNCHER filter,
     * so launcher-activity queries return it. The label is set as nonLocalizedLabel, so no
     * resources are needed. packageBroadcast and the click assertions rely on the ".Main" name.
     */
    static void installApp(String pkg, String label, int category) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.category = category;
        info.applicationInfo.nonLocalizedLabel = label;
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        Shadows.shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        Shadows.shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, filter);
    }

    /** A later start: the first launch (splash and apply) is done. */
    static ActivityController<Launcher> startHome() {
        // Clears the first-launch flag before the activity exists; with the flag still set, the
        // first test expects the launcher to hand off to the splash screen instead.
        AppSettings.get(RuntimeEnvironment.getApplication()).setAppFirstLaunch(false);
        return startHomeIntent();
    }

    static ActivityController<Launcher> startHomeIntent() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // setup() runs the activity through create, start and resume. The idle then runs the work
        // those steps posted to the main looper, so tests see the finished state.
        ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class, home).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Depth-first and pre-order: the root comes first, then each child subtree in child-index
     * order. It returns a new list, which is empty when nothing matches.
     */
    static <T extends View> List<T> findViews(View root, Class<T> type) {
        ArrayList<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findViews(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /**
     * Returns the first BubbleTextView whose text equals the title exactly, or null. contentEquals
     * is used because getText gives a CharSequence. Callers that chain performClick fail with a
     * NullPointerException when the icon is missing.
     */
    static BubbleTextView findIcon(View root, String title) {
        for (BubbleTextView icon : findViews(root, BubbleTextView.class)) {
            if (title.contentEquals(icon.getText())) {
                return icon;
            }
        }
        return null;
    }

    /**
     * Joins the titles with commas and no leading comma: [Mail, Notes] gives "Mail,Notes", and an
     * empty list gives "". A null title is appended as the text "null".
     */
    static String titles(List<? extends com.android.launcher3.model.data.ItemInfo> items) {
        StringBuilder names = new StringBuilder();
        for (com.android.launcher3.model.data.ItemInfo item : items) {
            names.append(names.length() == 0 ? "" : ",").append(item.title);
        }
        return names.toString();
    }

    @Test
    public void homeOpensHandsOverToSplashOnFirstLaunchAndRestartsWhenAsked() {
        // The first-launch flag is not cleared here. The test expects the launcher to start
        // SplashActivity, finish itself and never create its model.
        Launcher first = startHomeIntent().get();
        Intent splash = Shadows.shadowOf(first).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue(first.isFinishing());
        assertNull(first.getModel());

        ActivityController<Launcher> controller = startHome();
        Launcher launcher = controller.get();
        assertFalse(launcher.isFinishing());
        // Alphabetical, and it includes the launcher's own "Launcher" entry next to the three apps
        // from setUp.
        assertEquals("Chess,Launcher,Mail,Notes", titles(launcher.getAppsView().getAppsStore().getApps()));
        assertTrue(launcher.isInState(LauncherState.NORMAL));
        // The device wallpaper shows through home.
        assertTrue((launcher.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER) != 0);
        assertNull(launcher.getDragLayer().getBackground());

        // A restart requested while home runs should act on the next resume: clear the flag, kill
        // this process (which ShadowProcess records), finish, and start HOME again.
        SharedValues.mShouldRestart = true;
        controller.pause().resume();
        assertFalse(SharedValues.mShouldRestart);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(launcher.isFinishing());
        assertTrue(Shadows.shadowOf(launcher).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void appClickedInDrawerStartsAndIsListedAsRecent() {
        Launcher launcher = startHome().get();
        launcher.showAppDrawer();
        ShadowLooper.idleMainLooper();
        assertTrue(launcher.isInState(LauncherState.ALL_APPS));

        findIcon(launcher.getAppsView(), "Notes").performClick();
        findIcon(launcher.getAppsView(), "Mail").performClick();

        // getNextStartedActivity takes the most recent start first, so Mail, clicked last, comes
        // out before Notes.
        assertEquals(new ComponentName("com.example.mail", "com.example.mail.Main"),
                Shadows.shadowOf(launcher).getNextStartedActivity().getComponent());
        assertEquals(new ComponentName("com.example.notes", "com.example.notes.Main"),
                Shadows.shadowOf(launcher).getNextStartedActivity().getComponent());
        // The search lists them, latest first, before a query is typed.
        launcher.openSearch("Gesture");
        ShadowLooper.idleMainLooper();
        StringBuilder recent = new StringBuilder();
        // Icons are read in view order, and a comma follows each one, so the expected string ends
        // with a comma.
        for (BubbleTextView icon : findViews(launcher.getSearchView(), BubbleTextView.class)) recent.append(icon.getText()).append(',');
        assertEquals("Mail,Notes,", recent.toString());
    }

    /** The general options on home: two-line labels, new apps on home, the badge count, the drawer's navigation bar. */
    @Test
    public void generalOptionsTakeEffectOnHome() {
        AppSettings settings = AppSettings.get(app);
        // Set before the activity starts, so the launcher is created with two-line labels on.
        settings.setTwoLineLabels(true);
        Launcher launcher = startHome().get();

        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.maps", "Maps", false);
        assertEquals(2, findIcon(launcher.getWorkspace(), "Maps").getMaxLines());
        // With this option off, the next new app gets no home icon, though the test still finds
        // Music in the drawer further down.
        settings.setAddIconToHomeScreen(false);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.music", "Music", false);
        assertNull(findIcon(launcher.getWorkspace(), "Music"));

        // Two notifications for Maps: its dot shows the count, or no count with the counter off.
        NLService service = Robolectric.buildService(NLService.class).create().get();
        service.onListenerConnected();
        for (int id = 1; id <= 2; id++) {
            Notification n = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.ic_dialog_info).build();
            service.onNotificationPosted(new StatusBarNotification("com.example.maps", "com.example.maps", id, null, 10001, 0, 0, n, Process.myUserHandle(), 0));
        }
        ShadowLooper.idleMainLooper();
        BubbleTextView maps = findIcon(launcher.getWorkspace(), "Maps");
        // The count is the only text the dot draws through drawText(String, ...), so with the
        // counter off the list is empty.
        assertEquals(Arrays.asList("2"), textsDrawn(maps));
        settings.setShowBadgeCounter(false);
        assertEquals(new ArrayList<String>(), textsDrawn(maps));
        service.onListenerDisconnected();

        // Ticked while home runs, the option gives the theme's colour back when the drawer closes.
        settings.setTransparentNavigationOnAddDrawer(true);
        // The colour is read before the drawer opens. The option is expected to make the bar
        // transparent only while the drawer shows, and to restore this exact value after back.
        int navigationBar = launcher.getWindow().getNavigationBarColor();
        assertNotEquals(Color.TRANSPARENT, navigationBar);
        launcher.showAppDrawer();
        ShadowLooper.idleMainLooper();
        assertEquals(Color.TRANSPARENT, launcher.getWindow().getNavigationBarColor());
        assertNotNull(findIcon(launcher.getAppsView(), "Music"));
        launcher.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(navigationBar, launcher.getWindow().getNavigationBarColor());
    }

    /** An uninstalled hidden app comes back shown; an update leaves it hidden; a removed icon pack resets the launcher. */
    @Test
    public void removedPackageLeavesTheHiddenSetAndResetsItsIconPack() {
        ComponentKey chess = new ComponentKey(new ComponentName("com.example.chess", "com.example.chess.Main"), Process.myUserHandle());
        // Chess is hidden before the launcher starts.
        CMMAppFilter.hideComponent(app, chess, true);
        Launcher launcher = startHome().get();
        // replacing=true stands for an app update: packageBroadcast keeps the activity, and the
        // hidden mark must survive.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.chess", null, true);
        assertTrue(CMMAppFilter.isHiddenApp(app, chess));

        // With the icon pack pointing at Chess, a real removal should unhide it, reset the pack to
        // the app's own package and request a restart.
        AppSettings.get().setIconPack("com.example.chess");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.chess", null, false);
        assertFalse(CMMAppFilter.isHiddenApp(app, chess));
        assertEquals(OWN_PACKAGE, AppSettings.get().getIconPack());
        assertTrue(SharedValues.mShouldRestart);
        // Once the app is reinstalled and no longer hidden, it shows in the drawer again.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.chess", "Chess", false);
        launcher.showAppDrawer();
        ShadowLooper.idleMainLooper();
        assertNotNull(findIcon(launcher.getAppsView(), "Chess"));
    }

    /** Installs (a label given) or uninstalls (none) the package, then sends the system's broadcast for it. */
    private void packageBroadcast(String action, String pkg, String label, boolean replacing) {
        // A non-null label installs the app. A null label removes its activity unless replacing.
        // An update with no label leaves the package manager untouched.
        if (label != null) installApp(pkg, label, ApplicationInfo.CATEGORY_UNDEFINED);
        else if (!replacing) Shadows.shadowOf(app.getPackageManager()).removeActivity(new ComponentName(pkg, pkg + ".Main"));
        // The data URI is "package:<pkg>", as the system sends it. EXTRA_REPLACING is always put,
        // false included. The idle lets the receivers run before the caller asserts.
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", pkg, null)).putExtra(Intent.EXTRA_REPLACING, replacing));
        ShadowLooper.idleMainLooper();
    }

    /** The strings a view draws with Canvas.drawText(String, ...): a label goes through its layout instead. */
    private static List<String> textsDrawn(View view) {
        List<String> texts = new ArrayList<>();
        // Bitmap.createBitmap throws on a zero width or height, and a view not laid out yet may
        // measure 0, hence the minimum of 1. Only this drawText overload is captured.
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    @Test
    public void themeRestartReceiverActions() throws Exception {
        Launcher launcher = startHome().get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);

        // A small PNG is written to the blur file before the wallpaper-changed broadcast, so its
        // handling has a blurred image to load into the background and scrim.
        Bitmap blurred = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(ImageUtils.getBlurFile(app))) {
            blurred.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        NexusLauncherActivity.Companion.setWallpaperLoadingPending(true);
        broadcasts.sendBroadcast(new Intent("com.welrovan.smart.android.beta.action.ACTION_THEME_WALLPAPER_CHANGED"));
        ShadowLooper.idleMainLooper();
        assertFalse(NexusLauncherActivity.Companion.getWallpaperLoadingPending());
        assertNotNull(launcher.getBackground().getDrawable());
        assertNotNull(launcher.getScrimView().getDrawable());

        // The WebView reset is expected not to request a restart, unlike the launcher reset below.
        broadcasts.sendBroadcast(new Intent(NexusLauncherActivity.ACTION_RESET_WEBVIEW));
        ShadowLooper.idleMainLooper();
        assertFalse(SharedValues.mShouldRestart);

        AppSettings.get().setIconPack("com.example.pack");
        broadcasts.sendBroadcast(new Intent("com.dy.theme.action.ACTION_RESET_LAUNCHER"));
        ShadowLooper.idleMainLooper();
        assertEquals(OWN_PACKAGE, AppSettings.get().getIconPack());
        assertTrue(SharedValues.mShouldRestart);
    }

    @Test
    public void loadCompletedRunsItsStepsInOrder() throws Exception {
        // The welcome wizard stays quiet (it ran a moment ago) and the app was just updated.
        app.getSharedPreferences("UserConfig", Context.MODE_PRIVATE).edit()
                .putLong("launch_count", 1).putLong("last_launch_time", System.currentTimeMillis()).commit();
        // commit() writes synchronously, so these values are stored before the activity reads them
        // at start.
        LauncherPrefs.getPrefs(app).edit().putInt("launcher_version_code", 1).commit();

        Launcher launcher = startHome().get();

        // The expected result is page 1 and a single folder holding the two productivity apps from
        // setUp, not the game.
        assertEquals(1, launcher.getWorkspace().getCurrentItem());
        List<FolderIcon> folders = findViews(launcher.getWorkspace(), FolderIcon.class);
        assertEquals(1, folders.size());
        assertEquals("Mail,Notes", titles(folders.get(0).getFolder().mInfo.contents));
        // The blur finishes off the main thread. This polls up to 100 times 20 ms, 2 s in all,
        // idling the main looper each time so its posted completion can run.
        for (int i = 0; i < 100 && ImageUtils.isWallpaperBlurInProgress; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(ImageUtils.isWallpaperBlurInProgress);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The app-lock prompt is expected, with the just-updated flag already cleared. Its
        // positive button should open the settings at the app-lock entry.
        assertEquals(app.getString(R.string.dialog_applock_title), Shadows.shadowOf(dialog).getTitle().toString());
        assertFalse(launcher.isAppJustUpdated);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(R.id.lin_applock, settings.getIntExtra(SettingsActivity.EXTRA_ID, 0));
    }

    @Test
    public void addItemsToFolderDropsAppsIntoTheOpenFolder() {
        Launcher launcher = startHome().get();
        // Takes the first folder found on the workspace. The click should leave it open as the
        // drag layer's folder view.
        FolderIcon icon = findViews(launcher.getWorkspace(), FolderIcon.class).get(0);
        icon.performClick();
        Folder folder = AbstractFloatingView.getOpenView(launcher, AbstractFloatingView.TYPE_FOLDER);
        assertNotNull(folder);

        // Its "Add apps" action lists the drawer's apps not in it (Chess, Launcher): tick both.
        findViews(folder, TextView.class).stream().filter(v -> "Add apps".contentEquals(v.getText())).findFirst().get().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only the two drawer apps missing from the folder are offered. Clicking items 0 and 1
        // ticks both before the confirm.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        Shadows.shadowOf(dialog).clickOnItem(0);
        Shadows.shadowOf(dialog).clickOnItem(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The new apps should follow the existing contents in order, show as icons in the folder
        // and be saved to the workspace_items preference.
        assertEquals("Mail,Notes,Chess,Launcher", titles(folder.mInfo.contents));
        assertNotNull(findIcon(folder, "Chess"));
        assertTrue(LauncherPrefs.getPrefs(app).getString("workspace_items", "").contains("com.example.chess"));
    }
}
