/*
 * Wraps one private SharedPreferences file in a lazily created singleton with typed getters and
 * setters; every setter writes asynchronously with apply. Each getter carries its own default, so
 * an unset key reads as a fresh install would. Lock values are namespaced by lockKey, which
 * appends a suffix chosen by the flag. LockSetting reaches prefs and lockKey directly from the
 * same package. String lists are stored as one JSON array string per key.
 */
package com.welrovan.smart.android.beta.settings;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's launcher settings, kept in the app's default SharedPreferences. Secrets and passcode lengths take a
 * flag: true for the app lock and the hidden-apps lock (they share one secret), false for the
 * lock screen.
 */
public class AppSettings {

    public enum DrawerType {Pager, Drawer}

    private static final String HIDDEN_APPS = "hidden_apps";

    private static AppSettings instance;
    final Context context;
    /**
     * Package-visible so that LockSetting reads and writes the very same file.
     */
    final SharedPreferences prefs;

    private AppSettings(Context context) {
        // Keeping the application context means the singleton never holds an Activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.prefs = this.context.getSharedPreferences(this.context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** Once per application; a new application (as in tests) gets its own. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity: the same application keeps the instance and its loaded prefs, and
        // any other context's application rebuilds it.
        if (instance == null || instance.context != app) instance = new AppSettings(app);
    }

    /** Needs {@link #init(Context)} first; null before it. */
    public static AppSettings get() {
        return instance;
    }

    public static AppSettings get(Context context) {
        // Calls init every time, so this overload never returns null, unlike get().
        init(context);
        return instance;
    }

    static String lockKey(String name, boolean forHidden) {
        // For example, lockKey("lock_mode", true) is "lock_mode_applock" and lockKey("lock_mode",
        // false) is "lock_mode_screenlock".
        return name + (forHidden ? "_applock" : "_screenlock");
    }

    public boolean getAnalytics() {
        return prefs.getBoolean("send_analytics", true);
    }

    public boolean getCrash() {
        return prefs.getBoolean("send_crash", true);
    }

    public boolean isAppFirstLaunch() {
        return prefs.getBoolean("first_launch", true);
    }

    public void setAppFirstLaunch(boolean firstLaunch) {
        prefs.edit().putBoolean("first_launch", firstLaunch).apply();
    }

    /** A package name, or an id starting with "_" for a downloaded pack; null when none is set. */
    public String getIconPack() {
        return prefs.getString("icon_pack", null);
    }

    public void setIconPack(String iconPack) {
        prefs.edit().putString("icon_pack", iconPack).apply();
    }

    /** The LauncherAction run by a tap on the home screen; 0 runs none. */
    public int getGestureHomeAction() {
        return prefs.getInt("gesture_home_action", 0);
    }

    public void setGestureHomeAction(int action) {
        prefs.edit().putInt("gesture_home_action", action).apply();
    }

    public boolean isShowLeftPage() {
        return prefs.getBoolean("show_left_page", true);
    }

    public DrawerType getDrawerStyle() {
        try {
            // A stored name that matches no constant falls back to Drawer instead of throwing.
            return DrawerType.valueOf(prefs.getString("drawer_style", DrawerType.Drawer.name()));
        } catch (IllegalArgumentException e) {
            return DrawerType.Drawer;
        }
    }

    public void setDrawerStyle(DrawerType type) {
        prefs.edit().putString("drawer_style", type.name()).apply();
    }

    public boolean useTwoLineLabels() {
        return prefs.getBoolean("two_line_labels", false);
    }

    public void setTwoLineLabels(boolean enabled) {
        prefs.edit().putBoolean("two_line_labels", enabled).apply();
    }

    public boolean addIconToHomeScreen() {
        return prefs.getBoolean("add_icon_to_home", true);
    }

    public void setAddIconToHomeScreen(boolean enabled) {
        prefs.edit().putBoolean("add_icon_to_home", enabled).apply();
    }

