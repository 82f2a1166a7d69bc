/*
 * Keeps one process-wide set of search screens and resets them on request: screens join through
 * connect, and disconnectAll calls reset on each and then empties the set, so a screen must
 * connect again to be reset next time.
 */
package com.welrovan.smart.androidx.search.utils;

import android.content.Context;

import com.welrovan.smart.androidx.search.ActivitySearchContainerView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** The search screens connected to the app's data; disconnecting drops what they built, e.g. icons of a replaced theme. */
public class DataHandler {
    private static DataHandler sInstance;
    /**
     * Backed by a WeakHashMap, so a screen nothing else references drops out by itself; connecting
     * the same screen twice keeps one entry.
     */
    private final Set<ActivitySearchContainerView<?>> mConnected = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Creates the single instance lazily under the class lock; the context is not used.
     */
    public static synchronized DataHandler get(Context context) {
        if (sInstance == null) sInstance = new DataHandler();
        return sInstance;
    }

    public void connect(ActivitySearchContainerView<?> view) {
        mConnected.add(view);
    }

    public void disconnectAll() {
        for (ActivitySearchContainerView<?> view : mConnected) view.reset();
        mConnected.clear();
    }
}
