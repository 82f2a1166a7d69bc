/*
 * Decides which launcher apps are shown and keeps three per-user component lists, each stored as
 * ComponentKey strings: apps hidden from the drawer, apps excluded from search, and locked apps.
 * The hide and search lists are string sets in the launcher preferences, while the lock list goes
 * through AppSettings as a string list. Every edit reads a copy, changes it and writes the whole
 * collection back. shouldShowApp applies the hide list and installed theme packages after the base
 * AppFilter rule. The upgrade methods compare a version code stored in the "app_version"
 * preferences with the installed one, then clear old preference files and databases, migrate old
 * theme data and report the new version through ApiService.
 */
package com.welrovan.smart.androidx;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.UserHandle;
import android.util.Log;

import com.android.launcher3.AppFilter;
import com.android.launcher3.LauncherPrefs;
import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.dytheme.api.ApiService;
import com.welrovan.smart.android.beta.dytheme.db.DyThemesDatabase;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.settings.SearchSettings;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CMMAppFilter extends AppFilter {

    private final Context mContext;

    /**
     * The hide and search keys name string sets in LauncherPrefs, while LOCKED_APPS_PREF is a list
     * key inside AppSettings, so the three lists live in two different stores.
     */
    public static final String EXCLUDED_SEARCH_APPS_PREF = "exclude_search_apps";
    public static final String LOCKED_APPS_PREF = "locked_apps";
    public static final String HIDE_APPS_PREF = "all_apps_hide";

    /**
     * ThemeUtils is updated with this context when the filter is built; shouldShowApp later asks
     * it whether a package is an installed theme.
     */
    public CMMAppFilter(Context context) {
        super(context);
        mContext = context;
        ThemeUtils.get().update(context);
    }

    /**
     * Drops stale entries for an uninstalled package from the hide list and then from the search
     * list. Each loop removes at most one entry: it stops at the first key whose package and user
     * both match. That break also keeps the for-each from going on over a set it has just changed.
     * Keys that fromString cannot parse are skipped.
     */
    public static void onPackageRemoved(Context context, String packageName, UserHandle user) throws Exception {
        Set<String> hiddenApps = getHiddenApps(context);
        for (String keyStr : hiddenApps) {
            ComponentKey key = ComponentKey.fromString(keyStr, context);
            if (key != null && key.componentName.getPackageName().equals(packageName) && key.user.equals(user)) {
                hiddenApps.remove(keyStr);
                setHiddenApps(context, hiddenApps);
                break;
            }
        }
        // The variable is reused for the search list, which is read fresh from preferences.
        hiddenApps = getHiddenAppsSearch(context);
        for (String keyStr : hiddenApps) {
            ComponentKey key = ComponentKey.fromString(keyStr, context);
            if (key != null && key.componentName.getPackageName().equals(packageName) && key.user.equals(user)) {
                hiddenApps.remove(keyStr);
                setHiddenAppsSearch(context, hiddenApps);
                break;
            }
        }
    }

    /**
     * An app passes only if the base filter accepts it, it is not in the hide list, and its
     * package is not an installed theme. For example, a theme package stays out of the drawer even
     * if the user never hid it.
     */
    @Override
    public boolean shouldShowApp(ComponentName app, UserHandle user) {
        boolean shouldShow = super.shouldShowApp(app, user);
        if (!shouldShow) return false;
        if (isHiddenAppNoTheme(mContext, new ComponentKey(app, user))) {
            return false;
        }
        return true;
    }

    /**
     * Replaces the hide list with an empty set; the search list is left as is (see
     * resetAppFilterSearch).
     */
    public static void resetAppFilter(Context context) {
        SharedPreferences.Editor editor = LauncherPrefs.getPrefs(context).edit();
        editor.putStringSet(HIDE_APPS_PREF, new HashSet<String>());
        editor.apply();
    }

    public static void hideComponent(Context context, ComponentKey key, boolean hide) {
        setComponentNameState(context, key, hide);
    }

    /**
     * Retries reporting the installed version code when update_needed is set and ApiService
     * reports no update already running. Failures are swallowed. This method never clears the flag
     * itself.
     */
    public static void invalidateAppVersion(Context context) {
        //Check if update needed
        SharedPreferences versionPrefs = context.getSharedPreferences("app_version", Context.MODE_PRIVATE);
        boolean updateNeeded = versionPrefs.getBoolean("update_needed", false);
        if (updateNeeded && !ApiService.INSTANCE.isAppUpdateInProgress()) {
            try {
                int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        0).versionCode;
                ApiService.INSTANCE.updateAppVersion(context.getApplicationContext(), versionCode);
            } catch (Exception e) {
            }
        }
    }

    /**
     * One-shot check that returns true only if show-applock is set and app lock is still off, and
     * then clears the flag so later calls return false. If app lock is already on, the flag stays
     * set.
     */
    public static boolean hasToShowLockNewUpdate(Context context) {
        SharedPreferences versionPrefs = context.getSharedPreferences("app_version", Context.MODE_PRIVATE);
        boolean update = versionPrefs.getBoolean("show-applock", false) && !LockSetting.get().isAppLockEnabled();
        if (update) {
            versionPrefs.edit().putBoolean("show-applock", false).apply();
        }
        return update;
    }

    /**
     * Compares the installed version code with the one stored under "version", which defaults to
     * 65. On a higher code it stores the new code and update_needed with a synchronous commit and
     * runs the upgrade steps chosen by the old value. It then reports the version and moves the
     * topic subscription from the old code to the new one.
     */
    public static boolean isNewUpdate(Context context) {
        //Check if update needed
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionCode;
            SharedPreferences versionPrefs = context.getSharedPreferences("app_version", Context.MODE_PRIVATE);
            int last = versionPrefs.getInt("version", 65);
            if (versionCode > last) {
                boolean commit = versionPrefs.edit().putInt("version", versionCode).putBoolean("update_needed", true).commit();
                Log.e("UPDATE", "NEW UPDATE " + versionCode + " :" + commit);

                // Example: an old value of 40 is within 27..53, so updateTov54 runs; 40 is also
                // below 66, so show-applock is set; it is not above 54, so clearDyApps is skipped.
                // An old value of 60 skips updateTov54, sets show-applock and runs clearDyApps.
                if (last <= 53 && last >= 27)
                    updateTov54(context);
                if (last < 66) {
                    versionPrefs.edit().putBoolean("show-applock", true).apply();
                }
                if (last > 54 && last < 77) {
                    clearDyApps(context);
                }
                ApiService.INSTANCE.updateAppVersion(context.getApplicationContext(), versionCode);
                ApiService.INSTANCE.subscribeFirebase("version_" + versionCode);
                ApiService.INSTANCE.unsubscribe("version_" + last);
                return true;
            } else if (versionPrefs.getBoolean("update_needed", false)) {
                ApiService.INSTANCE.updateAppVersion(context.getApplicationContext(), versionCode);
                ApiService.INSTANCE.subscribeFirebase("version_" + versionCode);
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Wipes four theme preference files and the dy_themes database, swallowing any failure.
     */
    private static void updateTov54(Context context) {
        try {
            File dataFile = null;
            // Before API 24 there is no getDataDir, so the data directory is taken as the
            // grandparent of a database file. That works only when cmb_launcher.db exists;
            // otherwise dataFile stays null and the preference step is skipped.
            if (Build.VERSION.SDK_INT >= 24) {
                dataFile = context.getDataDir();
            } else {
                File file = context.getDatabasePath("cmb_launcher.db");
                if (file.exists()) {
                    try {
                        dataFile = file.getParentFile().getParentFile();
                    } catch (Exception e) {
                    }
                }
            }
            if (dataFile != null) {
                String[] prefs = {"dyTheme", "DyViewed", "DyLiked", "dyWishlist"};
                for (String pref : prefs) {
                    File sharedXml = new File(dataFile, "shared_prefs/" + pref + ".xml");
                    Log.e("FILE", pref + " => " + sharedXml.exists() + " => " + sharedXml.getAbsolutePath());
                    if (sharedXml.exists()) {
                        // The preferences are cleared through the API before the XML is deleted,
                        // so the instance held in memory by this process is emptied too, not just
                        // the file on disk.
                        context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().clear().commit();
                        sharedXml.delete();
                    }
                }
            }

            //DBFile
            try {

                // Runs even when no data directory was found, and its own catch keeps a failure
                // here from reaching the outer one.
                File dbFile = context.getDatabasePath("dy_themes.db");
                if (dbFile.exists() && dbFile.delete()) {
                    Log.d("DBFIle", "dy_themes: found and deleted");
                } else if (dbFile.exists()) {
                    Log.d("DBFIle", "dy_themes: found but can't delete");
                } else {
                    Log.d("DBFIle", "dy_themes: not found");
                }
            } catch (Exception e) {
                Log.e("DBFIle", "Error while deleting database dy_themes", e);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Moves themes and wallpapers from dy_apps.db into the DyThemesDatabase store on the IO
     * executor, so the caller returns before the migration finishes.
     */
    private static void clearDyApps(Context context) {
        try {

            File dbFile = context.getDatabasePath("dy_apps.db");
            if (dbFile.exists()) {
                Log.d("DBFIle", "dy_apps: found");
                AppExecutors.INSTANCE.executeOnIoThread(() -> {
                    try {
                        // Order matters here. Rows are read and the database is closed before the
                        // file is deleted, and the new store is written afterwards from the lists
                        // already in memory. A failed delete is logged, but the insert still goes
                        // ahead.
                        SQLiteDatabase database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, 0);
                        Log.d("DBFIle", "db loaded");
                        List themes = DyThemesDatabase.Companion.getAllOldThemes(database);
                        List wallpapers = DyThemesDatabase.Companion.getAllOldWallpapers(database);
                        Log.d("DBFIle", "items=> " + themes.size() + " wallpapers:=>" + wallpapers.size());
                        database.close();
                        if (dbFile.delete()) {
                            Log.d("DBFIle", "dy_apps: found and deleted");
                        } else if (dbFile.exists()) {
                            Log.d("DBFIle", "dy_apps: found but can't delete");
                        }
                        // Nothing is inserted when both lists are empty.
                        if (!themes.isEmpty() || !wallpapers.isEmpty()) {
                            DyThemesDatabase.Companion.bulkInsert(context, themes, wallpapers);
                            Log.d("DBFIle", "migrated items:themes " + themes.size() + " wallpapers:" + wallpapers.size());
                        } else {
                            Log.d("DBFIle", "Not migrated migrated items:themes ");
                        }
                    } catch (Exception e) {
                        Log.e("DBFIle", "Error while migrating database dy_apps", e);
                    }

                });
            } else {
                Log.d("DBFIle", "dy_apps: not found");
            }
        } catch (Exception e) {
            Log.e("DBFIle", "Error while deleting database dy_apps", e);
        }
    }
    
    /**
     * Shares the "version" key with isNewUpdate but defaults to 0 and stores the new code with
     * apply. So whichever of the two runs first after an upgrade advances the value, and the other
     * then sees no newer version. Returns true only for a stored value from 1 to 26: stored 20
     * with installed 70 gives true, while a fresh install (stored 0) gives false.
     */
    private static boolean isUpdateV2(Context context) {
        //Check if update needed
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0).versionCode;
            SharedPreferences versionPrefs = context.getSharedPreferences("app_version", Context.MODE_PRIVATE);
            int last = versionPrefs.getInt("version", 0);
            if (versionCode > last) {
                versionPrefs.edit().putInt("version", versionCode).apply();
                return last < 27 && last > 0;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Runs only when isUpdateV2 reports an upgrade from a stored version between 1 and 26. It then
     * clears and deletes a fixed set of preference files and launcher databases, finding the data
     * directory the same way updateTov54 does.
     */
    public static void checkClearPrevPref(Context context) {
        boolean shouldClear = isUpdateV2(context);
        if (!shouldClear) {
            return;
        }
        try {
            File dataFile = null;
            if (Build.VERSION.SDK_INT >= 24) {
                dataFile = context.getDataDir();
            } else {
                File file = context.getDatabasePath("cmb_launcher.db");
                if (file.exists()) {
                    try {
                        dataFile = file.getParentFile().getParentFile();
                    } catch (Exception e) {
                    }
                }
            }
            if (dataFile != null) {
                String[] prefArray = new String[]{
                        "app",
                        "_pref_screenlock",
                        "_search_settings",
                        "_pref_screenlock",
                        "_clean_pref",
                        "_theme_rate",
                        "AppGameConfig",
                        "gdpr",
                        "_theme",
                        "config",
                        "_weather",
                        "smart_folder",
                        "com.hdeva.launcher.custom.app.name",
                        "_calendar",
                        "update_",
                        "_changes",
                        "WallpaperCropActivity",
                        "com.hdeva.launcher.custom.icon",
                        "com.android.launcher3.device.prefs",
                        "com.android.launcher3.managedusers.prefs",
                        "launcher.preferences",
                        "_permission",
                };
                for (String pref : prefArray) {
                    File sharedXml = new File(dataFile, "shared_prefs/" + pref + ".xml");
                    Log.e("FILE", pref + " => " + sharedXml.exists() + " => " + sharedXml.getAbsolutePath());
                    // A name whose file is already gone, including a repeated name, is skipped.
                    if (sharedXml.exists()) {
                        context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().clear().commit();
                        sharedXml.delete();
                    }
                }
            }

            final String[] dbFileArray =
                    new String[]{
                            "launcher.db",
                            "widgetpreviews.db",
                            "saved_wallpaper_images.db",
                            "app_icons.db",
                    };

            for (String path : dbFileArray) {

                // Each database is tried separately, so one failure does not stop the rest.
                try {
                    File dbFile = context.getDatabasePath(path);
                    if (dbFile.exists() && dbFile.delete()) {
                        Log.d("DBFIle", path + ": found and deleted");
                    } else if (dbFile.exists()) {
                        Log.d("DBFIle", path + ": found but can't delete");
                    } else {
                        Log.d("DBFIle", path + ": not found");
                    }
                } catch (Exception e) {
                    Log.e("DBFIle", "Error while deleting database " + path, e);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the hide and search lists kept by AppSettings and SearchSettings into the
     * launcher-preference sets, passing each entry through ComponentKey parsing and printing, then
     * empties the old lists. The new sets replace what was stored rather than merging with it. Any
     * exception is printed and leaves the remaining steps undone.
     */
    public static void migratePreferences(Context context) {
        try {
            //Migrate old settings
            ArrayList<String> stringArrayList = AppSettings.get(context)
                    .getHiddenAppsList();
            Set<String> strings = new HashSet<>();
            for (String k : stringArrayList) {
                strings.add(ComponentKey.fromString(k, context).toString());
            }
            setHiddenApps(context, strings);
            AppSettings.get(context).setHiddenAppsList(new ArrayList<>());

            stringArrayList = SearchSettings.get(context).excludeAppInSearch();
            strings = new HashSet<>();
            for (String k : stringArrayList) {
                strings.add(ComponentKey.fromString(k, context).toString());
            }
            setHiddenAppsSearch(context, strings);
            SearchSettings.get(context).excludeAppInSearch(new ArrayList<>());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the key before optionally adding it, so hidden=false clears it and hidden=true
     * leaves one entry; the whole set is then written back.
     */
    static void setComponentNameState(Context context, ComponentKey key, boolean hidden) {
        String keyString = key.toString();
        Set<String> hiddenApps = getHiddenApps(context);
        while (hiddenApps.contains(keyString)) {
            hiddenApps.remove(keyString);
        }
        if (hidden)
            hiddenApps.add(keyString);
        setHiddenApps(context, hiddenApps);
    }

    /**
     * Also counts an installed theme package as hidden, which is the check shouldShowApp uses;
     * isHiddenApp checks the user's list alone.
     */
    public static boolean isHiddenAppNoTheme(Context context, ComponentKey key) {
        return getHiddenApps(context).contains(key.toString()) || ThemeUtils.get().isInstalledTheme(key.componentName.getPackageName());
    }

    public static boolean isHiddenApp(Context context, ComponentKey key) {
        return getHiddenApps(context).contains(key.toString());
    }

    /**
     * Returns a copy because the set from getStringSet must not be modified in place; callers edit
     * the copy and pass it to setHiddenApps.
     */
    private static Set<String> getHiddenApps(Context context) {
        return new HashSet<>(LauncherPrefs.getPrefs(context).getStringSet(HIDE_APPS_PREF, new HashSet<>()));
    }

    /**
     * apply writes to disk in the background, but later reads in this process already see the new
     * set.
     */
    private static void setHiddenApps(Context context, Set<String> set) {
        SharedPreferences.Editor editor = LauncherPrefs.getPrefs(context).edit();
        editor.putStringSet(HIDE_APPS_PREF, set);
        editor.apply();
    }

    /**
     * When the hideHiddenAppInSearch setting is on, the key goes into the main hide list, so the
     * app also leaves the drawer; otherwise only the search list changes. isExcludedSearch reads
     * the same setting to pick the matching list.
     */
    public static void hideComponentSearch(Context context, ComponentKey key, boolean hidden) {
        if (AppSettings.get(context).hideHiddenAppInSearch()) {
            setComponentNameState(context, key, hidden);
        } else {
            setComponentNameStateSearch(context, key, hidden);
        }
    }

    /**
     * Uses the same remove-then-add pattern as setComponentNameState, applied to the lock list
     * stored in AppSettings.
     */
    public static void lockComponent(Context context, ComponentKey key, boolean lock) {
        String keyString = key.toString();
        Set<String> lockedApps = getLockedApps(context);
        while (lockedApps.contains(keyString)) {
            lockedApps.remove(keyString);
        }
        if (lock)
            lockedApps.add(keyString);
        setLockedApps(context, lockedApps);
    }

    /**
     * Blank or whitespace-only keys are dropped before the set is stored as a list, and the order
     * of the set is not kept.
     */
    private static void setLockedApps(Context context, Set<String> set) {
        List<String> strings = new ArrayList<>();
        for (String s : set) {
            if (!s.trim().isEmpty())
                strings.add(s);
        }
        AppSettings.get(context).setStringList(LOCKED_APPS_PREF, strings);
    }

    private static void setComponentNameStateSearch(Context context, ComponentKey key, boolean exclude) {
        String keyString = key.toString();
        Set<String> excludedApps = getHiddenAppsSearch(context);
        while (excludedApps.contains(keyString)) {
            excludedApps.remove(keyString);
        }
        if (exclude)
            excludedApps.add(keyString);
        setHiddenAppsSearch(context, excludedApps);
    }

    /**
     * Components of this launcher's own package whose class name contains ".Launcher" are always
     * excluded from search, whatever the lists say.
     */
    public static boolean isExcludedSearch(Context context, ComponentKey key) {
        if (key.componentName.getPackageName().equals("com.welrovan.smart.android.beta") && key.componentName.getClassName().contains(".Launcher")) {
            return true;
        }
        if (AppSettings.get(context).hideHiddenAppInSearch()) {
            return isHiddenApp(context, key);
        }
        return isExcludedSearchApp(context, key);
    }

    public static boolean isExcludedSearchApp(Context context, ComponentKey key) {
        return getHiddenAppsSearch(context).contains(key.toString());
    }

    public static boolean isLockedApp(Context context, ComponentKey key) {
        return getLockedApps(context).contains(key.toString());
    }

    /**
     * Copied into a HashSet so lookups and edits work on a set rather than on the stored list, and
     * duplicates collapse.
     */
    private static Set<String> getLockedApps(Context context) {
        return new HashSet<>(AppSettings.get(context).getStringList(LOCKED_APPS_PREF));
    }


    /**
     * Returns a copy for the same reason as getHiddenApps.
     */
    private static Set<String> getHiddenAppsSearch(Context context) {
        return new HashSet<>(LauncherPrefs.getPrefs(context).getStringSet(EXCLUDED_SEARCH_APPS_PREF, new HashSet<>()));
    }

    private static void setHiddenAppsSearch(Context context, Set<String> set) {
        SharedPreferences.Editor editor = LauncherPrefs.getPrefs(context).edit();
        editor.putStringSet(EXCLUDED_SEARCH_APPS_PREF, set);
        editor.apply();
    }

    /**
     * Empties only the search list; the hide list is left unchanged.
     */
    public static void resetAppFilterSearch(Context context) {
        SharedPreferences.Editor editor = LauncherPrefs.getPrefs(context).edit();
        editor.putStringSet(EXCLUDED_SEARCH_APPS_PREF, new HashSet<String>());
        editor.apply();
    }
}