    public boolean canShowBadgeCounter() {
        return prefs.getBoolean("badge_counter", true);
    }

    public void setShowBadgeCounter(boolean enabled) {
        prefs.edit().putBoolean("badge_counter", enabled).apply();
    }

    public boolean isTransparentNavigationOnAddDrawer() {
        return prefs.getBoolean("transparent_navigation_drawer", false);
    }

    public void setTransparentNavigationOnAddDrawer(boolean enabled) {
        prefs.edit().putBoolean("transparent_navigation_drawer", enabled).apply();
    }

    /** Notifications of locked apps are blocked. */
    public boolean isBlockedNotification() {
        return prefs.getBoolean("block_locked_notification", false);
    }

    public void setBlockNotification(boolean block) {
        prefs.edit().putBoolean("block_locked_notification", block).apply();
    }

    /** The passcode of the current length; "" when none is stored. */
    public String getRecoveryPasscode(boolean forHidden) {
        // Reads the stored length, then that length's slot. With length 5 and forHidden true, it
        // reads the key "passcode_5_applock".
        return getRecoveryPasscode(getRecoveryPasscodeDigit(forHidden), forHidden);
    }

    /** One passcode is kept for each length 4, 5 and 6. */
    public String getRecoveryPasscode(int length, boolean forHidden) {
        return prefs.getString(lockKey("passcode_" + length, forHidden), "");
    }

    /** Stores the passcode under its own length. */
    public void setRecoveryPasscode(boolean forHidden, String passcode) {
        // The slot comes from the passcode's own length, so a 6-digit code lands in the length-6
        // slot. The current length is changed separately by setRecoveryPasscodeDigit.
        prefs.edit().putString(lockKey("passcode_" + passcode.length(), forHidden), passcode).apply();
    }

    /** The SHA-1 of the pattern; "" when none is stored. */
    public String getRecoveryPattern(boolean forHidden) {
        return prefs.getString(lockKey("pattern", forHidden), "");
    }

    public void setRecoveryPattern(boolean forHidden, String patternSha1) {
        prefs.edit().putString(lockKey("pattern", forHidden), patternSha1).apply();
    }

    /** 4 to 6. */
    public int getRecoveryPasscodeDigit(boolean forHidden) {
        // Clamped on read as well as on write, so a stored 3 reads as 4 and a 9 as 6; the default
        // is 4.
        return Math.max(4, Math.min(6, prefs.getInt(lockKey("passcode_digit", forHidden), 4)));
    }

    public void setRecoveryPasscodeDigit(boolean forHidden, int length) {
        prefs.edit().putInt(lockKey("passcode_digit", forHidden), Math.max(4, Math.min(6, length))).apply();
    }

    /** The hidden apps are also left out of search; the search exclusions then follow them. */
    public boolean hideHiddenAppInSearch() {
        return prefs.getBoolean("hide_hidden_in_search", true);
    }

    public void setHideHiddenAppInSearch(boolean hide) {
        prefs.edit().putBoolean("hide_hidden_in_search", hide).apply();
    }

    /** The hidden apps as kept before they moved to the launcher's preferences. */
    public ArrayList<String> getHiddenAppsList() {
        return getStringList(HIDDEN_APPS);
    }

    public void setHiddenAppsList(ArrayList<String> list) {
        setStringList(HIDDEN_APPS, list);
    }

    /** The list stored under key, in its order; empty when none. */
    public ArrayList<String> getStringList(String key) {
        ArrayList<String> list = new ArrayList<>();
        try {
            // A missing key parses as "[]", so it gives an empty list.
            JSONArray array = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        } catch (JSONException e) {
            // An unreadable value counts as empty.
        }
        return list;
    }

    public void setStringList(String key, List<String> list) {
        // Replaces the whole list in a single write.
        prefs.edit().putString(key, new JSONArray(list).toString()).apply();
    }
}
