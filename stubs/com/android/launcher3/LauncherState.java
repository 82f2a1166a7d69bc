// Replaces part of the launcher framework the app is built on: the states the home screen can be in.
package com.android.launcher3;

public class LauncherState {

    /** The home pages. */
    public static final LauncherState NORMAL = new LauncherState("NORMAL");
    /** The app drawer. */
    public static final LauncherState ALL_APPS = new LauncherState("ALL_APPS");
    /** The search screen. */
    public static final LauncherState SEARCH = new LauncherState("SEARCH");
    /** The options menu over the home pages. */
    public static final LauncherState OPTION_MENU = new LauncherState("OPTION_MENU");
    /** The home pages with the page-transition effect picker. */
    public static final LauncherState EDIT_MODE = new LauncherState("EDIT_MODE");

    private final String mName;

    private LauncherState(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
