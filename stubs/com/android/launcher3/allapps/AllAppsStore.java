// Replaces part of the launcher framework the app is built on: the apps the drawer shows.
package com.android.launcher3.allapps;

import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.util.ComponentKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AllAppsStore {

    private final ArrayList<AppInfo> mApps = new ArrayList<>();
    private final HashMap<ComponentKey, AppInfo> mAppMap = new HashMap<>();
    private final ArrayList<Runnable> mUpdateListeners = new ArrayList<>();

    public void setApps(List<AppInfo> apps) {
        mApps.clear();
        mApps.addAll(apps);
        mAppMap.clear();
        for (AppInfo app : apps) {
            mAppMap.put(app.getComponentKey(), app);
        }
        for (Runnable listener : mUpdateListeners) {
            listener.run();
        }
    }

    /** The apps in drawer order. */
    public List<AppInfo> getApps() {
        return Collections.unmodifiableList(mApps);
    }

    public AppInfo getApp(ComponentKey key) {
        return mAppMap.get(key);
    }

    public void addUpdateListener(Runnable listener) {
        mUpdateListeners.add(listener);
    }
}
