// Replaces part of the launcher framework the app is built on: a list of callbacks run once.
package com.android.launcher3.util;

import java.util.ArrayList;

public class RunnableList {

    private ArrayList<Runnable> mList = null;
    private boolean mDestroyed = false;

    /** Once the list is destroyed, an added runnable runs at once. */
    public void add(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (mDestroyed) {
            runnable.run();
            return;
        }
        if (mList == null) {
            mList = new ArrayList<>();
        }
        mList.add(runnable);
    }

    public void clear() {
        if (mList != null) {
            mList.clear();
        }
    }

    /**
     * The list is detached before its items run, so a call from inside one of them (or an add)
     * works on a fresh list.
     */
    public void executeAllAndClear() {
        if (mList != null) {
            ArrayList<Runnable> list = mList;
            mList = null;
            for (Runnable runnable : list) {
                runnable.run();
            }
        }
    }

    public void executeAllAndDestroy() {
        mDestroyed = true;
        executeAllAndClear();
    }
}
