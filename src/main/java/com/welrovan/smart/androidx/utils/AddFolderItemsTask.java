/*
 * Groups the drawer's apps by the category their ApplicationInfo declares and adds one home-page
 * folder for each category holding at least two, titled with the system's category name. A private
 * preference flag makes it run once: it is set after the first pass even when no folder was made,
 * so later calls return at once.
 */
package com.welrovan.smart.androidx.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherModel;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.model.data.FolderInfo;

import java.util.ArrayList;

/**
 * Smart folders: once, on the first completed load, the drawer's apps of each app category
 * (games, social, ...) that holds two or more of them go into a folder on the home pages.
 */
public class AddFolderItemsTask {
    private static final String PREFS = "smart_folder";
    private static final String KEY_LOADED = "loaded";

    public static void loadSmartFoldersIfNotLoaded(Launcher launcher, LauncherModel model) {
        SharedPreferences prefs = launcher.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A null model returns before the flag is written, so the pass runs on a later call
        // instead.
        if (model == null || prefs.getBoolean(KEY_LOADED, false)) {
            return;
        }
        PackageManager pm = launcher.getPackageManager();
        // Keyed by category constant; a folder is created when the first app of its category is
        // seen.
        SparseArray<FolderInfo> folders = new SparseArray<>();
        for (AppInfo app : launcher.getAppsView().getAppsStore().getApps()) {
            int category;
            try {
                // An app whose package is no longer installed is skipped.
                category = pm.getApplicationInfo(app.componentName.getPackageName(), 0).category;
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            // Apps that declare no category stay out of every folder.
            if (category == ApplicationInfo.CATEGORY_UNDEFINED) {
                continue;
            }
            FolderInfo folder = folders.get(category);
            if (folder == null) {
                folder = new FolderInfo(ApplicationInfo.getCategoryTitle(launcher, category));
                folders.put(category, folder);
            }
            // Each app goes in as a workspace item made from it.
            folder.add(app.makeWorkspaceItem());
        }
        ArrayList<FolderInfo> smart = new ArrayList<>();
        for (int i = 0; i < folders.size(); i++) {
            // A category with a single app gets no folder, and that app is not placed on the home
            // pages by this pass.
            if (folders.valueAt(i).contents.size() >= 2) {
                smart.add(folders.valueAt(i));
            }
        }
        if (!smart.isEmpty()) {
            model.addAndBindWorkspaceItems(smart);
        }
        prefs.edit().putBoolean(KEY_LOADED, true).apply();
    }
}
