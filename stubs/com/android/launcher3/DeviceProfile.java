// Replaces part of the launcher framework the app is built on: grid and layout sizes for this screen.
package com.android.launcher3;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceProfile {

    public final int numColumns;
    public final int numRows;
    public final int iconSizePx;
    private final boolean mVerticalBar;

    DeviceProfile(Context context) {
        Configuration config = context.getResources().getConfiguration();
        boolean tablet = config.smallestScreenWidthDp >= 600;
        // The grid is fixed here, unlike Launcher3, which takes rows and columns from its grid
        // options.
        numColumns = tablet ? 6 : 4;
        numRows = tablet ? 6 : 5;
        iconSizePx = Math.round(context.getResources().getDisplayMetrics().density * (tablet ? 64 : 52));
        mVerticalBar = !tablet && config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** A phone in landscape: bars go along the side instead of the bottom. */
    public boolean isVerticalBarLayout() {
        return mVerticalBar;
    }
}
