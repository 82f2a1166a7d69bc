/*
 * Opens SettingsActivity the way the launcher does, by capturing the intent a real Launcher fires
 * from its menu or deep-link methods. The tests then click through the main list and its fragment
 * pages, checking titles, back-stack depth, stored settings, request codes of started activities
 * and permission results. The launcher is built once per test and kept in a field, because
 * searchResults later reads its search view to see the effect of search exclusions. Robolectric
 * never delivers results from started activities, so the tests change shadow state and then call
 * onActivityResult or onRequestPermissionsResult themselves.
 */
package com.welrovan.smart.android.beta.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.launcher3.util.ComponentKey;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.lock.PatternActivity;
import com.welrovan.smart.android.beta.screenlock.NLService;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.androidx.CMMAppFilter;
import com.welrovan.smart.androidx.search.ActivitySearchContainerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;

/** Settings as the launcher opens it (menu entry and deep links): the main list, its pages, results and ads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the activity opened last, kept so a test can drive it through pause, stop and
     * destroy.
     */
    private ActivityController<SettingsActivity> controller;
    /**
     * Built lazily by open and reused by later calls within the same test.
     */
    private Launcher launcher;

    @Before
    public void reset() {
        // mShouldRestart is static and survives between tests in one process. Without this reset,
        // a flag set by an earlier test would make a later restart assertion pass on its own.
        SharedValues.mShouldRestart = false;
    }

    /** Settings as the launcher opens it: from its menu (0) or through a deep link to a row. */
    private SettingsActivity open(int row) {
        // The first call builds the launcher with first launch turned off. It then idles the
        // looper so work posted at start-up finishes before any menu call.
        if (launcher == null) {
            AppSettings.get(app).setAppFirstLaunch(false);
            launcher = Robolectric.buildActivity(Launcher.class).setup().get();
            ShadowLooper.idleMainLooper();
        }
        Intent intent;
        if (row == 0) {
            // The menu entry uses a plain start, taken from the shadow's queue of started
            // activities.
            launcher.startLauncherSettings("MenuScreen");
            intent = Shadows.shadowOf(launcher).getNextStartedActivity();
        } else {
            // Deep links start for result with request code 222. Any row value not listed falls
            // through to the drawer link.
            if (row == R.id.lin_search) launcher.openSearchSettings("Search");
            else if (row == R.id.lin_applock) launcher.openAppLockSetting();
            else if (row == R.id.lin_hideapps) launcher.openHiddenApps("Pop");
            else launcher.openDrawerSettings();
            intent = startedFor(launcher, 222).intent;
        }
        // setup runs create, start, resume and the first layout; idling afterwards finishes posted
        // fragment work.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Idling after the click lets fragment transactions and posted handlers finish before the test
     * reads state.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void back(Activity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns null when no fragment with that tag is attached, which is how the back tests see
     * that a page was popped.
     */
    private static Fragment page(SettingsActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The activity started for this request code; earlier ones (the consent's permission request) are passed over. */
    private static ShadowActivity.IntentForResult startedFor(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult started;
        // The scan consumes the queue, so a second call for the same code finds only later starts.
        // Returns null when nothing matches.
        while ((started = Shadows.shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (started.requestCode == requestCode) return started;
        }
        return null;
    }

    private String title(Activity activity) {
        // valueOf turns a null title into the text "null" rather than throwing.
        return String.valueOf(activity.getTitle());
    }

    private String str(int res) {
        return app.getString(res);
    }

    private static int checkIcon(View row) {
        ImageView check = row.findViewById(com.welrovan.smart.android.beta.widget.R.id.image_check);
        // Gives the resource id the drawable was made from, so a row can be compared with an
        // expected icon without comparing bitmaps.
        return Shadows.shadowOf(check.getDrawable()).getCreatedFromResId();
    }

    // Each row opens its page on top of the main list, titled; back returns to the list.
    @Test
    public void mainListRowsOpenTheirPages() {
        // The menu entry lands on the main list, which carries the settings title.
        SettingsActivity activity = open(0);
        assertEquals(str(com.welrovan.smart.android.beta.snakegame.R.string.title_cmm_setting), title(activity));
        int[] rows = {R.id.lin_general, R.id.lin_applock, R.id.lin_hideapps, R.id.lin_locker,
                R.id.lin_permission, R.id.lin_search, R.id.lin_app_drawer};
        String[] tags = {"tag_general", "tag_applock", "tag_hiddenapps", "tag_lockscreen",
                "tag_permission", "tag_search", "tag_drawer"};
        // Rows and tags are paired by index. Row i must add page tags[i] on top of tag_main, which
        // is hidden, not removed, and becomes visible again after back.
        for (int i = 0; i < rows.length; i++) {
            click(activity, rows[i]);
            BaseSettingFragment shown = (BaseSettingFragment) page(activity, tags[i]);
            assertNotNull(tags[i], shown);
            // Each page sets the activity title from its own getTitleRes.
            assertEquals(str(shown.getTitleRes()), title(activity));
            assertFalse(page(activity, "tag_main").isVisible());
            back(activity);
            assertNull(page(activity, tags[i]));
            assertTrue(page(activity, "tag_main").isVisible());
            assertEquals(str(com.welrovan.smart.android.beta.snakegame.R.string.title_cmm_setting), title(activity));
        }
        // Themes opens a separate activity for request code 4390 instead of a fragment page.
        click(activity, R.id.lin_themes);
        ShadowActivity.IntentForResult themes = startedFor(activity, 4390);
        assertEquals(ThemesActivity.class.getName(), themes.intent.getComponent().getClassName());
    }

    // The launcher's four deep links open their page directly.
    @Test
    public void deepLinksOpenTheirPage() {
        int[] rows = {R.id.lin_search, R.id.lin_applock, R.id.lin_hideapps, R.id.lin_app_drawer};
        Class<?>[] pages = {SearchFragment.class, AppLockSettingFragment.class, HiddenAppsFragment.class, AppDrawerFragment.class};
        // Each link gets a fresh activity from the same launcher. The page is the only back-stack
        // entry, held in the content_settings container.
        for (int i = 0; i < rows.length; i++) {
            SettingsActivity activity = open(rows[i]);
            assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
            BaseSettingFragment shown = (BaseSettingFragment) activity.getSupportFragmentManager()
                    .findFragmentById(com.welrovan.smart.android.beta.widget.R.id.content_settings);
            assertEquals(pages[i], shown.getClass());
            assertEquals(str(shown.getTitleRes()), title(activity));
            // Destroyed before the next round, so only one SettingsActivity is alive at a time.
            controller.pause().stop().destroy();
        }
    }

    // Back through a page opened from a page: each level gets its title back.
    @Test
    public void backThroughTheStackResetsTitles() {
        // A deep link to app lock, then the locked-apps list from inside it, gives two back-stack
        // levels. Each back restores that level's title, ending at the main title with an empty
        // back stack.
        SettingsActivity activity = open(R.id.lin_applock);
        click(activity, com.welrovan.smart.android.beta.widget.R.id.lin_applist);
        assertEquals(str(com.welrovan.smart.android.beta.snakegame.R.string.setting_title_locked_apps), title(activity));
        back(activity);
        assertEquals(str(com.welrovan.smart.android.beta.snakegame.R.string.setting_title_applock), title(activity));
        back(activity);
        assertEquals(str(com.welrovan.smart.android.beta.snakegame.R.string.title_cmm_setting), title(activity));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    // Each general option toggles, is stored and read back; the badge row follows listener access.
    @Test
    public void generalOptionsAreStoredAndReadBack() {
        // The values are read before clicking, so the test holds whatever the defaults are; each
        // click must flip exactly one stored boolean.
        SettingsActivity activity = open(0);
        click(activity, R.id.lin_general);
        AppSettings settings = AppSettings.get();
        boolean twoLine = settings.useTwoLineLabels(), addIcon = settings.addIconToHomeScreen();
        boolean navBar = settings.isTransparentNavigationOnAddDrawer(), counter = settings.canShowBadgeCounter();
        click(activity, R.id.lin_general_two_line);
        click(activity, R.id.lin_general_auto_add_shortcuts);
        click(activity, R.id.lin_general_transparent_navigation_bar);
        click(activity, R.id.lin_general_notification_counter);
        assertEquals(!twoLine, settings.useTwoLineLabels());
        assertEquals(!addIcon, settings.addIconToHomeScreen());
        assertEquals(!navBar, settings.isTransparentNavigationOnAddDrawer());
        assertEquals(!counter, settings.canShowBadgeCounter());
        // Any of these changes sets the restart flag that reset cleared.
        assertTrue(SharedValues.mShouldRestart);

        // Leaving and re-entering rebuilds the page, so the checkboxes must show the stored values
        // rather than leftover view state.
        back(activity);
        click(activity, R.id.lin_general);
        assertEquals(!twoLine, ((android.widget.CheckBox) activity.findViewById(R.id.cb_general_two_line)).isChecked());
        assertEquals(!counter, ((android.widget.CheckBox) activity.findViewById(R.id.cb_general_notification_counter)).isChecked());

        // No listener access: the row says so, and its dialog opens the access settings (996).
        TextView summary = activity.findViewById(R.id.tv_general_notification_summery);
        assertEquals(str(com.welrovan.smart.android.beta.snakegame.R.string.title_missing_notification_access), summary.getText().toString());
        click(activity, R.id.lin_general_notification);
        // The latest dialog is the one the notification row opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult access = startedFor(activity, 996);
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, access.intent.getAction());

        // Access granted: the observer turns the row to the badging state.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        // Idling delivers the settings change to the page's observer, and the summary updates with
        // no result callback.
        ShadowLooper.idleMainLooper();
        assertEquals(str(com.welrovan.smart.android.beta.snakegame.R.string.icon_badging_desc_on), summary.getText().toString());
    }

    // Each permission with its state; a tap requests it; the result refreshes the row.
    @Test
    public void permissionRowsShowStateAndRequest() {
        SettingsActivity activity = open(0);
        click(activity, R.id.lin_permission);
        // Both lists have five rows. Row 2 of the main list asks for READ_CONTACTS, which starts
        // denied.
        ViewGroup main = activity.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_main);
        ViewGroup special = activity.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_special);
        assertEquals(5, main.getChildCount());
        assertEquals(5, special.getChildCount());
        View contacts = main.getChildAt(2);
        assertEquals(com.welrovan.smart.android.beta.widget.R.drawable.ic_settings_denied_close, checkIcon(contacts));

        // The click target is the row's inner lin_click view. The request goes out with code 993
        // and READ_CONTACTS as its first permission.
        contacts.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_click).performClick();
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        assertEquals(993, request.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // The shadow grants the permission first, so the app's permission state and the result
        // array agree when the row refreshes.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(993, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(com.welrovan.smart.android.beta.widget.R.drawable.ic_settings_allowed, checkIcon(contacts));

        // Notification access comes back as result 996 and refreshes its own row.
        View access = special.getChildAt(2);
        assertEquals(com.welrovan.smart.android.beta.widget.R.drawable.ic_settings_denied_close, checkIcon(access));
        // The listener is registered in the secure setting before the 996 result is delivered by
        // hand.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        activity.onActivityResult(996, Activity.RESULT_OK, null);
        assertEquals(com.welrovan.smart.android.beta.widget.R.drawable.ic_settings_allowed, checkIcon(access));

        // The page's view made again: each row once, and a result refreshes the new row.
        Fragment permissions = page(activity, "tag_permission");
        // Detaching and reattaching destroys and rebuilds the fragment's view without replacing
        // the fragment. The permission is denied in between, so the rebuilt row starts out denied.
        // The count staying at 5 shows rows are not added twice, and the later result updates the
        // new row at index 2.
        activity.getSupportFragmentManager().beginTransaction().detach(permissions).commitNow();
        Shadows.shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        activity.getSupportFragmentManager().beginTransaction().attach(permissions).commitNow();
        main = activity.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_main);
        assertEquals(5, main.getChildCount());
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(993, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(com.welrovan.smart.android.beta.widget.R.drawable.ic_settings_allowed, checkIcon(main.getChildAt(2)));
    }

    // An app left out of search is stored and gone from the launcher's search; the drawer style is stored.
    @Test
    public void searchExclusionAndDrawerStyleAreStored() {
        // A fake launchable app is registered with the package manager, so both the search page's
        // list and the launcher's search can find it.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.notes";
        info.activityInfo.name = "com.example.notes.Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "com.example.notes";
        info.nonLocalizedLabel = "Notes";
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), info);
        ComponentKey key = new ComponentKey(new ComponentName("com.example.notes", "com.example.notes.Main"), Process.myUserHandle());

        // The app is hidden before the page opens, so hiding hidden apps from search applies to it
        // from the start.
        CMMAppFilter.hideComponent(app, key, true);
        SettingsActivity activity = open(R.id.lin_search);
        ListView list = activity.findViewById(com.welrovan.smart.android.beta.widget.R.id.list_search_apps);
        // Position of the app in the page's list; it stays -1 if the app is not listed.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (((ResolveInfo) list.getItemAtPosition(i)).activityInfo.packageName.equals("com.example.notes")) position = i;
        }
        // Hidden apps leave search by default; turned off, a hidden app is found and the exclusions are the page's own.
        assertTrue(AppSettings.get().hideHiddenAppInSearch());
        assertEquals(0, searchResults("notes"));
        click(activity, com.welrovan.smart.android.beta.widget.R.id.lin_search_hide_hidden);
        assertFalse(AppSettings.get().hideHiddenAppInSearch());
        // Turning the switch off lets the hidden app appear in search without marking it as
        // excluded.
        assertFalse(CMMAppFilter.isExcludedSearch(app, key));
        assertEquals(1, searchResults("notes"));
        // Clicking its list row excludes just this app. Reset then clears the exclusions, and the
        // app is found again.
        list.performItemClick(null, position, position);
        assertTrue(CMMAppFilter.isExcludedSearchApp(app, key));
        assertEquals(0, searchResults("notes"));
        click(activity, com.welrovan.smart.android.beta.widget.R.id.lin_search_reset);
        assertEquals(1, searchResults("notes"));

        back(activity);
        click(activity, R.id.lin_app_drawer);
        // Each radio button stores its drawer type at once; the restart flag checked below is set
        // as well.
        click(activity, com.welrovan.smart.android.beta.widget.R.id.rb_drawer_pager);
        assertEquals(AppSettings.DrawerType.Pager, AppSettings.get().getDrawerStyle());
        click(activity, com.welrovan.smart.android.beta.widget.R.id.rb_drawer_vertical);
        assertEquals(AppSettings.DrawerType.Drawer, AppSettings.get().getDrawerStyle());
        assertTrue(SharedValues.mShouldRestart);
    }

    // The about row opens the licence page; in the system's dark mode, the next screen is dark again.
    @Test
    @Config(qualifiers = "night")
    public void aboutOpensTheLicencePage() throws Exception {
        // The night qualifier runs the whole test with the system in dark mode.
        SettingsActivity activity = open(0);
        click(activity, R.id.lin_about);
        // About starts WebActivity for request code 51, and the captured intent builds that
        // activity.
        ShadowActivity.IntentForResult about = startedFor(activity, 51);
        assertEquals(WebActivity.class.getName(), about.intent.getComponent().getClassName());
        ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, about.intent).setup();
        // Made again, as on a rotation: the up arrow stays.
        WebActivity web = page.recreate().get();
        assertTrue((web.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(str(com.welrovan.smart.android.beta.snakegame.R.string.about_licence),
                String.valueOf(web.getSupportActionBar().getTitle()));
        WebView view = web.findViewById(com.welrovan.smart.android.beta.widget.R.id.webview);
        // The page loads from the app's assets. The asset is also opened directly to check that it
        // exists and holds the expected word.
        assertEquals("file:///android_asset/liecense.html", Shadows.shadowOf(view).getLastLoadedUrl());
        assertTrue(new String(app.getAssets().open("liecense.html").readAllBytes()).contains("Licence"));
        web.finish();
        // A second open builds a new SettingsActivity, whose configuration still reports night
        // mode.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, open(0).getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    // Lock-screen page: the switch waits for overlay access; the pattern row opens the lock-screen pattern.
    @Test
    public void lockScreenNeedsOverlayAccess() {
        // The setting starts off and overlay access is not granted yet, so the click only opens a
        // dialog.
        LockSetting.get().setLockScreenEnable(false);
        SettingsActivity activity = open(0);
        click(activity, R.id.lin_locker);
        click(activity, com.welrovan.smart.android.beta.widget.R.id.lin_lockscreen_enable);
        assertFalse(LockSetting.get().isLockScreenEnable());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button starts the overlay permission screen for request code 993. After
        // overlay access is granted, delivering that result turns the setting on.
        ShadowActivity.IntentForResult overlay = startedFor(activity, 993);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        activity.onActivityResult(993, Activity.RESULT_OK, null);
        assertTrue(LockSetting.get().isLockScreenEnable());

        // The pattern row starts PatternActivity with the fragment's own request code. An OK
        // result then sets lock mode 2 in the false slot.
        click(activity, com.welrovan.smart.android.beta.widget.R.id.lin_lockscreen_pattern);
        ShadowActivity.IntentForResult pattern = startedFor(activity, LockSettingFragment.REQUEST_PATTERN);
        assertEquals(PatternActivity.class.getName(), pattern.intent.getComponent().getClassName());
        activity.onActivityResult(LockSettingFragment.REQUEST_PATTERN, Activity.RESULT_OK, null);
        assertEquals(2, LockSetting.get().getLockMode(false));
    }

    /** The launcher's search results for a query. */
    private int searchResults(String query) {
        // Walks the search view's fixed child layout: child 0 holds the input field, and child 1
        // is a scroll view whose content's first group holds one child per result. No looper idle
        // follows, so the count is taken straight after setText.
        ActivitySearchContainerView<?> search = launcher.getSearchView();
        ((EditText) ((ViewGroup) search.getChildAt(0)).getChildAt(0)).setText(query);
        ViewGroup content = (ViewGroup) ((ScrollView) search.getChildAt(1)).getChildAt(0);
        return ((ViewGroup) content.getChildAt(0)).getChildCount();
    }

    /** An AdMob interstitial that counts its shows. */
    private static class CountingInterstitial extends InterstitialAd {
        /**
         * Stands in for the real interstitial, so no ad is loaded. show calls are counted, and the
         * callback is kept so code that sets and then reads it gets the same object back.
         */
        int shows;
        private FullScreenContentCallback callback;

        @Override
        public FullScreenContentCallback getFullScreenContentCallback() {
            return callback;
        }

        @Override
        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        @Override
        public void show(Activity activity) {
            shows++;
        }
    }

    // With consent, both banners answer no fill and nothing is left in the ad slot; an
    // interstitial is tried on every second return to the main list.
    @Test
    public void adsFallBackToNothingAndInterstitialEveryOtherReturn() throws Exception {
        // Internet capability is given to the active network, so the activity sees a connection
        // that can reach the internet when it loads ads.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        SettingsActivity activity = open(0);
        assertTrue(SharedValues.LAUNCHER_SHOW_ADS() && SharedValues.SHOW_INMOBI());
        ViewGroup slot = activity.findViewById(com.welrovan.smart.android.beta.widget.R.id.ad_parent);
        assertEquals(0, slot.getChildCount());

        CountingInterstitial ad = new CountingInterstitial();
        // The interstitial is set by reflection after setup, so any ad the activity made for
        // itself is replaced before the first return to the list.
        Field field = SettingsActivity.class.getDeclaredField("mInterstitialAdMob");
        field.setAccessible(true);
        field.set(activity, ad);
        // Returns are counted across different pages. The first return shows nothing, the second
        // shows once, and the third shows nothing, so the count goes 0, 1, 1.
        click(activity, R.id.lin_general);
        back(activity);
        assertEquals(0, ad.shows);
        click(activity, R.id.lin_search);
        back(activity);
        assertEquals(1, ad.shows);
        click(activity, R.id.lin_search);
        back(activity);
        assertEquals(1, ad.shows);
    }
}
