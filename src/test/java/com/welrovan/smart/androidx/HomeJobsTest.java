/*
 * Drives the launcher home screen through user-level steps on a fixed 400x800 dp xhdpi screen and
 * checks the resulting state, views, stored preferences and started intents. Each test starts from
 * startHome and acts through clicks, long clicks, drags and HOME intents delivered with
 * controller.newIntent. The private helpers reach deeper screens: homeAction goes through
 * SettingsActivity and its dialog, drawerOption through the drawer's popup menu, and effect lays
 * out the effects list so its rows exist. first is package-visible and is reused by HomeRulesTest.
 */
package com.welrovan.smart.androidx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.LauncherState;
import com.android.launcher3.R;
import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.ui.SettingsActivity;
import com.welrovan.smart.android.beta.settings.ui.ThemesActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The home screen's own jobs, reached from home as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class HomeJobsTest extends HomeTestBase {

    /** A long press on a home page opens the option menu; Themes leaves it and opens the store. */
    @Test
    public void longPressMenuOpensThemes() {
        Launcher launcher = startHome();
        // The long click lands on the page itself, not on an icon; that is what opens the option
        // menu.
        currentPage(launcher).performLongClick();
        assertTrue(launcher.isInState(LauncherState.OPTION_MENU));
        View menu = launcher.findViewById(R.id.option_view);
        assertEquals(View.VISIBLE, menu.getVisibility());

        withText(menu, launcher.getString(R.string.l3_themes)).performClick();
        assertTrue(launcher.isInState(LauncherState.NORMAL));
        assertEquals(View.GONE, menu.getVisibility());
        // Once the menu closes, the container with id ad_parent_menu must hold no children.
        assertEquals(0, ((ViewGroup) launcher.findViewById(R.id.ad_parent_menu)).getChildCount());
        Intent started = nextStarted(launcher);
        assertEquals(ThemesActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * A swipe down on home opens the search (with two fingers the notification panel instead);
     * a home press on home runs the home-tap action chosen.
     */
    @Test
    public void swipeAndHomeTapRunTheirActions() {
        Launcher launcher = startHome();
        // The two drags differ only in their last argument, 2 then 1, matching the two-finger and
        // one-finger cases: only the second leaves NORMAL for SEARCH.
        drag(launcher, 400, 500, 400, 2);
        assertTrue(launcher.isInState(LauncherState.NORMAL));
        drag(launcher, 400, 500, 400, 1);
        assertTrue(launcher.isInState(LauncherState.SEARCH));
        launcher.onBackPressed();
        assertTrue(launcher.isInState(LauncherState.NORMAL));

        // Value 1 for gesture_home_action in the default preferences file selects the drawer, so
        // the next home press ends in ALL_APPS; this matches showAppDrawer at index 1 of
        // HomeRulesTest's action table.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putInt("gesture_home_action", 1).commit();
        // A home press is simulated by delivering a HOME intent to the activity that is already
        // running.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        assertTrue(launcher.isInState(LauncherState.ALL_APPS));
    }

    /** Typing an app's name in the search finds it; tapping it launches it. */
    @Test
    public void searchFindsAndLaunchesAnApp() {
        Launcher launcher = startHome();
        launcher.onClickAllAppsButton(launcher.getWorkspace().getPageIndicator());
        launcher.findViewById(R.id.search_container_all_apps).performClick();
        assertTrue(launcher.isInState(LauncherState.SEARCH));
        ViewGroup search = launcher.findViewById(R.id.search_view);
        assertEquals(View.VISIBLE, search.getVisibility());
        ((EditText) first(search, EditText.class)).setText("mai");
        // "Maps" does not contain "mai", so only Mail remains to be tapped.
        assertTrue(withText(search, "Maps") == null);
        withText(search, "Mail").performClick();
        Intent started = nextStarted(launcher);
        assertEquals("com.example.mail", started.getComponent().getPackageName());
    }

    /** From the drawer's options, the pager style and an effect picked in the effect list are kept. */
    @Test
    public void drawerStyleAndEffect() {
        Launcher launcher = startHome();
        launcher.onClickAllAppsButton(launcher.getWorkspace().getPageIndicator());
        assertTrue(launcher.isInState(LauncherState.ALL_APPS));
        // Item 3 of the drawer's long-press menu selects the pager style: the paged view shows and
        // the list view is hidden.
        drawerOption(launcher, 3);
        assertEquals(AppSettings.DrawerType.Pager, AppSettings.get(app).getDrawerStyle());
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.apps_paged_view).getVisibility());
        assertEquals(View.GONE, launcher.findViewById(R.id.apps_list_view).getVisibility());

        // Item 0 opens the effects panel inside the drawer.
        drawerOption(launcher, 0);
        assertEquals(View.VISIBLE, launcher.findViewById(R.id.effects_panel).getVisibility());
        View cube = effect(launcher, "Cube");
        cube.performClick();
        // Advances 300 ms of looper time so the selected item's scale can reach 1.1.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1.1f, cube.getScaleX(), 0.01f);
        // Cube is stored as 2 under drawer_effect in the effects preferences file.
        assertEquals(2, app.getSharedPreferences("effects", Context.MODE_PRIVATE).getInt("drawer_effect", 0));
        launcher.findViewById(R.id.tv_ef_back).performClick();
        assertEquals(View.GONE, launcher.findViewById(R.id.effects_panel).getVisibility());
        // Leaving the panel resets the item's scale to 1 and keeps the drawer in ALL_APPS.
        assertEquals(1f, cube.getScaleX(), 0.01f);
        assertTrue(launcher.isInState(LauncherState.ALL_APPS));
    }

    /** The desktop effect from the option menu is kept and drawn on the home pages. */
    @Test
    public void desktopEffectFromMenu() {
        Launcher launcher = startHome();
        View page = currentPage(launcher);
        page.performLongClick();
        withText(launcher.findViewById(R.id.option_view), launcher.getString(R.string.l3_effects)).performClick();
        assertTrue(launcher.isInState(LauncherState.EDIT_MODE));
        effect(launcher, "Fade").performClick();
        // Fade is stored as 4 under desktop_effect, in the same effects file that holds the drawer
        // choice.
        assertEquals(4, app.getSharedPreferences("effects", Context.MODE_PRIVATE).getInt("desktop_effect", 0));
        launcher.onBackPressed();
        assertTrue(launcher.isInState(LauncherState.NORMAL));

        // With the workspace moved to item 0 without animation and the looper drained, the home
        // page captured earlier is drawn with alpha 0 under Fade.
        launcher.getWorkspace().setCurrentItem(0, false);
        ShadowLooper.idleMainLooper();
        assertEquals(0f, page.getAlpha(), 0.01f);
    }

    /**
     * Boost picked for the home button in General settings: a home press boosts and, the first
     * time with network on home, shows the result panel; with None picked a home press does nothing.
     */
    @Test
    public void homeButtonActionFromSettings() throws Exception {
        // The result panel needs network, so the network is switched on before the launcher starts
        // and boosts.
        setNetwork(true);
        Launcher launcher = startHome();
        // Action 7 is the boost entry, the same number that LauncherAction maps to boost.
        homeAction(launcher, 7);
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        // The boost finishes by posting back, so the test polls until the panel's message view
        // exists.
        waitFor(() -> launcher.findViewById(R.id.boost_result_message) != null);
        TextView message = launcher.findViewById(R.id.boost_result_message);
        assertNotNull(message);
        assertFalse(message.getText().toString().isEmpty());
        assertTrue(message.isShown());
        launcher.findViewById(R.id.boost_result_close).performClick();

        // Action 0 turns the home action off; after the next press neither the panel nor a new
        // toast may appear.
        homeAction(launcher, 0);
        int toasts = ShadowToast.shownToastCount();
        controller.newIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME));
        // The sleep and the idle give any background work the chance to post back before the
        // negative checks.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(message.isShown());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertTrue(launcher.isInState(LauncherState.NORMAL));
    }

    /** Opens the launcher's settings, General, and picks the home button's action in its list. */
    private void homeAction(Launcher launcher, int action) {
        // Robolectric records started activities without running them, so the settings screen is
        // built from the recorded intent.
        launcher.startLauncherSettings("MenuScreen");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted(launcher)).setup().get();
        settings.findViewById(R.id.lin_general).performClick();
        ShadowLooper.idleMainLooper();
        settings.findViewById(R.id.lin_general_home_action).performClick();
        // Clicks the item at the action index in the latest dialog; the label in the General row
        // must then equal the same index of home_actions.
        Shadows.shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(action);
        String[] names = app.getResources().getStringArray(R.array.home_actions);
        assertEquals(names[action], ((TextView) settings.findViewById(R.id.tv_general_home_action)).getText().toString());
        settings.finish();
    }

    private static void drawerOption(Launcher launcher, int index) {
        launcher.findViewById(R.id.search_container_all_apps).performLongClick();
        // The long press on the drawer's search bar opens a PopupMenu. Its listener is called
        // directly with the chosen item instead of clicking through the menu.
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(index));
        ShadowLooper.idleMainLooper();
    }

    private static View effect(Launcher launcher, String name) {
        RecyclerView list = launcher.findViewById(R.id.recycler_view_effects);
        // Measures and lays out the list at 800x200 by hand so RecyclerView binds its rows; before
        // this it has no child views to search.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 200);
        View item = withText(list, name);
        while (item != null && item.getParent() != list) item = (View) item.getParent();
        assertNotNull(name, item);
        return item;
    }

    /**
     * Returns the first GridLayout child of the workspace as the home page, and fails the test if
     * there is none.
     */
    static View currentPage(Launcher launcher) {
        ViewGroup workspace = launcher.getWorkspace();
        for (int i = 0; i < workspace.getChildCount(); i++) {
            View child = workspace.getChildAt(i);
            if (child instanceof android.widget.GridLayout) return child;
        }
        throw new AssertionError("no home page");
    }

    /**
     * Depth-first, parent before children, in child order. Returns the root itself when it matches
     * and null when nothing in the tree matches.
     */
    static View first(View root, Class<?> type) {
        if (type.isInstance(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
