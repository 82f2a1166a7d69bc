// Replaces part of the launcher framework the app is built on: loads the installed apps and home items and binds them.
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;

import com.android.launcher3.model.ModelDelegate;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.model.data.WorkspaceItemInfo;
import com.android.launcher3.util.ComponentKey;
import com.android.launcher3.util.IntArray;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.androidx.themepack.CustomIconUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class LauncherModel {

    private static final String PREF_WORKSPACE = "workspace_items";

    private final Launcher mLauncher;
    private final AppFilter mAppFilter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<AppInfo> mApps = new ArrayList<>();
    private final ArrayList<AppInfo> mFilteredApps = new ArrayList<>();
    private final ArrayList<ItemInfo> mWorkspaceItems = new ArrayList<>();

    LauncherModel(Launcher launcher) {
        mLauncher = launcher;
        mAppFilter = AppFilter.newInstance(launcher);
    }

    /**
     * Loads on the main thread after the current message, then binds in order: screens, home
     * items, all apps, and finally Launcher.finishBindingItems (which calls onLoadCompleted).
     */
    void startLoader() {
        ModelDelegate.modelLoaded = false;
        // Loading runs on the main thread here, while Launcher3 runs its loader task on a
        // background model thread and posts the binds.
        mHandler.post(() -> {
            if (mLauncher.isDestroyed()) {
                return;
            }
            loadAllApps();
            loadWorkspace();
            mLauncher.bindScreens(getScreens());
            bindWorkspaceItems();
            mLauncher.getAppsView().getAppsStore().setApps(mApps);
            ModelDelegate.modelLoaded = true;
            mLauncher.finishBindingItems();
        });
    }

    /**
     * Reloads the apps after a package change and drops home items whose app is gone; a newly
     * added app's icons go on home when the app's settings ask for it. Before the first load has
     * bound, that load sees the change anyway.
     */
    void onPackageChanged(String packageName, boolean added) {
        if (mLauncher.isWorkspaceLoading()) {
            return;
        }
        loadAllApps();
        Map<ComponentKey, AppInfo> apps = appMap();
        ArrayList<ItemInfo> kept = new ArrayList<>();
        for (ItemInfo item : mWorkspaceItems) {
            if (item instanceof FolderInfo) {
                ((FolderInfo) item).contents.removeIf(i -> !apps.containsKey(i.getComponentKey()));
                kept.add(item);
            } else if (apps.containsKey(item.getComponentKey())) {
                kept.add(item);
            }
        }
        mWorkspaceItems.clear();
        mWorkspaceItems.addAll(kept);
        ArrayList<ItemInfo> icons = new ArrayList<>();
        if (added && AppSettings.get(mLauncher).addIconToHomeScreen()) {
            for (AppInfo app : mApps) {
                if (app.componentName.getPackageName().equals(packageName)) {
                    icons.add(app.makeWorkspaceItem());
                }
            }
        }
        // Places the new icons (if any), then saves and binds the home items once.
        addAndBindWorkspaceItems(icons);
        mLauncher.getAppsView().getAppsStore().setApps(mApps);
        mLauncher.updateSearchQuery(packageName);
    }

    /** Places each item on the first home page with room (a new page when all are full). */
    public void addAndBindWorkspaceItems(List<? extends ItemInfo> items) {
        int capacity = mLauncher.mDeviceProfile.numColumns * mLauncher.mDeviceProfile.numRows;
        for (ItemInfo item : items) {
            int screen = 0;
            // Items get only a page and no cell here, unlike Launcher3, which looks for a free
            // cell position on the page.
            while (countOnScreen(screen) >= capacity) {
                screen++;
            }
            item.screenId = screen;
            mWorkspaceItems.add(item);
        }
        persistWorkspace();
        bindWorkspaceItems();
    }

    /** Saves the home items (shortcuts and folders with their apps) in LauncherPrefs. */
    public void persistWorkspace() {
        JSONArray array = new JSONArray();
        try {
            for (ItemInfo item : mWorkspaceItems) {
                JSONObject o = new JSONObject().put("screen", item.screenId);
                if (item instanceof FolderInfo) {
                    JSONArray apps = new JSONArray();
                    for (WorkspaceItemInfo i : ((FolderInfo) item).contents) {
                        apps.put(i.getComponentKey().toString());
                    }
                    o.put("title", String.valueOf(item.title)).put("apps", apps);
                } else {
                    o.put("app", item.getComponentKey().toString());
                }
                array.put(o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The home items are stored as JSON in SharedPreferences here, while Launcher3 keeps them
        // in its favorites database.
        LauncherPrefs.getPrefs(mLauncher).edit().putString(PREF_WORKSPACE, array.toString()).apply();
    }

    private void loadAllApps() {
        mApps.clear();
        mFilteredApps.clear();
        PackageManager pm = mLauncher.getPackageManager();
        UserHandle user = Process.myUserHandle();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only the current user's launcher activities come from PackageManager here, while
        // Launcher3 lists them through LauncherApps for every profile.
        for (ResolveInfo ri : pm.queryIntentActivities(main, 0)) {
            ComponentName cn = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            Drawable packIcon = CustomIconUtils.getIcon(mLauncher, cn);
            AppInfo app = new AppInfo(cn, ri.loadLabel(pm), packIcon != null ? packIcon : ri.loadIcon(pm), user);
            (mAppFilter.shouldShowApp(cn, user) ? mApps : mFilteredApps).add(app);
        }
        Collator collator = Collator.getInstance();
        mApps.sort((a, b) -> collator.compare(String.valueOf(a.title), String.valueOf(b.title)));
    }

    /** The launchable apps that the app filter keeps out of the drawer, as of the last load. */
    public List<AppInfo> getFilteredApps() {
        return Collections.unmodifiableList(mFilteredApps);
    }

    private void loadWorkspace() {
        mWorkspaceItems.clear();
        Map<ComponentKey, AppInfo> apps = appMap();
        SharedPreferences prefs = LauncherPrefs.getPrefs(mLauncher);
        try {
            JSONArray array = new JSONArray(prefs.getString(PREF_WORKSPACE, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                ItemInfo item;
                if (o.has("apps")) {
                    FolderInfo folder = new FolderInfo(o.getString("title"));
                    JSONArray keys = o.getJSONArray("apps");
                    for (int k = 0; k < keys.length(); k++) {
                        AppInfo app = apps.get(ComponentKey.fromString(keys.getString(k), mLauncher));
                        if (app != null) {
                            folder.add(app.makeWorkspaceItem());
                        }
                    }
                    item = folder;
                } else {
                    AppInfo app = apps.get(ComponentKey.fromString(o.getString("app"), mLauncher));
                    if (app == null) {
                        continue;
                    }
                    item = app.makeWorkspaceItem();
                }
                item.screenId = o.getInt("screen");
                mWorkspaceItems.add(item);
            }
        } catch (JSONException e) {
            mWorkspaceItems.clear();
        }
    }

    private Map<ComponentKey, AppInfo> appMap() {
        HashMap<ComponentKey, AppInfo> map = new HashMap<>();
        for (AppInfo app : mApps) {
            map.put(app.getComponentKey(), app);
        }
        return map;
    }

    private int countOnScreen(int screen) {
        int count = 0;
        for (ItemInfo item : mWorkspaceItems) {
            if (item.screenId == screen) {
                count++;
            }
        }
        return count;
    }

    /** The pages that hold items, and always page 0. */
    private IntArray getScreens() {
        TreeSet<Integer> screens = new TreeSet<>();
        screens.add(0);
        for (ItemInfo item : mWorkspaceItems) {
            screens.add(item.screenId);
        }
        IntArray ids = new IntArray();
        for (int id : screens) {
            ids.add(id);
        }
        return ids;
    }

    private void bindWorkspaceItems() {
        mLauncher.getWorkspace().bindItems(mWorkspaceItems);
    }
}
