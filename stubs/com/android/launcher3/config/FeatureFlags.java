// Replaces part of the launcher framework the app is built on: build-time feature switches.
package com.android.launcher3.config;

public final class FeatureFlags {

    /** No all-apps button: the drawer opens by a swipe up or a tap on the page indicator. */
    public static final BooleanFlag NO_ALL_APPS_ICON = new BooleanFlag(true);

    public static class BooleanFlag {
        private final boolean mValue;

        BooleanFlag(boolean value) {
            mValue = value;
        }

        public boolean get() {
            return mValue;
        }
    }
}
